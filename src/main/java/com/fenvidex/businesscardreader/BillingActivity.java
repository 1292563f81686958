/*
 * Runs the purchase screen for recognition packages, with a personal tab sold per account and a
 * corporate tab whose purchases are tied to a shared key. Purchases go through Amazon in-app
 * purchasing when GlobalVariables.isAmazonApk is set, and through the Google Play IabHelper
 * otherwise. A Google purchase goes from launchPurchaseFlow to the purchase listener, then to
 * consumption, then to Billing.Bought, and then to a socket request that reports it to the server.
 * Server exchanges run one at a time through OCRServerManager: the request code is kept in
 * codeSocketRequest and the reply arrives as a broadcast that handleSocketResponse parses into the
 * corporate* fields. Update redraws the screen from those fields or from Billing, and the receiver
 * is registered only between onStart and onStop.
 */
package com.fenvidex.businesscardreader;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.RequestId;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.fenvidex.businesscardreader.billing.Billing;
import com.fenvidex.businesscardreader.billing.amazon.AmazonIapManager;
import com.fenvidex.businesscardreader.billing.amazon.AmazonPurchasingListener;
import com.fenvidex.businesscardreader.billing.utils.IabHelper;
import com.fenvidex.businesscardreader.billing.utils.IabResult;
import com.fenvidex.businesscardreader.billing.utils.Inventory;
import com.fenvidex.businesscardreader.billing.utils.Purchase;
import com.fenvidex.businesscardreader.billing.utils.SkuDetails;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for buying and activating recognition packages. Most on-screen state is rebuilt by
 * Update from the corporate* fields, from Billing and from Crm preferences, so code that changes
 * any of these should call Update afterwards.
 */
public class BillingActivity extends ZeroActivity {
    private static final String LOG_TAG = "BillingActivity";
    /**
     * Created in onStart and unregistered in onStop, so socket replies broadcast while the
     * activity is stopped are not delivered here.
     */
    private BroadcastReceiver _socketResponseReceiver;
    String activeIpRecogn;
    /**
     * Time in milliseconds when the current socket attempt started. It is set by
     * startSocketRequest and by tryLaunchNextSocketRequest, and socketConnectResult subtracts it
     * from the current time to log how long the reply took. Because the field is static, it is
     * shared by every instance of this activity.
     */
    private static long timeAvbRecogn = 0;
    private static int activeRecognId = 0;
    /**
     * Static tab flag written by updatePage. Update reads it to choose between redrawing the
     * corporate counters and redrawing the personal remaining count.
     */
    static boolean thisPersonalPage = true;
    /**
     * Polling timer that Update starts while the personal counts are still unknown. onDestroy
     * cancels it so its ticks do not touch a destroyed activity.
     */
    private CountDownTimer  cdTimer;

    /**
     * Non-null while a socket exchange is in progress or has ended normally.
     * tryLaunchNextSocketRequest sets it to null once the manager has no further connection to
     * try. While it is set, its getActiveRecognId lets the reply handlers ignore replies that
     * belong to older requests.
     */
    OCRServerManager oCRServerManager;
    ProgressBar waitProgressBar;
    /**
     * Guard for startSocketRequest: while it is true, new requests are not sent. onUpdate shows
     * the progress bar from it, and the Update timer waits for it to clear.
     */
    boolean isSocketRequestRunning = false;
    /**
     * Code of the last request passed to startSocketRequest ("122", "sck", "gck", "pup" or "anu").
     * socketConnectResult chooses its parser from it, and tryLaunchNextSocketRequest shows a toast
     * only when it is "gck".
     */
    String codeSocketRequest = "";
    String paramSocketRequest = "";

    /**
     * Corporate key figures parsed from the server replies. -1 means not yet loaded.
     * clearCorpVariable sets the numbers to 0 instead, and Update shows the used-all count as 0
     * whenever it is negative.
     */
    int corporativeUserUsed = -1;
    int corporativeAllUsed = -1;
    String corporativeKeyExpire = "";
    int corporativeTotal = -1;
    boolean corporativeKeyOwner = false;

    // Amazon (Billing)
    private boolean isAmazonUpdatesResponse = false;
    /**
     * Together with isAmazonUpdatesResponse above, these flags record which of the three Amazon
     * requests made in amazonPrepareData have answered. onBuyClick refuses an Amazon purchase
     * until all three are true.
     */
    private boolean isAmazonProductData = false;
    private boolean isAmazonGetUser = false;

    /**
     * Setters that let the Amazon purchasing side report its answers back to this activity. They
     * only store the flag and do not refresh the screen.
     */
    public void setIsAmazonUpdatesResponse(boolean isAmazonUpdatesResponse) {
        this.isAmazonUpdatesResponse = isAmazonUpdatesResponse;
    }

    public void setIsAmazonProductData(boolean isAmazonProductData) {
        this.isAmazonProductData = isAmazonProductData;
    }

    public void setIsAmazonGetUser(boolean isAmazonGetUser) {
        this.isAmazonGetUser = isAmazonGetUser;
    }

