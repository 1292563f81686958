package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvidex.businesscardreader.billing.Billing;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared CRM test flow through the app's own screens: launcher -> first-run intro -> connection list
 * (MultiLogActivity) -> add a connection and log in (IntroActivity2Crm) -> edit screen
 * (EditBaseCrmActivity) with a recognised card -> Save -> the dialog the app shows.
 */
final class CrmFlow {
    private CrmFlow() {
    }

    /** The card the CRM tests scan ("Field: value" lines as CardData.setDataFromText reads). */
    static final String CARD = "FirstName: Anna\nLastName: Berg\nCompany: Nordwind GmbH\nJob: Sales Manager\n"
            + "Phone: +49 30 1234567\nEmail: anna.berg@nordwind.example\nCity: Berlin\n";
    /**
     * Loaded on first use and then kept for the JVM.
     */
    private static final Properties ACCOUNTS = new Properties();

    /** A stand-in account value by key, e.g. "sugarcrm.user" (stubs/server/crm-accounts.properties). */
    static String account(String key) throws Exception {
        // An empty properties file leaves ACCOUNTS empty, so it is read again on each call.
        if (ACCOUNTS.isEmpty()) try (InputStream in = Files.newInputStream(Paths.get("stubs/server/crm-accounts.properties"))) {
            ACCOUNTS.load(in);
        }
        return ACCOUNTS.getProperty(key);
    }

