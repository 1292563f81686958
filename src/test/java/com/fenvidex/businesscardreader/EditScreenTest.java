/*
 * Drives the business-card edit screen end to end under Robolectric. Each test launches the app
 * with startApp and reaches the edit screen in one of three ways: a photographed QR code, a shared
 * vCard, or recognised text. It then checks the filled fields, the credit counters, the phone
 * contacts, the local database row or the outgoing share intent. Activities are built by hand from
 * the intents the previous screen queued, and results are handed back with receiveResult. startApp
 * must run before scanQr or saveToPhone, because both act on the main field it sets.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowDialog;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static com.fenvidex.businesscardreader.CrmFlow.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The edit screen's jobs (J9..J24), each reached from the launcher. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditScreenTest extends AppTestBase {
    /**
     * N carries "last;first", so parsing gives FirstName Jane and LastName Doe. Of the two TEL
     * lines, only the CELL one (917) is expected in the Mobile field.
     */
    static final String VCARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nN:Doe;Jane;;;\r\nORG:Acme Ltd\r\nTITLE:Buyer\r\n"
            + "TEL;TYPE=WORK:+1 212 555 0100\r\nTEL;TYPE=CELL:+1 917 555 0199\r\nEMAIL;TYPE=WORK:jane.doe@acme.example\r\n"
            + "URL:http://acme.example\r\nEND:VCARD\r\n";

    /**
     * Null until startApp runs; scanQr clicks the QR button on this screen and pops the intents it
     * starts.
     */
    MainBaseCrmActivity main;

    /** Launcher -> intro "Next" -> the one Google account -> connections screen "Skip" -> back at the main screen. */
    void startApp() throws Exception {
        // FirstRunTest shows that without this feature the intro stops on a
        // camera-without-autofocus dialog, so the feature is declared before the launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS, true);
        main = CrmFlow.start();
        CrmFlow.leaveList(CrmFlow.lastList);
    }

    /** Main screen QR button -> free-scan notice OK -> ScannerActivity photographs a QR code -> edit screen. */
    EditBaseCrmActivity scanQr(String text) throws Exception {
        // The free-scan notice is optional: when no dialog is showing, the scanner start is
        // already queued and the click is skipped.
        main.findViewById(R.id.qrScanBtn).performClick();
        idle();
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        if (notice != null && notice.isShowing()) {
            notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be read only once.
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
        // setup runs create, start and resume, during which the scanner fires the camera capture
        // intent that the next line pops.
        ScannerActivity scanner = Robolectric.buildActivity(ScannerActivity.class, scan).setup().get();
        Intent camera = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Pixel i maps to column i % 400 and row i / 400; for example i = 401 is column 1, row 1,
        // painted black when that module is set.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap b = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        int[] px = new int[400 * 400];
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % 400, i / 400) ? Color.BLACK : Color.WHITE;
        b.setPixels(px, 0, 400, 0, 0, 400, 400);
        // The scanner reads the capture from this path; the bitmap decoder goes by the bytes, so
        // PNG data under a .jpg name still decodes.
        File photo = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES + "/BCR/qr.jpg");
        // PNG is lossless, so the module edges stay sharp for the decoder; the quality value of
        // 100 has no effect on PNG.
        try (FileOutputStream out = new FileOutputStream(photo)) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
        // The capture result carries no data intent, so the scanner must read the photo from the
        // file written above and then finish.
        shadowOf(scanner).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(scanner.isFinishing());
        // The result is passed under the original scan intent so that the main screen matches it
        // to its pending request.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();
        // After decoding, the main screen starts the edit screen with the parsed card.
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(EditBaseCrmActivity.class.getName(), edit.getComponent().getClassName());
        EditBaseCrmActivity e = Robolectric.buildActivity(EditBaseCrmActivity.class, edit).setup().get();
        idle();
        return e;
    }

    /**
     * Adds the per-user counter (key suffixed with the lowercased email) to the plain counter;
     * missing keys read as 0, so 0 means no recognition was charged.
     */
    int usedCredits() {
        return app.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd" + email.toLowerCase(), 0)
                + app.getSharedPreferences("Prefs", 0).getInt("recognizeIterationAdd", 0);
    }

    @Test
    public void qrScanFillsFieldsFreeOfCharge() throws Exception {
        startApp();
        EditBaseCrmActivity edit = scanQr(VCARD);
        assertEquals("Jane", text(edit, R.id.FirstName));
        assertEquals("Doe", text(edit, R.id.LastName));
        assertEquals("Acme Ltd", text(edit, R.id.Company));
        assertEquals("jane.doe@acme.example", text(edit, R.id.Email));
        // Only the area code is checked, so any formatting the app applies to the number still
        // passes.
        assertTrue(text(edit, R.id.Mobile).contains("917"));
        assertEquals(0, usedCredits());
    }

    @Test
    public void vcardIntentFillsFieldsFreeOfCharge() throws Exception {
        startApp();
        // Type and extra share the name "vcard_send". A main screen built with this intent goes on
        // to the edit screen without a scan.
        Intent share = new Intent(Intent.ACTION_SEND).setType("vcard_send").putExtra("vcard_send", VCARD);
        MainBaseCrmActivity m = Robolectric.buildActivity(MainBaseCrmActivity.class, share).setup().get();
        idle();
        EditBaseCrmActivity edit = CrmFlow.next(m, EditBaseCrmActivity.class);
        assertEquals("Jane", text(edit, R.id.FirstName));
        assertEquals("Doe", text(edit, R.id.LastName));
        assertEquals("Buyer", text(edit, R.id.JobPosition));
        assertEquals(0, usedCredits());
    }

    @Test
    public void editingSwapsFieldsAndRotatesThePhoto() throws Exception {
        startApp();
        EditBaseCrmActivity edit = scanQr(VCARD);
        // drop-down of First name: pick the company's value, the two fields swap
        edit.findViewById(R.id.FirstNameBtn).performClick();
        // listPopupWindow holds the offered labels in adapter order. The company's entry begins
        // with "Acme Ltd " followed by more text, so startsWith with the trailing space finds its
        // position.
        ListView lv = edit.popupWindow.getContentView().findViewById(R.id.lv_pop);
        int pos = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) if (edit.listPopupWindow.get(i).startsWith("Acme Ltd ")) pos = i;
        // Picking another field's value swaps the two: First name takes the company's value and
        // Company takes "Jane".
        lv.performItemClick(null, pos, pos);
        assertEquals("Acme Ltd", text(edit, R.id.FirstName));
        assertEquals("Jane", text(edit, R.id.Company));

        // a recognised card with its photo: rotate the preview by 90 degrees
        File photo = new File(app.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 120, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The recognised text arrives as "Field: value" lines together with the photo's file Uri.
        EditBaseCrmActivity card = CrmFlow.openEdit(main, "FirstName: Jane\nCompany: Acme Ltd\n", Uri.fromFile(photo));
        card.findViewById(R.id.btnRotate90).performClick();
        Bitmap shown = ((BitmapDrawable) ((ImageView) card.findViewById(R.id.ivImg)).getDrawable()).getBitmap();
        assertEquals(120, shown.getWidth());
        assertEquals(300, shown.getHeight());
    }

    /** Minimal contacts provider: records what the app inserts (the Robolectric phone has none). */
    public static class Contacts extends ContentProvider {
        /**
         * The two lists run in parallel, one entry per insert. insert returns the Uri with the new
         * list size as id, so the first insert gets id 1, matching the i + 1 used in query.
         */
        static final List<Uri> URIS = new ArrayList<>();
        static final List<ContentValues> VALUES = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            URIS.add(uri);
            VALUES.add(values);
            return ContentUris.withAppendedId(uri, URIS.size());
        }
        /**
         * Answers only queries on the groups Uri, returning each earlier groups insert as row (i +
         * 1, TITLE), so the app can find a group it just created. Any other Uri gets an empty
         * cursor with the same two columns.
         */
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.Groups._ID, ContactsContract.Groups.TITLE});
            for (int i = 0; i < URIS.size(); i++) {
                if (uri.equals(ContactsContract.Groups.CONTENT_URI) && URIS.get(i).equals(uri)) {
                    c.addRow(new Object[] {i + 1, VALUES.get(i).getAsString(ContactsContract.Groups.TITLE)});
                }
            }
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Delete and update report zero rows and change nothing; only inserts are recorded.
         */
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
        static String data(String mime, String column) {
            StringBuilder sb = new StringBuilder();
            for (ContentValues v : VALUES) if (mime.equals(v.getAsString(ContactsContract.Data.MIMETYPE))) sb.append(v.getAsString(column)).append('|');
            return sb.toString();
        }
    }

    /** Save on the edit screen with no CRM connected: the card goes to the phone only; returns the final dialog. */
    AlertDialog saveToPhone(EditBaseCrmActivity edit) throws Exception {
        // The dialog showing before the click is remembered, so the wait ends only when a newer
        // one is up, not on an earlier notice.
        Dialog before = ShadowDialog.getLatestDialog();
        edit.findViewById(R.id.SaveBtn).performClick();
        waitUntil("the final dialog", () -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void savedCardGoesToPhoneContactsAndLocalDbWithLocation() throws Exception {
        // The lists are static, so they are emptied here; otherwise inserts from an earlier test
        // would appear in data().
        Contacts.URIS.clear();
        Contacts.VALUES.clear();
        // The provider is registered under the contacts authority, so the app's contact inserts
        // land in Contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Looked up before the launch; on a machine with only loopback, ipv4 first adds an address
        // that the app can then find too.
        String ip = ipv4();
        startApp();
        // the user's settings: save to phone contacts, save the location
        AppJobs.setCheckBox(main, R.string.prefs_contact_save_to_contacts_key, true);
        AppJobs.setCheckBox(main, R.string.prefs_detect_country_key, true);
        // These coordinates reappear in the expected maps link in the note, formatted as
        // "48.8584,2.2945".
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(48.8584);
        here.setLongitude(2.2945);
        here.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).simulateLocation(here);
        EditBaseCrmActivity edit = scanQr(VCARD);
        // J22: the place of this machine's address by the ipinfo stand-in fills city, region and country
        JSONObject place = new JSONObject(new String(new URL("http://ipinfo.io/" + ip + "/json").openStream().readAllBytes(), StandardCharsets.UTF_8));
        waitUntil("city from ipinfo", () -> !text(edit, R.id.City).isEmpty());
        // The test fetches the same JSON itself, so the expectations follow whatever the service
        // returns for this address.
        assertEquals(place.getString("city"), text(edit, R.id.City));
        assertEquals(place.getString("region"), text(edit, R.id.Region));
        // The Country field holds the English display name of the two-letter code, for example
        // "FR" gives "France".
        assertEquals(new Locale("", place.getString("country")).getDisplayCountry(Locale.ENGLISH), text(edit, R.id.Country));
        // Saving before the geocoded text is ready would write a note without the place, and the
        // note check below would fail.
        waitUntil("the geocoded location note", () -> !EditBaseActivity.cardData.isLocationStrEmpty());
        AlertDialog done = saveToPhone(edit);
        assertEquals(app.getString(R.string.msg_dlg_contact_saved), shadowOf(done).getMessage().toString());
        // J14: the contact in the provider
        String phones = Contacts.data(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Phone.NUMBER);
        // The joined string is passed as the message, so a failure shows every phone number
        // recorded.
        assertTrue(phones, phones.contains("212") && phones.contains("917"));
        // An exact match with a single '|' means exactly one email row was inserted.
        assertEquals("jane.doe@acme.example|", Contacts.data(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Email.ADDRESS));
        assertEquals("Acme Ltd|", Contacts.data(ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Organization.COMPANY));
        String notes = Contacts.data(ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE, ContactsContract.CommonDataKinds.Note.NOTE);
        assertTrue(notes, notes.contains("Paris, Ile-de-France, France") && notes.contains("maps.google.com/maps?q=48.8584,2.2945"));
        // Builds the timestamp label with today's date in the device's date format; the trailing
        // space separates the date from the time that follows in the note.
        String today = String.format(app.getString(R.string.contact_timestamp_label), android.text.format.DateFormat.getDateFormat(app).format(new Date()));
        assertTrue(notes, notes.contains(today + " "));                       // the QR card's scan time
        // J15: the local copy
        String[] row = DBManager.getSingleRow(null, "select first_name, last_name, company, date_time from contact order by _id desc", 4);
        assertEquals("Jane Doe Acme Ltd", String.join(" ", row[0], row[1], row[2]));
        // date_time is stored as epoch milliseconds and must lie within 600000 ms (ten minutes) of
        // now.
        assertTrue(row[3], System.currentTimeMillis() - Long.parseLong(row[3]) < 600000);
    }

    /** The machine's first non-loopback IPv4 address, as the app looks it up. */
    static String ipv4() throws Exception {
        for (int round = 0; round < 2; round++) {
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(i.getInetAddresses()))
                    if (!a.isLoopbackAddress() && a instanceof Inet4Address) return a.getHostAddress();
            // a private test network (unshare -n) has only the loopback: give it a LAN address, as a phone on Wi-Fi has
            if (round == 0) new ProcessBuilder("ip", "addr", "add", "10.0.2.15/32", "dev", "lo").inheritIO().start().waitFor();
        }
        // Reached only when neither round found an address.
        throw new AssertionError("no IPv4 address");
    }

    @Test
    public void shareOwnVcardByMail() throws Exception {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startApp();
        AppJobs.setCheckBox(main, R.string.prefs_contact_save_to_contacts_key, true);
        EditBaseCrmActivity edit = scanQr(VCARD);
        AlertDialog done = saveToPhone(edit);
        // The neutral button of the saved dialog starts sharing the user's own card.
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();       // "Share"
        idle();
        // Sharing first opens VcardDataActivity so the user can enter their own details.
        Intent fill = shadowOf(edit).getNextStartedActivity();
        VcardDataActivity own = Robolectric.buildActivity(VcardDataActivity.class, fill).setup().get();
        ((EditText) own.findViewById(R.id.FirstName)).setText("Sam");
        ((EditText) own.findViewById(R.id.LastName)).setText("Seller");
        ((EditText) own.findViewById(R.id.Email)).setText("sam@seller.example");
        UtilsRulesTest.save(own);
        // Only the result code goes back, with no data intent.
        shadowOf(edit).receiveResult(fill, shadowOf(own).getResultCode(), null);
        // The edit screen then starts a chooser that wraps the mail intent in EXTRA_INTENT; the
        // mail is addressed to the scanned contact and attaches a vcf file holding the user's own
        // card.
        Intent chooser = shadowOf(edit).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("jane.doe@acme.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri vcf = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        String card = new String(java.nio.file.Files.readAllBytes(new File(vcf.getPath()).toPath()), StandardCharsets.UTF_8);
        assertTrue(card, card.contains("Seller;Sam") && card.contains("sam@seller.example"));
    }
}
