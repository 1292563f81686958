/*
 * Robolectric tests for CRMs that sign in through a web page or the Google account: each logs in
 * from the app's screens, saves a card, then reads the records the test server wrote to files.
 * browse acts as the WebView's engine: it fetches the URL the activity loaded over real HTTP,
 * fills and posts the sign-in form, and gives the redirect's Location to the activity's
 * WebViewClient, so the app finishes the login itself. The tests share state through CrmFlow
 * (lastList, stored records), so each calls CrmFlow.start before adding its connection.
 * expireTokens rewrites the server's stored tokens in place to drive the app's token refresh.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static com.fenvidex.businesscardreader.CrmFlow.CARD;
import static com.fenvidex.businesscardreader.CrmFlow.account;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * CRMs that log in through a web page in the app (Salesforce, HubSpot, Nimble, Infusionsoft) or through
 * the Google account (Google Sheets): log in from the app's screen, save a card from the edit screen, see
 * the record at the stand-in (stubs/server/web/CrmRoutesC.java).
 */
public class CrmPartCTest extends AppTestBase {
    /**
     * Plays the browser engine of the activity's WebView: fetches the page it loaded from the stand-in,
     * submits its sign-in form, hands the redirect to the activity's own WebViewClient. Returns the page
     * shown when no redirect came (null after a redirect).
     */
    static String browse(Activity a, String user, String password) throws Exception {
        // Under Robolectric the WebView loads nothing; its shadow only records the URL the
        // activity asked for, and that URL is fetched here instead.
        WebView wv = a.findViewById(R.id.LoginWebView);
        URL page = new URL(shadowOf(wv).getLastLoadedUrl());
        String html = read((HttpURLConnection) page.openConnection());
        // DOTALL lets the form span lines, and the lazy (.*?) stops at the first </form>, so only
        // the page's first post form is used.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]*)\">(.*?)</form>", Pattern.DOTALL).matcher(html);
        assertTrue("no sign-in form at " + page, form.find());
        StringBuilder body = new StringBuilder();
        // Inputs match only with attributes in this exact order (type, name, optional value); an
        // input written any other way is not posted.
        Matcher in = Pattern.compile("<input type=\"(\\w+)\" name=\"([^\"]*)\"(?: value=\"([^\"]*)\")?>").matcher(form.group(2));
        while (in.find()) {
            // Hidden values are posted back with HTML entities undone, &amp; last so that
            // "&amp;lt;" becomes "&lt;" and not "<"; text inputs get the user, password inputs the
            // password, and any other type gets null and is skipped.
            String v = in.group(1).equals("hidden") ? in.group(3).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&")
                    : in.group(1).equals("text") ? user : in.group(1).equals("password") ? password : null;
            // Pairs are URL-encoded and joined with "&", e.g. user "a b" and state "x" give
            // "user=a+b&state=x".
            if (v != null) body.append(body.length() > 0 ? "&" : "").append(in.group(2)).append('=').append(URLEncoder.encode(v, "UTF-8"));
        }
        // The action is resolved against the page URL, so a relative action such as "/login" posts
        // to the same host.
        HttpURLConnection post = (HttpURLConnection) new URL(page, form.group(1)).openConnection();
        // Redirects are not followed so the Location header, the app's callback URL, can be read
        // and handed to the app instead of being fetched over HTTP.
        post.setInstanceFollowRedirects(false);
        // Asking for output makes HttpURLConnection send the request as a POST.
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        String location = post.getHeaderField("Location");
        String answer = read(post);
        // No Location means the server answered with a page, such as the sign-in form again with
        // an error, which the caller checks.
        if (location == null) return answer;
        // The callback URL reaches the app's own WebViewClient as if the WebView had navigated
        // there, so the app's code completes the login.
        shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, location);
        return null;
    }

    /** Save of CARD from the edit screen, card photo upload (S3, jobs of their own) switched off in the settings. */
    static void sendSaved(MainBaseCrmActivity main) throws Exception {
        // With the upload off, the save sends only the CRM request, so the records read afterwards
        // come from that request alone.
        AppJobs.setCheckBox(main, R.string.prefs_upload_card_image_key, false);
        assertSaved(main, CrmFlow.save(CrmFlow.openEdit(main, CARD, null)));
    }

    static void assertSaved(MainBaseCrmActivity main, String shown) {
        // Either message passes because a CRM keeps the card as a contact or as a lead; on failure
        // the assertion reports the whole shown text.
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_contact_saved)) || shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
    }

    static String read(HttpURLConnection c) throws Exception {
        // Below status 400 the body is read from the input stream, otherwise from the error
        // stream, so an error page comes back as text like any other.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Salesforce: browser login, then a scanned card as a lead with its photo, a reminder Task and a campaign membership. */
    @Test
    public void salesforceLeadWithReminderAndCampaign() throws Exception {
        // CrmFlow.start leaves the connection list in CrmFlow.lastList, where the connection is
        // then added.
        MainBaseCrmActivity main = CrmFlow.start();
        IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, "salesforcecrm");
        login.findViewById(R.id.oauthActivateBtn).performClick();
        IntroActivity2CrmSalesForce web = CrmFlow.next(login, IntroActivity2CrmSalesForce.class);
        browse(web, account("salesforcecrm.user"), account("salesforcecrm.password"));
        // The activity finishes only after its WebViewClient took the callback, which is the sign
        // the login went through.
        assertTrue(web.isFinishing());
        CrmFlow.leaveList(CrmFlow.lastList);

        // The card goes through recognition, so a card photo exists for the attachment checked
        // below.
        EditBaseCrmActivity edit = CrmFlow.recognized(main, CARD);
        assertTrue(edit.findViewById(R.id.remaindEventLayout).isShown() && edit.findViewById(R.id.campaignLL).isShown());
        edit.findViewById(R.id.chBoxRemind).performClick();                     // reminder: pick "1 hour"
        AlertDialog times = (AlertDialog) ShadowDialog.getLatestDialog();
        RadioGroup rg = times.findViewById(R.id.rg_acc);
        ((RadioButton) rg.getChildAt(2)).performClick();
        times.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ((EditText) edit.findViewById(R.id.etRemindComments)).setText("Send the price list");
        edit.findViewById(R.id.chBoxCampaign).performClick();                   // the org's one active campaign
        TextView campaign = edit.findViewById(R.id.tvCampaign);
        // The campaign name is filled in after the click rather than at once, so the test waits
        // for the label to get text.
        waitUntil("the campaign", () -> campaign.getText().length() > 0);
        assertEquals(account("salesforcecrm.campaigns"), campaign.getText().toString());
        // Taken just before Save, so the reminder time below is bounded on both sides.
        long before = System.currentTimeMillis();
        String shown = CrmFlow.save(edit);
        assertTrue(shown, shown.contains(main.getString(R.string.msg_dlg_lead_saved)));
        JSONObject lead = CrmFlow.lastRecord("salesforcecrm", "lead");
        CrmFlow.assertCard(lead, "FirstName", "LastName", "Company", "Email");
        // The expected id is "00Q" plus the lead count padded to 12 digits, e.g. after the first
        // lead "00Q000000000001".
        String leadId = "00Q" + String.format("%012d", CrmFlow.records("salesforcecrm", "lead").size());
        JSONObject task = CrmFlow.lastRecord("salesforcecrm", "task");
        assertEquals(leadId, task.getString("WhoId"));
        assertEquals("Send the price list", task.getString("Description"));
        // The reminder string carries no zone, so it is parsed as UTC; the default zone would
        // shift it by the local offset.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long remind = utc.parse(task.getString("ReminderDateTime")).getTime();
        // The reminder must lie one hour (3600000 ms) after Save: no earlier than before + 1 h − 1
        // s, since the stored time drops milliseconds (before 10:00:00.700 gives 11:00:00, above
        // 10:59:59.700), and no later than now + 1 h.
        assertTrue(task.toString(), remind >= before + 3600000 - 1000 && remind <= System.currentTimeMillis() + 3600000);
        JSONObject photo = CrmFlow.lastRecord("salesforcecrm", "attachment");
        assertEquals(leadId, photo.getString("ParentId"));
        // A body longer than 1000 characters shows real image content was sent, not an empty file.
        assertTrue(photo.getString("Name").endsWith(".jpg") && photo.getString("body").length() > 1000);
        assertTrue(lead.getString("Description"), lead.getString("Description").contains("https://na1.salesforce.com/00P000000000001"));
        JSONObject member = CrmFlow.lastRecord("salesforcecrm", "campaignmember");
        assertEquals(leadId, member.getString("LeadId"));
        assertEquals("701000000000001", member.getString("CampaignId"));
    }

    /** Adds a connection of an OAuth CRM, logs in through OauthWebViewActivity, leaves the list; returns the login screen. */
    static IntroActivity2Crm oauthLogin(String type) throws Exception {
        IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, type);
        login.findViewById(R.id.oauthActivateBtn).performClick();
        OauthWebViewActivity web = CrmFlow.next(login, OauthWebViewActivity.class);
        // A successful OAuth sign-in answers with a redirect, so browse must return null; a
        // returned page would mean the login was refused.
        assertEquals(null, browse(web, account(type + ".user"), account(type + ".password")));
        // The code-for-token exchange runs after the callback, not at once, and the activity
        // finishes when it ends, hence the wait.
        waitUntil("the token exchange", web::isFinishing);
        CrmFlow.leaveList(CrmFlow.lastList);
        // The login screen is returned so tests can read the stored keys and press deactivate on
        // it.
        return login;
    }

    /** Marks every token the stand-in issued for a realm as expired. */
    static void expireTokens(String realm) throws Exception {
        // Each file in the realm's tokens folder holds one token record; try-with-resources closes
        // the directory handle Files.list keeps open.
        try (Stream<Path> s = Files.list(StandIns.WEB_DATA.resolve("crm").resolve(realm).resolve("tokens"))) {
            // Casting the stream's iterator method to Iterable lets a for-each run over it; the
            // stream can be walked only once.
            for (Path f : (Iterable<Path>) s::iterator) {
                // Every "exp":<digits> becomes "exp":0, an expiry long past, so the next request
                // with any of these tokens finds it expired.
                Files.writeString(f, Files.readString(f).replaceAll("\"exp\":\\d+", "\"exp\":0"));
            }
        }
    }

    /** HubSpot: browser login, a contact (the duplicate check refuses the same e-mail again), then the revoke logs out. */
    @Test
    public void hubspotContactThenRevokeLogsOut() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        IntroActivity2Crm login = oauthLogin("hubspotcrm");
        assertSaved(main, CrmFlow.send(main, CARD));                           // scanned: card photo attached
        JSONObject c = CrmFlow.lastRecord("hubspotcrm", "contacts").getJSONObject("properties");
        CrmFlow.assertCard(c, "firstname", "lastname", "company", "email");
        // The contact's message must hold the uploaded file's friendly_url, which ties the file
        // upload to the contact.
        assertTrue(c.getString("message"), c.getString("message").contains(CrmFlow.lastRecord("hubspotcrm", "files").getString("friendly_url")));
        // The engagement's first attachment has id 1, the id the test expects for the single file
        // stored in this test.
        assertEquals(1, CrmFlow.lastRecord("hubspotcrm", "engagements").getJSONArray("attachments").getJSONObject(0).getInt("id"));
        // Same card saved again: the duplicate check refuses, and the error dialog names the CRM
        // on a line of its own.
        String shown = CrmFlow.save(CrmFlow.openEdit(main, CARD, null));
        assertTrue(shown, shown.contains(main.getString(R.string.dlg_multicrm_error_for_save) + "\n" + CrmFlow.crmName("hubspotcrm") + "\n"));
        // Still one contact, so nothing was created by the refused save.
        assertEquals(1, CrmFlow.records("hubspotcrm", "contacts").size());

        // The refresh token is kept in the connection's password slot; it is read before
        // deactivating because deactivation clears the keys.
        String refresh = Crm.getCrmPassword(login);
        login.findViewById(R.id.oauthActivateBtn).performClick();                 // now "deactivate"
        // The security key is empty right after the click, before the revoke has reached the
        // server.
        assertEquals("", Crm.getCrmSecurityKey(login));
        assertEquals(login.getString(R.string.oauth_activate_btn), ((TextView) login.findViewById(R.id.oauthActivateBtn)).getText().toString());
        // The revoke runs after the click returns; the wait ends when the token record with this
        // refresh token is marked revoked, and checked exceptions are wrapped because the
        // condition cannot throw them.
        waitUntil("the revoke at HubSpot", () -> {
            try {
                // False while no record has this refresh token, so the wait keeps polling.
                for (JSONObject t : CrmFlow.records("hubspotcrm", "tokens")) if (t.getString("refresh_token").equals(refresh)) return t.getBoolean("revoked");
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** Nimble: browser login, then a person. */
    @Test
    public void nimbleContact() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        oauthLogin("nimblecrm");
        // sendSaved saves through openEdit with the photo upload off.
        sendSaved(main);
        JSONObject c = CrmFlow.lastRecord("nimblecrm", "contacts");
        assertEquals("person", c.getString("record_type"));
        JSONObject f = c.getJSONObject("fields");
        // Each field is an array of value objects; only the first entry is checked.
        assertEquals("Anna", f.getJSONArray("first name").getJSONObject(0).getString("value"));
        assertEquals("Berg", f.getJSONArray("last name").getJSONObject(0).getString("value"));
        assertEquals("anna.berg@nordwind.example", f.getJSONArray("email").getJSONObject(0).getString("value"));
    }

    /** Infusionsoft: browser login, then a Contact linked to a new Company (XML-RPC DataService). */
    @Test
    public void infusionsoftContact() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        oauthLogin("infusioncrm");
        sendSaved(main);
        JSONObject c = CrmFlow.lastRecord("infusioncrm", "contact");
        // Company is passed as null because the company is not a field of the contact but a record
        // of its own.
        CrmFlow.assertCard(c, "FirstName", "LastName", null, "Email");
        assertEquals("Nordwind GmbH", CrmFlow.lastRecord("infusioncrm", "company").getString("Company"));
        // CompanyID must equal the number of companies stored, e.g. "1" after the first, which
        // ties the contact to the company just created.
        assertEquals(String.valueOf(CrmFlow.records("infusioncrm", "company").size()), c.getString("CompanyID"));
    }

    /** Google Sheets with the Google account: the spreadsheet URL typed, then a row in a new "BCR" sheet. */
    @Test
    public void googleSheetRow() throws Exception {
        // The spreadsheet id from the account settings is built into the address the user types.
        String id = account("googlesheet.spreadsheets");
        // Only the spreadsheet address is given; user, password and the rest are null, since login
        // goes through the Google account.
        MainBaseCrmActivity main = CrmFlow.connect("googlesheet", "https://docs.google.com/spreadsheets/d/" + id + "/edit", null, null, null, false);
        sendSaved(main);
        JSONObject sheet = CrmFlow.lastRecord("googlesheet", "spreadsheets").getJSONArray("sheets").getJSONObject(0);
        assertEquals("BCR", sheet.getJSONObject("properties").getString("title"));
        JSONArray rows = sheet.getJSONArray("rows");
        assertEquals(2, rows.length());                                          // header, then the card
        // Row 0 is the header, its first cell the app's FirstName label; row 1 is the card, with
        // first name in column 0, last name in 2 and company in 8.
        assertEquals(main.getString(R.string.FirstName), rows.getJSONArray(0).getString(0));
        assertEquals("Anna", rows.getJSONArray(1).getString(0));
        assertEquals("Berg", rows.getJSONArray(1).getString(2));
        assertEquals("Nordwind GmbH", rows.getJSONArray(1).getString(8));
    }

    /**
     * Refused logins (a wrong password on the Salesforce page; the old user/password/token login with a
     * wrong security token) and the refresh of an access token the server expired (401 at save).
     */
    @Test
    public void refusedLoginsAndRefreshAfterExpiredToken() throws Exception {
        MainBaseCrmActivity main = CrmFlow.start();
        IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, "salesforcecrm");
        login.findViewById(R.id.oauthActivateBtn).performClick();
        IntroActivity2CrmSalesForce web = CrmFlow.next(login, IntroActivity2CrmSalesForce.class);
        // A wrong password gets a page back rather than a redirect, so browse returns the page
        // with the error.
        String page = browse(web, account("salesforcecrm.user"), "wrong-password");
        assertTrue(page, page.contains("Wrong user name or password."));
        // The activity stays open and no login is recorded, so the same screen can be used again.
        assertTrue(!web.isFinishing() && !Utils.isSalesForceLogined(login));
        // The retry on the same activity redirects, which browse signals with null.
        assertEquals(null, browse(web, account("salesforcecrm.user"), account("salesforcecrm.password")));
        CrmFlow.leaveList(CrmFlow.lastList);

        // The access token saved at login, kept to compare with the refreshed one.
        String expired = Crm.getCrmKey(login);
        // Expired after login, so the save sends a stale token and the app has to refresh it.
        expireTokens("salesforcecrm");
        sendSaved(main);
        // One lead only: the request after the refresh did not create a second lead.
        assertEquals(1, CrmFlow.records("salesforcecrm", "lead").size());
        String fresh = Crm.getCrmKey(login);
        assertTrue(!fresh.isEmpty() && !fresh.equals(expired));
        // The stored key must be the access token the server issued last, i.e. the refreshed one.
        assertEquals(fresh, CrmFlow.lastRecord("salesforcecrm", "tokens").getString("access_token"));

        login.findViewById(R.id.salforceCheckerTV).performClick();                // the old login form
        // User and password are right and only the token is wrong, so the refusal comes from the
        // token check alone.
        String shown = CrmFlow.login(login, null, account("salesforcecrm.user"), account("salesforcecrm.password"), "WrongToken", true);
        assertTrue(shown, shown.contains("Wrong user name, password or token."));
    }
}
