package com.fenvidex.businesscardreader;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards sent to CRMs at a fixed public host with an API key or a login (stand-ins: stubs/server/web/CrmRoutesB2.java). */
public class CrmPartB2Test extends AppTestBase {
    static final String CARD = "FirstName: Anna\nLastName: Berg\nCompany: Nordwind GmbH\nJob: Sales Manager\n"
            + "Phone: +49 30 1234567\nEmail: anna.berg@nordwind.example\nCity: Berlin\n";

    /** A stand-in account value (stubs/server/crm-accounts.properties). */
    static String acc(String key) throws Exception {
        java.util.Properties p = new java.util.Properties();
        try (java.io.InputStream in = java.nio.file.Files.newInputStream(java.nio.file.Paths.get("stubs/server/crm-accounts.properties"))) {
            p.load(in);
        }
        return p.getProperty(key);
    }

    /** Connects (url as the catalogue has it), sends CARD from the edit screen, checks the success dialog. */
    private static void connectAndSend(String type, String user, String password, boolean lead) throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect(type, null, user, password, null, lead);
        assertSaved(main, CrmFlow.send(main, CARD), type);
    }

    /** In multi mode the success dialog names the CRMs the card was saved to. */
    static void assertSaved(MainBaseCrmActivity main, String shown, String type) {
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved) + ":\n" + CrmFlow.crmName(type)));
    }

    @Test
    public void closeio() throws Exception {
        connectAndSend("closeiocrm", null, acc("closeiocrm.key"), true);
        JSONObject lead = CrmFlow.lastRecord("closeiocrm", "lead");
        assertEquals("Nordwind GmbH", lead.getString("name"));
        JSONObject c = lead.getJSONArray("contacts").getJSONObject(0);
        assertEquals("Anna Berg", c.getString("name").trim());
        assertEquals("anna.berg@nordwind.example", c.getJSONArray("emails").getJSONObject(0).getString("email"));
    }

    @Test
    public void onepage() throws Exception {
        connectAndSend("onepagecrm", acc("onepagecrm.user"), acc("onepagecrm.key"), false);
        JSONObject c = CrmFlow.lastRecord("onepagecrm", "contacts");
        assertEquals("Anna", c.getString("first_name"));
        assertEquals("Berg", c.getString("last_name"));
        assertEquals("Nordwind GmbH", c.getString("company_name"));
        assertEquals("anna.berg@nordwind.example", c.getJSONArray("emails").getJSONObject(0).getString("value"));
    }

    @Test
    public void act() throws Exception {
        connectAndSend("actcrm", null, acc("actcrm.key"), false);
        JSONObject c = CrmFlow.lastRecord("actcrm", "contacts");
        assertEquals("Anna", c.getString("firstName"));
        assertEquals("Berg", c.getString("lastName"));
        assertEquals("Nordwind GmbH", c.getString("company"));
        assertEquals("anna.berg@nordwind.example", c.getString("emailAddress"));
    }

    @Test
    public void salesforceiq() throws Exception {
        connectAndSend("salesforceiqcrm", acc("salesforceiqcrm.secret"), acc("salesforceiqcrm.key"), false);
        JSONObject p = CrmFlow.lastRecord("salesforceiqcrm", "contacts").getJSONObject("properties");
        assertEquals("Anna Berg", p.getJSONArray("name").getJSONObject(0).getString("value"));
        assertEquals("anna.berg@nordwind.example", p.getJSONArray("email").getJSONObject(0).getString("value"));
        assertEquals("Nordwind GmbH", p.getJSONArray("experience").getJSONObject(0).getJSONObject("metadata").getString("company_name"));
    }

    @Test
    public void prosperworks() throws Exception {
        connectAndSend("prosperworkscrm", acc("prosperworkscrm.email"), acc("prosperworkscrm.token"), false);
        JSONObject p = CrmFlow.lastRecord("prosperworkscrm", "people");
        assertEquals("Anna Berg", p.getString("name"));
        assertEquals("anna.berg@nordwind.example", p.getJSONArray("emails").getJSONObject(0).getString("email"));
        JSONObject company = CrmFlow.lastRecord("prosperworkscrm", "companies");    // searched, then created
        assertEquals("Nordwind GmbH", company.getString("name"));
        assertEquals(CrmFlow.records("prosperworkscrm", "companies").size(), p.getInt("company_id"));
    }

    @Test
    public void workbooks() throws Exception {
        String user = "ann@workbooks-standin.example";
        connectAndSend("workbookscrm", user, acc("workbookscrm.password." + user), false);
        JSONObject p = CrmFlow.lastRecord("workbookscrm", "people");
        assertEquals("Anna Berg", p.getString("name"));
        assertEquals("Anna", p.getString("person_first_name"));
        assertEquals("anna.berg@nordwind.example", p.getString("main_location[email]"));
        assertEquals("21", p.getString("logical_database_id"));
        JSONObject org = CrmFlow.lastRecord("workbookscrm", "organisations");   // searched, then created
        assertEquals("Nordwind GmbH", org.getString("name"));
        assertEquals(String.valueOf(CrmFlow.records("workbookscrm", "organisations").size()), p.getString("employer_link"));
        String person = String.valueOf(CrmFlow.records("workbookscrm", "people").size());
        assertEquals(person, CrmFlow.lastRecord("workbookscrm", "notes").getString("resource_id"));
        JSONObject photo = CrmFlow.lastRecord("workbookscrm", "external_link_notes");     // the card photo's S3 link
        assertEquals(person, photo.getString("resource_id"));
        assertTrue(photo.getString("external_href"), photo.getString("external_href").startsWith("https://s3.amazonaws.com/bcr-files/"));
    }

    /** Wrong keys are refused with the CRM's own message; a Workbooks user with two databases picks one. */
    @Test
    public void wrongKeysAndWorkbooksDatabaseChoice() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        String failed = main.getString(R.string.intro_crm_connected_error_msg);
        String[][] cases = {
                {"closeiocrm", null, "api_wrong", "The API key is invalid or has been revoked."},
                {"onepagecrm", acc("onepagecrm.user"), "wrong", "Authorization data is invalid"},
                {"actcrm", null, "wrong", "Authorization has been denied for this request."},
                {"salesforceiqcrm", acc("salesforceiqcrm.secret"), "wrong", "Invalid API key or secret"},
                {"prosperworkscrm", acc("prosperworkscrm.email"), "wrong", "Invalid user or token"},
                {"workbookscrm", "ann@workbooks-standin.example", "wrong", "Your username or password is incorrect"}};
        for (String[] c : cases) {
            String shown = CrmFlow.login(CrmFlow.addConnection(CrmFlow.lastList, c[0]), null, c[1], c[2], null, false);
            assertTrue(c[0] + ": " + shown, shown.contains(failed) && shown.contains(c[3]) && shown.contains("401"));
        }
        String user = "bob@workbooks-standin.example";
        IntroActivity2Crm a = CrmFlow.addConnection(CrmFlow.lastList, "workbookscrm");
        String shown = CrmFlow.login(a, null, user, acc("workbookscrm.password." + user), null, false);
        assertTrue(shown, shown.contains("Bob Sales") && shown.contains("Bob Support"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitUntil("the second login", a::isFinishing);
        CrmFlow.leaveList(CrmFlow.lastList);
        assertSaved(main, CrmFlow.send(main, CARD), "workbookscrm");
        assertEquals("32", CrmFlow.lastRecord("workbookscrm", "people").getString("logical_database_id"));
    }
}
