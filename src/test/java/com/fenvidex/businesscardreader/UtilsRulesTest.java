/*
 * Checks Utils rules through the app's own entry points. It covers the daily gift credits that
 * NotificationService grants and getHalyavaCount reports, the es/ds text encoding against
 * java.util.Base64, CRM address repair on the login screen and in validAndFixURL, and the encoded
 * bought count that Billing.getBuyCount reads. It also covers the vCard file built from the
 * own-card screen. The gift test depends on its order: a gift, a scan that uses it, a second
 * same-day run that grants nothing, a backdated day, a paid scan and a new gift.
 */
package com.fenvidex.businesscardreader;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.receivers.NotificationService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules in Utils the jobs rest on: free credits, the socket encoding, addresses, the bought count, the own vCard. */
public class UtilsRulesTest extends AppJobs {

    /** The daily gift check the alarm starts (AlarmBroadcastReceiver -> NotificationService). */
    private static Notification giftRun(Context c) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means getNotification(5) reflects only this run and is null when the run
        // posted nothing.
        nm.cancelAll();
        Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
        return shadowOf(nm).getNotification(5);
    }

    /** A scan's end: the launcher opens the edit screen and spends a credit. */
    private static void scan(MainBaseCrmActivity main) {
        // Calls ShowEditActivity directly with a TEXT result, as a finished recognition would,
        // then asserts that an activity was started.
        main.ShowEditActivity("FirstName: Ann\nLastName: Lee\n", MainBaseActivity.RecognitionResultType.TEXT, false, null);
        assertNotNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void giftCreditsComeOncePerDayAreSpentFirstAndLastTheDay() throws Exception {
        freshProcess();
        servedSettings("\"present\": { \"active\": false, \"time\": 10, \"cnt\": 1 }", "\"present\": { \"active\": true, \"time\": 10, \"cnt\": 3 }");
        // A total of 31 with 29 used leaves 31 - 29 = 2 credits, the state the gift check below
        // acts on.
        cognitoRecord(email, "total", "31", "used", "29", "type_billing", "0");
        MainBaseCrmActivity main = startMain(false);
        waitUntil("credit sync", () -> Billing.getBillingPtr().getTotalCount() == 31);
        assertEquals("t103", Crm.getPrefsByKey(main, "pref_halyava"));
        // No gift has been granted yet after the sync.
        assertEquals(0, Utils.getHalyavaCount(main));

        giftRun(main);                                                            // 2 credits left: the gift comes
        long used = Billing.getBillingPtr().getUsedCount();
        scan(main);
        // The gift of 3 pays for the scan, so 3 becomes 2 while the paid used count stays the
        // same.
        assertEquals(2, Utils.getHalyavaCount(main));
        assertEquals(used, Billing.getBillingPtr().getUsedCount());
        // A second run on the same day posts no notification and leaves the count at 2.
        assertNull("one gift a day", giftRun(main));
        assertEquals(2, Utils.getHalyavaCount(main));

        // Yesterday's date in yyyyMMdd, taken 86400000 ms (24 hours) before now.
        String yesterday = new SimpleDateFormat("yyyyMMdd", Locale.US).format(
                new Calendar.Builder().setInstant(System.currentTimeMillis() - 86400000L).build().getTime());
        Crm.savePrefsByKey(main, "pref_halyava_day", yesterday);                  // the gift was yesterday's
        // Once the stored day is not today the remaining gift counts as 0, so gift credits last
        // only that day.
        assertEquals(0, Utils.getHalyavaCount(main));
        scan(main);
        // With no gift left, the scan spends a bought credit.
        assertEquals(used + 1, Billing.getBillingPtr().getUsedCount());
        assertEquals(0, Utils.getHalyavaCount(main));
        assertNotNull("today's gift", giftRun(main));
        // The new day's gift is the full count of 3 from the served setting.
        assertEquals(3, Utils.getHalyavaCount(main));
    }

    @Test
    public void socketTextDecodesOnlyWithItsKey() {
        String key = "YOUR_PROTOCOL_KEY";                                        // SocketClientTask's and OcrServer's key
        // Cyrillic letters, a check mark and newlines make sure multi-byte UTF-8 and line breaks
        // survive the round trip.
        String msg = "key=Ключ-42 ✓\nemail=anna@nordwind.example\n";
        String enc = Utils.es(msg, key);
        assertEquals(msg, Utils.ds(enc, key));
        // The encoded form contains no newline, so it fits on one line.
        assertFalse(enc.contains("\n"));
        // Decoding with a different key must not give back the message.
        assertNotEquals(msg, Utils.ds(enc, "OTHER_KEY"));
        // the server side (java.util.Base64) reads the app's text and the app reads the server's
        assertEquals(msg, new String(java.util.Base64.getDecoder().decode(Utils.es(msg, "")), StandardCharsets.UTF_8));
        // ds also reads plain java.util.Base64 output of UTF-8 bytes, which is the server side's
        // format.
        assertEquals(msg, Utils.ds(java.util.Base64.getEncoder().encodeToString(msg.getBytes(StandardCharsets.UTF_8)), ""));
        for (String bad : new String[]{"", null, "not base64!", enc.substring(1), enc + "*", "ANSWER WRONG!!!"}) {
            // Empty, null, non-Base64, text cut by one character or with junk appended, and
            // arbitrary text all decode to "" instead of throwing; the input itself is the failure
            // message.
            assertEquals(bad, "", Utils.ds(bad, key));
        }
    }

    @Test
    public void crmAddressIsMendedOrRefusedOnTheLoginScreen() throws Exception {
        CrmFlow.start();
        IntroActivity2Crm login = CrmFlow.addConnection(CrmFlow.lastList, "sugarcrm");
        String user = CrmFlow.account("sugarcrm.user"), psw = CrmFlow.account("sugarcrm.password");
        // An address with a space and no scheme is refused.
        assertEquals(login.getString(R.string.url_invalid), CrmFlow.login(login, "my crm", user, psw, "", true));
        // An ftp scheme is refused as well.
        assertEquals(login.getString(R.string.url_invalid), CrmFlow.login(login, "ftp://127.0.0.1/sugarcrm", user, psw, "", true));
        assertEquals(login.getString(R.string.intro_crm_connected_success_msg),
                CrmFlow.login(login, " 127.0.0.1/sugarcrm ", user, psw, "", true));
        assertEquals("http://127.0.0.1/sugarcrm", Crm.getCrmUrl(login));

        // An address that already starts with https stays unchanged.
        assertEquals("https://acme.example/crm", Utils.validAndFixURL("https://acme.example/crm"));
    }

    @Test
    public void boughtCountStoredTamperedGrantsNothing() throws Exception {
        CrmFlow.resetApp();
        SharedPreferences prefs = app.getSharedPreferences("Prefs", Context.MODE_PRIVATE);
        // The count is stored per account, under a key with the lower-cased email appended.
        String key = "recognizeBuyCount" + GoogleHelper.getEmailAccount().toLowerCase();
        String good = Utils.getEncrStrBought(25);
        prefs.edit().putString(key, good).commit();
        assertEquals(25, Billing.getBuyCount());
        // Reading twice gives 25 both times, so a read neither consumes nor rewrites the count.
        assertEquals(25, Billing.getBuyCount());

        char c = good.charAt(6);
        // The character at index 6 is replaced with A, or with B if it already was A, so the
        // flipped string always differs from the good one.
        String flipped = good.substring(0, 6) + (c == 'A' ? 'B' : 'A') + good.substring(7);
        // A flipped character, a truncation to 12 characters, appended characters, arbitrary text
        // and an encoded negative count are each rejected.
        for (String bad : new String[]{flipped, good.substring(0, 12), good + "AAAA", "garbage", Utils.getEncrStrBought(-5)}) {
            prefs.edit().putString(key, bad).commit();
            assertEquals(bad, 0, Billing.getBuyCount());
            // After a rejection the stored string no longer equals the bad value, so the bad value
            // is not kept.
            assertNotEquals(bad, bad, prefs.getString(key, ""));                  // cleared
            assertEquals(0, Billing.getBuyCount());
        }
    }

    /** The own card screen's Save button. */
    static void save(VcardDataActivity own) {
        // The Save button is found by its label text.
        CrmFlow.findByText(own.getWindow().getDecorView(), own.getString(R.string.lbl_save)).performClick();
    }

    @Test
    public void ownCardFileReadsBackAsTyped() throws Exception {
        VcardDataActivity own = Robolectric.buildActivity(VcardDataActivity.class).setup().get();
        // Ids are kept as strings so each id and its text fit in one String pair, and the loop
        // parses them back.
        String[][] typed = {{"" + R.id.FirstName, "Sam"}, {"" + R.id.LastName, "Seller"}, {"" + R.id.Work, "+1 415 555 0100"},
                {"" + R.id.Mobile, "+1 415 555 0199"}, {"" + R.id.Email, "sam@seller.example"}, {"" + R.id.Web, "http://seller.example"},
                {"" + R.id.Company, "Seller & Söhne"}, {"" + R.id.JobPosition, "CEO"}, {"" + R.id.StreetAddress, "1 Main St"},
                {"" + R.id.City, "Springfield"}, {"" + R.id.Region, "IL"}, {"" + R.id.ZipCode, "62701"}, {"" + R.id.Country, "USA"}};
        for (String[] t : typed) ((EditText) own.findViewById(Integer.parseInt(t[0]))).setText(t[1]);
        save(own);
        File f = new File(app.getCacheDir(), "own.vcf");
        // createVCFile writes the saved own card to f, and the first card parsed from it is
        // checked field by field.
        assertTrue(Utils.createVCFile(app, f));
        VCard v = Ezvcard.parse(f.toPath()).first();
        assertEquals("Sam", v.getStructuredName().getGiven());
        assertEquals("Seller", v.getStructuredName().getFamily());
        assertEquals("Sam Seller", v.getFormattedName().getValue());
        // The work number comes first with type WORK, and the mobile second with type CELL.
        assertEquals("+1 415 555 0100", v.getTelephoneNumbers().get(0).getText());
        assertTrue(v.getTelephoneNumbers().get(0).getTypes().contains(TelephoneType.WORK));
        assertEquals("+1 415 555 0199", v.getTelephoneNumbers().get(1).getText());
        assertTrue(v.getTelephoneNumbers().get(1).getTypes().contains(TelephoneType.CELL));
        assertEquals("sam@seller.example", v.getEmails().get(0).getValue());
        assertEquals("http://seller.example", v.getUrls().get(0).getValue());
        // The ampersand and the umlaut come back unchanged.
        assertEquals("Seller & Söhne", v.getOrganization().getValues().get(0));
        assertEquals("CEO", v.getTitles().get(0).getValue());
        Address a = v.getAddresses().get(0);
        assertEquals("1 Main St|Springfield|IL|62701|USA", String.join("|", a.getStreetAddress(), a.getLocality(),
                a.getRegion(), a.getPostalCode(), a.getCountry()));

        own = Robolectric.buildActivity(VcardDataActivity.class).setup().get();   // a card with a name only
        // Clear is pressed before typing, so only the first name is set when this card is saved.
        CrmFlow.findByText(own.getWindow().getDecorView(), own.getString(R.string.lbl_clear)).performClick();
        ((EditText) own.findViewById(R.id.FirstName)).setText("Sam");
        save(own);
        assertTrue(Utils.createVCFile(app, f));
        v = Ezvcard.parse(f.toPath()).first();
        // With only a given name, the formatted name is that name alone.
        assertEquals("Sam", v.getFormattedName().getValue());
        assertTrue(v.getTelephoneNumbers().isEmpty() && v.getEmails().isEmpty() && v.getOrganization() == null);
        // Empty fields produce no phone, email, organization or address properties.
        assertTrue("no empty address", v.getAddresses().isEmpty());
    }
}
