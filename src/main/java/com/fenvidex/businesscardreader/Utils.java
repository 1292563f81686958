/*
 * Most members read and write the shared "Prefs" settings through Crm helpers, so a value stored
 * by one method is read by another. Examples are the free-credit count and its day stamp, the
 * share-offer code, count and per-network markers, the banner keys, the pending log reason and the
 * server host slots. Settings that arrive from outside are turned into stored keys by the
 * procesing* methods; for the gift, this also means one pending alarm. Many file, image and
 * network helpers report failure as false, "" or null; copyFile, rotateImageIfRequired and
 * workbooksSelectDBAlterDlg pass exceptions to the caller instead.
 */
package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.Toast;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.receivers.AlarmBroadcastReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.parameter.EmailType;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;

// Static helpers shared by the whole app: "Prefs"-backed feature state (free credits, offers,
// banner, OAuth and S3 switches), logging/statistics, dialogs, string/URL checks, files and
// images, network and device info.
public class Utils {
    private static final String LOG_TAG = "Utils";

    // App working directory on the external storage (the logs live in its "Logs" sub-folder).
    private static final String STORAGE_DIR = "/BusinessCardReader.Mobile";
    /**
     * Banner sub-folder, appended to the working directory by getReklamaFilePath.
     */
    private static final String REKLAMA_DIR = "/Reklama/";

    /**
     * Keys for the free-credit count and for the day (from getToday) it belongs to. The count only
     * counts while the stored day is today.
     */
    private static final String PREF_HALYAVA_CNT = "pref_halyava_cnt";
    private static final String PREF_HALYAVA_DAY = "pref_halyava_day";

    /**
     * Timeouts in milliseconds for downloadFile and httpGet.
     */
    private static final int HTTP_CONNECT_TIMEOUT = 15000;
    private static final int HTTP_READ_TIMEOUT = 30000;

    /**
     * The 64 characters of the standard Base64 alphabet, used by randomEncrypt.
     */
    private static final String BASE64_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
    /**
     * A single SecureRandom shared by the salts and all random strings.
     */
    private static final SecureRandom random = new SecureRandom();

    // ***************************************************************************
    // Socket-protocol encoding: UTF-8 bytes XOR-ed with the repeated key (no XOR for an empty
    // key), then standard Base64 without line breaks.

    public static String es(String data, String key) {
        // A null input gives "", and ds turns "" back into "".
        if (data == null) {
            return "";
        }
        // Example: data "hi" (0x68 0x69) with key "k" (0x6B) gives 0x03 0x02, which encodes to
        // "AwI=".
        byte[] b = xorWithKey(data.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    // Reverses es; a value that does not decode gives "".
    public static String ds(String data, String key) {
        if (TextUtils.isEmpty(data)) {
            return "";
        }
        // Only the ends are trimmed. The check rejects, for example, "AwI" (length 3) or any text
        // with spaces or URL-safe characters inside.
        String d = data.trim();
        // android.util.Base64 skips characters outside the alphabet; only standard Base64 counts.
        if (d.length() % 4 != 0 || !d.matches("[A-Za-z0-9+/]*={0,2}")) {
            Log.e(LOG_TAG, "ds; not Base64");
            return "";
        }
        try {
            // XOR with the same key undoes itself, so the key given to es restores the UTF-8
            // bytes.
            byte[] b = xorWithKey(Base64.decode(d, Base64.NO_WRAP), key);
            return new String(b, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "ds; E: " + e.getMessage());
            return "";
        }
    }

    /**
     * The array is changed in place and returned. The key index wraps with i % k.length: five data
     * bytes with a two-byte key use key bytes 0, 1, 0, 1, 0. A null or empty key leaves the bytes
     * as they are.
     */
    private static byte[] xorWithKey(byte[] b, String key) {
        if (!TextUtils.isEmpty(key)) {
            byte[] k = key.getBytes(StandardCharsets.UTF_8);
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) (b[i] ^ k[i % k.length]);
            }
        }
        return b;
    }

    // ***************************************************************************
    // Stored form of a bought-credit count: Base64 of 4 random salt bytes, then the count and a
    // CRC32 of salt+count, both XOR-ed with the salt.

    public static String getEncrStrBought(int count) {
        byte[] salt = new byte[4];
        // The random salt makes the same count come out as a different string each time it is
        // stored.
        random.nextBytes(salt);
        // Big-endian: for example, count 5 becomes 00 00 00 05.
        byte[] countBytes = ByteBuffer.allocate(4).putInt(count).array();
        CRC32 crc = new CRC32();
        crc.update(salt);
        crc.update(countBytes);
        // CRC32 gives a 32-bit value in a long. The cast keeps those 32 bits so they can be stored
        // in four bytes and compared as an int on decode.
        byte[] crcBytes = ByteBuffer.allocate(4).putInt((int) crc.getValue()).array();

        // Byte layout is 0–3 salt, 4–7 count XOR salt, 8–11 CRC XOR salt. Twelve bytes give a
        // 16-character Base64 string.
        byte[] out = new byte[12];
        for (int i = 0; i < 4; i++) {
            out[i] = salt[i];
            out[4 + i] = (byte) (countBytes[i] ^ salt[i]);
            out[8 + i] = (byte) (crcBytes[i] ^ salt[i]);
        }
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    // Throws on a value that getEncrStrBought did not make (Billing catches it and clears the value).
    public static int getDecrStrBought(String encrypted) {
        // Text that is not Base64 makes decode throw, which also counts as "not made by
        // getEncrStrBought".
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        // The length is checked before the fixed-offset reads below.
        if (in.length != 12) {
            throw new IllegalArgumentException("bought value has a wrong length");
        }
        byte[] salt = new byte[4];
        byte[] countBytes = new byte[4];
        byte[] crcBytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            salt[i] = in[i];
            countBytes[i] = (byte) (in[4 + i] ^ salt[i]);
            crcBytes[i] = (byte) (in[8 + i] ^ salt[i]);
        }
        CRC32 crc = new CRC32();
        crc.update(salt);
        crc.update(countBytes);
        // Both sides are compared as signed ints, matching how the CRC was stored.
        if ((int) crc.getValue() != ByteBuffer.wrap(crcBytes).getInt()) {
            throw new IllegalArgumentException("bought value is damaged");
        }
        int count = ByteBuffer.wrap(countBytes).getInt();
        // A negative count is rejected even when the CRC matches.
        if (count < 0) {
            throw new IllegalArgumentException("bought value is negative");
        }
        return count;
    }

    // Random Base64-looking text that never decodes as a bought count (used to invalidate one).
    public static String randomEncrypt(int length) {
        String s;
        // Draws again as long as the string still decodes as a valid bought value. With a 32-bit
        // CRC to match, a repeat is rare.
        do {
            StringBuilder sb = new StringBuilder(length);
            for (int i = 0; i < length; i++) {
                sb.append(BASE64_CHARS.charAt(random.nextInt(BASE64_CHARS.length())));
            }
            s = sb.toString();
        } while (isBoughtValue(s));
        return s;
    }

