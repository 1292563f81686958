package com.fenvidex.businesscardreader;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.fenvidex.businesscardreader.billing.Billing;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J30 the network offer of the served settings (offer 3, 5 credits) from Settings: a Facebook share
 * credited through the cloud credit sync (billing 0) once per network; a Twitter sign-in and post and a
 * Facebook share credited by the account server (billing 1, socket "pup"), a repeated share refused as
 * used, and the offer gone from Settings once used on both networks.
 */
public class OfferTest extends AppJobs {
    /**
     * Both texts must match the served file exactly: offerOn looks for ON and otherwise replaces
     * OFF, and a file holding neither would stay unchanged.
     */
    static final String OFF = "\"network\": { \"active\": false, \"ver\": 1, \"cnt\": 1 }",
            ON = "\"network\": { \"active\": true, \"ver\": 3, \"cnt\": 5 }";

    @Test
    public void facebookShareCreditedThroughTheCloudOncePerOffer() throws Exception {
        offerOn();
        // Seeds the cloud record with total 10, used 0 and billing type 0, so the sync gives 10
        // credits and the cloud path.
        cognitoRecord(email, "total", "10", "used", "0", "type_billing", "0");
        MainBaseCrmActivity main = startMain(false);
        waitUntil("credit sync", () -> Billing.getBillingPtr().getTotalCount() == 10);
        assertEquals("0", CrmData.getBillingType());
        SocNetworkOfferActivity offer = offer(main);
        // The message carries 5, the count set by ON.
        assertEquals(String.format(offer.getString(R.string.soc_offer_msg), 5),
                ((TextView) offer.findViewById(R.id.socOfferMsg)).getText().toString());
        // The stub share dialog will report a finished post with this id.
        ShareDialog.setShareCompletedForTest("fb-post-1");                       // the user posts
        share(offer, R.id.socOfferFacebookBtn, FacebookActivity.class);
        List<?> shared = ShareDialog.getSharedContent();
        // The last shared content is the post just made.
        ShareLinkContent post = (ShareLinkContent) shared.get(shared.size() - 1);
        assertEquals(app.getString(R.string.soc_offer_post_url), post.getContentUrl().toString());
        assertEquals(app.getString(R.string.fasebook_posted), ShadowToast.getTextOfLatestToast());
        // 10 seeded plus the offer's 5 gives 15.
        waitUntil("the credit at the cloud", () -> cloudTotal().equals("15"));
        assertEquals(15, Billing.getBillingPtr().getTotalCount());
        String prefix = URLEncoder.encode(Constants.BUCKET_SUB_DIR_PURCHASE, "UTF-8");
        Path[] note = new Path[1];
        waitUntil("the share's note on S3", () -> {
            CrmFlow.runStartedServices();
            try (Stream<Path> s = Files.list(StandIns.WEB_DATA.resolve("s3/bcr-files"))) {
                note[0] = s.filter(p -> p.getFileName().toString().startsWith(prefix) && p.toString().contains("_nwF_"))
                        .findFirst().orElse(null);
            } catch (Exception e) {
                return false;
            }
            return note[0] != null;
        });
        // The note holds the account's e-mail, a newline and the post id.
        assertEquals(email + "\nfb-post-1", new String(Files.readAllBytes(note[0]), StandardCharsets.UTF_8));

        ShareDialog.setShareCompletedForTest("fb-post-2");
        // A second share of the same offer gives no credit, so the total stays at 15.
        share(offer(main), R.id.socOfferFacebookBtn, FacebookActivity.class);      // again: no credit
        assertEquals(15, Billing.getBillingPtr().getTotalCount());
    }