    /**
     * Builds the screen, picks the billing public key, starts the billing backend (Amazon or
     * Google), and then opens the tab that fits the user: the corporate tab for corporate users
     * and the personal tab otherwise. It also resumes a corporate purchase that never got its key.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.billing);

        // The icon text views and the seek button draw glyphs from the bundled icon font, so they
        // need this typeface before they show anything meaningful.
        final Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        final TextView cogsLayoutIcon = (TextView)findViewById(R.id.personalLayoutIcon);
        cogsLayoutIcon.setTypeface(font);
        final TextView menuLayoutIcon = (TextView)findViewById(R.id.corpLayoutIcon);
        menuLayoutIcon.setTypeface(font);
        final Button btnSeek=((Button) findViewById(R.id.btnKeySeek));
        btnSeek.setTypeface(font);

        String key = "";

        // Lowercased so that it matches the lowercase case labels in the switch below, whatever
        // case Crm returns.
        String crmType = Crm.getTypeOfCrm(this).toLowerCase();

        Log.d(LOG_TAG, "onCreate " + crmType, 3);

        // In multi mode one key is used whatever the CRM type is. Otherwise the key is chosen by
        // CRM type.
        if (CrmData.isMultiMode()) {
            key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjM4n752KfzdUADQTM44YdvVbm+DVAffk+vpVzygceN53Iboh12dHXc6DyKL/wl6xdkv3A1J+Osvaf9e/kW8VZLgp0sVDbUuQLJnSNRoJrHDO2BzWZO5L03V798Svlmgf/UzRBXdE7XdS2lkN6Nn0tAnYt7zYX/yAcT1X3dTHqqpsN8toIP6RzJddQdj5tzxMkNuWxflZiMwWaZKnhiZXjLV2JYcFOdopwoNxHHJFTwVRG9gGSzUfP3+wKO34xNP1mfLrYaYZ5kWJtC5YRdYiMqUxCbdrHEeJ/UmRsu8mC28/PkT1XDoXGGVWmF13yGzSnIYRDbEhCqRB31DcwlMzFwIDAQAB";

        } else {
            // Each supported CRM type maps to its own base64 public key, which IabHelper uses to
            // check purchase signatures. A type with no case leaves key empty, and the empty check
            // below then skips all billing and screen setup.
            switch (crmType) {
                case "actcrm":
                case "actpremcrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAiIQI/v+OPGvEJamlapwoNjSCRdbMiLf2Q0VviD6q/wDnlb5HBUzM4MrdXoa3tm7ji/1PHCtWmyxEEUGTcnr2RA+EK+Bqvkp7Q6IR0xjtl1EIcdL7XBVu81ookAUIDcCdxKZ6npnpUC2wNO8nltWxxiQM46mhz4SiyaexmY3U9wvGHcZLoXibqnbHAFK1p3XSzr43+RvND6GqWh2I3d5sUbgc3D0tEpDrXkpbtNzewK+eXQonM79klCk/UjoF9NBX+WAMXT27sO496IrOahcLMXU40qberfUgJjcoR9OFZTHtPqTqC8aDsktg4RW4DosA2rZh2y9MeetjlJNCAWogXQIDAQAB"; // act
                    break;
                case "capsulecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA+T/F7nK7PFrw4WjX9TwxN4kH4fJ5Oa3IPdC7Dy0mEkAJn5spo6ficAgUcoNu13d9M8xOgr45YIeH5bAzazw6SoS2sAaax1tw/XRstcFGu35ORjjJ5EAVhjIUBPlG0fXxX41/73qhMBgTLL1Zz/KKMgYpfMuWEXW67P10u7JdFrc/LD9jZBwMxR8+Deevr1N+6KHgBNRQeBxWuB9m7tVdLOMLri21OuY/i8MtNArS0EGmZbXpgq/ux52Thpu1jnBGdNlPZNIaeTV8CQsLEGxSBBjHVz0hZ7korTpqkW2R5JCXDCHoRy4Xl/Bl0HQDpjge0c0M5Ew/G+PUqSZbqF55GQIDAQAB"; // capsule
                    break;
                case "vtigercrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsMj/pNgQgv9cNfDi1mcETpSa/5psOvTvqo0iGgga9WFdi2650qk5nHOrSnSh2usGhivlgWyWBfMFIvlGb+f2kvlKUhYEKhJN6u8R6RY+Fuha7G24cD6RVgNtl1+p6P6hofVUAopLIwiC5PsUzKDfW8Fpjw32xuRCAwtPKXGzu9ouJx18kOhTlIQOqef3HpTfMXa/bqDk45UGRsxkyoyK05IJuOdfRjFNfV+38O0/TfDd0UuWHuH1w8XTkNAUWgnTUdOpg1oCYqj26Z2aTQKK5K34/is181RolZQde0nitlZB/Hdvc8q2UbHqK2DGBPr3bzvFvQt/WzHoKJQak+QvLwIDAQAB"; // vtiger
                    break;
                case "zohocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAheQPdPcy5N2ji0VwtW9BCLB4bu3kTyekVkhm7R+fq6yAk6SJ0cUz7hCQJSWzmz8LN5X6BgNT03+yOQMkO1ZhjiEAPRHmrI9E65tIaKU2QRTVmmAmqEpWo4bUusD+hj0ytWh6ANs6hfJJOhWoibtMLBjBNBPW1wfF3xciQ9jvr9j8P5jZP1VFpe3Eq1cqs16Zgs7XerzfLZhkmv5DTTJOFUDJ6UcWH68FEraANRiZ5RWodBfRbkJUNv5l9hpHS/ad1A6FKYZR5ATd2PsvrqWHkr1W5TsU6IBVdHW22DGRbQH/YZ84OaZu5tTTHsA/HjRhOpIpdfsF1127fIlAUaNyZwIDAQAB"; // zoho
                    break;
                case "highrisecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhc7QYVGL87rJ77jtDV89+JWGnaTXYZ+fYJYLShUVjJ/0eASgzrpoqqYg6oIn08EFQHuufjKYEe9RMUw4Di6MVBccM/Fiq/jpT81VVYiWyFaMhFA4uCeO9aOa/L2iEKPrPEb0U/RJ+7B/hPYHGknWnyj4xqTt3KFWnc+/LXu/x5W5MuOQrJnyeMHv5wTwynN/Hz3ARTlPkRERPKkfhVO9W4M0ennZE8mMMlaLbLcE/snZv+VN14s3KoJPR0IHo5LOkCyUZNF0ruCSiLTbskeE5YrSdoExMtKf0Ez/gHlRABs+3BbGSYK4PmAqxbSG0MK1hqbJ+jnM4bnTHTsqUW+WIQIDAQAB"; // highrise
                    break;
                case "basecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxYKQ+02/SIy54lgsYdTEKF3XXDH1mghexpWJFsyljvpKMTUQ3HYYhfFBQZ82a6JYu8KcHzu0sFPOxEyng8U91QWMO9nP/SNGWqFUhvJHwD3AajaiKpaD9mlQvJxNz4P2Wk5tfxxn0y+YgAklu+UQYKbcHMy0sY63He/yAC9JQOWHoiQFAJWbTSP9LIhANxeUAKad0xp0WpQjomeiJG2vmlbt3TK/B1skHW7aLNwQfoBjrigI55/xmm70fCvYV/q0ZR2IepOu75agiEEos+KQCtGlGorQVecYHEY4u97q27U0zf/Q7DG2KJK1LE7Dig0IK4d46DdW9novHerQ9qNnlQIDAQAB";//basecrm
                    break;
                case "suitecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxvTkT/ug+Rj/48ueserLOOx83auHQVvnT8L1E8iHtsw8YiSThnoGhqSYjygyBQOEuKXFJyyqARne091quKuNlQmGIcAX4SZ9RqMDM0KIRtQERIQ8DsFEwONclTTekYHy22IUeM+ZPZuAf95hQqCe4w39x8yMHPdN/btIqsna8vvqnXFAY64drokOm0x4dHJv3T1G/41R7dwZ46r7bK9PCA5SGiXGDQtFjieH9ssuXfkDoEpdjBGSSqHYRu+/JE7jfTZtnI9U0Gcsm91n9O0PjX742oOEr5qi7zy+OUIEx/EncsLM4fAlL/HUKvXQVo3tK9G/0CttsjNvnm17aStxMwIDAQAB";
                    break;
                case "sugarcrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhtE1z1S62+F05XaxYaUrlDiY65WQo10HG1Vifh+iEfg2jr1HimY+PiaiMFPihI68PFr/wRBU/3oNgqre7lNhYS+2ZoS/ReJn0V308EKPHj5JJQWbJXegzTtdKqj1izt/pzxF8oemzvVvm5RuldZDLDOePqRAWrdjJ8YQjZqhsUE4hfJEx3rYtXL55FQt0/jIj93jXTOsAeEWuC9HHpAF27w5XwYSC/nyUzUdCvzg6Wc+/Ih+bloeD0rcxMNzN20s7Ii46phGDziXEos/o8POWTrDbXKwfCWnXf3JIuhr8oa5Ecrx6w+KV8aGbvpf3KjOreJ0Trd1FaYPDJJe2oSnRQIDAQAB";  //sugarcrm
                    break;
                case "salesforcecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzkPsuuBmt47LU6o9OgdEGhEHceEgiwSh9UUnqpT2FF9fpG8DF98qn5A+HAM5LSm1f9iB+81+tHglQ218FkJ7Jcut+UJZmspxu60sZrAlXAWDS+jFXGF38Lyg15Uhk0lNS6foip+34HisSvskPmbf/rNp9WB21xlL0dNP5YlT090N5zliQ/np95QbOJAh9oLjgDlZVbietgLZ721V6RXDMY76NMYlkWrd72XN41/j6x0NKQxbcrhbaYZhr70D9XNYb/FzichNIGkklc9w+rl4ddv1YaOLg7R4PqbDYYIIqhKz0aK+0Qb7OPxzf5bt6TjU3nGPo/0rNXkmpGciXHYsrwIDAQAB"; // salesforce
                    break;
                case "salesforceiqcrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoBv8V0yeKt6DbvPmH5Xd5gU/xCVCyy41o1FuQX2J4XMX5/CUX8QKESa8uyajKafmD+NKCktGUv5rospwHkQVIT+jhgyNTdKsLRI7SFbbvxfxA4Pf2/w9+xF2CTWE6E4Y1PbgATHa5w0MpVuHirvOBFOhciYkgbrtKdiw+R3GcdW5GbfA+Jl3RfAmMHOIdkwFTliz6ydGu3v/BzW2giaeaSzJwhuz1W0chuGe8CZS8TkUd1k5bfQ+iqEW2BQRTPs7b2POasI0gdHsMmX1Wk4lCqFSvYhNxTdNHSZpA7WMV42YLGLqT0DIjXTE2y8vNB0scwz1xJMDIf7gjSxxr9VpcQIDAQAB";
                    break;
                case "orocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4VCZ5/K6O45AxON5ssCNqpAP01jJv/AU3vPX1jjqsWab+b9JuDBVhjfPlGX2dp4WMvekzjXgcCXK3VZ7qz585nSImgRSgmGe2cMewpX5NiwEBaitVuW0nUhFdp6nrc36A3Pbx4mPeu7YKPOEBYCu7i5TV5nXOO0eHaqPFv54tsdy3VL4zCbV5LJszVb3KQR7kBBAhpwvwPsXXee+tabRZ/urfO+S428mRIEDhJYBgSqDKZGn/6U6cQ/a7BcZqfy/5ccRWMkQCvg14C/kZ3rybKnc8G6/o3c9miVcvR82M1vjeD88NhuoQmWsyw0dI4RyATJ13FLWAtJBB+FWat7NtwIDAQAB"; //orocrm
                    break;
                case "bpmonline":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAzzfh1K3Y+DYRFY8e6Vd0vYOYOuLPWK1NH6+NVAJt/FmJdmj0jIXCbN36I2fkP6AAErnX6ISEirdUBT6pyyolzDSrvY1lJBYrVXLT/EYWq3ot8btfCas18WZvl6yaSNTHD8xsvYyLGfXfeOqB3Js/aCZAl8kmq/yLOcNShrq4tJ4NU7WA7+vMAOcODVWiZIqOTBeaF7DgtZuYX0ymqv1sqvIxiQWVvVsb0j2UxHazkkXHW2Dd3SnV3vWWLasAHpA45pyRh6Z+UDNuqKhZXWNcRRL89T0sE2gaWG4ZBRuk0iWPrSNlMkaiY2nlZoRlAH8lYjCn+q1yVe532s/zRmAoBwIDAQAB"; // bpmonline
                    break;
                case "bitrix24":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwxNGMivZETqVtuyYYF3mOJIBT5bQuC3v5WmA3KzI5JOwP4FGHYz49Pmcj9S3BWwoilh5n4qui80hIEYiAd2Zws5DoReBPD0h8L40pghVhulLgpdzM7ISAM995XclDe11eVQ/Z+a7oCpGcO+w+e41MCAKQmNhfzq4ooJ9QC3lXX28w7Y2kgyvEC/wr5kirm+CvnIXK9Y30F6tu9vJ1/GifYB8W8WpQsraxVbcTGIc0tdnnDpYzFNrjJP+vJPOm4pi2+EvR01NnS7Jrn3MG0BTBhGT0fym01tQtY6rm6GoKojuZe+W+ouQsMQeK2JlXDJcGyeOP08Cff4Ud4XCDyzkLQIDAQAB"; // bitrix
                    break;
                case "insightlycrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAgMrz5IwsMPv4h9VbS9iQinEMHAh8jCsEjHBpLCRa123CDyQPD//RjgWeqVlU8JHGRmkoosAaGRDh2uQSRmsjbSmQ2MOkuvXainzWkVye0vnsR78sjlYnvI1tyBiUK5p2zMrgQ7eB6p4L9MFr/FSR4f/Rp9VJtoWIWeUjzBLANKS0jkwUrp+Yc6+IWoVcZNrnmEOyCHctB1oDRU1hOSLwHVvs/cFlH3+2pWsg8HvUTGg/w6qkWzVYB9yVzAce8q4w/J27DOu1ZODjtzM2KtB2rzqpRSSoURAxqURqiLFxYyUfTYaTs7HkBmJaPl5j8kE9X0PdHYbq06k2A9ztIL1TbwIDAQAB"; // insightly
                    break;
                case "megaplancrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAyz60BKyg6bLpZyGqSRb9S1eB4KF/rMz56eN5AxZ5A46juR1zYm75EBlbdxtLgl4GiDHkWyhoDnIROrcKJRzmQsCcFWfLmGPpcAwkeYAwQsFyO9LsgVkuf3wcuCg74+muGpuDcY4IIizeLZxYCp1QehnUSop37cN/yc4uNSjKMOxd4jaraNli3KuFiua/93gJrMaJGEqbo4fFJ1UhNSkIwtnK4dyOaCYD1H8H7SmpmYUXjX/DCkfrOolGvGoX9YX4mMdHL07ZHP2dqdtozHWMWO7SfobSWRQY7mW4H/oSW4qeMKpQ0e9uNx0Ai/OcZwJ0+oUK36fj8GThb8MKpfanIQIDAQAB"; // megaplancrm
                    break;
                case "fibrecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjuQ5McyLzFLsyrpNiz7/WcgLYaL9CwBmFEdlA7R2WxQwBI789lxYdmlX6PRVSDlHGc1YfJJFpTdOXliFOaxVzZArZNMCq8LdD9Q4oEJtD4pdLGyxqG+7W5wZjGkzifxIQoSGKH1n0XIqPO9h3OcuHLR3nnsSzQhZhY6L6ocHA+q8dFfZHKNMB1NS7XlI4ZYZLrvSychXbgoSA+xg4jCAW4gQK4icnJe0n3m9omJIArEqDBugfqBtT+2dXsUiaaI1mqSln/QORh2WCSKrb2F0meqCzyBiU8U6Dl3rEzKaq1gJMuCqnQrzEd825+c5QA9kypq4smebLQSwol+fuuYmqwIDAQAB"; //fibrecrm
                    break;
                case "pipedrivecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAl4AXe0azSklef+oUSX0uo6IbRzeqeBRV+QQ/fy3jt2r+P4zh/EEVxGfwQylE86RROchkN+yRUO+iJDFcLINOWP1lSX2rPVcriZ5Y07u+lp1/7mR6KywkDNzU4yxM80rOLXN9zDOxFdPkrRBitpuWxLx56BIPanZrSPwkTGnzGdLWR5YgCMTeIAtApuBzmn/cQkHdXCg4U7TKngMWmWkNUVDblOnZro+hSS6FcXE8pEDahBBymp9RQ7g76w6b3sWZVHo1BAFb2e5VftMc8jFtKKUndlMkQjlrQPGKP765zC2xYPyBx/pX3e6EhX5YdXmFDIF0E3s9JFjU9qxxct9cDwIDAQAB";
                    break;
                case "pipelinedealscrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnPrwhy4IzFSSYbNZ4Cwe3euU62I/CTiMW/OfrbfyhAPTAxrkg6QKvZVTFPMP8xRdFKwjX617Z6IeMqlhJGQzrmn1ffZlyQ5bk5UFdz/ckVP3z4EdM7ACS7R2hcem4L9pDyrPFkrUP+fWWOXJP+NkO5j1v69y45SC0Xw9zr+T7D+wVo5u+yHHdLtctK2qX1Yyj4yFkusKhcFAqwOnkXItPind6f8Jpl9M5yu81DyYYcXmLSw01gwCPFDoKnezfiCqJff++xGrgjE4LrllaK1N4Y/N7fPS/ERySitG1Iikg0gyDZce9kMr6K3exr6FVvvlIu8siQ6JDfpXhmvfqeRwPQIDAQAB";
                    break;
                case "zurmocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAnPKWtI3CdER09v1iXqgfv5n/ihNbVUN2oTKWXG67Oat7JTLwJzvqgY4XXWFdw2STievhcEp6MKYinLtRn/T4EJszdf20ybiR6KklZNAUKf8U30eSYhmhlxmwmASg7Cave2XH7xIPTmAT1xLX5MKHRkrohQoQ19muNU82w1WZovIyGylp8lkocRGp94+wycKhvpnFrMVfymaEnIO7tNDFhGTzRnMDf4Rqux0Utgc/W4bD9l3g2stx0yj2uzYTKoxMhLNgnRx7SkB+CRhCmAtn0D5J98gmonuATY11jEVG5SixxorC/YQEUf/YJS4L2aYNH4eOnQrdTQ7dWJSv3kKI8QIDAQAB"; //zurmo

                    break;
                case "nimblecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlwnZpRS3b1djp4qDgwgmB6RMi7nkg6PV8mlIwuogfKL+GXKw84sCl8iMliKJdNbZyZVyd3vSnrhVL8N4PA1SHOMv5i///X7jw6Mp2E0LvjUMS1RwsXurAWfUIAJO8XO2VewcR+Gmvh1C/a96L8Q9jtm/LYrLOJ62b1QSG7nG5AVvUJbGDVtxTbD5vtn1fzFOcf+Mh1Q/ZNEeXaqDx7EjTiz4o/qvkQ453fylxWL6Lv5y1E5MA8AtmjxFlkPjvO44K2/xqQPd0xO/9Uy0Jb45jqmKHTefCJu9p/HRVTnYfrWGHmID4TNRwPxCFmjxrYpinwUuNhZPXufMG+ng5wJATQIDAQAB"; //nimble
                    break;
                case "prosperworkscrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxQVbdcJti+vlpm1FZI/kp97ZIhazgOGvt0z2J6XNHkOExyYO7TETPBq4O+Rvg8KSxJI+twc/8ngxyS2/TfrJGodGwwAkXiT45KXfD+Q00TUVV85EWzZgbKOkopSy3B9TdxcAbM0MRUoxGtPaPnlKLFGuqjR9LYMtGRsK0t8jOAGFbx216X1wNeDQCC1Y8H6keNC7w/77WC3o4bqAGaRDB2yI68OKQWZhF2RAZDYyOdlF1jaK590RpHKDI8HygmKzLNS2z+Q428NCOx9Z1OmsEXWBBg+fCSJzATPouaGRi1KaV5e9MISfZn3h6SReOFbNDIRTcZe+BlIknj5Ui5jWiwIDAQAB"; //prosperworks
                    break;
                case "workbookscrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAh3Y21NMc4FJQy29OYQMAgwpj/P+G4X+8gJmnJmbuM320LTdeeLv/XZxFp0PczwvOHp2gp7OAGw3qyblEQefyiDwmN6kuLk7W+xxyAWclew9VVL1tuskVql/fvP/m+MxeC6gCmtzoGAz9eri4zwzV676ptoZ3IstAEgAamDIA6UVGZbeK0BzdjWQ7z/4OOeW8nxkxpkXoPFvSVsr08IEA4LqK3gJSA469ERRL1I7KuJZ66TmSgmZAX9cJrf/0NKZuSh7/1TSGyjqUBDoPUBrG+eaZqINkB8/VZ18IVw/GugAHyCh297du7vVRYH23Juh11HSGfmxdD4SKAWaB5koY/QIDAQAB"; //workbooks
                    break;
                case "msdynamicscrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjploI4idDeckp/L0sLc06wpCWVA6Q1/ypiUWtyj25NWWFQ7TJDmILSTUtSjNb3IMobNIkiaL0ojNTAVIUJPYd1IKN4E8Lo+HCwTuuZFH5ktp0/FFvQoCKr398BaYc9s7fZaRMI1tFykXBCQsnZiyoiRV6Oxv2sFiVmVi5uyeawQisqgL2RrlwZWAscb+BoXCSxf1dthHiuoSYJvCobm3TstQlHf1DZltVrDW75SbesuaoJ7HsJ1HIpjiJDghVKm3I9mJtOPaUAswYrZVbVEfsvJIh/YCqrqG7/h+o5XzXJizjAr9y8Pxz5DMhrMdKpxM2W+yqcsrpzscf1bTI7FnUQIDAQAB";  //msdyncmics
                    break;
                case "apptivocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlY2bfKDZwgIgHPac/OIJZDm1RJQccUCbYfEIk0e5ZPaKr1bJ1pw9awSyxQEg05RcZklyUCBMShnHRAnwGSFqy4PtTusgiuVenmD1AVWY9fnFcFRomWZnpRpACZdewcx3HGk2WF8IwHrpoz8da0NGcTQmS+axrtBtw7GVeyzVlE9HWu94WoI7FoVZ+3BjwuNQuY/xI7xp19GRq1Aa+eTak9YoAguPMCFChJSOkaPfcIjn7XJ5fb+3Y2egP8UGbSXtRLrXU4gi0QN1qKF+AHtCUffqp3qLsgyJBEWAjHL/MZNPlhaBSwEduemS37BUpFyOJxxWZnrgHku+fL7Gz0CatQIDAQAB"; // apptivo
                    break;
                case "onepagecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAieg0qD5060gVt02ovjpzYw5EV0YFPVohoV7FhpSgQlWLGMdZvZmxKAdsvJ7JSAk1qyZvLKaDmrmfGC7eKxr5lBptOBsTv+kcKLB7TTI+ZoZtLoXPgAWzQTabVgb/XhDB58v/RHLQ2gMaGTFg8wqcqxzQCDiC7zwAoIFrT547eig584Khs0EjPiunBdA5cj0TOuGjrvCXXngi8sHW6hOT73knmr1s/rfiH5J9of9yJ2Ox7DUjgYYETwc9DjzEF6qiU/EY6SmvcKzCJ5Lg4c1YOAgx4sTv18NZ2nWm3daeeR7x2CzmyUd3dl1VdVrf4DMF2DFwtSxQUrJevr43DReMPQIDAQAB";  //onepagecrm
                    break;
                case "closeiocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA0bK+w+86c3YpV1jOk83ADr5OcDdQMmlYLtLabpR0vblj+uajKfXSavLcAispqGYR1n59UfOBdCQUed3EqBWlbotfeBS8fuiRPlZQZZ3oHiAnRNYmfc12F6ahOLiTXeV9mcN3bbtXblv+1UvbcTCPRVyRJdm95IF0G+jYL21a8fAGCEojWw1QoWkn2HdLE7kVkQ+kCVHnoLUt1CCx7+cliXcJ/52+8X/2qv12E9+HbD+Q/L/SQ4vSCd75E312EfIIc1lBmxKqQMIS1zpYqY3mfwaQXiw+EMxJjbsI62pVL8c554M8PkCEaSN01uKl4+rb16HDd78PT0PSYTIN97hknwIDAQAB";  //closeiocrm
                    break;
                case "solvecrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAo6iYIPb2yD9vaoGRkXJ3+Ck3luKLBMDlYybQMpG7eZ8wwBbTgg1BbTl1DMmhQbuF3wKGdW7M1S9aHbmmua1puuPFF+ZUQMkvEF/fb+Q5GetWCheTGHiLiXz6X8nFlN3UMhtb8ZzB/Kslgph30Y50g5dRPLVQGRG86tEgp5Y3WyTJhd9fTzhVU1Ihedm5ksuKMFBuHguK3RWPNCFGKaoeryxyesgFOupVcc0tgo2MapPuGBRROav8mBRXoNYUa9ydf1cb0A/Ad4De+87zURzZUp8dZ9bKbcRL32mZCaxTv4lWF0TZn5iocvSw17byBCOPj5v2XkN1VqISC2qlGgertQIDAQAB";  //solvecrm
                    break;
                case "hubspotcrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAw3Io8pplbh9cSc4/Q0bfAro+H3v6glh864AgtLmNaNxSkV8dNIdMNEZMxxGNneS58zwwVeDHfr3NcnElP+QzpCnnbDobtKIJZ5WKi90l6ZO0G5dJyyMGJDr5owcS5hB8s3wLnBsyY5FOzlFo1qU3mYcotMYnY2smrSGcTeFYY4YgMtP8qlj2FAacZbGCJaqLQsvhwUI/wtyYaMTsdYrWrQIUbTmSjK1nFVWkguCvtA7mThXgmlqcGqEEHr27i179DeQIN73/9vXXrDG40y41YFB6e6vTI4fkGuXU21fhspT/H+lY6RGp1V/5lXjlNXCSBK2fqu03FcMFXv2l6qu1wQIDAQAB"; // hubspot
                    break;
                case "infusioncrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEApGRISNTA8sjYIeAPpwcUIKgk59/KFi5TV1GFiynw9DNQyiO5X2P5EitJYm2Ij9oFfuANNun5yTWbjCz/wz4S6zEiiZcddYpvG4eL+447GhHbVC3jAg7posUALWcX+ACCzll/e9kkgs8jSNQNWu8uXhCHHcMNRAryKkD+XngsSyb9nZmnZahZZ0P1nBtATOqQ3RIDxsWqLDvfGacBAfcQElUrmVDbhAMmqlrP2kowi2/EgSEnBF9QTIXMcXLy7o1PD1QUwAJf/uqEI8gWRGZJ25iYPn8vciL6+drLmPm0bqq3x4DwGZTk2t6HUMj/UJ3st4b38L3fp85Bwdk+7kg5zwIDAQAB"; //infusioncrm
                    break;
                case "googlesheet":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAioMsrEvXRVSuvhdbQYv6hVyGIexgw+Wo6neC/hDUzMdfIMg4NdJaXqDRu2W9f4RHYJIaTu2wZx9UwLXRnkL999vReUu+p5dPsPq+e/KKLzSR6Y9nZlZRn7S+gPQg3VN94yqdCWeTegafmv9lxop9nAVxPfGHqnJi3oIXIcMIyas5/i8ilgkL762w8PRH8tX5OwLdYPDPP44WafGe/Bzw/kOoy1GspqO/6m7n97zviQ/CfIp0v+Oc1hRrKiR8SXURpaQVIDujFQHHdboE2guhp/nTu+2Ibf4wVPsIZFZknPWgiLCPubBf0Q9qWA8i0baV8INphqsFFmIXtlvfKKZITwIDAQAB";
                    break;
                case "amocrm":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAmG3Xsg1mPLQxf+S0r8K3z2pkLAyZIWgHHlkIXY6DjPWc8HEW3mCsqBmu0BWda1kcbmexyqWV8Yz6j3lOoaAFkmE9YPICiDEzzm9DsBdN8A0gra9o0B9/pu9nySbTKGS9BXOMf9RrXvIrlgy2nqKaYWfpsimg917LtkmWKxQ9EUC47uSbN2UNAgGpnlbv5Tz3T4N3vwNH8LjXGd5VUyUQYszDW0+qzGCqascErNujBzO8hqBxeAORBwwWpC9VXqLzKmRm0TQvMaBzOj8PVWEefqzrvatl6gVWy7dosizJApg2Z+wmgBPKRcHXb+y15DqMH2CLPXbigCluxDMo8IRvbQIDAQAB";
                    break;
                case "personal":
                    key = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAts+z7LBmj1JO3PNExuTcOMNjOvE/SQB4sGahiDTADmCw3bRdwXn65Oo7o4Ggbu/lIqjaglGI/KROfskYvxW5Lc/ttHatIB+j6QWin1gz6Jn7WByzEi8Tx21zAhHiYOKAzqGJqwMpSTmFZlSFnwigp/IJQFYiJIjJ6XWOLNQaXI/EViR4rFUqx4HVExYmm45q6QdhTtSyMsksTT45MqKuJTNPW9e0e8PEQluxJaxiEfujxldufpkzNtHM6X375vGfffTuHpAkzNDSQ4Bs8yuvalsTAWq77Ae4rrxTnpU9xrL14grRxn0Pr8Na+mfwTxPdqyBaXnQMsdUzTHT9gHMOQQIDAQAB"; // personal
                    break;
                default:
                    break;
            }
        }

        // Passed to Billing.sync by doSync and doSyncChangeUser. When the sync ends it hides the
        // progress bar, and it refreshes the counts only on success. needResync only logs.
        getResSync = new Billing.GetResultSyncListener() {
            @Override
            public void isSyncSucc(boolean result) {
                Log.d(LOG_TAG, "isSyncSucc "+result, 3);
                setWaitScreen(false);
                if (result) {
                    Update();
                }
            }

            @Override
            public void needResync() {
                Log.d(LOG_TAG, "needResync ", 5);
            }
        };

        String base64EncodedPublicKey = key;

        // With no key, nothing after this point runs: no billing helper, no progress bar lookup
        // and no tab setup.
        if(TextUtils.isEmpty(base64EncodedPublicKey)){
            Log.e(LOG_TAG,"onCreate: base64EncodedPublicKey is Empty!!!");
        } else {
            boolean isDebug = Utils.isDebugMode(this);;

            // In debug builds a test button calls getCorpKey with a fixed count and a random order
            // text, which exercises the corporate key request without a real purchase.
            if (isDebug) {
                Button btn_test_buy = (Button) findViewById(R.id.btn_test_recgn);
                btn_test_buy.setVisibility(View.VISIBLE);
                btn_test_buy.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        Log.i(LOG_TAG, "onClick btn_test_recgn");
                        getCorpKey("tester@mail.example", 140, "23 test order_" + Utils.randomLiteralStr(5), "descr 231 test purchas");
                    }
                });
            }

            // Must be looked up before anything that can call setWaitScreen or onUpdate, because
            // both use it without a null check.
            waitProgressBar = (ProgressBar) findViewById(R.id.waitProgressBar);

            // Amazon builds only register the purchasing listener here, and their product data is
            // requested in onResume. Google builds start the asynchronous setup chain below.
            if (GlobalVariables.isAmazonApk) { // Amazon
                setupAmazonIAPOnCreate();
            } else { // Google

                // Create the helper, passing it our context and the public key to verify signatures with
                mHelper = new IabHelper(this, base64EncodedPublicKey);

                // debug logging stays off
                mHelper.enableDebugLogging(false);

                // Start setup. This is asynchronous and the specified listener
                // will be called once setup completes.
                Log.d(LOG_TAG, "Starting setup.");
                // Setup is asynchronous. On success it queries the inventory, and
                // mGotInventoryListener then consumes any leftover purchase, so a purchase that
                // was never consumed is finished on the next visit.
                mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        Log.d(LOG_TAG, "Setup finished.");

                        if (!result.isSuccess()) {
                            // Oh noes, there was a problem.
                            Log.e(LOG_TAG, "complain(Problem setting up in-app billing: " + result + ")");
                            return;
                        }

                        // Have we been disposed of in the meantime? If so, quit.
                        if (mHelper == null) {
                            Log.e(LOG_TAG, "onIabSetupFinished; mHelper == null");
                            return;
                        }

                        // IAB is fully set up. Now, let's get an inventory of stuff we own.
                        Log.d(LOG_TAG, "onIabSetupFinished; " + "Setup successful. Querying inventory.", 3);
                        mHelper.queryInventoryAsync(mGotInventoryListener);

                    }
                });
            }

            // Shows the account row only when GoogleHelper already has an email.
            showGoogleAcc();

            if (Crm.isCorporateUser(this)) {
                ((EditText) findViewById(R.id.key)).setText(Crm.getCorporateKey(this));
            }

            // Corporate users open on the corporate tab and everyone else on the personal tab.
            // updatePage also starts the first socket request or, when it cannot, calls Update.
            updatePage(!Crm.isCorporateUser(this));

            // Recovery for a corporate purchase whose key never arrived. The per-account flag
            // "recognizeCorpBuyDone<email>" is 0 until a key reply stores one. A user who is
            // already corporate only gets the flag set, and anyone else gets a "gck" key request
            // for the bought count.
            if (Billing.getBuyCorpCount() > 0) {
                if (Crm.getIntPrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase()) == 0) {
                    Log.d(LOG_TAG, "onCreate; find corp pay!!!", 1);
                    if (Crm.isCorporateUser(this)) {
                        Log.d(LOG_TAG, "onCreate; find corp pay dont close", 1);
                        Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                    } else {
                        getCorpKey(GoogleHelper.getInstance().getEmailAccount().toLowerCase(), Billing.getBuyCorpCount(), "", "");
                    }
                }

            }
            // This runs even when updatePage has just started a socket request, so the screen
            // shows the stored values until the reply comes in.
            Update();
        }
    }

    /**
     * Layout click handler that switches to the corporate tab.
     */
    public void corpPageClick(View view) {
        updatePage(false);
    }

