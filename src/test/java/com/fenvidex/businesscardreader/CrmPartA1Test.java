package com.fenvidex.businesscardreader;

import android.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;


import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Cards sent from the edit screen to CRMs at an address the user types (http://127.0.0.1/<type>, served by
 * the web stand-in, CrmRoutesA1), after logging in to the connection through the app's screens.
 */
public class CrmPartA1Test extends AppTestBase {
    /** Logs in to a new connection of the type and sends CARD; asserts the app's success dialog. */
    private void send(String type, boolean lead) throws Exception {
        CrmFlow.connectAndSend(type, "http://127.0.0.1/" + type, account(type + ".user"), account(type + ".password"), "", lead);
    }

    @Test
    public void sugarCrmLead() throws Exception {
        send("sugarcrm", true);
        // The names passed are that CRM's own field names for the card's first name, last name,
        // company and e-mail, in that order.
        CrmFlow.assertCard(CrmFlow.lastRecord("sugarcrm", "Leads"), "first_name", "last_name", "account_name", "email1");
    }

    @Test
    public void suiteCrmContactLinksOneAccount() throws Exception {
        // Taken before any request so the end can compare the defaults by identity.
        SSLSocketFactory tls = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hosts = HttpsURLConnection.getDefaultHostnameVerifier();
        MainBaseCrmActivity main = CrmFlow.connect("suitecrm", "http://127.0.0.1/suitecrm", account("suitecrm.user"),
                account("suitecrm.password"), "", false);
        CrmFlow.send(main, CARD);
        String shown = CrmFlow.send(main, CARD.replace("Anna", "Jonas"));    // the second card finds the account
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
        // Two cards of the same company give one account and two contacts.
        assertEquals(1, CrmFlow.records("suitecrm", "Accounts").size());
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("suitecrm", "Accounts").getString("name"));
        assertEquals(2, CrmFlow.records("suitecrm", "Contacts").size());
        JSONObject r = CrmFlow.lastRecord("suitecrm", "Contacts");
        assertEquals("Jonas", r.getString("first_name"));
        assertEquals("1", r.getString("account_id"));
        // the self-signed allowance of the SuiteCRM requests leaves other connections' checks as they were
        assertSame(tls, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hosts, HttpsURLConnection.getDefaultHostnameVerifier());
    }

    @Test
    public void vtigerCrmContact() throws Exception {
        send("vtigercrm", false);
        JSONObject r = CrmFlow.lastRecord("vtigercrm", "Contacts");
        CrmFlow.assertCard(r, "firstname", "lastname", null, null);
        // The contact must be assigned to the logged-in user's id, as listed in the accounts.
        assertEquals(account("vtigercrm.user_id"), r.getString("assigned_user_id"));
    }

    @Test
    public void zurmoCrmLead() throws Exception {
        send("zurmocrm", true);
        // Zurmo names its module in lower case and nests the address and the e-mail in objects.
        JSONObject r = CrmFlow.lastRecord("zurmocrm", "leads");
        assertEquals("Berg", r.getString("lastName"));
        assertEquals("Berlin", r.getJSONObject("primaryAddress").getString("city"));
        assertEquals("anna.berg@nordwind.example", r.getJSONObject("primaryEmail").getString("emailAddress"));
    }

    @Test
    public void bpmOnlineLeadWithAccount() throws Exception {
        send("bpmonline", true);
        JSONObject acc = CrmFlow.lastRecord("bpmonline", "AccountCollection");
        assertEquals("Nordwind GmbH", acc.getString("Name"));
        JSONObject r = CrmFlow.lastRecord("bpmonline", "LeadCollection");
        assertEquals("Anna Berg", r.getString("Contact"));
        // The lead must point to the account created for it in the same send.
        assertEquals(acc.getString("Id"), r.getString("QualifiedAccountId"));
        JSONObject file = CrmFlow.lastRecord("bpmonline", "FileLeadCollection");   // the card photo, attached to the lead
        // The photo record is tied to the lead by the lead's Id, and its Data must start with the
        // asserted prefix.
        assertEquals(r.getString("Id"), file.getString("LeadId"));
        assertTrue(file.getString("Data").startsWith("/9j/"));
    }

    @Test
    public void oroCrmContact() throws Exception {
        send("orocrm", false);
        CrmFlow.assertCard(CrmFlow.lastRecord("orocrm", "contacts"), "firstName", "lastName", null, null);
    }

    /** A wrong password is refused by each CRM in its own way; the login screen shows the login error and stays. */
    @Test
    public void refusedLoginsShowTheLoginError() throws Exception {
        // Started once; each pass adds a new connection from the connection list the previous step
        // left in CrmFlow.lastList.
        CrmFlow.start();
        String[][] refusals = {{"sugarcrm", "Login failed: wrong user name"}, {"vtigercrm", "Wrong user name or access key."},
                {"zurmocrm", "Wrong user name or password."}, {"bpmonline", "User name or password is wrong."},
                {"orocrm", "WSSE check failed."}};
        for (String[] refusal : refusals) {
            String type = refusal[0];
            IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, type);
            String shown = CrmFlow.login(login, "http://127.0.0.1/" + type, account(type + ".user"), "wrong-" + type, "", true);
            // Either error text counts, since a failed login may be reported as a connection error
            // or as a creation error; the CRM's own refusal text must appear as well.
            assertTrue(type + ": " + shown, (shown.contains(login.getString(R.string.intro_crm_connected_error_msg))
                    || shown.contains(login.getString(R.string.prefs_crm_create_error_msg))) && shown.contains(refusal[1]));
            assertTrue(type + " stays on the login screen", !login.isFinishing());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        // getLoggedIdArray may give null when nothing is logged in, which counts as zero here.
        assertEquals(0, DBManager.getLoggedIdArray(true) == null ? 0 : DBManager.getLoggedIdArray(true).length);
    }
}
