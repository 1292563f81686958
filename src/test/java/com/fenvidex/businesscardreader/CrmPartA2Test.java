package com.fenvidex.businesscardreader;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Cards sent from the edit screen to the CRMs at an address the user types (web stand-in at
 * http://127.0.0.1/<type>, Bitrix24 webhooks at http://127.0.0.1/rest/..., Dynamics tokens from
 * login.microsoftonline.com), after connecting through the connection list and the login screen.
 */
public class CrmPartA2Test extends AppTestBase {
    /** Where the app's S3 upload puts the photo; CRMs without attachments get its link in the record. */
    static final String PHOTO_LINK = "https://s3.amazonaws.com/bcr-files/images/multicrm/";

    /**
     * Bitrix24 logs in with a webhook URL made of the user id and code; it goes in the password
     * field.
     */
    static String webhook() throws Exception {
        return "http://127.0.0.1/rest/" + account("bitrix24.user_id") + "/" + account("bitrix24.code") + "/";
    }

    /** Connects (url http://127.0.0.1/<type>), sends the scanned CARD from the edit screen, checks the success dialog. */
    private void sendCard(String type, String user, String password, String secKey, boolean lead) throws Exception {
        // secKey is the fourth login field, such as the database name for Act! Premium.
        MainBaseCrmActivity main = CrmFlow.connect(type, "http://127.0.0.1/" + type, user, password, secKey, lead);
        CrmFlow.assertSaved(main, CrmFlow.save(scanned(main)), type);
    }