    /** Fresh app statics (singletons that outlive one test in the same JVM), as a new process has them. */
    static void resetApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Each name must be a static field of that class. A renamed field fails with
        // NoSuchFieldException.
        setStatic(GoogleHelper.class, "instance", null);
        setStatic(GoogleHelper.class, "emailAccount", "");
        setStatic(GoogleHelper.class, "isEmailInitial", false);
        setStatic(DBManager.class, "instance", null);
        setStatic(DBManager.class, "mDatabaseHelper", null);
        setStatic(Billing.class, "billingPtr", null);
        setStatic(MainBaseActivity.class, "introShowed", false);
        setStatic(MainBaseActivity.class, "captureImgFromCamera", true);
        EditBaseActivity.cardData = null;
        GlobalVariables.needScanAgain = false;
        GlobalVariables.needDestroyApk = false;
        new Billing(app);                                   // what the Application's onCreate does
        DBManager.initializeInstance(new DB(app));
        CrmData.setDfaultCurrentCrm();
    }

    /** Starts the launcher and goes through the first-run intro as a user; returns the launcher activity. */
    static MainBaseCrmActivity start() throws Exception {
        // Cleared first, so the launcher sees a first run with introShowed false.
        resetApp();
        MainBaseCrmActivity main = Robolectric.buildActivity(MainBaseCrmActivity.class).setup().get();
        AppTestBase.idle();
        IntroActivity intro = next(main, IntroActivity.class);
        // Kept so that a dialog opened by Next can be told from an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        View nextBtn = findByText(intro.getWindow().getDecorView(), intro.getString(R.string.next));
        assertNotNull("no 'Next' on the intro", nextBtn);
        nextBtn.performClick();
        AppTestBase.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != before && d instanceof AlertDialog && d.isShowing()) {   // "camera without autofocus" notice
            ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppTestBase.idle();
        }
        // A single static: only the list of the last start() can be reached.
        lastList = next(intro, MultiLogActivity.class);
        return main;
    }

    /** The connection list the intro opened (set by start()). */
    static MultiLogActivity lastList;

    /** In the connection list adds a connection of the CRM type (Add -> pick it -> Select); returns its login screen. */
    static IntroActivity2Crm addConnection(MultiLogActivity list, String crmType) throws Exception {
        String name = crmName(crmType);
        list.findViewById(R.id.addCRM).performClick();
        AppTestBase.idle();
        // The Add dialog offers the CRMs as radio buttons labelled with their
        // R.array.crm_set_array names.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup rg = d.findViewById(R.id.rg_acc);
        RadioButton pick = null;
        for (int i = 0; i < rg.getChildCount(); i++) {
            // If several buttons match, the last one wins. If none matches, the assertion below
            // fails.
            if (name.equals(((RadioButton) rg.getChildAt(i)).getText().toString())) pick = (RadioButton) rg.getChildAt(i);
        }
        assertNotNull("no CRM '" + name + "' offered", pick);
        pick.performClick();
        // The neutral button is this dialog's Select.
        d.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        AppTestBase.idle();
        return next(list, IntroActivity2Crm.class);
    }

    /**
     * Fills the login form (url/user/password/security key where shown, lead or contact) and presses
     * Connect; returns the success toast, or the text of the error dialog (or toast) shown instead.
     */
    static String login(IntroActivity2Crm a, String url, String user, String password, String secKey, boolean lead)
            throws Exception {
        // Fields that are hidden for this CRM, or whose value is null, are left as they are.
        setText(a, R.id.crmUrl, url);
        setText(a, R.id.crmUserName, user);
        setText(a, R.id.crmPassword, password);
        setText(a, R.id.crmSecurityKey, secKey);
        View rb = a.findViewById(lead ? R.id.rbLead : R.id.rbContact);
        // The lead/contact choice is tapped only when the form shows it.
        if (rb.isShown()) rb.performClick();
        // The dialog and the toast count from before Connect tell a new answer from an old one.
        Dialog before = ShadowDialog.getLatestDialog();
        int toasts = ShadowToast.shownToastCount();
        a.findViewById(R.id.ConnectBtn).performClick();
        // Ends on any of three outcomes: the screen finishing on success, a new dialog, or a new
        // toast.
        AppTestBase.waitUntil("the login to end", () -> a.isFinishing() || newDialog(before) != null
                || ShadowToast.shownToastCount() > toasts);
        Dialog d = newDialog(before);
        // A dialog wins over a toast. With no toast at all, the result is the text "null".
        return d != null ? dialogText(d) : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** Presses Continue in the connection list (it closes, the intro counts as seen). */
    static void leaveList(MultiLogActivity list) {
        list.findViewById(R.id.btnSkip).performClick();
        AppTestBase.idle();
    }

    /** start() + addConnection + login + leaveList; asserts the login succeeded; returns the launcher. */
    static MainBaseCrmActivity connect(String crmType, String url, String user, String password, String secKey,
                                       boolean lead) throws Exception {
        MainBaseCrmActivity main = start();
        String shown = login(addConnection(lastList, crmType), url, user, password, secKey, lead);
        assertEquals(main.getString(R.string.intro_crm_connected_success_msg), shown);
        leaveList(lastList);
        return main;
    }

    /**
     * Opens the edit screen as the launcher does after a recognition (MainBaseCrmActivity.ShowEditActivity
     * with the OCR text, "Field: value" lines as CardData.setDataFromText reads; imageUri may be null).
     */
    static EditBaseCrmActivity openEdit(MainBaseCrmActivity main, String cardText, Uri imageUri) throws Exception {
        main.ShowEditActivity(cardText, MainBaseActivity.RecognitionResultType.TEXT, false, imageUri);
        return next(main, EditBaseCrmActivity.class);
    }

    /**
     * The end of a camera scan as the app runs it: the camera's photo at the app's output path
     * (Pictures/BCR/image.jpg, a generated JPEG), then MainBaseActivity.RecognitionDone with the OCR text
     * ("Field: value" lines), which keeps the image (pref image_uri), spends a credit and opens the edit screen.
     */
    static EditBaseCrmActivity recognized(MainBaseCrmActivity main, String cardText) throws Exception {
        // The app's camera output path; RecognitionDone takes the photo from here.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "BCR");
        dir.mkdirs();
        // A white 640x400 image with a JPEG's real encoding, so the upload carries an actual
        // photo.
        BufferedImage img = new BufferedImage(640, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 640, 400);
        g.setColor(Color.BLACK);
        // Only the first line is drawn. The recognised text comes from cardText, not from this
        // image.
        g.drawString(cardText.split("\n")[0], 40, 80);
        g.dispose();
        ImageIO.write(img, "jpg", new File(dir, "image.jpg"));
        // This spends a credit, so the account must have one left.
        main.RecognitionDone(cardText, MainBaseActivity.RecognitionResultType.TEXT);
        return next(main, EditBaseCrmActivity.class);
    }

    /** Presses Save on the edit screen, waits for the background send, returns the text of the dialog shown. */
    static String save(EditBaseCrmActivity edit) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.SaveBtn).performClick();
        return closingDialog(before);
    }

    /** Save where the app first asks to create its "BCR Note" field: answers Yes; returns the text of the closing dialog. */
    static String saveWithBcrNote(EditBaseCrmActivity edit) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.SaveBtn).performClick();
        AppTestBase.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The app must ask about the BCR Note field first; any other dialog fails here.
        assertTrue(ask != before && dialogText(ask).contains("BCR Note"));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait is measured against the question, so only the dialog after it counts.
        return closingDialog(ask);
    }

    /** Waits for a dialog newer than before (running the services the app starts meanwhile); returns its text. */
    private static String closingDialog(Dialog before) throws Exception {
        AppTestBase.waitUntil("the save to end with a dialog", () -> {
            // The save can start services, such as the S3 upload, before it shows its dialog, so
            // they are run in every round.
            runStartedServices();
            return newDialog(before) != null;
        });
        return dialogText(newDialog(before));
    }

    /** Runs the services the app started meanwhile (e.g. the S3 TransferService of the card image upload). */
    @SuppressWarnings("unchecked")
    static void runStartedServices() {
        Intent i;
        // Drains every service started so far, including services started by the ones just run.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
                // Only onCreate and one onStartCommand (flags 0, startId 1) run. The service is
                // never stopped or destroyed.
                Robolectric.buildService(cls, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                // A started service whose class cannot be loaded fails the test.
                throw new AssertionError(e);
            }
        }
    }

    /** recognized + save: the scanned card (text and photo) sent to the connected CRM(s); returns the dialog text. */
    static String send(MainBaseCrmActivity main, String cardText) throws Exception {
        return save(recognized(main, cardText));
    }

    /** connect + send of CARD; asserts the success dialog names the CRM. */
    static void connectAndSend(String crmType, String url, String user, String password, String secKey, boolean lead)
            throws Exception {
        MainBaseCrmActivity main = connect(crmType, url, user, password, secKey, lead);
        assertSaved(main, send(main, CARD), crmType);
    }

    /** The success dialog of a multi-CRM save names the CRM the card was saved to. */
    static void assertSaved(MainBaseCrmActivity main, String shown, String crmType) {
        // The dialog lists each saved CRM after the "saved" message and a colon, e.g.
        // "<saved>:\n<CRM name>".
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved) + ":\n" + crmName(crmType)));
    }

    /** The record holds CARD's first name, last name, company and e-mail under these fields (null: not one of them). */
    static void assertCard(JSONObject r, String first, String last, String company, String email) throws Exception {
        String[][] expected = {{first, "Anna"}, {last, "Berg"}, {company, "Nordwind GmbH"}, {email, "anna.berg@nordwind.example"}};
        // A null field name skips that value. The field name is also the assertion's message.
        for (String[] e : expected) if (e[0] != null) assertEquals(e[0], e[1], r.getString(e[0]));
    }

    /** The campaigns the Zoho stand-in offers (its Campaigns records 1, 2, ...), before the app asks for them. */
    static void zohoCampaigns(String... names) throws Exception {
        Path dir = StandIns.WEB_DATA.resolve("crm/zohocrm/Campaigns");
        Files.createDirectories(dir);
        for (int i = 0; i < names.length; i++) {
            // The file names 1.json, 2.json, ... give the record ids. Files with higher numbers
            // already there stay.
            Files.write(dir.resolve((i + 1) + ".json"), ("{\"Campaign Name\":\"" + names[i] + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The records the web stand-in kept for a CRM and kind (WebServer.saveRecord layout), in id order. */
    static List<JSONObject> records(String crm, String kind) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        Path dir = StandIns.WEB_DATA.resolve("crm").resolve(crm).resolve(kind);
        // No directory means nothing is kept yet, so the list is empty.
        if (!Files.isDirectory(dir)) return out;
        List<Path> files = new ArrayList<>();
        try (Stream<Path> s = Files.list(dir)) {
            s.forEach(files::add);
        }
        // Sorted by numeric id, so 10 comes after 9, not after 1.
        files.sort((x, y) -> Integer.compare(id(x), id(y)));
        for (Path p : files) out.add(new JSONObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8)));
        return out;
    }

    /** The last record kept for a CRM and kind (fails when there is none). */
    static JSONObject lastRecord(String crm, String kind) throws Exception {
        List<JSONObject> l = records(crm, kind);
        assertTrue("no " + kind + " record at the " + crm + " stand-in", !l.isEmpty());
        return l.get(l.size() - 1);
    }

    /** The texts of a dialog: title, message, custom views, buttons (one per line). */
    static String dialogText(Dialog d) {
        StringBuilder sb = new StringBuilder();
        texts(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /** The activity the given one started last (asserted to be of the class), built and set up. */
    static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        ActivityController<T> c = Robolectric.buildActivity(cls, i).setup();
        // Keyed by identity for controller(). Entries are never removed, so they stay for the JVM.
        CONTROLLERS.put(c.get(), c);
        // Lets the new activity's posted work run before it is returned.
        AppTestBase.idle();
        return c.get();
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new IdentityHashMap<>();

    /** The lifecycle of an activity next() built, to pause, resume or end it as the system does. */
    static ActivityController<?> controller(Activity a) {
        return CONTROLLERS.get(a);
    }

    /** The CRM's name in the app's catalogue (R.array.crm_set_array) for its type. */
    static String crmName(String crmType) {
        for (String item : RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.crm_set_array)) {
            // Matches items of the form 'name', '...', 'type' whose third part is this type; group
            // 1 is the name. The type is quoted, so regex characters in it match literally.
            Matcher m = Pattern.compile("'([^']*)', '[^']*', '" + Pattern.quote(crmType) + "'").matcher(item);
            if (m.find()) return m.group(1);
        }
        throw new AssertionError("unknown CRM type " + crmType);
    }

    private static Dialog newDialog(Dialog before) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only a dialog that is showing and differs from before counts.
        return d != null && d != before && d.isShowing() ? d : null;
    }

    private static void texts(View v, StringBuilder sb) {
        // Empty texts are skipped; the texts are collected in tree order.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The first view in the tree showing exactly this text (null if none). */
    static View findByText(View v, String text) {
        // contentEquals compares characters only, so styled text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        // Depth first: the first match in tree order is returned.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findByText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The text of a TextView (or EditText) on the screen. */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void setText(Activity a, int id, String value) {
        View v = a.findViewById(id);
        // A null value or a hidden field is skipped, so callers can pass every field for every
        // CRM.
        if (value != null && v.isShown()) ((EditText) v).setText(value);
    }

    private static int id(Path p) {
        // File names must be numbers followed by .json, like 3.json. Any other name fails with
        // NumberFormatException.
        return Integer.parseInt(p.getFileName().toString().replace(".json", ""));
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
