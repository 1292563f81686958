package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Cards sent from the edit screen to the CRMs at fixed public hosts with an API key or a login (Zoho,
 * Base, Insightly, Pipedrive, PipelineDeals, Solve360, Apptivo stand-ins), after connecting through the
 * connection list and the login screen.
 */
public class CrmPartB1Test extends AppTestBase {
    static final String CARD = "FirstName: Anna\nLastName: Berg\nCompany: Nordwind GmbH\nJob: Sales Manager\n"
            + "Phone: +49 30 1234567\nEmail: anna.berg@nordwind.example\nCity: Berlin\n";
    static final Properties ACC = new Properties();

    static String acc(String key) throws Exception {
        if (ACC.isEmpty()) try (InputStream in = Files.newInputStream(Paths.get("stubs/server/crm-accounts.properties"))) {
            ACC.load(in);
        }
        return ACC.getProperty(key);
    }

    /** Connects, sends CARD from the edit screen, checks the app's success dialog; returns the launcher. */
    private MainBaseCrmActivity sendCard(String type, String user, String password, boolean lead) throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect(type, null, user, password, null, lead);
        assertSaved(main, save(CrmFlow.recognized(main, CARD), false), type);
        return main;
    }

    private ServiceController<TransferService> transfers;

    /**
     * Presses Save (answering Yes when the app asks to create its "BCR Note" field), runs the S3 uploads
     * the app starts as the system runs their TransferService, and returns the text of the closing dialog.
     */
    private String save(EditBaseCrmActivity edit, boolean ask) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.SaveBtn).performClick();
        idle();
        if (ask) {
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(d != before && CrmFlow.dialogText(d).contains("BCR Note"));
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            before = d;
        }
        Dialog shownBefore = before;
        waitUntil("the save to end with a dialog", () -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
                if (transfers == null) transfers = Robolectric.buildService(TransferService.class, i).create();
                transfers.withIntent(i).startCommand(0, 1);
            }
            Dialog d = ShadowDialog.getLatestDialog();
            return d != shownBefore && d.isShowing();
        });
        return CrmFlow.dialogText(ShadowDialog.getLatestDialog());
    }

    /** In multi mode the success dialog names the CRMs the card was saved to. */
    static void assertSaved(MainBaseCrmActivity main, String shown, String type) {
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved) + ":\n" + CrmFlow.crmName(type)));
    }

    /** The card photo went into the CRM record (kept by the stand-in as a file of that parent). */
    static void assertAttached(String crm, String parent, String name) throws Exception {
        JSONObject f = CrmFlow.lastRecord(crm, "files");
        assertEquals(parent, f.getString("parent"));
        assertTrue(f.getString("name"), f.getString("name").matches(name));
        assertTrue(f.getInt("size") > 0 && f.getString("data").startsWith("/9j/"));      // a JPEG
    }

    /** The card photo went to S3 and its link into the record's text. */
    static void assertS3Link(String text) {
        assertTrue(text, text.contains("Image: https://s3.amazonaws.com/bcr-files/images/multicrm/"));
    }

    /** Zoho: the edit screen's campaign box picks the account's campaign; the lead is saved and joins it. */
    @Test
    public void zohoLeadJoinsCampaign() throws Exception {
        Path campaigns = StandIns.WEB_DATA.resolve("crm/zohocrm/Campaigns");
        Files.createDirectories(campaigns);
        Files.write(campaigns.resolve("1.json"), "{\"Campaign Name\":\"Expo Berlin\"}".getBytes(StandardCharsets.UTF_8));
        MainBaseCrmActivity main = CrmFlow.connect("zohocrm", null, acc("zohocrm.user"), acc("zohocrm.password"), null, true);
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        edit.findViewById(R.id.chBoxCampaign).performClick();
        waitUntil("the campaign", () -> "Expo Berlin".equals(((TextView) edit.findViewById(R.id.tvCampaign)).getText().toString()));
        assertSaved(main, save(edit, false), "zohocrm");
        JSONObject lead = CrmFlow.lastRecord("zohocrm", "Leads");
        assertEquals("Anna", lead.getString("First Name"));
        assertEquals("Berg", lead.getString("Last Name"));
        assertEquals("Nordwind GmbH", lead.getString("Company"));
        assertEquals("anna.berg@nordwind.example", lead.getString("Email"));
        JSONObject member = CrmFlow.lastRecord("zohocrm", "Campaigns-related");
        assertEquals("1", member.getString("id"));
        assertEquals(String.valueOf(CrmFlow.records("zohocrm", "Leads").size()), member.getString("LEADID"));
        assertEquals("Planned", member.getString("member_status"));
        assertAttached("zohocrm", "Leads/" + member.getString("LEADID"), ".*\\.jpg");
    }

    /** Base: the company becomes an organisation contact the person points at. */
    @Test
    public void baseContactWithOrganisation() throws Exception {
        sendCard("basecrm", acc("basecrm.user"), acc("basecrm.password"), false);
        JSONObject org = CrmFlow.records("basecrm", "contacts").get(0), person = CrmFlow.lastRecord("basecrm", "contacts");
        assertEquals("Nordwind GmbH", org.getString("name"));
        assertTrue(org.getBoolean("is_organization"));
        assertEquals(1, person.getInt("contact_id"));
        assertEquals("Anna", person.getString("first_name"));
        assertEquals("Berg", person.getString("last_name"));
        assertEquals("anna.berg@nordwind.example", person.getString("email"));
        assertS3Link(person.getString("description"));
    }

    /**
     * Insightly: the organisation is searched, then created; a country Insightly refuses makes the app
     * send the contact again without it; the contact carries the card's e-mail and photo.
     */
    @Test
    public void insightlyContactWithoutRefusedCountry() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("insightlycrm", null, null, acc("insightlycrm.key"), null, false);
        assertSaved(main, save(CrmFlow.recognized(main, CARD + "Country: Atlantis\n"), false), "insightlycrm");
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("insightlycrm", "organisations").getString("ORGANISATION_NAME"));
        JSONObject c = CrmFlow.lastRecord("insightlycrm", "contacts");
        assertEquals("Anna", c.getString("FIRST_NAME"));
        assertEquals("Berg", c.getString("LAST_NAME"));
        assertEquals("{\"CITY\":\"Berlin\",\"ADDRESS_TYPE\":\"WORK\"}", c.getJSONArray("ADDRESSES").getJSONObject(0).toString());
        assertTrue(c.toString(), c.getJSONArray("CONTACTINFOS").toString().contains("{\"TYPE\":\"EMAIL\",\"LABEL\":\"WORK\",\"DETAIL\":\"anna.berg@nordwind.example\"}"));
        assertAttached("insightlycrm", "contacts/" + CrmFlow.records("insightlycrm", "contacts").size(), ".*\\.jpg");
    }

    /** Pipedrive: Save asks to create "BCR Note"; Yes creates the person field and the person's note goes in it. */
    @Test
    public void pipedrivePersonWithBcrNoteField() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("pipedrivecrm", null, null, acc("pipedrivecrm.token"), null, false);
        assertSaved(main, save(CrmFlow.recognized(main, CARD), true), "pipedrivecrm");
        JSONObject field = CrmFlow.lastRecord("pipedrivecrm", "personFields");
        assertEquals("BCR Note", field.getString("name"));
        JSONObject person = CrmFlow.lastRecord("pipedrivecrm", "persons");
        assertEquals("Anna Berg", person.getString("name"));
        assertEquals("Nordwind GmbH", CrmFlow.records("pipedrivecrm", "organizations").get(person.getInt("org_id") - 1).getString("name"));
        assertEquals("anna.berg@nordwind.example", person.getJSONArray("email").getJSONObject(0).getString("value"));
        assertTrue(person.toString(), person.getString(field.getString("key")).contains("city : Berlin;"));
        assertAttached("pipedrivecrm", "persons/" + CrmFlow.records("pipedrivecrm", "persons").size(), "Image_1\\.jpg");
    }

    @Test
    public void pipelineDealsContact() throws Exception {
        sendCard("pipelinedealscrm", null, acc("pipelinedealscrm.key"), false);
        JSONObject p = CrmFlow.lastRecord("pipelinedealscrm", "people");
        assertEquals("Contact", p.getString("type"));
        assertEquals("Anna", p.getString("first_name"));
        assertEquals("Berg", p.getString("last_name"));
        assertEquals("Nordwind GmbH", p.getString("company_name"));
        assertEquals("anna.berg@nordwind.example", p.getString("email"));
        assertS3Link(p.getString("summary"));
    }

    /** Solve360: the company is created first and the contact is related to it. */
    @Test
    public void solveContactRelatedToCompany() throws Exception {
        sendCard("solvecrm", acc("solvecrm.user"), acc("solvecrm.key"), false);
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("solvecrm", "companies").getString("name"));
        JSONObject c = CrmFlow.lastRecord("solvecrm", "contacts");
        assertEquals("Anna", c.getString("firstname"));
        assertEquals("Berg", c.getString("lastname"));
        assertEquals("anna.berg@nordwind.example", c.getString("businessemail"));
        assertS3Link(c.getString("background"));
        assertEquals(1, c.getJSONObject("relateditems").getJSONObject("add").getJSONObject("relatedto").getInt("id"));
    }

    @Test
    public void apptivoLead() throws Exception {
        sendCard("apptivocrm", acc("apptivocrm.accesskey"), acc("apptivocrm.apikey"), true);
        JSONObject l = CrmFlow.lastRecord("apptivocrm", "leads");
        assertEquals("Anna", l.getString("firstName"));
        assertEquals("Berg", l.getString("lastName"));
        assertEquals("Nordwind GmbH", l.getString("companyName"));
        assertEquals("anna.berg@nordwind.example", l.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
        assertAttached("apptivocrm", "leads/" + CrmFlow.records("apptivocrm", "leads").size(), "bcr_img_0\\.jpg");
    }

    /** A wrong login or key is refused at connect time with the CRM's own error, for each kind of login. */
    @Test
    public void wrongKeysAreRefused() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        String ok = main.getString(R.string.intro_crm_connected_success_msg);
        String[][] cases = {
                {"zohocrm", acc("zohocrm.user"), "wrong", "INVALID_PASSWORD"},
                {"basecrm", acc("basecrm.user"), "wrong", "invalid_grant"},
                {"insightlycrm", null, "wrong", "Authorization has been denied"},
                {"pipedrivecrm", null, "wrong", "You need to be authorized"},
                {"pipelinedealscrm", null, "wrong", "valid api_key"},
                {"solvecrm", acc("solvecrm.user"), "wrong", "Invalid user or API token"},
                {"apptivocrm", acc("apptivocrm.accesskey"), "wrong", "Invalid apiKey or accessKey"}};
        for (String[] c : cases) {
            IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, c[0]);
            String shown = CrmFlow.login(login, null, c[1], c[2], null, false);
            assertTrue(c[0] + ": " + shown, !shown.equals(ok) && shown.contains(c[3]));
            login.finish();
            idle();
        }
    }
}