    @Test
    public void twitterAndFacebookSharesCreditedByTheAccountServer() throws Exception {
        offerOn();
        MainBaseCrmActivity main = startMain();
        // This account comes out with billing type 1, so credits go through the account server.
        assertEquals("1", CrmData.getBillingType());
        assertEquals("0,10,1", ocrUser(email));

        ShareDialog.setShareCompletedForTest("fb-post-3");
        FacebookActivity fb = share(offer(main), R.id.socOfferFacebookBtn, FacebookActivity.class);
        // The Facebook screen finishes once the server has answered the credit.
        waitUntil("the server's credit", fb::isFinishing);
        // The middle field grows by the offer's 5 credits for each credited share.
        assertEquals("0,15,1", ocrUser(email));
        // The app keeps the credited count under this key, and the server's answer to a repeated
        // share depends on it.
        assertEquals("5", Crm.getPrefsByKey(app, "pref_nw_offer_l_F003"));
        ShareDialog.setShareCompletedForTest("fb-post-4");
        share(offer(main), R.id.socOfferFacebookBtn, FacebookActivity.class);       // again: the server refuses it
        // The refusal shows as the offer_used toast, and the account stays at 15.
        waitUntil("the refusal", () -> app.getString(R.string.offer_used).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0,15,1", ocrUser(email));

        TwitterActivity tw = signedIn(share(offer(main), R.id.socOfferTwitterBtn, TwitterActivity.class));
        Crm.savePrefsByKey(app, "oauth_token", "revoked");        // a token Twitter no longer knows: the post fails
        ((EditText) tw.findViewById(R.id.share_text)).setText("Scanning cards straight into my CRM");
        tw.findViewById(R.id.btn_share).performClick();
        waitUntil("the failed post", tw::isFinishing);
        assertEquals(app.getString(R.string.twitter_post_failed), ShadowToast.getTextOfLatestToast());
        assertEquals("0,15,1", ocrUser(email));

        tw = signedIn(share(offer(main), R.id.socOfferTwitterBtn, TwitterActivity.class));
        ((EditText) tw.findViewById(R.id.share_text)).setText("Scanning cards straight into my CRM");
        tw.findViewById(R.id.btn_share).performClick();
        waitUntil("the post and the server's credit", tw::isFinishing);
        String status = CrmFlow.lastRecord("twitter", "statuses").toString();
        assertTrue(status, status.contains("\"text\":\"Scanning cards straight into my CRM\"") && status.contains("\"user\":\"bcr_fan\"")
                && status.contains("\"media_bytes\":" + app.getAssets().open("network_offer.png").available()));
        // 15 plus Twitter's 5 gives 20.
        assertEquals("0,20,1", ocrUser(email));
        // With both networks used, no offer credits are left and Settings drops the entry.
        assertEquals(0, Utils.getCountNetworkOfferCredits(app));
        PreferencesActivity prefs = settings(main);
        assertNull(prefs.findPreference(prefs.getString(R.string.prefs_show_network_offer_key)));
    }

    /** The Twitter screen signed in through its web view as the offer's user. */
    TwitterActivity signedIn(TwitterActivity tw) throws Exception {
        // The Twitter screen starts the web view for its sign-in; building that screen from the
        // same intent makes it load the authorization page.
        Intent toWeb = shadowOf(tw).getNextStartedActivity();
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, toWeb).setup().get();
        WebView view = web.findViewById(R.id.webView);
        String callback = signIn(shadowOf(view).getLastLoadedUrl(), "bcr_fan", "tw-Pass-2024");
        // The web view client must claim the callback URL and finish its screen.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, callback));
        assertTrue(web.isFinishing());
        // The web screen's result goes back to the Twitter screen, as it would on return.
        shadowOf(tw).receiveResult(toWeb, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertEquals(View.VISIBLE, tw.findViewById(R.id.share_layout).getVisibility());
        assertEquals(String.format(app.getString(R.string.tv_logged_as), "bcr_fan"),
                ((TextView) tw.findViewById(R.id.user_name)).getText().toString());
        return tw;
    }

    /** The served settings with the offer on (once per JVM), the app's statics as a new process has them. */
    static void offerOn() throws Exception {
        // Checked first because after one run in this JVM the file holds ON and no longer holds
        // OFF.
        if (!new String(Files.readAllBytes(StandIns.WEB_DATA.resolve("files/bcr/sets/bcr_multicrm_sets"))).contains(ON)) {
            servedSettings(OFF, ON);
        }
        // Runs every time, even when the settings were already on.
        freshProcess();
    }

    /** Settings -> the network offer. */
    static SocNetworkOfferActivity offer(Activity main) {
        PreferencesActivity prefs = settings(main);
        tapPref(prefs, R.string.prefs_show_network_offer_key);
        return next(prefs, SocNetworkOfferActivity.class);
    }

    /** A network's button on the offer screen; the screen it opens. */
    static <T extends Activity> T share(SocNetworkOfferActivity offer, int button, Class<T> cls) {
        offer.findViewById(button).performClick();
        return next(offer, cls);
    }

    /** The account's "total" in its Cognito record (dataset "multicrm"). */
    String cloudTotal() {
        String id = "us-east-1_00000000-0000-0000-0000-" + String.format("%012d", Math.abs(email.hashCode()));
        try {
            String ds = new String(Files.readAllBytes(StandIns.WEB_DATA.resolve("cognito/sync/" + id + "/multicrm.json")), StandardCharsets.UTF_8);
            Matcher m = Pattern.compile("\"total\":\\{\"Value\":\"(\\d+)\"").matcher(ds);
            // An empty string when the file or the total is missing keeps waitUntil polling.
            return m.find() ? m.group(1) : "";
        } catch (Exception e) {
            return "";
        }
    }

    /** The browser's part: the sign-in page, its form sent with the user's credentials; the redirect it answers. */
    static String signIn(String page, String user, String password) throws Exception {
        HttpURLConnection get = (HttpURLConnection) new URL(page).openConnection();
        String html = new String(get.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher action = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\"").matcher(html);
        Matcher token = Pattern.compile("name=\"oauth_token\" value=\"([^\"]+)\"").matcher(html);
        // The page is shown in the failure message when the form or the token is not found.
        assertTrue(html, action.find() && token.find());
        // The action is resolved against the page's URL, so a relative action works.
        HttpURLConnection post = (HttpURLConnection) new URL(new URL(page), action.group(1)).openConnection();
        // The reply is a redirect to the app's callback; not following it leaves the Location
        // header to be read.
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // The square brackets of the field names are sent percent-encoded.
            out.write(("oauth_token=" + token.group(1) + "&session%5Busername_or_email%5D=" + user
                    + "&session%5Bpassword%5D=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(302, post.getResponseCode());
        return post.getHeaderField("Location");
    }
}