    /**
     * Any exception from the decode means "not a bought value".
     */
    private static boolean isBoughtValue(String s) {
        try {
            getDecrStrBought(s);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ***************************************************************************
    // Free credits ("halyava"). The settings value "pref_halyava" is "t" + hour (2 digits) + count
    // when the gift is active, "f000" otherwise. The gift notification grants the count for the
    // day it is shown; the credits are gone the next day.

    // index 0 = "t" while the gift is active, 1 = hour of the notification, 2 = count; "" when
    // the gift is off.
    public static String getHalyavaParam(Context context, int index) {
        String value = Crm.getPrefsByKey(context, "pref_halyava");
        // "f000" fails the "t" check, so every index gives "". Any value shorter than four
        // characters counts as off too.
        if (value.length() < 4 || !value.startsWith("t")) {
            return "";
        }
        // Example: "t0805" gives "t" for index 0, "08" for index 1 and "05" for index 2.
        switch (index) {
            case 0:
                return "t";
            case 1:
                return value.substring(1, 3);
            case 2:
                return value.substring(3);
            default:
                return "";
        }
    }

    public static int getHalyavaCount(Context context) {
        // A day stamp other than today gives 0; the stored count is not cleared, it just stops
        // counting.
        if (!getToday().equals(Crm.getPrefsByKey(context, PREF_HALYAVA_DAY))) {
            return 0;
        }
        // A stored negative count reads as 0.
        return Math.max(0, Crm.getIntPrefsByKey(context, PREF_HALYAVA_CNT));
    }

    public static void decHalyavaCount(Context context) {
        // The count is read through getHalyavaCount, so on a day other than the stamped one
        // nothing is saved.
        int count = getHalyavaCount(context);
        if (count > 0) {
            Crm.savePrefsByKey(context, PREF_HALYAVA_CNT, count - 1);
        }
        Log.d(LOG_TAG, "decHalyavaCount; left - " + Math.max(0, count - 1), 5);
    }

    public static void saveHalyavaCount(Context context, int count) {
        Log.d(LOG_TAG, "saveHalyavaCount " + count, 5);
        // Saving the count alone does not make it usable; saveHalyavaShowDay must also stamp
        // today.
        Crm.savePrefsByKey(context, PREF_HALYAVA_CNT, count);
    }

    public static void saveHalyavaShowDay(Context context) {
        // Stamps today's date, which makes the count saved by saveHalyavaCount valid until the day
        // changes.
        Crm.savePrefsByKey(context, PREF_HALYAVA_DAY, getToday());
    }

    public static boolean showNotificationToday(Context context) {
        // Same day comparison as getHalyavaCount.
        return getToday().equals(Crm.getPrefsByKey(context, PREF_HALYAVA_DAY));
    }

    public static boolean isGiftNotifAvailable(Context context) {
        // Corporate users never get the gift notification.
        return !Crm.isCorporateUser(context) && !TextUtils.isEmpty(getHalyavaParam(context, 0));
    }

    /**
     * Arms the daily gift check (AlarmBroadcastReceiver starts NotificationService) at the hour of
     * the "present" setting, or cancels it when the gift is off. fromNow = false (the service has
     * just run) always arms the next day.
     */
    public static void procesingPresent(Context context, boolean fromNow) {
        Intent intent = new Intent(context, AlarmBroadcastReceiver.class);
        intent.putExtra("code", "halyava");
        // The same receiver, request code and flags give the same PendingIntent on every call. So
        // set replaces the previous alarm and cancel removes it.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        String hour = getHalyavaParam(context, 1);
        if (TextUtils.isEmpty(hour)) {
            am.cancel(pi);
            Log.d(LOG_TAG, "procesingPresent; gift off - alarm canceled", 5);
            return;
        }

        Calendar cal = Calendar.getInstance();
        // A non-numeric hour falls back to 0, which is midnight.
        cal.set(Calendar.HOUR_OF_DAY, strToInt(hour, 0));
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // Example with hour "08": at 09:30 and fromNow true, today's 08:00 has passed, so the
        // alarm is for tomorrow 08:00; at 07:00 it is for today 08:00. With fromNow false it is
        // always tomorrow.
        if (!fromNow || cal.getTimeInMillis() <= System.currentTimeMillis()) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // This is a one-shot alarm; the following day depends on another call to this method.
        am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);
        Log.d(LOG_TAG, "procesingPresent; alarm at " + cal.getTime(), 5);
    }

    // ***************************************************************************
    // Social-network share offer. Settings value "t:VVV:cnt" (offer code VVV, cnt credits) or
    // "f:000:0". A share on network "F"/"T" is recorded as "pref_nw_offer_l_" + network + code.

    public static void procesingNetWorkOffer(Context context, String value) {
        // split drops trailing empty parts. "t:A12:3" saves code "A12" and count 3; "f:000:0"
        // saves code "000" and count 0; "t:A12:" has only two parts, so it saves code "" and count
        // 0.
        String[] parts = value.split(":");
        boolean active = parts.length == 3 && "t".equalsIgnoreCase(parts[0]);
        Crm.savePrefsByKey(context, "pref_nw_offer_c", parts.length == 3 ? parts[1] : "");
        Crm.savePrefsByKey(context, "pref_nw_offer_cnt", active ? strToInt(parts[2], 0) : 0);
        Log.d(LOG_TAG, "procesingNetWorkOffer " + value, 5);
    }

    // Credits of the current offer while it is not used on every network yet; 0 otherwise.
    public static int getCountNetworkOfferCredits(Context context) {
        // A count of 0 or less, or a corporate user, gives 0 before the code is even read.
        int count = Crm.getIntPrefsByKey(context, "pref_nw_offer_cnt");
        if (count <= 0 || Crm.isCorporateUser(context)) {
            return 0;
        }
        String code = Crm.getPrefsByKey(context, "pref_nw_offer_c");
        // Credits stay offered while at least one of the two networks has no marker for the
        // current code.
        if (isNetworkOfferUsed(context, "F", code) && isNetworkOfferUsed(context, "T", code)) {
            return 0;
        }
        return count;
    }

    private static boolean isNetworkOfferUsed(Context context, String networkType, String code) {
        // Any non-empty marker value counts as used; networkOfferDone stores the count there.
        return !TextUtils.isEmpty(Crm.getPrefsByKey(context, "pref_nw_offer_l_" + networkType + code));
    }

    /**
     * A share done with billing type "0" (no socket server): the offer credits are added as a
     * count change of the next sync, once per offer code and network, and the share is recorded
     * on S3.
     */
    public static void networkOfferDone(Context context, String networkType, String id) {
        String code = Crm.getPrefsByKey(context, "pref_nw_offer_c");
        int count = Crm.getIntPrefsByKey(context, "pref_nw_offer_cnt");
        // Nothing happens when the offer is off or this network already has a marker for the
        // current code.
        if (count <= 0 || isNetworkOfferUsed(context, networkType, code)) {
            Log.e(LOG_TAG, String.format("networkOfferDone %s%s - offer off or already used", networkType, code));
            return;
        }
        // The marker is written before the credits are added, so a repeated call for the same
        // network and code stops at the check above.
        Crm.savePrefsByKey(context, "pref_nw_offer_l_" + networkType + code, "" + count);

        Billing billing = Billing.getBillingPtr();
        // Credits are added through Billing only when an instance exists; the S3 record below is
        // sent either way.
        if (billing != null) {
            billing.setCountChangeDifference(count);
            billing.sync(context, null);
        }
        // The share record holds the lower-cased account e-mail and the given id on two lines.
        sendTextToS3(context, networkType, GoogleHelper.getEmailAccount().toLowerCase() + "\n" + id);
        Log.d(LOG_TAG, String.format("networkOfferDone %s%s count - %d", networkType, code, count), 5);
    }

    // ***************************************************************************
    // Banner ("reklama") settings: {"active":bool, "bucket":S3 bucket, "sub_dir":S3 key prefix,
    // "banners":[{url, file, ver, id, download}]}.

    public static void procesingReklama(Context context, JSONObject banner) {
        Crm.savePrefsByKey(context, "reklama_en", banner.optBoolean("active", false));
        Crm.savePrefsByKey(context, "reklama_back", banner.optString("bucket", ""));
        Crm.savePrefsByKey(context, "reklama_amazon_sub", banner.optString("sub_dir", ""));
        // The banners array is wrapped again under "banners" and stored as one JSON string.
        // Without an array the stored value is "".
        JSONArray ja = banner.optJSONArray("banners");
        String list = "";
        if (ja != null) {
            try {
                list = new JSONObject().put("banners", ja).toString();
            } catch (Exception e) {
                Log.e(LOG_TAG, "procesingReklama; E: " + e.getMessage());
            }
        }
        Crm.savePrefsByKey(context, "reklama_file_name", list);
    }

    public static String getReklamaFilePath(String fileName) {
        // The banner folder under the working directory is created on demand, so the returned path
        // can be written at once.
        File dir = new File(createDirectoriesIfNeeded() + REKLAMA_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + "/" + fileName;
    }

    // ***************************************************************************
    // Other "Prefs"-backed state

    public static boolean isDebugMode(Context context) {
        return GlobalVariables.testMode;
    }

    // OCR server hosts "loc_ip0".."loc_ip4": the readers stop at the first empty slot, so the
    // filled ones are moved up and duplicates dropped.
    public static void corectListIpAddress(Context context) {
        ArrayList<String> hosts = new ArrayList<>();
        // Trimmed values are collected in slot order, skipping empty slots and repeats. For
        // example, slots "", "a", " a ", "b", "" give [a, b].
        for (int i = 0; i < 5; i++) {
            String ip = Crm.getPrefsByKey(context, "loc_ip" + i).trim();
            if (!TextUtils.isEmpty(ip) && !hosts.contains(ip)) {
                hosts.add(ip);
            }
        }
        // Slots are rewritten from the front and the rest are set to ""; [a, b] gives loc_ip0 "a",
        // loc_ip1 "b", loc_ip2..4 "". Only slots whose stored value differs are saved, so an
        // untrimmed value gets rewritten trimmed.
        for (int i = 0; i < 5; i++) {
            String ip = i < hosts.size() ? hosts.get(i) : "";
            if (!ip.equals(Crm.getPrefsByKey(context, "loc_ip" + i))) {
                Crm.savePrefsByKey(context, "loc_ip" + i, ip);
            }
        }
    }

    /**
     * Puts the cached Google token (GoogleHelper.tokenDataToShPref) back into GoogleHelper, once
     * per process.
     */
    public static void loadGoogleHelperSetsFromShPref(Context context) {
        GoogleHelper gh = GoogleHelper.getInstance();
        // When GoogleHelper has no instance yet, the flag is left set, so a later call can still
        // load the values.
        if (!GlobalVariables.isFirstReadShPref || gh == null) {
            return;
        }
        // The flag is cleared before reading, so every later call in this process returns at once.
        GlobalVariables.isFirstReadShPref = false;

        String email = Crm.getPrefsByKey(context, "temail");
        if (!TextUtils.isEmpty(email)) {
            gh.initialGoogleHelper(email);
            String token = Crm.getPrefsByKey(context, "ttoken");
            if (!TextUtils.isEmpty(token)) {
                gh.setToken(token);
                // The expiry is restored only together with a token.
                gh.setExpirationToken(Crm.getLongPrefsByKey(context, "texp"));
            }
        }
        Log.d(LOG_TAG, "loadGoogleHelperSetsFromShPref; email - " + email, 5);
    }

    // The edit screen stores "campaign_save_crm" = "T" and the campaign id in the connection's tmp2.
    public static boolean isCampaign(Context context) {
        // Both conditions must hold: the save flag is "T" (in any case) and a campaign id is
        // present.
        return "T".equalsIgnoreCase(Crm.getTmp2Value(context, "campaign_save_crm"))
                && !TextUtils.isEmpty(Crm.getTmp2Value(context, "campaign_id"));
    }

    public static boolean isRemainder(Context context) {
        return Crm.getBoolPrefsByKey(context, "remind_task_ch");
    }

    // Whether an authorization screen was started from the screen running the save.
    public static boolean isLaunchAuthorize(Context context) {
        // Any context that is not a BaseActivity, such as the application, gives false.
        return (context instanceof BaseActivity) && ((BaseActivity) context).isAuthorizeActivitiLaunched();
    }

    // CRMs connected through OauthWebViewActivity; HubSpot falls back to the key form when the
    // browser was too old for its login page ("hbsp_tp_auth" = -1).
    public static boolean isOauthAuthorize(Context context, String crmType) {
        if ("hubspotcrm".equalsIgnoreCase(crmType)) {
            // Every HubSpot value other than -1, including an unset one, counts as OAuth.
            return Crm.getIntPrefsByKey(context, "hbsp_tp_auth") != -1;
        }
        return "nimblecrm".equalsIgnoreCase(crmType) || "infusioncrm".equalsIgnoreCase(crmType);
    }

    // Salesforce counts as logged as soon as a login or a security key (token) is stored.
    public static boolean isSalesForceLogined(Context context) {
        return !TextUtils.isEmpty(Crm.getCrmUserName(context)) || !TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    // Browser authorization (IntroActivity2CrmSalesForce) stores the refresh token as security key
    // and no login; the old way stores login, password and security token.
    public static boolean isSalesForceNewAuthorize(Context context) {
        return "salesforcecrm".equalsIgnoreCase(Crm.getTypeOfCrm(context))
                && TextUtils.isEmpty(Crm.getCrmUserName(context))
                && !TextUtils.isEmpty(Crm.getCrmSecurityKey(context));
    }

    // The card photo is previewed on the edit screen when it goes with the contact.
    public static boolean isShowCardImage(Context context) {
        // The preview follows the same setting as the S3 upload of the card image.
        return willUploadCardImageS3(context);
    }

    public static boolean willUploadCardImageS3(Context context) {
        // Defaults to true when the setting was never saved.
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_card_image_key), true);
    }

    public static boolean willUploadVoiceNoteS3(Context context) {
        return PreferenceUtils.getBooleanFlag(context, context.getString(R.string.prefs_upload_voice_note_key), true);
    }

    // Requests to the own socket server need the network and a known server.
    public static boolean isSocketRequestAccess(Context context) {
        if (!isOnline(context)) {
            // Being offline shows a toast and denies the request, even in debug mode.
            showToastOnUiThread(context, context.getString(R.string.no_internet));
            return false;
        }
        // Because corectListIpAddress compacts the hosts, loc_ip0 is empty only when no host is
        // stored. Debug mode does not need a host.
        return isDebugMode(context) || !TextUtils.isEmpty(Crm.getPrefsByKey(context, "loc_ip0"));
    }

    // Partner (ABBYY) recognition is for corporate users and users who still have credits.
    public static boolean isValidAbbyAccess(Context context) {
        // Corporate users and free credits for today are checked first.
        if (Crm.isCorporateUser(context) || getHalyavaCount(context) > 0) {
            return true;
        }
        Billing billing = Billing.getBillingPtr();
        // No Billing instance gives false. Otherwise at least one credit must be unused: total 10
        // and used 9 gives true, used 10 gives false.
        return billing != null && billing.getTotalCount() >= 0 && billing.getUsedCount() < billing.getTotalCount();
    }

    // ***************************************************************************
    // Statistics, logs, error text

    public static void sendStatistic(Tracker tracker, String category, String action, String label, long value) {
        if (tracker == null) {
            return;
        }
        try {
            HitBuilders.EventBuilder eb = new HitBuilders.EventBuilder()
                    .setCategory(category)
                    .setAction(action)
                    .setValue(value);
            // The label is optional; a null label is left out of the event.
            if (label != null) {
                eb.setLabel(label);
            }
            tracker.send(eb.build());
        } catch (Exception e) {
            // Errors from the tracker are only logged, so statistics never break the caller.
            Log.e(LOG_TAG, "sendStatistic; E: " + e.getMessage());
        }
    }

    /**
     * Asks for the logs to be uploaded (SendLogsTask does it): not when the settings deny it, and
     * not for a reason the settings switched off. A CRM-save failure is asked once until the
     * next successful save clears "dt_send_fail_log".
     */
    public static void sendLogError(Context context, String reason) {
        if (Crm.getBoolPrefsByKey(context, "deny_send_log")) {
            return;
        }
        // contains tells an unset reason key (allowed) from one that is stored as false (blocked).
        if (context.getSharedPreferences("Prefs", Context.MODE_PRIVATE).contains(reason)
                && !Crm.getBoolPrefsByKey(context, reason)) {
            return;
        }
        // Only one reason is pending at a time; a newer call overwrites the older one.
        Crm.savePrefsByKey(context, "log_pref", reason);
        if ("log_err_save_crm".equals(reason)) {
            Crm.savePrefsByKey(context, "dt_send_fail_log", "" + System.currentTimeMillis());
        }
        Log.d(LOG_TAG, "sendLogError " + reason, 3);
    }

    // Uploads the zipped logs to S3 for the reason stored in "log_pref" and clears it.
    public static class SendLogsTask extends AsyncTask<Void, Void, Boolean> {
        private final Context context;

        public SendLogsTask(Context context) {
            // The application context keeps the task from holding on to an Activity.
            this.context = context.getApplicationContext();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String reason = Crm.getPrefsByKey(context, "log_pref");
            // Nothing is done when no reason is pending or another SendLogsTask is uploading.
            if (TextUtils.isEmpty(reason) || GlobalVariables.sendingLogs) {
                return false;
            }
            GlobalVariables.sendingLogs = true;
            try {
                if (!Crm.getBoolPrefsByKey(context, "deny_send_log")) {
                    Log.sendLogsToAmazon(context, reason);
                }
                // With deny_send_log set, the pending reason is still cleared without uploading.
                // If the upload throws, the reason is kept and a later task can try again.
                Crm.savePrefsByKey(context, "log_pref", "");
                return true;
            } catch (Exception e) {
                Log.e(LOG_TAG, "SendLogsTask; E: " + e.getMessage());
                return false;
            } finally {
                // The busy flag is reset on every path, including failures.
                GlobalVariables.sendingLogs = false;
            }
        }
    }

    /**
     * {error, description, "true"/"false" known error} for a failed CRM request: the common HTTP
     * codes get a readable text, others keep the server's message and description.
     */
    public static String[] getSmartDescriptionError(Context context, String crmType, int httpCode, String message, String description) {
        String error = (message == null) ? "" : message;
        String descr = (description == null) ? "" : description;
        // The server's description is preferred and its message is the fallback.
        String serverText = TextUtils.isEmpty(descr) ? error : descr;
        boolean known = true;

        if (httpCode == 401 || httpCode == 403) {
            error = context.getString(R.string.autorization_error);
            // Example: a 401 for "actpremcrm" gets the authorization error with its own
            // description. A 403, or a 401 from another CRM, gets the same error with the server
            // text.
            descr = ("actpremcrm".equalsIgnoreCase(crmType) && httpCode == 401)
                    ? context.getString(R.string.smartErrDescrActPrem401) : serverText;
        } else if (httpCode == 404 || httpCode == 405) {
            error = context.getString(R.string.http_error_404);
            descr = serverText;
        } else if (httpCode >= 500 && httpCode < 600) {
            error = context.getString(R.string.service_unavialable);
            descr = serverText;
        } else {
            // Any other code (for example 302 or 400) keeps the server's message and description,
            // and is flagged "false".
            known = false;
        }
        Log.d(LOG_TAG, String.format("getSmartDescriptionError %s %d - %s", crmType, httpCode, error), 5);
        return new String[]{error, descr, known ? "true" : "false"};
    }

    public static void showDebugInfo(Context context, String text) {
        // Outside debug mode nothing is logged or shown.
        if (isDebugMode(context)) {
            Log.d(LOG_TAG, "showDebugInfo " + text, 5);
            showToastOnUiThread(context, text);
        }
    }

    // ***************************************************************************
    // UI

    public static void showToastOnUiThread(final Context context, final String message) {
        // Posting to the main looper lets callers on any thread show a toast.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Opens the link in the browser; a link without a scheme gets "http://".
    public static void runUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        String link = url.trim();
        if (!link.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) {
            link = "http://" + link;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            if (!(context instanceof Activity)) {
                // Starting an activity from a context that is not an Activity needs a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "runUrl; E: " + e.getMessage());
        }
    }

    // Store page of the app (packageName "" = this app): the store app first, then the web page.
    public static void RateApp(Activity activity, String packageName) {
        String pkg = TextUtils.isEmpty(packageName) ? activity.getPackageName() : packageName;
        // The Amazon build opens the Amazon store app and web page instead of Google Play.
        String market = GlobalVariables.isAmazonApk ? "amzn://apps/android?p=" : "market://details?id=";
        String web = GlobalVariables.isAmazonApk ? "https://www.amazon.com/gp/mas/dl/android?p="
                : "https://play.google.com/store/apps/details?id=";
        try {
            // If no app handles the store scheme, the store's web page opens in the browser
            // through runUrl.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(market + pkg)));
        } catch (ActivityNotFoundException e) {
            runUrl(activity, web + pkg);
        }
    }

    public static void ShowInforamtionAlterDialog(Activity activity, int titleResId, int messageResId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        alert.setPositiveButton(R.string.ok, null);
        alert.show();
    }

    // Information dialog whose second button opens the store page of the Pro (multi-CRM) app.
    public static void ShowInforamtionAndOffersBuyProAlterDlg(final Activity activity, int titleResId, int messageResId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        alert.setPositiveButton(R.string.ok, null);
        alert.setNegativeButton(R.string.upgrade, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The referrer passes this app's CRM type from the settings as the campaign
                // medium.
                runUrl(activity, "https://play.google.com/store/apps/details?id=com.fenvidex.businesscardreader.multicrm" +
                        "&referrer=utm_source%3DBCR%26utm_medium%3D" + Crm.getTypeCrmFromSet(activity) + "%26utm_campaign%3Dbcr%2520offer");
            }
        });
        alert.show();
    }