    /** The edit screen after a scan of CARD; keeps the photo the scan left (pref image_uri) in photo. */
    private EditBaseCrmActivity scanned(MainBaseCrmActivity main) throws Exception {
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        // The scan leaves its photo at the path in pref image_uri; reading it here gives the exact
        // Base64 that CRMs taking attachments must receive.
        photo = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get(Crm.getPrefsByKey(app, "image_uri"))));
        return edit;
    }

    /**
     * Set only by scanned(); tests that compare with it must scan through that method first.
     */
    private String photo;

    @Test
    public void msDynamicsLead() throws Exception {
        sendCard("msdynamicscrm", account("msdynamicscrm.user"), account("msdynamicscrm.password"), "", true);
        CrmFlow.assertCard(CrmFlow.lastRecord("msdynamicscrm", "lead"), "FirstName", "LastName", "CompanyName", "EMailAddress1");
        JSONObject att = CrmFlow.lastRecord("msdynamicscrm", "annotation");          // the photo, attached to the lead
        // The annotation's ObjectId ties the photo to the lead it belongs to.
        assertEquals("00000000-0000-0000-0000-000000000001", att.getJSONObject("ObjectId").getString("Id"));
        assertEquals(photo, att.getString("DocumentBody"));
    }

    @Test
    public void actPremiumContact() throws Exception {
        sendCard("actpremcrm", account("actpremcrm.user"), account("actpremcrm.password"), account("actpremcrm.database"), false);
        CrmFlow.assertCard(CrmFlow.lastRecord("actpremcrm", "contact"), "firstName", "lastName", "company", "emailAddress");
        JSONObject note = CrmFlow.lastRecord("actpremcrm", "note");
        assertTrue(note.getString("noteText"), note.getString("noteText").contains(PHOTO_LINK));
        // The note is linked to the contact through its contacts array, not by a field on the
        // contact.
        assertEquals("00000000-0000-0000-0000-000000000001", note.getJSONArray("contacts").getJSONObject(0).getString("id"));
    }

    /** amoCRM: Save first asks to create the "BCR Note" field; Yes creates it and the contact carries it. */
    @Test
    public void amoCrmContactWithBcrNoteField() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("amocrm", "http://127.0.0.1/amocrm", account("amocrm.email"),
                account("amocrm.key"), "", false);
        CrmFlow.assertSaved(main, CrmFlow.saveWithBcrNote(scanned(main)), "amocrm");
        assertEquals("BCR Note", CrmFlow.lastRecord("amocrm", "field").getString("name"));
        JSONObject c = CrmFlow.lastRecord("amocrm", "contact");
        // amoCRM stores the name as last name, then first name.
        assertEquals("Berg Anna", c.getString("name"));
        assertEquals("Nordwind GmbH", c.getString("company_name"));
        // The new field is expected to be the last of the contact's custom fields.
        JSONObject note = c.getJSONArray("custom_fields").getJSONObject(c.getJSONArray("custom_fields").length() - 1);
        assertEquals("1", note.getString("id"));                                      // the field just made
        assertTrue(note.toString(), note.getJSONArray("values").getJSONObject(0).getString("value").contains(PHOTO_LINK));
    }

    @Test
    public void highriseContact() throws Exception {
        sendCard("highrisecrm", account("highrisecrm.user"), account("highrisecrm.password"), "", false);
        JSONObject p = CrmFlow.lastRecord("highrisecrm", "person");
        CrmFlow.assertCard(p, "first-name", "last-name", "company-name", null);
        assertTrue(p.toString(), p.getJSONObject("contact-data").toString().contains("anna.berg@nordwind.example"));
        assertTrue(p.getString("background"), p.getString("background").contains(PHOTO_LINK));
    }

    /** Megaplan: the company is made first and the person points at it. */
    @Test
    public void megaplanContact() throws Exception {
        sendCard("megaplancrm", account("megaplancrm.user"), account("megaplancrm.password"), "", false);
        // get(0) is the first contractor made, the company, and lastRecord the person, so the
        // company must be created before the person.
        JSONObject company = CrmFlow.records("megaplancrm", "contractor").get(0);
        JSONObject person = CrmFlow.lastRecord("megaplancrm", "contractor");
        assertEquals("Nordwind GmbH", company.getString("CompanyName"));
        assertEquals("human", person.getString("TypePerson"));
        CrmFlow.assertCard(person, "FirstName", "LastName", null, "Email");
        // ParentCompany ties the person to the company made just before it.
        assertEquals("1", person.getString("ParentCompany"));
        assertTrue(person.getString("Description"), person.getString("Description").contains(PHOTO_LINK));
    }

    /** Bitrix24 (webhook in the password field): the contact is linked to a company made for it. */
    @Test
    public void bitrix24Contact() throws Exception {
        // No address or user: the webhook in the password field carries both.
        MainBaseCrmActivity main = CrmFlow.connect("bitrix24", null, null, webhook(), "", false);
        CrmFlow.assertSaved(main, CrmFlow.save(scanned(main)), "bitrix24");
        JSONObject c = CrmFlow.lastRecord("bitrix24", "contact");
        CrmFlow.assertCard(c, "NAME", "LAST_NAME", null, "EMAIL[0][VALUE]");
        // COMPANY_ID counts from 1 in creation order, so the company is found at COMPANY_ID - 1.
        assertEquals("Nordwind GmbH", CrmFlow.records("bitrix24", "company").get(Integer.parseInt(c.getString("COMPANY_ID")) - 1).getString("TITLE"));
        JSONObject file = CrmFlow.lastRecord("bitrix24", "disk");                   // the photo on the drive, linked from the contact
        assertEquals(photo, file.getString("CONTENT"));
        // The photo is not inlined; COMMENTS links to the drive file, ending in .jpg.
        assertTrue(c.getString("COMMENTS"), c.getString("COMMENTS").contains("/disk/file/") && c.getString("COMMENTS").endsWith(".jpg"));
    }

    /**
     * J19 Bitrix24: the campaign box lists the portal's lead sources and keeps the one chosen with the connection;
     * this build is multi-CRM, where CardData.sendToBitrix24 sends SOURCE_ID OTHER whatever was chosen.
     */
    @Test
    public void bitrix24LeadSourceChosenFromTheList() throws Exception {
        MainBaseCrmActivity main = CrmFlow.connect("bitrix24", null, null, webhook(), "", true);
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        // Kept so the wait below can tell the source list apart from any dialog already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.chBoxCampaign).performClick();
        waitUntil("the lead source list", () -> ShadowDialog.getLatestDialog() != before);
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup rg = pick.findViewById(R.id.rg_acc);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rg.getChildCount(); i++) names.add(((RadioButton) rg.getChildAt(i)).getText().toString());
        assertEquals(Set.of("Call", "Website", "Trade show"), new HashSet<>(names));
        rg.getChildAt(names.indexOf("Website")).performClick();
        // The neutral button confirms the choice; idle() lets the edit screen show it.
        pick.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("Website", CrmFlow.text(edit, R.id.tvCampaign));
        CrmFlow.assertSaved(main, CrmFlow.save(edit), "bitrix24");
        // The chosen source is stored by its id: "WEB" for "Website".
        assertEquals("WEB", Crm.getTmp2Value(edit, "campaign_id"));
        assertEquals("OTHER", CrmFlow.lastRecord("bitrix24", "lead").getString("SOURCE_ID"));
    }

    @Test
    public void capsuleContact() throws Exception {
        // Capsule has no user name; the token goes in the password field.
        sendCard("capsulecrm", null, account("capsulecrm.token"), "", false);
        JSONObject p = CrmFlow.lastRecord("capsulecrm", "person");
        CrmFlow.assertCard(p, "firstName", "lastName", "organisationName", null);
        assertEquals("anna.berg@nordwind.example", p.getJSONObject("contacts").getJSONObject("email").getString("emailAddress"));
        assertTrue(p.getString("about"), p.getString("about").contains(PHOTO_LINK));
    }

    /** A wrong password (or webhook, or token) is refused: the login screen shows the error and the reason. */
    @Test
    public void wrongPasswordShowsLoginError() throws Exception {
        CrmFlow.start();
        String[][] cases = {
                {"msdynamicscrm", account("msdynamicscrm.user"), "AADSTS50126"},
                {"actpremcrm", account("actpremcrm.user"), "Wrong user name, password or database."},
                {"amocrm", account("amocrm.email"), "Wrong e-mail or API key"},
                {"highrisecrm", account("highrisecrm.user"), app.getString(R.string.autorization_error)},
                {"megaplancrm", account("megaplancrm.user"), "Unknown login or wrong password"},
                {"bitrix24", null, "INVALID_CREDENTIALS"},
                {"capsulecrm", null, "unknown token"}};
        for (String[] c : cases) {
            IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, c[0]);
            // A wrong webhook still has to be URL-shaped so the request is made and refused by the
            // server.
            String pw = c[0].equals("bitrix24") ? "http://127.0.0.1/rest/1/wrongcode/" : "wrong";
            String shown = CrmFlow.login(login, "http://127.0.0.1/" + c[0], c[1], pw, account("actpremcrm.database"), false);
            assertTrue(c[0] + ": " + shown, shown.contains(app.getString(R.string.intro_crm_connected_error_msg)) && shown.contains(c[2]));
            // Each login screen is closed so the next case opens a new one.
            login.finish();
        }
    }
}