    /**
     * Layout click handler that switches to the personal tab.
     */
    public void personalPageClick(View view) {
        updatePage(true);
    }

    /**
     * Registers the receiver for socket replies each time the activity becomes visible. The action
     * string has to match the one used by whatever sends the broadcast.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(LOG_TAG, "onStart", 9);
        // Replies are broadcast with the request id and code and a result code, and
        // handleSocketResponse reads them from the intent extras.
        IntentFilter intentFilter = new IntentFilter("com.fenvidex.businesscardreader.socket_req_result");
        _socketResponseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleSocketResponse(intent);
            }
        };

        registerReceiver(_socketResponseReceiver, intentFilter);
    }

    /**
     * The null check covers a stop before onStart ever created the receiver. Unregistering here
     * means replies that arrive while the activity is hidden are lost, and Update or the next
     * request must reload them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.d(LOG_TAG, "onStop", 9);
        if (_socketResponseReceiver != null)
            unregisterReceiver(_socketResponseReceiver);
    }

    /**
     * Switches the tab styling and visible panel, saves the choice, and loads fresh data. For
     * example, on the personal tab with billing type "1" it sends request "122" with
     * "universal_key". On the corporate tab of a user with no key it skips the server and only
     * calls Update.
     */
    private void updatePage(boolean isPersonalPage) {
        String colorTranspared = "#FFFFFFFF";

        // Set before the request starts so that Update, which may run from the reply, redraws the
        // tab now shown.
        thisPersonalPage = isPersonalPage;

        if (isPersonalPage) {
            findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.BOLD);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor(colorTranspared));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor(colorTranspared));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            findViewById(R.id.llPersonal).setVisibility(View.VISIBLE);
            findViewById(R.id.llCorp).setVisibility(View.GONE);
        } else {

            findViewById(R.id.corpLayout).setBackgroundColor(getResources().getColor(R.color.pressedEndColor));
            findViewById(R.id.personalLayout).setBackgroundColor(getResources().getColor(R.color.bgColorDisabled));

            ((TextView) findViewById(R.id.personalLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorDisabled));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor(colorTranspared));
            ((TextView) findViewById(R.id.personalLayoutIcon)).setShadowLayer(0.6f, 0f, 0f, Color.parseColor(colorTranspared));
            ((TextView) findViewById(R.id.personalLayoutTitle)).setTypeface(null, Typeface.NORMAL);

            ((TextView) findViewById(R.id.corpLayoutIcon)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTextColor(getResources().getColor(R.color.textColorEnabled));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutIcon)).setShadowLayer(0.6f, 1f, 1f, getResources().getColor(R.color.btnShadowColor));
            ((TextView) findViewById(R.id.corpLayoutTitle)).setTypeface(null, Typeface.BOLD);

            // The bulk pricing string holds HTML with a link. LinkMovementMethod makes the link
            // clickable, and the two-argument fromHtml is only used from API 24 on, where that
            // overload exists.
            String btxt = getString(R.string.bulk_pricing);
            TextView t = ((TextView) findViewById(R.id.needMorePlans));
            t.setMovementMethod(LinkMovementMethod.getInstance());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                t.setText(Html.fromHtml(btxt, Html.FROM_HTML_MODE_LEGACY));
            } else {
                t.setText(Html.fromHtml(btxt));
            }

            findViewById(R.id.llPersonal).setVisibility(View.GONE);
            findViewById(R.id.llCorp).setVisibility(View.VISIBLE);
        }

        String key = "";
        // Stored before any request, so code that later asks which price page is open sees the tab
        // the user just chose.
        Crm.savePrefsByKey(this,"page_corp_price",!isPersonalPage);

        // Decides the key sent in request "122". The personal tab sends "universal_key" only when
        // the billing type is "1", and the corporate tab sends the saved corporate key. Any other
        // case leaves key empty, so no request is made.
        if (isPersonalPage) {
            if ("1".equalsIgnoreCase(CrmData.getBillingType())) {
                key = "universal_key";
            }
            else {
                key = "";
            }
        }
        else {
            if (Crm.isCorporateUser(this)) {
                key = Crm.getCorporateKey(this);
            } else
                key = "";
        }

        // A request goes out only if socket access is allowed and there is a key. Otherwise Update
        // redraws from what is already stored.
        if (Utils.isSocketRequestAccess(this) && !TextUtils.isEmpty(key)) {
            startSocketRequest("122", key);
        } else
        {
            Update();
        }
    }

    /**
     * Sends a usage event and opens an email to the contact address with the suggestion subject
     * and body from resources.
     */
    public void onContactEmailClick(View view) {
        Utils.sendStatistic(mTracker, "Send Mail", "Suggest", null, 1);
        Log.sendSuggestionsByEmail(BillingActivity.this, getString(R.string.about_contact_email), getString(R.string.about_suggestion_email_subj), getString(R.string.about_suggestion_email_body));
    }

    /**
     * Sends a usage event and opens the corporate license page in a browser.
     */
    public void onMagneticOneCorpLicUrlClick(View view) {
        Utils.sendStatistic(mTracker, "Click Corp Price", "License", null, 1);
        Utils.runUrl(this, "https://fenvidex.com/business-card-reader-corporate-license-android.html");
    }

    /**
     * Called when a connection fails (result code 0). If the manager has another connection to
     * try, only the start time is reset. Otherwise the request ends: the manager is dropped, the
     * running flag and spinner are cleared, and a "gck" request also shows a toast that getting
     * the key failed for now.
     */
    public void tryLaunchNextSocketRequest() {
        Log.d(LOG_TAG, "tryLaunchNextAvbRozp", 3);

        if (oCRServerManager.nextSocketRequest()) {
            timeAvbRecogn = Calendar.getInstance().getTimeInMillis();
        } else {
            oCRServerManager = null;
            isSocketRequestRunning = false;

            onUpdate();

            if (codeSocketRequest.equalsIgnoreCase("gck")) {
                Toast.makeText(this, getString(R.string.toast_get_key_temporary_fail), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Parses a socket reply broadcast. Result code -1 is success and is parsed by request code, 0
     * means the connection failed and the next one is tried, and any other value is an error whose
     * text is either a short server code or a message for the user.
     */
    private void handleSocketResponse(Intent intent) {
        int socId = intent.getIntExtra("req_id", -1);
        String result = intent.getStringExtra("req_resp");
        String reqCode = intent.getStringExtra("req_code");
        int codeResult = intent.getIntExtra("req_code_result",0);

        // Drops replies whose id is not the active request id, so a late answer to an older
        // request cannot overwrite newer data. If this check throws, the error is logged and the
        // reply is still processed.
        if (oCRServerManager != null) {
            try {
                long mx = oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();

                if (socId != actId) {
                    Log.d(LOG_TAG, String.format("handleSocketResponse -  actId (%d) != (%d) id - ignored", actId,socId), 5);
                    return;
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG,"handleSocketResponse E1: "+e.getMessage());
            }
        }

        Log.d(LOG_TAG, String.format("handleSocketResponse code - %s result - %s", reqCode,codeResult==-1), 5);

        // The outer switch is on the result code and the inner one is on the request code carried
        // in the broadcast, not on codeSocketRequest.
        switch (codeResult) {
            case -1: // Good !!!!
                switch (reqCode) {
                    // The user data reply is lines of name=value. For example,
                    // "total=50\nused=3\nkey=12\nexpire=31.12" gives _total 50, cnt 3 and
                    // socketKey 12, and sets the expiry text. A number that fails to parse keeps
                    // its default, and the "find" line is ignored.
                    case "122":
                        Log.d(LOG_TAG, "GET_USER_DATA result - " + result, 3);
                        int _total = 0, cnt = -1;
                        int socketKey = -1;

                        String[] sa = result.split("\n");

                        if (sa.length > 0) {
                            for (int i = 0; i < sa.length; i++) {

                                String[] map = sa[i].split("=");

                                switch (map[0]) {
                                    case "total":
                                        try {
                                            _total = Integer.parseInt(map[1]);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case "expire":
                                        try {
                                            corporativeKeyExpire = map[1];
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case "used":
                                        try {
                                            cnt = Integer.parseInt(map[1]);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case "used_all":
                                        try {
                                            corporativeAllUsed = Integer.parseInt(map[1]);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case "key":
                                        try {
                                            socketKey = Integer.parseInt(map[1]);
                                        } catch (Exception e) {
                                        }
                                        break;
                                    case "find":
                                        break;
                                    case "owner":
                                        corporativeKeyOwner = map[1].equalsIgnoreCase("true");
                                        break;
                                    case "billing": // anything other than "1" is stored as "0"
                                        String bil = map[1];
                                        if (!"1".equalsIgnoreCase(bil)) {
                                            bil = "0";
                                        }

                                        // Stores the billing type only when it differs from the
                                        // current one, so CrmData is written only on a real
                                        // change.
                                        if (!CrmData.getBillingType().equalsIgnoreCase(bil)) {
                                            CrmData.setBillingType(bil);
                                        }

                                        break;
                                    default:
                                        Log.d(LOG_TAG, String.format("getUserData unknown key - %s", sa[i]));
                                        break;
                                }
                            }

                            // A key value of 10 or more means the key was accepted. If the user
                            // was not yet corporate, the text typed in the key field is saved as
                            // the corporate key. The used and total counts are copied only in this
                            // case, so otherwise they keep their previous values.
                            if (socketKey >= 10) {
                                if (!Crm.isCorporateUser(this)) {
                                    Log.d(LOG_TAG, String.format("getUserData saving key ..."));
                                    String key = ((EditText)findViewById(R.id.key)).getText().toString();
                                    Crm.saveCorporateKey(this, key);
                                    Toast.makeText(this, getString(R.string.corp_key_accepted), Toast.LENGTH_SHORT).show();
                                }

                                corporativeUserUsed = cnt;
                                corporativeTotal = _total;
                            }
                        }
                        break;
                    // Key search reply: reads the total and the key, puts the key into the field
                    // and storage, and resets the user's used count to 0. It then sets the
                    // per-account done flag that onCreate checks, so the pending purchase is not
                    // asked for again, and ends with a sync.
                    case "sck":
                        Log.d(LOG_TAG, "SEEK_CORP_KEY result - " + result, 3);

                        String key = "";
                        sa = result.split("\n");

                        if (sa.length > 0) {
                            for (int i = 0; i < sa.length; i++) {

                                String[] map = sa[i].split("=");

                                switch (map[0]) {
                                    case "total":
                                        try {
                                            corporativeTotal = Integer.parseInt(map[1]);
                                        } catch (Exception e) {}
                                        break;
                                    case "key":
                                        key = map[1];
                                        break;
                                    default:
                                        Log.d(LOG_TAG, String.format("SEEK_CORP_KEY unknown key - %s", sa[i]));
                                        break;
                                }

                            }

                            ((EditText)findViewById(R.id.key)).setText(key);
                            Crm.saveCorporateKey(this, key);
                            corporativeUserUsed = 0;
                            Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                            doSync();
                        }
                        break;

                    // Key creation reply, parsed like "sck": the total and key lines give the new
                    // corporate key, which is shown, saved, and marked as done for this account
                    // before the sync.
                    case "gck":
                        Log.d(LOG_TAG, "GET_CORP_KEY result - " + result, 3);

                        sa = result.split("\n");

                        if (sa.length > 0) {
                            key = "";
                            for (int i = 0; i < sa.length; i++) {

                                String[] map = sa[i].split("=");

                                switch (map[0]) {
                                    case "total":
                                        try {
                                            corporativeTotal = Integer.parseInt(map[1]);
                                        } catch (Exception e) {}
                                        break;
                                    case "key":
                                        key = map[1];
                                        break;
                                    default:
                                        Log.d(LOG_TAG, String.format("S_GET_CORP_KEY unknown key - %s", sa[i]));
                                        break;
                                }

                            }

                            ((EditText)findViewById(R.id.key)).setText(key);
                            Crm.saveCorporateKey(this, key);
                            corporativeUserUsed = 0;
                            Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                            doSync();
                        }
                        break;
                    // Purchase report reply. With billing type "1" the running flag is cleared
                    // first so that doSync can start its "122" request straight away. With billing
                    // "0" the local sync was already started from the consume listener.
                    case "pup":

                        Log.d(LOG_TAG, "key PUT_PURCHASE ", 3);

                        if ("1".equalsIgnoreCase(CrmData.getBillingType()))
                        {
                            isSocketRequestRunning = false;
                            doSync();
                        }
                        break;
                    // Reply to the account change request. Only a billing value of "0" starts
                    // doSyncChangeUser, and any other value, or none, leaves the counts to the
                    // Update timer.
                    case "anu":
                        Log.d(LOG_TAG, "ADD_NEW_USER result - " + result, 3);
                        String billing = "";
                        sa = result.split("\n");

                        if (sa.length > 0) {
                            for (int i = 0; i < sa.length; i++) {

                                String[] map = sa[i].split("=");

                                switch (map[0]) {
                                    case "billing":
                                        billing = map[1];
                                        break;
                                    default:
                                        Log.d(LOG_TAG, String.format("ADD_NEW_USER unknown key - %s", sa[i]));
                                        break;
                                }
                            }
                            if ("0".equalsIgnoreCase(billing))
                            {
                                 doSyncChangeUser();

                            }

                        }

                        break;

                    default:
                        Log.d(LOG_TAG, String.format("handleSocketResponse  unhandl code - %s", reqCode), 5);
                        break;
                }

                // Runs after every successful reply of any code: Update redraws first, and then
                // the running flag and spinner are cleared.
                Update();
                isSocketRequestRunning = false;
                onUpdate();
                break;
            // Connection failure, so the manager is asked for the next connection instead of
            // giving up.
            case 0: // Connection fail -> next connection
                tryLaunchNextSocketRequest();
                break;
            // Server or client error: the request stops. A result shorter than 4 characters is
            // read as a status code, where "013" starts a sync and other codes are only logged.
            // Longer text is shown to the user as it is.
            default: // Our error !!!
                Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", socId, result), 1);
                isSocketRequestRunning = false;
                onUpdate();

                if (!TextUtils.isEmpty(result)) {
                    if (result.length() < 4) {


                        switch (result) {
                            case "013":
                                doSync();
                                break;
                            default:
                                Log.d(LOG_TAG, String.format("getSocketConnectResult unhundl error code - (%s)", result), 1);
                                break;
                        }
                    } else {
                        Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }

    /**
     * Keeps the progress bar in step with isSocketRequestRunning and keeps the soft keyboard
     * hidden, so the key field does not raise it after a reply.
     */
    protected void onUpdate()
    {
        waitProgressBar.setVisibility(isSocketRequestRunning ? View.VISIBLE : View.GONE);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Amazon data is requested again on each resume, so prices and entitlements are fresh after
     * the user comes back from the store.
     */
    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();

        if (GlobalVariables.isAmazonApk) { // Amazon
            amazonPrepareData();
        }
    }

    /**
     * Handles a reply passed in directly rather than by broadcast. It follows the same stale-id
     * check and result codes as handleSocketResponse, but it picks the parser from
     * codeSocketRequest and also logs the reply delay against the manager's maximum.
     */
    private void socketConnectResult(int id, int code, String result, JSONObject joConnectDetail) {
        Log.d(LOG_TAG, String.format("getSocketConnectResult id - %d  code - %d - %s", id, code, code == -1 ? "OK" : "FAIL"), 1);
        long mx = 0;

        if (oCRServerManager != null) {
            try {
                mx = oCRServerManager.getRecognIdTime().getMaxDif();
                int actId = oCRServerManager.getActiveRecognId();

                if (id != actId) {
                    Log.d(LOG_TAG, String.format("socketConnectResult -  actId (%d) != (%d) id - ignored", actId,id), 5);
                    return;
                }
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG,"socketConnectResult E1: "+e.getMessage());
            }
        }

        // Elapsed time of the current attempt, for example 1250 if the attempt began 1.25 seconds
        // ago. It is shown in debug info next to mx, which stays 0 when there is no manager.
        long dif = Calendar.getInstance().getTimeInMillis() - timeAvbRecogn;

        String debInfo = String.format("Time rozp avb - %d; max delay - %d", dif, mx);
        Log.d(LOG_TAG, "stopAvbRozp - " + debInfo, 3);
        Utils.showDebugInfo(this, debInfo);

        switch (code) {
            case -1: // Good !!!!
                // An empty success reply is reported with a toast, and Update is not called for
                // it.
                if (TextUtils.isEmpty(result)) {
                    Toast.makeText(this, "EMPTY RESULT", Toast.LENGTH_SHORT).show();
                } else {
                    switch (codeSocketRequest) {
                        // Same name=value parsing as in handleSocketResponse. A key value of 10 or
                        // more stores the typed key for a user who is not yet corporate and copies
                        // the used and total counts.
                        case "122":
                            Log.d(LOG_TAG, "S_GET_USER_DATA result - "+result,3);

                            String[] sa = result.split("\n");
                            int _total = 0, cnt = -1;
                            int socketKey = -1;

                            if (sa.length > 0) {
                                for (int i = 0; i < sa.length; i++) {

                                    String[] map = sa[i].split("=");

                                    switch (map[0]) {
                                        case "total":
                                            try {
                                                _total = Integer.parseInt(map[1]);
                                            } catch (Exception e) {}
                                            break;
                                        case "expire":
                                            try {
                                                corporativeKeyExpire = map[1];
                                            } catch (Exception e) {}
                                            break;
                                        case "used":
                                            try {
                                                cnt = Integer.parseInt(map[1]);
                                            } catch (Exception e) {}
                                            break;
                                        case "used_all":
                                            try {
                                                corporativeAllUsed = Integer.parseInt(map[1]);
                                            } catch (Exception e) {}
                                            break;
                                        case "key":
                                            try {
                                                socketKey = Integer.parseInt(map[1]);
                                            } catch (Exception e) {}
                                            break;
                                        case "find":
                                            break;
                                        case "owner":
                                            corporativeKeyOwner = map[1].equalsIgnoreCase("true");
                                            break;
                                        case "billing": // anything other than "1" is stored as "0"
                                            String bil = map[1];
                                            if (!"1".equalsIgnoreCase(bil))
                                                bil = "0";

                                            if (!CrmData.getBillingType().equalsIgnoreCase(bil))
                                            {
                                                CrmData.setBillingType(bil);
                                            }

                                            break;
                                        default:
                                            Log.d(LOG_TAG, String.format("scr getUserData unknown key - %s", sa[i]));
                                            break;
                                    }

                                }

                                if (socketKey >= 10) {
                                    if (!Crm.isCorporateUser(this)) {
                                        Log.d(LOG_TAG,String.format("getUserData saving key ..."));
                                        String key=((EditText)findViewById(R.id.key)).getText().toString();
                                        Crm.saveCorporateKey(this, key);
                                        Toast.makeText(this, getString(R.string.corp_key_accepted), Toast.LENGTH_SHORT).show();
                                    }
                                    corporativeUserUsed = cnt;
                                    corporativeTotal = _total;
                                }
                            }
                            break;
                        // Same handling as the "gck" reply in handleSocketResponse: the key and
                        // total are stored, the used count is reset, the account is marked done,
                        // and a sync follows.
                        case "gck":
                            Log.d(LOG_TAG, "key S_GET_CORP_KEY - "+debInfo, 3);

                            sa = result.split("\n");

                            if (sa.length > 0) {
                                String key = "";
                                for (int i = 0; i < sa.length; i++) {

                                    String[] map = sa[i].split("=");

                                    switch (map[0]) {
                                        case "total":
                                            try {
                                                corporativeTotal = Integer.parseInt(map[1]);
                                            } catch (Exception e) {}
                                            break;
                                        case "key":
                                            key = map[1];
                                            break;
                                        default:
                                            Log.d(LOG_TAG, String.format("S_GET_CORP_KEY unknown key - %s", sa[i]));
                                            break;
                                    }

                                }

                                ((EditText)findViewById(R.id.key)).setText(key);
                                Crm.saveCorporateKey(this, key);
                                corporativeUserUsed = 0;
                                Crm.savePrefsByKey(this, "recognizeCorpBuyDone" + GoogleHelper.getInstance().getEmailAccount().toLowerCase(), 1);
                                doSync();
                            }
                            break;

                        case "pup":
                            Log.d(LOG_TAG, "key S_PUT_PURCHASE - "+debInfo, 3);
                            break;

                        default:
                            break;
                    }

                    Update();
                }
                isSocketRequestRunning = false;
                onUpdate();
                break;
            case 0: // Connection fail -> next connection
                tryLaunchNextSocketRequest();
                break;
            // Unlike handleSocketResponse, every non-empty error text is shown as a toast here,
            // and short codes get no special handling.
            default: // Our error !!!
                Log.d(LOG_TAG, String.format("getSocketConnectResult STOP -  Id - (%d); our client error - (%s) - dont continue!", id, result), 1);
                isSocketRequestRunning = false;
                onUpdate();

                if (!TextUtils.isEmpty(result)) {
                    Toast.makeText(this, result, Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * Sends one request to the server. An account email is required. While another request is
     * running a call sends nothing, but it still replaces codeSocketRequest and
     * paramSocketRequest. The running flag is set only when the manager reports a successful
     * start.
     */
    private void startSocketRequest(String codeRequest, String param) {
        Log.d(LOG_TAG, "startSocketRequest " + codeRequest, 3);

        String email = GoogleHelper.getEmailAccount();

        if (TextUtils.isEmpty(email)) {
            Toast.makeText(BillingActivity.this, "Unknown email!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Saved before the running check, because the reply handlers and
        // tryLaunchNextSocketRequest read these fields later.
        codeSocketRequest = codeRequest;
        paramSocketRequest = param;

        if (!isSocketRequestRunning) {
            HashMap<String, String> hm = new HashMap<>();

            hm.put("code", codeSocketRequest);
            hm.put("timeout", "3");


            switch (codeSocketRequest) {
                case "122":
                    String key = paramSocketRequest;

                    // Request "122" sends four newline-separated fields, for example
                    // "email=a@b\nkey=universal_key\ntype_crm=<type>\nbilling=1\n".
                    hm.put("param", String.format("email=%s\nkey=%s\ntype_crm=%s\nbilling=%s\n", email, key, Crm.getTypeCrmFromSet(this),CrmData.getBillingType()));
                    break;
                // For these codes the caller has already built the full newline-separated
                // parameter text.
                case "sck":
                    hm.put("param", paramSocketRequest);
                    break;
                case "gck":
                    hm.put("param", paramSocketRequest);
                    break;
                case "pup":
                    hm.put("param", paramSocketRequest);
                    break;
                // Account change request. The owner name falls back to "unkn" when the device
                // gives none, and new_user is always sent as 0.
                case "anu":
                    String key1 = paramSocketRequest;
                    Log.d(LOG_TAG, "startSocketRequest email " + email, 3);
                    String ownerName = Utils.getOwnerName(this);

                    if (TextUtils.isEmpty(ownerName))
                        ownerName = "unkn";

                    hm.put("param", String.format("email=%s\nkey=%s\nname=%s\ndescr=Android BillingActivity change User\nnew_user=0", email, key1,ownerName));
                    break;
                default:
                    break;
            }
            // The manager receives the code, timeout and param map. If startSocketRequest returns
            // false, nothing is marked as running and the spinner stays hidden.
            oCRServerManager = new OCRServerManager(this,hm,null,null);
            if (oCRServerManager.startSocketRequest()) {
                timeAvbRecogn = Calendar.getInstance().getTimeInMillis();

                isSocketRequestRunning = true;
                Log.d(LOG_TAG, "startSocketRequest " + isSocketRequestRunning, 3);

                onUpdate();
            }


        }
    }

    /**
     * Sends the three Amazon requests whose answers set the flags that onBuyClick checks: user
     * data, purchase updates without reset (so only the latest receipts are returned), and product
     * data for the open price page.
     */
    private void amazonPrepareData() {
            Log.d(LOG_TAG, "amazonGetUser: call getUserData", 3);
            PurchasingService.getUserData();

        /*
            * Start getPurchaseUpdates with reset = false so that the SDK will return the user's
            * latest receipts and entitlements:
        */

            PurchasingService.getPurchaseUpdates(false);
            Log.d(LOG_TAG, "amazonGetUser: getPurchaseUpdates", 3);

            // Request the product data for the SKUs of the current price page.
            String[] sku;
            // Chooses the SKU list for the price page, corporate or personal. A set is used
            // because getProductData takes a set of SKU strings.
            if (Crm.isBillingCorpPricePage(this))
                sku = Billing.skusCorp;
            else
                sku = Billing.skusBiz;

            final Set<String> productSkus = new HashSet<String>(sku.length);

            for (int i=0; i<sku.length; i++)
            productSkus.add(sku[i]);

            PurchasingService.getProductData(productSkus);
    }

    /**
     * Shows the account row with the current email once GoogleHelper has an email, and hides the
     * row otherwise.
     */
    private void showGoogleAcc() {
        if (GoogleHelper.isEmailInitial()) {
            findViewById(R.id.ll_google_acc).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.google_acc)).setText(GoogleHelper.getInstance().getEmailAccount());
        } else
            findViewById(R.id.ll_google_acc).setVisibility(View.GONE);
    }

    /**
     * Handles the account selection dialog: negative cancels, positive opens the add-account
     * screen, and neutral switches to the chosen account. The dialog-shown flag is cleared for
     * every button.
     */
    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            Log.d(LOG_TAG, "click dlg select acc " + which);
            GlobalVariables.bGoogleAccSelectShow = false;

            switch (which) {

                case Dialog.BUTTON_NEGATIVE:
                    Log.d(LOG_TAG, "click cancel ");
                    break;

                case Dialog.BUTTON_POSITIVE:
                    Log.d(LOG_TAG, "click add ");
                    GoogleHelper.getInstance().startAddGoogleAccActivity(BillingActivity.this);

                    break;

                case Dialog.BUTTON_NEUTRAL:
                    Log.d(LOG_TAG, "click select");
                    // The chosen account name is read from what the dialog saved. An empty choice
                    // stops here without any change.
                    String accSel = GoogleHelper.loadSelectedItemGoogleAccDlg(BillingActivity.this);
                    Log.d(LOG_TAG, "sel acc = " + accSel);

                    if (TextUtils.isEmpty(accSel)) {
                        Log.e(LOG_TAG, "click select acc unkn");
                        break;
                    }

                    // Makes sure googleHelper is set, creating GoogleHelper if none exists. If it
                    // is still null the activity closes. A corporate user also gets a Billing sync
                    // with no listener at this point.
                    if (googleHelper == null) {
                        if (GoogleHelper.getInstance() == null) {
                            new GoogleHelper(BillingActivity.this);
                            googleHelper = GoogleHelper.getInstance();

                            if (googleHelper == null) {
                                Log.e(LOG_TAG, "click select googleHelper = null");
                                finish();
                                return;
                            }
                        } else
                            googleHelper = GoogleHelper.getInstance();

                        if (Crm.isCorporateUser(BillingActivity.this)) {
                            Billing.getBillingPtr().sync(BillingActivity.this,null);
                        }
                    }

                    try {

                        // Acts only when the chosen account differs from the current one, ignoring
                        // case. Choosing the same account does nothing.
                        if (!GoogleHelper.getInstance().getEmailAccount().equalsIgnoreCase(accSel)) {

                            GoogleHelper.getInstance().setEmailAccount(accSel);
                            if (GoogleHelper.getInstance().isNewUser) {
                                GoogleHelper.getInstance().isNewUser=false;
                            }

                            Utils.sendStatistic(mTracker, "Account Change", "Success Change", null, 1L);

                            if (Crm.isCorporateUser(BillingActivity.this)) {
                                clearCorpVariable();
                            }

                            // Counts go back to unknown (-1) so that the old account's numbers are
                            // not shown. The "anu" request then tells the server about the new
                            // account, and its reply may start doSyncChangeUser.
                            Billing.countsToMinusOne();
                            corporativeUserUsed = -1;

                            // change user
                            startSocketRequest("anu", "universal_key");

                            // A corporate user gets an immediate redraw and the progress bar
                            // hidden, since the cleared corporate values are already known.
                            if (Crm.isCorporateUser(BillingActivity.this)) {
                                Update();
                                setWaitScreen(false);
                            }

                            showGoogleAcc();
                        }

                    }
                    catch (Exception e)
                    {
                        Log.e(LOG_TAG, "click select acc unkn"+e.getMessage());
                    }

                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Opens the account selection dialog, and its result goes to onClickListener.
     */
    public void onChangeAccClick(View view) {
        Log.d(LOG_TAG, "onChangeAccClick", 3);
        Utils.sendStatistic(mTracker, "Account Change", "Click Change", null, 1);
        GoogleHelper.getInstance().dlgSelectGoogleAcc(BillingActivity.this, onClickListener);
    }

    /**
     * Closes the screen without any further billing work.
     */
    public void onCancelClick(View view) {
        finish();
    }

    /**
     * Shows or hides the progress bar and disables the buy button while waiting, so that a second
     * purchase cannot start during the first.
     */
    public void setWaitScreen(boolean bWait) {
        Log.d(LOG_TAG, "setWaitScreen " + bWait, 3);
        waitProgressBar.setVisibility(bWait? View.VISIBLE:View.GONE);
        findViewById(R.id.BuyBtn).setEnabled(!bWait);
    }

    // Reads the "sku" field of an Amazon purchase result; "" when missing or not valid JSON
    private String getSkuFromAmazonPurchaseResult(String resJson) {
        // optString returns an empty string when "sku" is absent, and the empty check keeps the
        // result "" in that case too.
        String res;

        try {
            JSONObject obj = new JSONObject(resJson);
            res = obj.optString("sku");
            if (TextUtils.isEmpty(res))
                res ="";

        } catch (JSONException e) {
            Log.e(LOG_TAG, "getSkuFromAmazonPurchaseResult sku Error" + e.getMessage());
            res = "";
        }
        return res;
    }

    // Registers the Amazon purchasing listener and handles purchase results
    private void setupAmazonIAPOnCreate() {
        // The callback reports each Amazon purchase outcome. Only SUCCESSFUL changes any state,
        // and the other outcomes only pick a toast text.
        Log.d(LOG_TAG, "setupAmazonIAPOnCreate", 3);

        AmazonIapManager.AmazonIapManagerCallbackListener amazonIapManagerCallbackListener = new AmazonIapManager.AmazonIapManagerCallbackListener(){
            @Override
            public void callback(AmazonIapManager.PurchaseResult purchaseResult, String res) {
                Log.d(LOG_TAG, "amazon purchase callback: " + purchaseResult + "  result = " + res,3);
                setWaitScreen(false);

                boolean isShow = true;
                String msg="";

                switch (purchaseResult) {

                    case SUCCESSFUL: // complete purchase
                        try {
                            // An empty SKU throws a message that the catch shows as the toast.
                            // isShow is cleared only after this check, so only a purchase that
                            // passes it stays silent.
                            String sku = getSkuFromAmazonPurchaseResult(res);

                            if (TextUtils.isEmpty(sku))
                                throw new Exception(getString(R.string.toast_amazon_sku_empty));

                            isShow = false;

                            // Bought decides whether the SKU counts as a purchase. Only then are
                            // the event sent, the screen redrawn and a sync started.
                            if (Billing.getBillingPtr().Bought(sku)) {
                                Utils.sendStatistic(mTracker, "Buy", "Amazon", null, 1L);
                                Update();
                                doSync();
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "amazon purchase callback: " + e.getMessage());
                            msg = e.getMessage();
                        }
                        break;
                    case ALREADY_PURCHASED:
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "ALREADY PURCHASED");
                        break;

                    case INVALID_SKU:
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "INVALID SKU");
                        break;

                    case FAILED:
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "FAILED");
                        break;

                    case NOT_SUPPORTED:
                        msg = String.format(getString(R.string.toast_amazon_purchase_unsuccessful), "NOT SUPPORTED");
                        break;
                    // LEFT_EVENT shows no toast and changes nothing else.
                    case LEFT_EVENT:
                        isShow = false;
                        break;
                }

                if (isShow)
                    Toast.makeText(BillingActivity.this, msg, Toast.LENGTH_LONG).show();
            }
        };

        // The manager wraps the callback, and the listener registered with PurchasingService feeds
        // it. The application context is used so the registration is not tied to this activity's
        // context.
        AmazonIapManager amazonIapManager = new AmazonIapManager(this,amazonIapManagerCallbackListener);

        final AmazonPurchasingListener purchasingListener = new AmazonPurchasingListener(amazonIapManager);

        PurchasingService.registerListener(this.getApplicationContext(), purchasingListener);

        Log.d(LOG_TAG, "IS_SANDBOX_MODE:" + PurchasingService.IS_SANDBOX_MODE, 3);
    }

    /**
     * Sync result listener created in onCreate. doSync and doSyncChangeUser pass it to
     * Billing.sync, so it is null if either runs before onCreate has set it.
     */
    Billing.GetResultSyncListener getResSync;

    /**
     * Sync after an account change. It acts only with billing type "0", and unlike doSync it has
     * no socket fallback for other billing types.
     */
    private void doSyncChangeUser() {
        String billing=CrmData.getBillingType();

        Log.d(LOG_TAG, "doSyncChangeUser billing: " + billing, 3);

        if ("0".equalsIgnoreCase(billing)) {
            if (Billing.getBillingPtr().sync(this, getResSync)) {
                // Records when this sync started under "tm_last_rcgn_click". The total count shows
                // "?" until getResSync calls Update.
                Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
                setWaitScreen(true);
                ((TextView) findViewById(R.id.totalCount)).setText("?"); // Loading...
            }
        }
    }

    /**
     * Refreshes the counts. Billing type "0" uses the local Billing sync, and only if that sync
     * starts are the time saved, the spinner shown and the total set to "?". Any other billing
     * type asks the server with request "122" and "universal_key".
     */
    private void doSync() {
        String billing=CrmData.getBillingType();

        Log.d(LOG_TAG, "doSync billing: " + billing, 3);

        if ("0".equalsIgnoreCase(billing)) {
            if (Billing.getBillingPtr().sync(this, getResSync)) {
                Crm.savePrefsByKey(this, "tm_last_rcgn_click", Calendar.getInstance().getTimeInMillis());
                setWaitScreen(true);
                ((TextView) findViewById(R.id.totalCount)).setText("?"); // Loading...
            }
        }
        else
        {
            if (Utils.isSocketRequestAccess(this))
                startSocketRequest("122","universal_key");
        }
    }

    // *** Billing
    // The helper object
    IabHelper mHelper;

    // Request code of the purchase flow
    static final int RC_REQUEST = 10001;

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Finishes any purchase that is still owned. It checks the first 5 personal SKUs or the
        // first 4 corporate SKUs and consumes the first one found, then returns. So at most one
        // purchase is consumed per query, and the consume listener does the redraw in that case.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(LOG_TAG, "QueryInventoryFinishedListener; Query inventory finished.", 3);

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) {
                Log.e(LOG_TAG, "QueryInventoryFinishedListener; Billing - QueryInventoryFinished; mHelper: " + mHelper);
                return;
            }
            // Is it a failure?
            if (result.isFailure()) {
                Log.e(LOG_TAG, "QueryInventoryFinishedListener; Billing - QueryInventoryFinished; result.isFailure()");
                return;
            }

            Log.d(LOG_TAG, "QueryInventoryFinishedListener; Query inventory was successful.", 3);

            String[] skuArr=Billing.skusBiz;
            // These counts must not be larger than the lengths of Billing.skusBiz and
            // Billing.skusCorp, because the loop indexes the arrays up to them.
            int skuCount = 5;
            if (Crm.isBillingCorpPricePage(BillingActivity.this)) {
                skuArr = Billing.skusCorp;
                skuCount = 4;
            }

            Log.d(LOG_TAG, "QueryInventoryFinishedListener; QueryInventoryFinishedListener; Billing.skuCount: " + skuCount, 2);
            for (int i = 0; i < skuCount; i++) {
                Purchase purchase = inventory.getPurchase(skuArr[i]);

                if (purchase != null && verifyDeveloperPayload(purchase)) {
                    mHelper.consumeAsync(inventory.getPurchase(skuArr[i]), mConsumeFinishedListener);
                    return;
                }
            }

            Update();
            setWaitScreen(false);
            Log.d(LOG_TAG, "QueryInventoryFinishedListener; Initial inventory query finished; enabling main UI.");
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // Checks a finished Google purchase. Failure, a missing helper or a rejected payload stops
        // here, and the SKU must belong to the open price page before the purchase is consumed.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Purchase finished: " + result + ", purchase: " + purchase, 3);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Billing - onIabPurchaseFinished; mHelper: " + mHelper, 2);
                return;
            }

            if (result.isFailure()) {
                setWaitScreen(false);
                Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Billing - QueryInventoryFinished; result.isFailure()", 2);
                return;
            }

            if (!verifyDeveloperPayload(purchase)) {
                Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Billing - QueryInventoryFinished; !verifyDeveloperPayload(purchase)", 2);
                setWaitScreen(false);
                return;
            }

            Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Purchase successful.");
            boolean bFind = false;

            String[] skuArr=Billing.skusBiz;
            int skuCount = 5;
            if (Crm.isBillingCorpPricePage(BillingActivity.this)) {
                skuArr = Billing.skusCorp;
                skuCount = 4;
            }

            // The SKU is matched ignoring case against the current page's list. For example, a
            // personal SKU bought while the corporate page is open is not found and is not
            // consumed here.
            for (int i = 0; i < skuCount; i++) {
                if (purchase.getSku().equalsIgnoreCase(skuArr[i])) {
                    bFind = true;
                    break;
                }
            }

            if (bFind) {
                Log.d("BillingActivity", "OnIabPurchaseFinishedListener; Purchase is recognishen.");
                mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } else {
                Log.e("BillingActivity", "OnIabPurchaseFinishedListener; Error. Wrong SKU.");
                Update();
                setWaitScreen(false);
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        // After consumption succeeds the purchase is credited. It is reported to the server
        // through the corporate key path or the personal path, and the counts are refreshed.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d("BillingActivity", "Consumption finished. Purchase: " + purchase + ", result: " + result, 3);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) {
                Log.e("BillingActivity", "OnConsumeFinishedListener; mHelper == null");
                return;
            }

            if (result.isSuccess()) {
                Log.d("BillingActivity", "OnConsumeFinishedListener; Billing - onConsumeFinished; isSuccess! purchase.getSku() - " + purchase.getSku(), 2);

                // Loads the SKU details with a blocking inventory query and checks the description
                // with analizSku. Any failure is logged and logs are sent, but crediting below
                // still goes ahead.
                try {
                    List<String> l = new ArrayList<>();
                    l.add(purchase.getSku());
                    Billing.skuDetails = mHelper.queryInventory(true, l).getSkuDetails(purchase.getSku());
                    analizSku(Billing.skuDetails);
                }
                catch (Exception e)
                {
                    Log.e("BillingActivity", "OnConsumeFinishedListener; inventory  error "+e.getMessage());
                    Log.sendLogsToAmazon(BillingActivity.this,"p_exc");
                }

                // Only a SKU that Bought accepts is credited and reported. Otherwise only an error
                // is logged.
                if (Billing.getBillingPtr().Bought(purchase.getSku())) {
                    Utils.sendStatistic(mTracker, "Buy", "Google", null, 1);
                    googleanalitycPurchase(purchase);
                    Update();
                    setWaitScreen(true);

                    int cnt = 0;

                    // On the corporate page the count comes from skusCorpValues at the index of
                    // the matching SKU; a match at index 2, for example, gives skusCorpValues[2].
                    // Without a match cnt stays 0. An existing key gets the purchase added to it,
                    // and anyone else gets a new key request.
                    if (Crm.isBillingCorpPricePage(BillingActivity.this)) {

                        for (int i = 0; i < 4; i++)
                            if (purchase.getSku().equalsIgnoreCase(Billing.skusCorp[i])) {
                                cnt = Billing.skusCorpValues[i];
                                break;
                            }

                        if (Crm.isCorporateUser(BillingActivity.this))
                            putPurchaseToSocket(cnt, purchase.getOrderId(),Billing.skuDetails.getSku(), Crm.getCorporateKey(BillingActivity.this));
                        else
                            getCorpKey(GoogleHelper.getInstance().getEmailAccount().toLowerCase(), cnt, purchase.getOrderId(),Billing.skuDetails.getSku());
                    } else {
                        // On the personal page the count comes from Billing. Billing type "0"
                        // syncs locally, and any other type transfers the purchase file. Both then
                        // report the purchase with an empty key, which putPurchaseToSocket turns
                        // into "universal_key".
                        cnt = Billing.getBuyCount();

                        if("0".equalsIgnoreCase(CrmData.getBillingType())) {
                            doSync();
                        }
                        else
                        {
                            Billing.getBillingPtr().anazonTransferPurchaseFile();
                        }

                        putPurchaseToSocket(cnt, purchase.getOrderId(),Billing.skuDetails.getSku(), "");
                    }
                } else {
                    Log.e("BillingActivity", "OnConsumeFinishedListener; Error while consuming: " + result);
                }

                // This follows setWaitScreen(true) above, so the spinner is hidden straight away.
                // Any socket request started above then shows it again through onUpdate.
                Update();
                setWaitScreen(false);
                Log.d("BillingActivity", "OnConsumeFinishedListener; End consumption flow.");
            }
        }
    };

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    protected void onDestroy() {
        // Cancels the polling timer and disposes the helper. Setting mHelper to null makes any
        // billing callback that arrives later return early, and an exception from dispose still
        // leaves mHelper null.
        super.onDestroy();
        //cancel running countTimer
        try {
            if (cdTimer != null)
                cdTimer.cancel();
        } catch (Exception e) {}

        Log.d(LOG_TAG, "Destroying helper.", 3);

        try {
            if (mHelper != null) {
                mHelper.dispose();
                mHelper = null;
            }
        } catch (Exception e) {
            mHelper = null;
        }
    }

    /** Logs whether the developer payload of a purchase matches the saved one; the purchase is always accepted. */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();
        // The saved payload is the random string that onBuyClick stores under "dev_payld" before
        // launching the purchase.
        String ourPayload = Crm.getPrefsByKey(BillingActivity.this, "dev_payld");

        if (ourPayload.equalsIgnoreCase(payload)) {
            Log.d("BillingActivity", "vDevPay good", 3);
        }
        else
        {
            Log.e("BillingActivity", "vDevPay fail");
        }
        return true;
    }

    /* Helper method to handle responses from puchase */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Google purchase flow returns through this method with RC_REQUEST. It must reach
        // mHelper.handleActivityResult, or mPurchaseFinishedListener is never called. Results the
        // helper does not handle go to the superclass.
        Log.d("BillingActivity", "onActivityResult(" + requestCode + "," + resultCode + "," + data, 2);

        // Pass on the activity result to the helper for handling
        if (mHelper == null) {
            Log.d("BillingActivity", "onActivityResult; mHelper == null", 2);
            return;
        }

        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            Log.d("BillingActivity", "onActivityResult; !mHelper.handleActivityResult(requestCode, resultCode, data)", 2);
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            Log.d("BillingActivity", "onActivityResult; handled by IABUtil.", 2);
        }
    }

    /**
     * Sends a Google Analytics purchase hit for the consumed SKU, using Billing.skuDetails for the
     * id and title, and the order id as the transaction id. Any failure, such as missing details,
     * is only logged.
     */
    private void googleanalitycPurchase(Purchase purchase) {
        Product product;

        try {
            product = new Product()
                    .setId(Billing.skuDetails.getSku())
                    .setName(Billing.skuDetails.getTitle())
                    .setCategory(Crm.getTypeCrmFromSet(this).toLowerCase())
                    .setBrand("BCR")
                    .setQuantity(1);

            ProductAction productAction = new ProductAction("purchase")
                    .setTransactionId(purchase.getOrderId())
                    .setTransactionAffiliation("Google Store");

            HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                    .addProduct(product)
                    .setProductAction(productAction);

            mTracker.send(builder.build());
        } catch (Exception e) {
            Log.e("BillingActivity", "googleanalitycPurchase E: " + e.getMessage());
        }
    }

    /**
     * Sanity check on the bought SKU's details. It throws unless the description contains one of
     * two expected phrases, and its only caller here catches the exception and logs it.
     */
    private void analizSku(SkuDetails sku) {
        if (sku == null)
            throw new RuntimeException("E: aSku sku == null");

        String descr = sku.getDescription();

        if (TextUtils.isEmpty(descr))
            throw new RuntimeException("E: aSku d is emp");

        if (descr.indexOf("recognitions of business cards. Doesn") != -1 || descr.indexOf("business cards per year.") != -1) {

        } else {
            throw new RuntimeException("E: aSku is wrong");
        }
    }

    /**
     * Asks the server for a corporate key already linked to the account email. The "sck" reply
     * puts the key into the field and storage.
     */
    public void onKeySeekClick(View view) {
        Log.d(LOG_TAG, "onKeySeekClick;");

        if (Utils.isSocketRequestAccess(this)) {
            String email = GoogleHelper.getInstance().getEmailAccount().toLowerCase();

            if (!TextUtils.isEmpty(email)) {
                startSocketRequest("sck", String.format("email=%s", email));
                Log.d(LOG_TAG, "onKeySeekClick; email - " + email, 5);
            }

        }
    }

    /**
     * The key button toggles. A corporate user is deactivated: the values are cleared, the field
     * is emptied and the stored key is removed. Anyone else has the typed key checked with request
     * "122", and the reply saves it when its key value is 10 or more.
     */
    public void onKeyChangeClick(View view) {
        boolean bDeactivate = Crm.isCorporateUser(BillingActivity.this);
        Log.d("BillingActivity", "onKeyChangeClick; Deactivate - "+bDeactivate);

        if (bDeactivate) {
            clearCorpVariable();
            ((EditText) findViewById(R.id.key)).setText("");
            Update();
            Crm.saveCorporateKey(this,"");
            Update();
            setWaitScreen(false);
        }
        else {
                    // Surrounding spaces are trimmed before the empty check, so a key of only
                    // spaces counts as empty.
                    String key = ((EditText) findViewById(R.id.key)).getText().toString().trim();

                    if (TextUtils.isEmpty(key)) {
                        String msg = getString(R.string.corporate_key) + " " + getString(R.string.is_enmpty);
                        Toast.makeText(BillingActivity.this, msg, Toast.LENGTH_SHORT).show();

                    } else {
                        if (!Utils.isOnline(BillingActivity.this)) {
                            Utils.ShowInforamtionAlterDialog(BillingActivity.this, R.string.warning, R.string.no_internet);
                        } else if (Utils.isSocketRequestAccess(BillingActivity.this)){
                            // get info about expire key
                            startSocketRequest("122", key);
                        }
                    }
        }
    }

    /**
     * Credits a corporate purchase. A user who already has a key gets the count added through
     * "pup". Anyone else gets a "gck" request that creates a key. For example, email a@b with
     * total 10 sends "email=a@b\ntotal=10\npool=...\ncrm=...\ndescr=...\norder=...\n".
     */
    public void getCorpKey(String email, int total, String textOrder, String textDescr) {
        if (Crm.isCorporateUser(this)) {
            String cKey = Crm.getCorporateKey(this);
            putPurchaseToSocket(total,textOrder,textDescr,cKey);
        }
        else {
            Log.d(LOG_TAG, String.format("getCorpKey; email - %s", email));
            String pool="";

            try {
                // If the identity id cannot be read, pool is sent empty and the request still goes
                // out.
                pool=AmazonUtil.getIdentityId(this);
            } catch (Exception e) {}

            // create corp key
            String param = String.format("email=%s\ntotal=%d\n", email, total);
            param = String.format("%spool=%s\ncrm=%s\ndescr=%s\norder=%s\n", param, pool, Crm.getTypeOfCrm(this), textDescr, textOrder);

            if (Utils.isSocketRequestAccess(this))
                startSocketRequest("gck", param);
        }
    }

    /**
     * Reports a purchase to the server with the account, identity pool, count, CRM type,
     * description, order and billing type. An empty key is sent as "universal_key", which marks a
     * personal purchase.
     */
    public void putPurchaseToSocket(int total , String textOrder, String textDescr, String cKey) {
        Log.d(LOG_TAG, String.format("putPurchaseToSocket; count - " + total));

        String param = String.format("email=%s\npool=%s\ntotal=%d\ncrm=%s\ndescr=%s\norder=%s\nbilling=%s", googleHelper.getEmailAccount().toLowerCase(), AmazonUtil.getIdentityId(this), total, Crm.getTypeCrmFromSet(this), textDescr, textOrder,CrmData.getBillingType());
        param += "\nkey="+(TextUtils.isEmpty(cKey)?"universal_key":cKey)+"\n";
        if (Utils.isSocketRequestAccess(this))
            startSocketRequest("pup", param);
    }

    /**
     * Opens an email holding the corporate key and usage notes. The recipient is left empty for
     * the user to fill in.
     */
    public void onKeyShareClick(View view) {
        Log.d(LOG_TAG, "onKeyShareClick ",3);
        Log.sendSuggestionsByEmail(BillingActivity.this, "", getString(R.string.corporate_key_share_subj), getString(R.string.corporate_key_share_body) + "  " + Crm.getCorporateKey(BillingActivity.this) + getString(R.string.explain_about_corp_key_use));
    }

    /**
     * Starts a purchase of the selected SKU. Corporate users are refused, and an account token is
     * required. Amazon builds also need all three Amazon answers. Google builds save a random
     * payload first and launch the flow with RC_REQUEST.
     */
    public void onBuyClick(View view) {
        if (Crm.isCorporateUser(this)) {
           Toast.makeText(this, R.string.deny_personal_purchase_for_corporate_user,Toast.LENGTH_LONG).show();
        } else {
            String sku=getSelectedSku();
            Log.d(LOG_TAG, "onBuyClick sku = " + sku, 3);
            Utils.sendStatistic(mTracker, "Buy", "Buy Click", null, 1);

            if (TextUtils.isEmpty(GoogleHelper.getInstance().getTokenMail())) {
                Log.e(LOG_TAG, "onBuyClick: tokenMail is Empty!!");
                Toast.makeText(BillingActivity.this, R.string.google_helper_error, Toast.LENGTH_SHORT).show();
            } else {
                if (GlobalVariables.isAmazonApk) { // Amazon

                    // Check are all request passed
                    if(!isAmazonProductData || !isAmazonGetUser || !isAmazonUpdatesResponse) {
                        // Show Error message
                        Log.e("BillingActivity", String.format("Amazon purchase dont lunch. ProdData - %b, GetUser - %b, UpdResp - %b", isAmazonProductData, isAmazonGetUser, isAmazonUpdatesResponse), 3);
                        Toast.makeText(BillingActivity.this, R.string.toast_amazon_purchase_unavialable, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // The Amazon result comes later through the callback registered in
                    // setupAmazonIAPOnCreate, which hides the progress bar shown here.
                    final RequestId requestId = PurchasingService.purchase(sku);
                    setWaitScreen(true);
                    Log.d("BillingActivity", "RequestId  = " + requestId);
                } else { // Google

                    // random payload, saved for the later check in verifyDeveloperPayload()
                    String payload = Utils.randomDigitStr(10);
                    Crm.savePrefsByKey(this,"dev_payld",payload);
                    mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, payload);
                }
            }
        }
    }

    /**
     * Index of the checked button within the radio group of the open price page. It returns -1
     * when no button is checked, since the lookup then gives no view.
     */
    public int getSelectedSkuIndex() {

        RadioGroup radioGroup;

        if (Crm.isBillingCorpPricePage(this)) {
            radioGroup = (RadioGroup)findViewById(R.id.corpCardsGroup);
        } else {
            radioGroup = (RadioGroup)findViewById(R.id.bizcardsGroup);
        }

        return radioGroup.indexOfChild(findViewById(radioGroup.getCheckedRadioButtonId()));
    }

    /**
     * Maps the checked index to a SKU. The radio buttons must be in the same order as
     * Billing.skusBiz or Billing.skusCorp.
     */
    public String getSelectedSku() {
        String[] skuA = Billing.skusBiz;

        Log.d("BillingActivity", "getSelectedSku isBillingCorpPricePage = "+ Crm.isBillingCorpPricePage(this),3);

        if (Crm.isBillingCorpPricePage(this)) {
            skuA = Billing.skusCorp;
        }

        return skuA[getSelectedSkuIndex()];
    }

    /**
     * Redraws the counts for the current tab. The corporate tab shows the key button text, the
     * used counts and the key details from the corporate* fields. The personal tab shows total
     * minus used plus any extra count, and polls while the Billing counts are still unknown.
     */
    public void Update() {
        Crm.getCorporateKey(this);
        String bText = getString(R.string.activate);
        int usedCount = -1;

        // On the corporate tab the seek button is hidden once a key is active, and the share
        // button and totals appear only when a total is known or the user owns the key.
        if (!thisPersonalPage) { // Corp cnt update !!!!
            if (Crm.isCorporateUser(this)) {
                bText = getString(R.string.deactivate);
                ((Button) findViewById(R.id.btnKeySeek)).setVisibility(View.GONE);
            } else {
                ((Button) findViewById(R.id.btnKeySeek)).setVisibility(View.VISIBLE);
            }

            usedCount = corporativeUserUsed;

            if (usedCount > 0) {
                findViewById(R.id.corpUsedTitle).setVisibility(View.VISIBLE);
            }
            else
                findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);

            if (corporativeTotal > 0 || corporativeKeyOwner) {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.VISIBLE);
                findViewById(R.id.btnKeyShare).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.usedAllCount)).setText("" + (corporativeAllUsed >= 0 ? corporativeAllUsed : 0));
                ((TextView) findViewById(R.id.totalCorpCount)).setText("" + corporativeTotal);
                ((TextView) findViewById(R.id.expireCorpKey)).setText(corporativeKeyExpire);

            } else {
                findViewById(R.id.corpUsedAllTitle).setVisibility(View.GONE);
                findViewById(R.id.btnKeyShare).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.corpUsedTitle).setVisibility(View.GONE);

            if (Billing.getBillingPtr().getTotalCount() < 0 || Billing.getBillingPtr().getUsedCount() < 0) {
                // counts are not known yet: poll until they arrive
                cdTimer = new CountDownTimer(60000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (Billing.getBillingPtr().getTotalCount() >= 0 && (!isSocketRequestRunning || "0".equalsIgnoreCase(CrmData.getBillingType()))) {
                            Log.i(LOG_TAG, "CountDownTimer onTick cancel", 1);
                            this.cancel();

                            setWaitScreen(false);
                            Update();
                        } else {
                            setWaitScreen(true);
                            Log.i(LOG_TAG, String.format("CountDownTimer onTick bil %d reqRuning:  %s  bType - %s ", Billing.getBillingPtr().getTotalCount(), isSocketRequestRunning,CrmData.getBillingType()), 1);
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();

                // Starts loading the counts the timer waits for. It is skipped when there is no
                // googleHelper, and the method returns before drawing any personal numbers.
                if (googleHelper != null)
                    doSync();
                return;
            }

            // Remaining count: for example, a total of 50 with 12 used shows 38, and a negative
            // result is shown as 0. When Utils.getHalyavaCount gives 3, the text becomes "38 + 3".
            int totalCount = (int) (Billing.getBillingPtr().getTotalCount()-Billing.getBillingPtr().getUsedCount());

            if (totalCount < 0)
                totalCount = 0;

            String halyava = "";

            if (Utils.getHalyavaCount(this) > 0)
                halyava = " + " + Utils.getHalyavaCount(this);

            ((TextView) findViewById(R.id.totalCount)).setText(String.format("%d%s", totalCount, halyava));
        }

        ((Button) findViewById(R.id.btnKeyChange)).setText(bText);
        ((TextView) findViewById(R.id.usedCount)).setText("" + usedCount);

        // A corporate user whose used count is still unknown sees 0 instead of -1.
        if (Crm.isCorporateUser(this)) {
            if (usedCount < 0) {
                ((TextView) findViewById(R.id.usedCount)).setText("0");
            }
        }
    }

    /**
     * Resets the corporate values to 0 and empty rather than -1, so after deactivation or an
     * account change Update shows zeros and not the unknown state.
     */
    private void clearCorpVariable() {
        corporativeTotal = 0;
        corporativeKeyOwner = false;
        corporativeAllUsed = 0;
        corporativeUserUsed = 0;
        corporativeKeyExpire = "";
    }
}
