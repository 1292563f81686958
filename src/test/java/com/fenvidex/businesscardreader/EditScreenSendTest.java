/*
 * Robolectric tests of Save on the edit screen with one or two logged-in CRM connections, reading
 * back what the test server stored under StandIns.WEB_DATA. connect logs in one connection per
 * type and returns to the main screen, and assertRefused presses Save and checks the
 * mandatory-fields toast. The tests then fill or empty fields, save through CrmFlow.save and check
 * the stored leads, notes and uploads. Some tests swap the server's data folders to make a save
 * fail, or reach the app's private recorder by reflection, and put the folders back before the
 * next save.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending from the edit screen: mandatory fields, several CRMs at once, voice note and photos, custom fields. */
public class EditScreenSendTest extends AppTestBase {
    /** Launcher -> intro -> connection list: one logged-in connection per CRM type (at url + type where typed), Continue. */
    static MainBaseCrmActivity connect(String url, String... types) throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        for (String t : types) {
            String shown = CrmFlow.login(CrmFlow.addConnection(CrmFlow.lastList, t), url == null ? null : url + t,
                    account(t + ".user"), account(t + ".password"), "", true);
            assertEquals(main.getString(R.string.intro_crm_connected_success_msg), shown);
        }
        // Leaving the list returns to the main screen the cards are opened from.
        CrmFlow.leaveList(CrmFlow.lastList);
        return main;
    }

    /** Save pressed where a check refuses: the app's toast, nothing sent. */
    void assertRefused(EditBaseCrmActivity edit) throws Exception {
        int toasts = ShadowToast.shownToastCount();
        edit.findViewById(R.id.SaveBtn).performClick();
        // Runs posted work so the toast has been shown.
        idle();
        // A grown count proves a new toast appeared, not an older one still the latest.
        assertTrue(ShadowToast.shownToastCount() > toasts);
        assertEquals(edit.getString(R.string.fill_mandatory_fields_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(!edit.isFinishing());
    }

    /** J11: vtiger needs a last name: its label is marked, an empty one is refused with the app's message. */
    @Test
    public void emptyLastNameIsRefusedForVtiger() throws Exception {
        MainBaseCrmActivity main = connect("http://127.0.0.1/", "vtigercrm");
        EditBaseCrmActivity edit = CrmFlow.openEdit(main, CARD, null);
        TextView title = edit.findViewById(R.id.LastNameTitle);
        assertEquals(edit.getString(R.string.LastName) + "*", title.getText().toString());
        // The asterisk and red colour mark the field as mandatory.
        assertEquals(Color.RED, title.getCurrentTextColor());
        EditText last = edit.findViewById(R.id.LastName);
        last.setText("");
        assertRefused(edit);
        // The refused save moves focus to the empty mandatory field.
        assertTrue(last.hasFocus());
    }

    /** J20: a vtiger whose leads have custom fields: they appear on the edit screen, a mandatory one is enforced, values reach the lead. */
    @Test
    public void vtigerCustomFieldsReachTheLead() throws Exception {
        MainBaseCrmActivity main = connect("http://vtiger.example.org/", "vtigercrm");
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        ViewGroup custom = edit.findViewById(R.id.CustomFieldsLayout);
        assertEquals(View.VISIBLE, custom.getVisibility());
        // Two custom fields: the first is mandatory and empty, the second comes prefilled with
        // "Demo".
        assertEquals(2, custom.getChildCount());
        View show = custom.getChildAt(0), interest = custom.getChildAt(1);
        assertEquals("Trade show*", ((TextView) show.findViewById(R.id.CustomTitle)).getText().toString());
        assertEquals(Color.RED, ((TextView) show.findViewById(R.id.CustomTitle)).getCurrentTextColor());
        assertEquals("Demo", ((EditText) interest.findViewById(R.id.CustomEdit)).getText().toString());
        // Save is refused while the mandatory custom field is still empty.
        assertRefused(edit);
        ((EditText) show.findViewById(R.id.CustomEdit)).setText("Expo Berlin");
        String shown = CrmFlow.save(edit);
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
        JSONObject lead = CrmFlow.lastRecord("vtigercrm", "Leads");
        assertEquals("Berg", lead.getString("lastname"));
        // Custom values are sent under the CRM's field names, cf_851 and cf_852.
        assertEquals("Expo Berlin", lead.getString("cf_851"));
        assertEquals("Demo", lead.getString("cf_852"));
    }

    /** J13: two logged-in CRMs; Save asks which ones (setting on), both kept ticked -> both keep the lead, the summary names both. */
    @Test
    public void oneCardToTwoCrms() throws Exception {
        MainBaseCrmActivity main = connect("http://127.0.0.1/", "sugarcrm", "suitecrm");
        // With this setting on, Save first asks which CRMs to send to.
        AppJobs.setCheckBox(main, R.string.prefs_pro_ask_list_crm_save_key, true);
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        edit.findViewById(R.id.SaveBtn).performClick();
        idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(edit.getString(R.string.title_multicrm_list_for_save), shadowOf(ask).getTitle().toString());
        // The dialog lists both CRMs in the order they were added, then the local save option.
        assertEquals(List.of(CrmFlow.crmName("sugarcrm"), CrmFlow.crmName("suitecrm"), edit.getString(R.string.prefs_contact_save_local_title)),
                List.of(shadowOf(ask).getItems()).stream().map(String::valueOf).collect(Collectors.toList()));
        AlertDialog before = ask;
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for a dialog other than the question that is showing, the summary.
        waitUntil("the summary", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        String shown = CrmFlow.dialogText(ShadowDialog.getLatestDialog());
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved) + ":\n" + CrmFlow.crmName("sugarcrm") + "\n"
                + CrmFlow.crmName("suitecrm")));
        assertEquals("Berg", CrmFlow.lastRecord("sugarcrm", "Leads").getString("last_name"));
        assertEquals("Berg", CrmFlow.lastRecord("suitecrm", "Leads").getString("last_name"));
        // The choice is stored in the Prefs file under multi_last_sel; both CRMs ticked gives
        // ",1,2,".
        assertEquals(",1,2,", app.getSharedPreferences("Prefs", 0).getString("multi_last_sel", ""));
    }

    /** J13: one of two CRMs fails (its server errs once); after Edit and a second Save only that one is sent again. */
    @Test
    public void secondSaveGoesOnlyToTheCrmThatFailed() throws Exception {
        MainBaseCrmActivity main = connect("http://127.0.0.1/", "sugarcrm", "suitecrm");
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        Path leads = StandIns.WEB_DATA.resolve("crm/suitecrm/Leads"), kept = leads.resolveSibling("Leads.kept");
        // Created first so the move works even when no lead has been stored yet.
        Files.createDirectories(leads);
        Files.move(leads, kept);
        // An empty file now sits where the Leads folder was, so the server cannot store the lead
        // in it.
        Files.write(leads, new byte[0]);                                       // SuiteCRM's server can't keep the lead this time
        int sugar = CrmFlow.records("sugarcrm", "Leads").size();
        String shown = CrmFlow.save(edit);
        assertTrue(shown, shown.contains(edit.getString(R.string.dlg_multicrm_error_for_save)));
        // The folder is put back before the second save, so that save can succeed.
        Files.delete(leads);
        Files.move(kept, leads);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();   // Edit
        shown = CrmFlow.save(edit);
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
        // SugarCRM holds exactly one more lead: saved the first time and not sent again the second
        // time.
        assertEquals(sugar + 1, CrmFlow.records("sugarcrm", "Leads").size());
        assertEquals("Berg", CrmFlow.lastRecord("suitecrm", "Leads").getString("last_name"));
    }

    /**
     * J16/J17: a voice note recorded and played back and an extra photo, sent to SugarCRM (attaches files) and
     * vtiger (can't): the files go to S3 and their links into the descriptions; SugarCRM also gets them attached.
     */
    @Test
    public void voiceNoteAndPhotoGoToS3AndAsAttachments() throws Exception {
        MainBaseCrmActivity main = connect("http://127.0.0.1/", "sugarcrm", "vtigercrm");
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        TextView rec = edit.findViewById(R.id.recordButton), play = edit.findViewById(R.id.playButton);
        rec.performClick();                                                    // record
        idle();
        assertEquals(edit.getString(R.string.iconRecordStop), rec.getText().toString());
        // Save is disabled while recording, so a card cannot be sent with a half-written voice
        // note.
        assertTrue(!edit.findViewById(R.id.SaveBtn).isEnabled());
        Field f = EditBaseActivity.class.getDeclaredField("audioRec");         // the recorder the app runs
        f.setAccessible(true);
        Field r = AudioRec.class.getDeclaredField("recorder");
        r.setAccessible(true);
        // The recorder is reached through the private fields to get its shadow and the path it
        // writes to.
        ShadowMediaRecorder mic = shadowOf((MediaRecorder) r.get(f.get(edit)));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, mic.getState());
        assertEquals(MediaRecorder.AudioSource.MIC, mic.getAudioSource());
        File voice = new File(mic.getOutputPath());
        Files.write(voice.toPath(), new byte[4096]);                           // what the microphone puts there
        rec.performClick();                                                    // stop
        idle();
        // After stopping, the button offers to clear the recording.
        assertEquals(edit.getString(R.string.iconRecordClear), rec.getText().toString());
        // The shadow player only plays sources registered with it; this file lasts 2000 ms with no
        // preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        play.performClick();
        idle();
        assertEquals(edit.getString(R.string.iconPlayStop), play.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));               // played to the end
        // After 2500 ms the 2000 ms clip has ended and the button shows start again.
        assertEquals(edit.getString(R.string.iconPlayStart), play.getText().toString());

        edit.findViewById(R.id.tvPhoto).performClick();                        // an extra photo from the camera
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // No camera runs; a picture from the public Pictures/BCR folder is copied to the output
        // path the app asked for.
        Files.copy(new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES),
                "BCR/image.jpg").toPath(), Paths.get(out.getPath()));
        // The result carries no data; the app reads the photo from the output path it passed.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        // The new photo brings the image container to three children.
        assertEquals(3, ((ViewGroup) edit.findViewById(R.id.llContainerImg)).getChildCount());

        // Notes counted before saving, so only the ones this save adds are checked.
        int kept = CrmFlow.records("sugarcrm", "Notes").size();
        String shown = CrmFlow.save(edit);
        assertTrue(shown, shown.contains(CrmFlow.crmName("sugarcrm")) && shown.contains(CrmFlow.crmName("vtigercrm")));
        String description = CrmFlow.lastRecord("vtigercrm", "Leads").getString("description");
        assertTrue(description, description.contains(edit.getString(R.string.attachment_image)
                + ": https://s3.amazonaws.com/bcr-files/images/multicrm/" + new File(out.getPath()).getName()));
        Matcher link = Pattern.compile(edit.getString(R.string.voice_note) + ": https://s3.amazonaws.com/bcr-files/(\\S+\\.mp4)").matcher(description);
        assertTrue(description, link.find());
        // The voice file is stored under its URL-encoded key; its 4096 bytes equal the recorded
        // file, which proves the upload.
        assertEquals(4096, Files.size(StandIns.WEB_DATA.resolve("s3/bcr-files").resolve(URLEncoder.encode(link.group(1), StandardCharsets.UTF_8))));
        List<JSONObject> notes = CrmFlow.records("sugarcrm", "Notes");
        // The save adds three SugarCRM notes, at least one carrying the .mp4 voice note.
        assertEquals(notes.toString(), kept + 3, notes.size());
        assertTrue(notes.toString(), notes.stream().anyMatch(n -> n.optString("filename").endsWith(".mp4")));
    }
}
