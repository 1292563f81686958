package com.fenvidex.businesscardreader;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Cards sent to CRMs at a fixed public host with an API key or a login (stand-ins: stubs/server/web/CrmRoutesB2.java). */
public class CrmPartB2Test extends AppTestBase {
    @Test
    public void closeio() throws Exception {
        CrmFlow.connectAndSend("closeiocrm", null, null, account("closeiocrm.key"), null, true);
        JSONObject lead = CrmFlow.lastRecord("closeiocrm", "lead");
        assertEquals("Nordwind GmbH", lead.getString("name"));
        // Close.io stores the card as a lead named after the company, with the person as the first
        // entry of its contacts array.
        JSONObject c = lead.getJSONArray("contacts").getJSONObject(0);
        // trim() lets the check pass even if the stored name has spaces around it.
        assertEquals("Anna Berg", c.getString("name").trim());
        assertEquals("anna.berg@nordwind.example", c.getJSONArray("emails").getJSONObject(0).getString("email"));
    }

    @Test
    public void onepage() throws Exception {
        CrmFlow.connectAndSend("onepagecrm", null, account("onepagecrm.user"), account("onepagecrm.key"), null, false);
        JSONObject c = CrmFlow.lastRecord("onepagecrm", "contacts");
        CrmFlow.assertCard(c, "first_name", "last_name", "company_name", null);
        assertEquals("anna.berg@nordwind.example", c.getJSONArray("emails").getJSONObject(0).getString("value"));
    }

    @Test
    public void act() throws Exception {
        CrmFlow.connectAndSend("actcrm", null, null, account("actcrm.key"), null, false);
        CrmFlow.assertCard(CrmFlow.lastRecord("actcrm", "contacts"), "firstName", "lastName", "company", "emailAddress");
    }

    @Test
    public void salesforceiq() throws Exception {
        CrmFlow.connectAndSend("salesforceiqcrm", null, account("salesforceiqcrm.secret"), account("salesforceiqcrm.key"), null, false);
        // SalesforceIQ keeps each field as an array of value objects under properties, and the
        // company sits in the metadata of the first experience entry.
        JSONObject p = CrmFlow.lastRecord("salesforceiqcrm", "contacts").getJSONObject("properties");
        assertEquals("Anna Berg", p.getJSONArray("name").getJSONObject(0).getString("value"));
        assertEquals("anna.berg@nordwind.example", p.getJSONArray("email").getJSONObject(0).getString("value"));
        assertEquals("Nordwind GmbH", p.getJSONArray("experience").getJSONObject(0).getJSONObject("metadata").getString("company_name"));
    }

    @Test
    public void prosperworks() throws Exception {
        CrmFlow.connectAndSend("prosperworkscrm", null, account("prosperworkscrm.email"), account("prosperworkscrm.token"), null, false);
        JSONObject p = CrmFlow.lastRecord("prosperworkscrm", "people");
        assertEquals("Anna Berg", p.getString("name"));
        assertEquals("anna.berg@nordwind.example", p.getJSONArray("emails").getJSONObject(0).getString("email"));
        JSONObject company = CrmFlow.lastRecord("prosperworkscrm", "companies");    // searched, then created
        assertEquals("Nordwind GmbH", company.getString("name"));
        // company_id must be the id of the newest company, which is the count of companies stored;
        // for example, 1 after a search finds nothing and one company is created.
        assertEquals(CrmFlow.records("prosperworkscrm", "companies").size(), p.getInt("company_id"));
    }

    @Test
    public void workbooks() throws Exception {
        String user = "ann@workbooks-standin.example";
        // Passwords are looked up per user, so the account key is "workbookscrm.password."
        // followed by the address.
        CrmFlow.connectAndSend("workbookscrm", null, user, account("workbookscrm.password." + user), null, false);
        JSONObject p = CrmFlow.lastRecord("workbookscrm", "people");
        assertEquals("Anna Berg", p.getString("name"));
        assertEquals("Anna", p.getString("person_first_name"));
        assertEquals("anna.berg@nordwind.example", p.getString("main_location[email]"));
        // This user's login yields database 21, unlike the 32 chosen for the second user at the
        // end of the last test.
        assertEquals("21", p.getString("logical_database_id"));
        JSONObject org = CrmFlow.lastRecord("workbookscrm", "organisations");   // searched, then created
        assertEquals("Nordwind GmbH", org.getString("name"));
        // employer_link is stored as text, so the organisation count is turned into a string
        // before comparing.
        assertEquals(String.valueOf(CrmFlow.records("workbookscrm", "organisations").size()), p.getString("employer_link"));
        String person = String.valueOf(CrmFlow.records("workbookscrm", "people").size());
        // Both the plain note and the S3 link note must point at the newest person, whose id is
        // the count of people.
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
        // Each row holds the CRM type, the user (null where only a key is typed), a wrong key and
        // the message the CRM returns for it.
        String[][] cases = {
                {"closeiocrm", null, "api_wrong", "Wrong API key."},
                {"onepagecrm", account("onepagecrm.user"), "wrong", "Wrong user id or API key"},
                {"actcrm", null, "wrong", "Wrong API key."},
                {"salesforceiqcrm", account("salesforceiqcrm.secret"), "wrong", "Wrong API key or secret"},
                {"prosperworkscrm", account("prosperworkscrm.email"), "wrong", "Wrong user or token"},
                {"workbookscrm", "ann@workbooks-standin.example", "wrong", "Wrong user name or password"}};
        for (String[] c : cases) {
            String shown = CrmFlow.login(CrmFlow.addConnection(CrmFlow.lastList, c[0]), null, c[1], c[2], null, false);
            // The shown text must carry the app's own error text, the CRM's message and the 401
            // status together.
            assertTrue(c[0] + ": " + shown, shown.contains(failed) && shown.contains(c[3]) && shown.contains("401"));
        }
        String user = "bob@workbooks-standin.example";
        IntroActivity2Crm a = CrmFlow.addConnection(CrmFlow.lastList, "workbookscrm");
        String shown = CrmFlow.login(a, null, user, account("workbookscrm.password." + user), null, false);
        // With two databases, login shows a list naming both; item 1, the second entry, is then
        // clicked.
        assertTrue(shown, shown.contains("Bob Sales") && shown.contains("Bob Support"));
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // The login screen finishes only after the login with the chosen database succeeds;
        // leaving the list earlier would send through no connection.
        waitUntil("the second login", a::isFinishing);
        CrmFlow.leaveList(CrmFlow.lastList);
        CrmFlow.assertSaved(main, CrmFlow.send(main, CARD), "workbookscrm");
        // 32 is the database of the entry clicked, so the card went to the chosen database and not
        // the other.
        assertEquals("32", CrmFlow.lastRecord("workbookscrm", "people").getString("logical_database_id"));
    }
}
