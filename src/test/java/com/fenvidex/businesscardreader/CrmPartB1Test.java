package com.fenvidex.businesscardreader;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Cards sent from the edit screen to the CRMs at fixed public hosts with an API key or a login (Zoho,
 * Base, Insightly, Pipedrive, PipelineDeals, Solve360, Apptivo stand-ins), after connecting through the
 * connection list and the login screen.
 */
public class CrmPartB1Test extends AppTestBase {
    /** The card photo went into the CRM record (kept by the stand-in as a file of that parent). */
    static void assertAttached(String crm, String parent, String name) throws Exception {
        // Each "files" record holds the parent path, file name, size and Base64 data.
        JSONObject f = CrmFlow.lastRecord(crm, "files");
        assertEquals(parent, f.getString("parent"));
        // name is a regular expression, so callers escape the dot in ".jpg".
        assertTrue(f.getString("name"), f.getString("name").matches(name));
        assertTrue(f.getInt("size") > 0 && f.getString("data").startsWith("/9j/"));      // a JPEG
    }

    /** The card photo went to S3 and its link into the record's text. */
    static void assertS3Link(String text) {
        assertTrue(text, text.contains("Card image: https://s3.amazonaws.com/bcr-files/images/multicrm/"));
    }

    /** Zoho: the edit screen's campaign box picks the account's campaign; the lead is saved and joins it. */
    @Test
    public void zohoLeadJoinsCampaign() throws Exception {
        // Set up before connecting, so the campaign is there when the campaign box looks for it.
        CrmFlow.zohoCampaigns("Expo Berlin");
        MainBaseCrmActivity main = CrmFlow.connect("zohocrm", null, account("zohocrm.user"), account("zohocrm.password"), null, true);
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        edit.findViewById(R.id.chBoxCampaign).performClick();
        // The campaign box fills in after the click; the wait ends only once its text shows the
        // campaign.
        waitUntil("the campaign", () -> "Expo Berlin".equals(((TextView) edit.findViewById(R.id.tvCampaign)).getText().toString()));
        CrmFlow.assertSaved(main, CrmFlow.save(edit), "zohocrm");
        CrmFlow.assertCard(CrmFlow.lastRecord("zohocrm", "Leads"), "First Name", "Last Name", "Company", "Email");
        JSONObject member = CrmFlow.lastRecord("zohocrm", "Campaigns-related");
        assertEquals("1", member.getString("id"));
        // Leads are numbered from 1, so the newest one's id equals the lead count, e.g. "1" after
        // the first lead.
        assertEquals(String.valueOf(CrmFlow.records("zohocrm", "Leads").size()), member.getString("LEADID"));
        assertEquals("Planned", member.getString("member_status"));
        // The photo is filed under the lead's path, e.g. "Leads/1".
        assertAttached("zohocrm", "Leads/" + member.getString("LEADID"), ".*\\.jpg");
    }

    /** Base: the company becomes an organisation contact the person points at. */
    @Test
    public void baseContactWithOrganisation() throws Exception {
        CrmFlow.connectAndSend("basecrm", null, account("basecrm.user"), account("basecrm.password"), null, false);
        // The organisation is created before the person, so it is the first contact and the
        // person's contact_id is 1.
        JSONObject org = CrmFlow.records("basecrm", "contacts").get(0), person = CrmFlow.lastRecord("basecrm", "contacts");
        assertEquals("Nordwind GmbH", org.getString("name"));
        assertTrue(org.getBoolean("is_organization"));
        assertEquals(1, person.getInt("contact_id"));
        CrmFlow.assertCard(person, "first_name", "last_name", null, "email");
        assertS3Link(person.getString("description"));
    }