    public static void ShowInforamtionAndOffersBuyProAlterDlg(Activity activity, int titleResId, int messageResId,
                                                              int btn1ResId, DialogInterface.OnClickListener l1,
                                                              int btn2ResId, DialogInterface.OnClickListener l2,
                                                              int btn3ResId, DialogInterface.OnClickListener l3,
                                                              DialogInterface.OnKeyListener keyListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        alert.setPositiveButton(btn1ResId, l1);
        alert.setNegativeButton(btn2ResId, l2);
        // Positive, negative and neutral buttons take their labels and listeners in that order; a
        // null listener just closes the dialog.
        alert.setNeutralButton(btn3ResId, l3);
        // The key listener lets the caller handle keys, such as Back, while the dialog is shown.
        alert.setOnKeyListener(keyListener);
        alert.show();
    }

    // "Leave without saving?" - OK closes the screen. iconResId 0 = no icon.
    public static void cancelEditMessage(final Activity activity, int titleResId, int messageResId, int okResId, int cancelResId, int iconResId) {
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(titleResId);
        alert.setMessage(messageResId);
        // An icon is added only when iconResId is not 0.
        if (iconResId != 0) {
            alert.setIcon(iconResId);
        }
        alert.setPositiveButton(okResId, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        // Cancel just closes the dialog and the screen stays open.
        alert.setNegativeButton(cancelResId, null);
        alert.show();
    }

    /**
     * The Workbooks login left its database list ([{"id":..,"name":..}] or {"databases":[..]}) in
     * the security key: the chosen id goes to GlobalVariables.workbooksDBId and Connect is pressed
     * again.
     */
    public static void workbooksSelectDBAlterDlg(Activity activity, String dbListJson, final Button connectButton) throws Exception {
        String json = dbListJson.trim();
        // Both shapes are accepted. An entry without "id", or JSON of another shape, throws to the
        // caller.
        JSONArray ja = json.startsWith("[") ? new JSONArray(json) : new JSONObject(json).getJSONArray("databases");
        final int[] ids = new int[ja.length()];
        String[] names = new String[ja.length()];
        for (int i = 0; i < ja.length(); i++) {
            JSONObject jo = ja.getJSONObject(i);
            ids[i] = jo.getInt("id");
            // A missing name shows the id instead: [{"id":7}] is listed as "7".
            names[i] = jo.optString("name", "" + ids[i]);
        }

        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        alert.setTitle(R.string.select);
        alert.setItems(names, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                GlobalVariables.workbooksDBId = ids[which];
                Log.d(LOG_TAG, "workbooksSelectDBAlterDlg; db - " + ids[which], 5);
                // The chosen id is stored first, then the Connect button is clicked again, so the
                // connect handler runs with that database.
                connectButton.performClick();
            }
        });
        alert.setNegativeButton(R.string.cancel, null);
        alert.show();
    }

    // true when every permission is granted; with request = true the missing ones are asked for.
    public static boolean checkPermission(Activity activity, String[] permissions, int requestCode, boolean request) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Before Android 6, permissions are granted at install time.
            return true;
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return true;
        }
        if (request) {
            // The answer comes later in the Activity's onRequestPermissionsResult with this
            // requestCode; this call still returns false.
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
        }
        return false;
    }

    // The resumed Activity of this process (read from the ActivityThread records), or null.
    public static Activity getActivity() {
        try {
            // Reads hidden fields of the framework's ActivityThread through reflection. If any of
            // the lookups fails, the catch returns null.
            Class<?> atClass = Class.forName("android.app.ActivityThread");
            Object at = atClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = atClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<?, ?> activities = (Map<?, ?>) activitiesField.get(at);
            if (activities == null) {
                return null;
            }
            for (Object record : activities.values()) {
                Class<?> recordClass = record.getClass();
                Field pausedField = recordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                // Returns the first record whose paused flag is false, in the map's iteration
                // order.
                if (!pausedField.getBoolean(record)) {
                    Field activityField = recordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(record);
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getActivity; E: " + e.getMessage());
        }
        return null;
    }

    // ***************************************************************************
    // Strings, validation, parsing

    public static boolean isEmailValid(String email) {
        // Only the ends are trimmed before matching, so spaces inside the address still fail.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // An http(s) URL with a valid host part.
    public static boolean isUrlValid(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String u = url.trim();
        // The scheme must be http or https, and the whole string must also match WEB_URL; a host
        // without a scheme fails.
        return (URLUtil.isHttpUrl(u) || URLUtil.isHttpsUrl(u)) && Patterns.WEB_URL.matcher(u).matches();
    }

    // A valid URL as is, else with "http://" added; "" when it cannot be made valid.
    public static String validAndFixURL(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        String u = url.trim().replaceAll("\\s+", "");
        if (isUrlValid(u)) {
            return u;
        }
        if (!u.contains("://")) {
            u = "http://" + u;
            if (isUrlValid(u)) {
                return u;
            }
        }
        return "";
    }

    public static String changeUrlToPrefixHttps(String url) {
        if (url == null) {
            return "";
        }
        String u = url.trim();
        if (u.regionMatches(true, 0, "https://", 0, 8)) {
            return u;
        }
        if (u.regionMatches(true, 0, "http://", 0, 7)) {
            return "https://" + u.substring(7);
        }
        return "https://" + u;
    }

    // Drops "http(s)://" and "www." from the start.
    public static String corectWithClearHttp(String s) {
        if (s == null) {
            return "";
        }
        return s.trim().replaceFirst("(?i)^https?://", "").replaceFirst("(?i)^www\\.", "");
    }

    // Drops trailing non-word characters ("/" after a base URL, ":" or spaces after a label).
    public static String trimEndingW(String s) {
        if (s == null) {
            return "";
        }
        // (?U) makes \W Unicode-aware, so accented letters at the end are kept. "Phone: " becomes
        // "Phone".
        return s.replaceAll("(?U)\\W+$", "");
    }

    // Last path segment of a link (profile name of a social network page).
    public static String getLastValueInHTTP(String url) {
        if (url == null) {
            return "";
        }
        // The query, fragment and trailing slashes are cut first: "/in/abc/?x=1" gives "abc". A
        // value without "/" is returned whole.
        String s = url.trim().replaceAll("[?#].*$", "").replaceAll("/+$", "");
        int i = s.lastIndexOf('/');
        return (i >= 0) ? s.substring(i + 1) : s;
    }

    // Digits only, with a leading "+" kept.
    public static String corectionPhone(String phone) {
        if (phone == null) {
            return "";
        }
        String s = phone.trim();
        // A "+" is kept only at the very start: "+1 (555) 123" becomes "+1555123", and a "+" later
        // in the string is dropped.
        String digits = s.replaceAll("\\D", "");
        return s.startsWith("+") ? "+" + digits : digits;
    }

    // The e-mail addresses found in a line, or null when there is none.
    public static String[] getEmailsArrFromLine(String line) {
        if (TextUtils.isEmpty(line)) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        Matcher m = Patterns.EMAIL_ADDRESS.matcher(line);
        while (m.find()) {
            list.add(m.group());
        }
        // Returns null rather than an empty array when nothing is found.
        return list.isEmpty() ? null : list.toArray(new String[list.size()]);
    }

    // ISO country code -> English country name; the code itself when unknown.
    public static String getCountryByCode(String code) {
        if (TextUtils.isEmpty(code)) {
            return "";
        }
        // The code is used as a region with no language: "de" gives "Germany". An empty display
        // name falls back to the code as given.
        String name = new Locale("", code.trim()).getDisplayCountry(Locale.ENGLISH);
        return TextUtils.isEmpty(name) ? code : name;
    }

    // Capsule shows the API token of the user at <account>.capsulecrm.com/user/api.
    public static String getExtraPasswordUrlForCapsuleCrm(Context context, String crmUrl) {
        if (TextUtils.isEmpty(crmUrl)) {
            return "";
        }
        // validAndFixURL adds a scheme so that Uri can find the host. Any host outside
        // capsulecrm.com gives "".
        String host = Uri.parse(validAndFixURL(crmUrl)).getHost();
        if (host == null || !host.toLowerCase(Locale.US).endsWith(".capsulecrm.com")) {
            return "";
        }
        return "https://" + host + "/user/api";
    }

    public static String getFileExt(String fileName) {
        return Log.getFileExt(fileName);
    }

    public static String getRefreshTokenFromJSON(String json, String key) {
        if (TextUtils.isEmpty(json)) {
            return "";
        }
        try {
            // A missing key or invalid JSON gives "".
            return new JSONObject(json).optString(key, "");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * When regex matches, returns its groups joined, with group number `group` replaced by
     * replacement (masks a secret in a log line, or keeps only the wanted part); otherwise s.
     */
    public static String hidePartStr(String s, String regex, int group, String replacement) {
        if (s == null) {
            return "";
        }
        Matcher m = Pattern.compile(regex).matcher(s);
        if (!m.find()) {
            return s;
        }
        StringBuilder sb = new StringBuilder();
        // Only the groups of the first match are joined; text before and after the whole match is
        // dropped. Example: "token=abc ok" with "(token=)(\\w+)(.*)", group 2 and "***" gives
        // "token=*** ok".
        for (int i = 1; i <= m.groupCount(); i++) {
            if (i == group) {
                sb.append(replacement);
            } else if (m.group(i) != null) {
                sb.append(m.group(i));
            }
        }
        return sb.toString();
    }

    public static String randomDigitStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each digit comes from the shared SecureRandom.
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    public static String randomLiteralStr(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Lower-case ASCII letters only.
            sb.append((char) ('a' + random.nextInt(26)));
        }
        return sb.toString();
    }

    public static int strToInt(String s, int defaultValue) {
        if (s == null) {
            return defaultValue;
        }
        try {
            // The value is trimmed: " 08 " gives 8, while "8a" or "" give the default.
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    // At most maxLength characters (for logs); addDots marks a cut with "...".
    public static String subStr(String s, int maxLength, boolean addDots) {
        if (s == null) {
            return "";
        }
        if (s.length() <= maxLength) {
            return s;
        }
        // maxLength counts before the dots, so a cut result is maxLength + 3 characters long.
        return s.substring(0, maxLength) + (addDots ? "..." : "");
    }

    // ***************************************************************************
    // Files, images, vCard, mail, S3

    // App working directory (created when missing), without a trailing "/".
    public static String createDirectoriesIfNeeded() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + STORAGE_DIR);
        // A failed mkdirs is only logged; the path is returned anyway.
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(LOG_TAG, "createDirectoriesIfNeeded; can't create " + dir.getPath());
        }
        return dir.getPath();
    }

    public static void copyFile(File src, File dst) throws IOException {
        // copyToFile closes the input stream even when opening the output file fails.
        copyToFile(new FileInputStream(src), dst);
    }

    // Writes the whole stream to the file; both are then closed.
    private static void copyToFile(InputStream in, File dst) throws IOException {
        // The nested try/finally closes the output first and then the input, on every path.
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                copyStream(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // The whole stream, which is then closed.
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            copyStream(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1.
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    public static void deleteFile(String path) {
        File f = new File(path);
        // A missing file is not an error; only a failed delete is logged.
        if (f.exists() && !f.delete()) {
            Log.e(LOG_TAG, "deleteFile; can't delete " + path);
        }
    }

    public static boolean saveTxtDataToFile(Context context, String path, String data) {
        // Empty or null data writes nothing and returns false. Otherwise any existing file is
        // overwritten.
        if (TextUtils.isEmpty(data)) {
            return false;
        }
        try {
            FileWriter fw = new FileWriter(path, false);
            fw.write(data);
            fw.flush();
            fw.close();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveTxtDataToFile; E: " + e.getMessage());
            return false;
        }
    }

    public static String getDataFromRawResource(Context context, int rawResId) {
        try {
            InputStream in = context.getResources().openRawResource(rawResId);
            // The raw resource is read whole and decoded as UTF-8.
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDataFromRawResource; E: " + e.getMessage());
            return "";
        }
    }

    public static String fileToBase64(String path) {
        try {
            InputStream in = new FileInputStream(path);
            // The whole file is held in memory before encoding.
            return Base64.encodeToString(readAll(in), Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(LOG_TAG, "fileToBase64; E: " + e.getMessage());
            return "";
        }
    }

    // File path of an image Uri: file:// as is, content:// from its DATA column or, when the
    // provider has none, a copy of its content.
    public static String uriImgToPath(Context context, Uri uri) {
        if (uri == null) {
            return "";
        }
        // An EditBaseActivity's own conversion is tried first; any other context skips to the
        // checks below.
        if (context instanceof EditBaseActivity) {
            File f = ((EditBaseActivity) context).uriImgToFile(uri);
            if (f != null && f.exists()) {
                return f.getAbsolutePath();
            }
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Any scheme other than content, such as file, gives the Uri's path part.
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                    return path;
                }
            }
        } catch (Exception e) {
            // A provider without a DATA column throws here; that is expected, so it is logged at
            // debug level and the copy below is tried.
            Log.d(LOG_TAG, "uriImgToPath; no DATA column: " + e.getMessage(), 5);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        try {
            // The last resort is a copy of the content in a file, whose path is returned.
            return AmazonUtil.copyContentUriToFile(context, uri).getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, "uriImgToPath; E: " + e.getMessage());
            return "";
        }
    }

    private static int getSampleSize(int width, int height, int maxWidth, int maxHeight) {
        int sample = 1;
        // The largest power of two that still leaves both sides at least the maximum. 8000x6000
        // into 1600x1600: 4000x3000 passes, so sample becomes 2; 2000x1500 fails, so the result is
        // 2. The decoded image is then 4000x3000.
        while (width / (sample * 2) >= maxWidth && height / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap scaleToFit(Bitmap bitmap, int maxWidth, int maxHeight) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w <= maxWidth && h <= maxHeight) {
            return bitmap;
        }
        // Keeps the aspect ratio: 4000x3000 into 1600x1600 uses min(0.4, 0.533) = 0.4, giving
        // 1600x1200. Math.max keeps each side at least 1 px.
        float scale = Math.min((float) maxWidth / w, (float) maxHeight / h);
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);
    }

    // Extra photos of the card (sent to S3): 1600x1600 at JPEG quality 75.
    public static boolean compressImage(String srcPath, String dstPath) {
        return compressImage(srcPath, dstPath, 1600, 1600, 75);
    }

    // The image fitted into maxWidth x maxHeight and written as JPEG.
    public static boolean compressImage(String srcPath, String dstPath, int maxWidth, int maxHeight, int jpegQuality) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(srcPath, bounds);
            // A file that is not a readable image returns false before any pixels are allocated.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                return false;
            }
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The sample only roughly shrinks the image; scaleToFit then brings it to the exact
            // bounds.
            opts.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
            Bitmap bitmap = BitmapFactory.decodeFile(srcPath, opts);
            if (bitmap == null) {
                return false;
            }
            bitmap = scaleToFit(bitmap, maxWidth, maxHeight);
            FileOutputStream out = new FileOutputStream(dstPath);
            try {
                // Returns the result of compress; the file stream is closed in either case.
                return bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "compressImage; E: " + e.getMessage());
            return false;
        }
    }

    // Thumbnail of an image file; keepAspect = fitted into width x height, else exactly that size.
    public static Bitmap compressImageToBitmap(Context context, String path, int width, int height, boolean keepAspect) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, bounds);
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, width, height);
            Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
            if (bitmap == null) {
                return null;
            }
            // With keepAspect false, the image is stretched to exactly width x height.
            return keepAspect ? scaleToFit(bitmap, width, height) : Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (Exception e) {
            Log.e(LOG_TAG, "compressImageToBitmap; E: " + e.getMessage());
            return null;
        }
    }

    public static Bitmap rotateImage(Bitmap bitmap, int degrees) {
        // A null bitmap or a whole turn returns the same object without copying.
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    // The image of the Uri decoded to about maxWidth x maxHeight and turned upright by its EXIF tag.
    public static Bitmap rotateImageIfRequired(Context context, Uri imageUri, int maxWidth, int maxHeight) throws IOException {
        ContentResolver cr = context.getContentResolver();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is opened three times (size, pixels, EXIF) because each read uses it up.
        InputStream in = cr.openInputStream(imageUri);
        try {
            BitmapFactory.decodeStream(in, null, bounds);
        } finally {
            in.close();
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = getSampleSize(bounds.outWidth, bounds.outHeight, maxWidth, maxHeight);
        Bitmap bitmap;
        in = cr.openInputStream(imageUri);
        try {
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        } finally {
            in.close();
        }

        int orientation;
        in = cr.openInputStream(imageUri);
        try {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } finally {
            in.close();
        }
        // Only the three pure rotations are handled; any other tag, including the mirrored ones,
        // returns the bitmap unchanged. A failed decode passes through as null.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotateImage(bitmap, 90);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotateImage(bitmap, 180);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotateImage(bitmap, 270);
            default:
                return bitmap;
        }
    }

    // Writes the user's own card (VcardDataActivity, "vcf_*" in "Prefs") as a vCard 3.0 file.
    public static boolean createVCFile(Context context, File vcfFile) {
        try {
            String fn = Crm.getPrefsByKey(context, "vcf_fn");
            String ln = Crm.getPrefsByKey(context, "vcf_ln");
            VCard vcard = new VCard();

            StructuredName n = new StructuredName();
            n.setGiven(fn);
            n.setFamily(ln);
            vcard.setStructuredName(n);
            // The formatted name falls back to whichever name part is set, with no stray space.
            vcard.setFormattedName((fn + " " + ln).trim());

            String s = Crm.getPrefsByKey(context, "vcf_ph_w");
            if (!TextUtils.isEmpty(s)) vcard.addTelephoneNumber(s, TelephoneType.WORK);
            s = Crm.getPrefsByKey(context, "vcf_ph_m");
            if (!TextUtils.isEmpty(s)) vcard.addTelephoneNumber(s, TelephoneType.CELL);
            s = Crm.getPrefsByKey(context, "vcf_email");
            if (!TextUtils.isEmpty(s)) vcard.addEmail(s, EmailType.WORK);
            s = Crm.getPrefsByKey(context, "vcf_web");
            if (!TextUtils.isEmpty(s)) vcard.addUrl(s);
            s = Crm.getPrefsByKey(context, "vcf_comp");
            if (!TextUtils.isEmpty(s)) vcard.setOrganization(s);
            s = Crm.getPrefsByKey(context, "vcf_job_title");
            if (!TextUtils.isEmpty(s)) vcard.addTitle(s);

            Address adr = new Address();
            adr.setStreetAddress(Crm.getPrefsByKey(context, "vcf_street"));
            adr.setLocality(Crm.getPrefsByKey(context, "vcf_city"));
            adr.setRegion(Crm.getPrefsByKey(context, "vcf_reg"));
            adr.setPostalCode(Crm.getPrefsByKey(context, "vcf_zip"));
            adr.setCountry(Crm.getPrefsByKey(context, "vcf_country"));
            adr.getTypes().add(AddressType.WORK);
            // The address is added only when its parts together are non-empty.
            if (!TextUtils.isEmpty(adr.getStreetAddress() + adr.getLocality() + adr.getRegion() + adr.getPostalCode() + adr.getCountry()))
                vcard.addAddress(adr);

            Writer writer = new OutputStreamWriter(new FileOutputStream(vcfFile), StandardCharsets.UTF_8);
            try {
                // Written as vCard 3.0 in UTF-8.
                Ezvcard.write(vcard).version(VCardVersion.V3_0).go(writer);
            } finally {
                writer.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "createVCFile; E: " + e.getMessage());
            return false;
        }
    }

    // Body of the mail that sends the user's card to the person whose card was scanned.
    public static String createTextLetter(Context context, String name) {
        StringBuilder sb = new StringBuilder();
        // Without a name, the greeting is just "Hello,".
        sb.append(TextUtils.isEmpty(name) ? "Hello," : "Hello " + name + ",");
        sb.append("\n\nIt was nice to meet you. My contact details are in the attached card.\n\nBest regards,\n");
        String own = (Crm.getPrefsByKey(context, "vcf_fn") + " " + Crm.getPrefsByKey(context, "vcf_ln")).trim();
        if (!TextUtils.isEmpty(own)) sb.append(own).append("\n");
        String s = Crm.getPrefsByKey(context, "vcf_job_title");
        if (!TextUtils.isEmpty(s)) sb.append(s).append("\n");
        s = Crm.getPrefsByKey(context, "vcf_comp");
        if (!TextUtils.isEmpty(s)) sb.append(s).append("\n");
        return sb.toString();
    }

    public static void sendVcfMail(Activity activity, String vcfPath, String email, String text) {
        Intent i = new Intent(Intent.ACTION_SEND);
        // The vCard type and the file Uri in EXTRA_STREAM attach the card. The subject is the
        // user's own name.
        i.setType("text/x-vcard");
        i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, (Crm.getPrefsByKey(activity, "vcf_fn") + " " + Crm.getPrefsByKey(activity, "vcf_ln")).trim());
        i.putExtra(Intent.EXTRA_TEXT, text);
        i.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + vcfPath));
        try {
            activity.startActivity(Intent.createChooser(i, activity.getString(R.string.log_send_email_msg)));
        } catch (ActivityNotFoundException e) {
            Log.e(LOG_TAG, "sendVcfMail; E: " + e.getMessage());
        }
    }

    // Puts the text (network-offer share record) as a file into the purchase folder of the bucket.
    public static void sendTextToS3(Context context, String networkType, String text) {
        try {
            Calendar c = Calendar.getInstance();
            // Name pattern: time in millis, "_nw" plus the network, the CRM type and the
            // lower-cased e-mail with each non-word character replaced by "_". "a.b@c" becomes
            // "a_b_c".
            String fileName = String.format(Locale.US, "%d_nw%s_%s_%s.txt", c.getTimeInMillis(), networkType,
                    Crm.getTypeCrmFromSet(context), GoogleHelper.getEmailAccount().toLowerCase().replaceAll("\\W", "_"));
            File f = new File(createDirectoriesIfNeeded(), fileName);
            FileWriter writer = new FileWriter(f, false);
            writer.write(text);
            writer.flush();
            writer.close();

            TransferListener listener = new Log.UploadAmazonListener();
            // The purchase sub-folder and the local path are passed to doTransfer as one
            // space-separated string.
            GoogleHelper.getInstance().doTransfer(String.format("%s %s", Constants.BUCKET_SUB_DIR_PURCHASE, f.getAbsolutePath()), listener, null);
            Log.d(LOG_TAG, "sendTextToS3 " + fileName, 5);
        } catch (Exception e) {
            Log.e(LOG_TAG, "sendTextToS3; E: " + e.getMessage());
        }
    }

    // Wipes the local Cognito sync cache (fix for its "unique constraint" error).
    public static void clearCognitoDB(Context context) {
        try {
            AmazonUtil.getSyncManag(context).wipeData();
            Log.d(LOG_TAG, "clearCognitoDB", 5);
        } catch (Exception e) {
            Log.e(LOG_TAG, "clearCognitoDB; E: " + e.getMessage());
        }
    }

    // ***************************************************************************
    // Network, XML

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo ni = cm.getActiveNetworkInfo();
        // No active network, or one that is not connected, counts as offline.
        return ni != null && ni.isConnected();
    }

    // GET into a file; false (and no file left) on any failure.
    public static boolean downloadFile(String url, String localPath) {
        HttpURLConnection conn = null;
        File file = new File(localPath);
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Any code other than 200 returns false and writes nothing.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e(LOG_TAG, "downloadFile; code " + code + " " + url);
                return false;
            }
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            // copyToFile also closes the connection's input stream.
            copyToFile(conn.getInputStream(), file);
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "downloadFile; E: " + e.getMessage());
            // A partial file from a failed copy is deleted.
            file.delete();
            return false;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Body of a GET ("" on failure); readErrorBody = an error answer's body is returned too.
    public static String httpGet(String url, boolean readErrorBody) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(HTTP_CONNECT_TIMEOUT);
            conn.setReadTimeout(HTTP_READ_TIMEOUT);
            int code = conn.getResponseCode();
            // Codes below 400 read the body. For 400 and above the error body is read only when
            // readErrorBody is true; getErrorStream may also be null, which gives "".
            InputStream in = (code < 400) ? conn.getInputStream() : (readErrorBody ? conn.getErrorStream() : null);
            if (in == null) {
                Log.e(LOG_TAG, "httpGet; code " + code);
                return "";
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(LOG_TAG, "httpGet; E: " + e.getMessage());
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // Address text from a geocoding answer (results[0].formatted_address); "" when none.
    public static String httpAddressLocation(String url) {
        // A failed GET gives "", the JSON parse then throws, and the result is "".
        String body = httpGet(url, false);
        try {
            JSONObject jo = new JSONObject(body);
            JSONArray results = jo.optJSONArray("results");
            if (results != null && results.length() > 0) {
                return results.getJSONObject(0).optString("formatted_address", "");
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "httpAddressLocation; E: " + e.getMessage());
        }
        return "";
    }

    public static Document getDocument(String xml) {
        try {
            // Returns null for XML that cannot be parsed.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            Log.e(LOG_TAG, "getDocument; E: " + e.getMessage());
            return null;
        }
    }

    // Text of the child element `tag` (a direct child first, else the first one below); "" if none.
    public static String getXmlValue(Element element, String tag) {
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node n = children.item(i);
            // A direct child wins over deeper elements with the same tag. Otherwise the first
            // match in document order is used.
            if (n.getNodeType() == Node.ELEMENT_NODE && tag.equals(n.getNodeName())) {
                return n.getTextContent();
            }
        }
        NodeList nl = element.getElementsByTagName(tag);
        return (nl.getLength() > 0) ? nl.item(0).getTextContent() : "";
    }

    // ***************************************************************************
    // Device, accounts

    // Which account fields are filled, e.g. "U+N+P-K-S+" (url, name, password, key, security key).
    public static String getAbreavituraCredentional(Context context) {
        // Each field adds its letter and "+" or "-": a stored URL and key only give "U+N-P-K+S-".
        return "U" + (TextUtils.isEmpty(Crm.getCrmUrl(context)) ? "-" : "+")
                + "N" + (TextUtils.isEmpty(Crm.getCrmUserName(context)) ? "-" : "+")
                + "P" + (TextUtils.isEmpty(Crm.getCrmPassword(context)) ? "-" : "+")
                + "K" + (TextUtils.isEmpty(Crm.getCrmKey(context)) ? "-" : "+")
                + "S" + (TextUtils.isEmpty(Crm.getCrmSecurityKey(context)) ? "-" : "+");
    }

    // Google accounts of the device; withPhone = first entry "phone only" (its value is "").
    public static CharSequence[] getAccountNames(Context context, boolean withPhone) {
        ArrayList<CharSequence> list = new ArrayList<>();
        if (withPhone) {
            // The first entry is only a label, so callers must treat index 0 as "phone" when
            // withPhone is true.
            list.add(context.getString(R.string.prefs_contact_save_local_title));
        }
        String[] accounts = GoogleHelper.getAllAccounts(context);
        // A null account list just leaves the label (if any).
        if (accounts != null) {
            for (String a : accounts) {
                list.add(a);
            }
        }
        return list.toArray(new CharSequence[list.size()]);
    }

    public static String getFirstAccountName(Context context) {
        String[] accounts = GoogleHelper.getAllAccounts(context);
        return (accounts != null && accounts.length > 0) ? accounts[0] : "";
    }

    // OCR languages when none are chosen: English plus the device language (ABBYY names).
    public static String getDefaultLanguages(Context context) {
        Locale locale = Locale.getDefault();
        String lang;
        // "de" gives "English,German", "pt" gives "English,PortugueseStandard", "zh" with country
        // "TW" gives "English,ChineseTaiwan", and other "zh" locales give "English,ChinesePRC". An
        // empty display name gives just "English".
        switch (locale.getLanguage()) {
            case "en":
                return "English";
            case "pt":
                lang = "PortugueseStandard";
                break;
            case "zh":
                lang = "TW".equalsIgnoreCase(locale.getCountry()) ? "ChineseTaiwan" : "ChinesePRC";
                break;
            default:
                lang = locale.getDisplayLanguage(Locale.ENGLISH);
                break;
        }
        return TextUtils.isEmpty(lang) ? "English" : "English," + lang;
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null id is returned as "".
        return (id == null) ? "" : id;
    }

    // Name of the device owner (profile), else the name of the user's own card; "" if none.
    public static String getOwnerName(Context context) {
        Cursor c = null;
        try {
            c = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
                    new String[]{ContactsContract.Profile.DISPLAY_NAME}, null, null, null);
            // An empty or missing profile name, or a failed query, falls through to the user's own
            // card name, which may also be "".
            if (c != null && c.moveToFirst() && !TextUtils.isEmpty(c.getString(0))) {
                return c.getString(0);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getOwnerName; E: " + e.getMessage());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return (Crm.getPrefsByKey(context, "vcf_fn") + " " + Crm.getPrefsByKey(context, "vcf_ln")).trim();
    }

    // Push registration token (Firebase instance id); "" when unavailable.
    public static String getPushNotifId(Context context) {
        String token = FirebaseInstanceId.getInstance().getToken();
        // The token can be null before registration completes.
        return (token == null) ? "" : token;
    }

    // ***************************************************************************

    public static void SleepMilSec(long ms) {
        try {
            // An interrupted sleep is only logged and returns early.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Log.e(LOG_TAG, "SleepMilSec; E: " + e.getMessage());
        }
    }

    private static String getToday() {
        // Eight digits in year-month-day order in the device time zone. Comparing two of these
        // strings tells whether they fall on the same calendar day.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(Calendar.getInstance().getTime());
    }
}