    /**
     * Insightly: the organisation is searched, then created; a country Insightly refuses makes the app
     * send the contact again without it; the contact carries the card's e-mail and photo.
     */
    @Test
    public void insightlyContactWithoutRefusedCountry() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("insightlycrm", null, null, account("insightlycrm.key"), null, false);
        // The appended country is one Insightly refuses, which makes the app send the contact
        // again without it.
        CrmFlow.assertSaved(main, CrmFlow.save(CrmFlow.recognized(main, CARD + "Country: Atlantis\n")), "insightlycrm");
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("insightlycrm", "organisations").getString("ORGANISATION_NAME"));
        JSONObject c = CrmFlow.lastRecord("insightlycrm", "contacts");
        CrmFlow.assertCard(c, "FIRST_NAME", "LAST_NAME", null, null);
        // The address keeps only city and type; no country survives the resend.
        assertEquals("{\"CITY\":\"Berlin\",\"ADDRESS_TYPE\":\"WORK\"}", c.getJSONArray("ADDRESSES").getJSONObject(0).toString());
        assertTrue(c.toString(), c.getJSONArray("CONTACTINFOS").toString().contains("{\"TYPE\":\"EMAIL\",\"LABEL\":\"WORK\",\"DETAIL\":\"anna.berg@nordwind.example\"}"));
        // Contacts are numbered from 1, so the newest contact's path ends in the contact count.
        assertAttached("insightlycrm", "contacts/" + CrmFlow.records("insightlycrm", "contacts").size(), ".*\\.jpg");
    }

    /** Pipedrive: Save asks to create "BCR Note"; Yes creates the person field and the person's note goes in it. */
    @Test
    public void pipedrivePersonWithBcrNoteField() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("pipedrivecrm", null, null, account("pipedrivecrm.token"), null, false);
        CrmFlow.assertSaved(main, CrmFlow.saveWithBcrNote(CrmFlow.recognized(main, CARD)), "pipedrivecrm");
        JSONObject field = CrmFlow.lastRecord("pipedrivecrm", "personFields");
        assertEquals("BCR Note", field.getString("name"));
        JSONObject person = CrmFlow.lastRecord("pipedrivecrm", "persons");
        assertEquals("Anna Berg", person.getString("name"));
        // org_id counts from 1 in creation order, hence the -1.
        assertEquals("Nordwind GmbH", CrmFlow.records("pipedrivecrm", "organizations").get(person.getInt("org_id") - 1).getString("name"));
        assertEquals("anna.berg@nordwind.example", person.getJSONArray("email").getJSONObject(0).getString("value"));
        // The person is read under the key of the field just created; the note lists card fields
        // as "name : value;".
        assertTrue(person.toString(), person.getString(field.getString("key")).contains("city : Berlin;"));
        // Each CRM gets its own file name pattern, here "Card image_1.jpg".
        assertAttached("pipedrivecrm", "persons/" + CrmFlow.records("pipedrivecrm", "persons").size(), "Card image_1\\.jpg");
    }

    @Test
    public void pipelineDealsContact() throws Exception {
        CrmFlow.connectAndSend("pipelinedealscrm", null, null, account("pipelinedealscrm.key"), null, false);
        JSONObject p = CrmFlow.lastRecord("pipelinedealscrm", "people");
        // PipelineDeals keeps contacts and leads alike as people, told apart by type.
        assertEquals("Contact", p.getString("type"));
        CrmFlow.assertCard(p, "first_name", "last_name", "company_name", "email");
        assertS3Link(p.getString("summary"));
    }

    /** Solve360: the company is created first and the contact is related to it. */
    @Test
    public void solveContactRelatedToCompany() throws Exception {
        CrmFlow.connectAndSend("solvecrm", null, account("solvecrm.user"), account("solvecrm.key"), null, false);
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("solvecrm", "companies").getString("name"));
        JSONObject c = CrmFlow.lastRecord("solvecrm", "contacts");
        CrmFlow.assertCard(c, "firstname", "lastname", null, "businessemail");
        assertS3Link(c.getString("background"));
        // The contact is related to the company created first, whose id is 1.
        assertEquals(1, c.getJSONObject("relateditems").getJSONObject("add").getJSONObject("relatedto").getInt("id"));
    }

    @Test
    public void apptivoLead() throws Exception {
        CrmFlow.connectAndSend("apptivocrm", null, account("apptivocrm.accesskey"), account("apptivocrm.apikey"), null, true);
        JSONObject l = CrmFlow.lastRecord("apptivocrm", "leads");
        CrmFlow.assertCard(l, "firstName", "lastName", "companyName", null);
        assertEquals("anna.berg@nordwind.example", l.getJSONArray("emailAddresses").getJSONObject(0).getString("emailAddress"));
        assertAttached("apptivocrm", "leads/" + CrmFlow.records("apptivocrm", "leads").size(), "bcr_img_0\\.jpg");
    }

    /** A wrong login or key is refused at connect time with the CRM's own error, for each kind of login. */
    @Test
    public void wrongKeysAreRefused() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        // The success text is read once so each case can check it was not shown.
        String ok = main.getString(R.string.intro_crm_connected_success_msg);
        String[][] cases = {
                {"zohocrm", account("zohocrm.user"), "wrong", "INVALID_PASSWORD"},
                {"basecrm", account("basecrm.user"), "wrong", "invalid_grant"},
                {"insightlycrm", null, "wrong", "Wrong API key"},
                {"pipedrivecrm", null, "wrong", "Wrong API token"},
                {"pipelinedealscrm", null, "wrong", "Wrong api_key"},
                {"solvecrm", account("solvecrm.user"), "wrong", "Wrong user or API token"},
                {"apptivocrm", account("apptivocrm.accesskey"), "wrong", "Wrong apiKey or accessKey"}};
        for (String[] c : cases) {
            IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, c[0]);
            String shown = CrmFlow.login(login, null, c[1], c[2], null, false);
            // A wrong key must not connect, so the success message must not be shown, and the
            // CRM's own reason must appear.
            assertTrue(c[0] + ": " + shown, !shown.equals(ok) && shown.contains(c[3]));
            login.finish();
            // Lets the finished screen close before the next connection is added.
            idle();
        }
    }
}
