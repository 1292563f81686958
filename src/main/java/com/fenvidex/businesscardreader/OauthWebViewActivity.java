package com.fenvidex.businesscardreader;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthWebViewActivity extends BaseActivity {
    private static final String LOG_TAG = "OauthWebViewActivity";
    public static final String typeCrm = "tpCRM";
    /**
     * Static fields keep whatever the last onCreate set; the URL builders and postAccessCode read
     * them, so they must be set before refresh runs.
     */
    private static String AUTHORIZE_PATH ="";
    private static String TOKEN_PATH = "";
    private static String REDIRECT_URI = "https://localhost/oauth/";
    private static String CLIENT_ID = "";
    private static String CLIENT_SECRET = "";
    private static String crm = "";
    private final String NIMBLE = "nimblecrm";
    private final String HUBSPOT = "hubspotcrm";
    private final String INFUSIONSOFT = "infusioncrm";
    private WebView webview;
    private String accessCode = null;
    private Button refreshBtn = null;
    private ProgressBar waitProgressBar = null;
   /**
    * Set by onReceivedError so that onPageFinished does not show the page over the refresh button;
    * refresh resets it.
    */
   private Boolean WebErorr = false;
    private String redirectUri = "";
    /**
     * Set when the extra is missing or unknown; onCreate returns before any view is set up, and
     * onResume then finishes the activity.
     */
    boolean bNeedDestroy = false;
    public static final String USER_AGENT_FAKE = "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/41.0.2228.0 Safari/537.36";
    private String hubspotAccountEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.oauth_web_login);
        try {
            // determine crm type
            crm = getIntent().getStringExtra(typeCrm);
            // A null extra makes the switch throw NullPointerException; it is caught below just
            // like an unknown type.
            switch (crm) {
                case NIMBLE:
                    AUTHORIZE_PATH = "https://api.nimble.com/oauth/authorize";
                    TOKEN_PATH = "https://api.nimble.com/oauth/token";
                    REDIRECT_URI = "http://localhost/oauth/";
                    CLIENT_ID = "YOUR_NIMBLE_CLIENT_ID";
                    CLIENT_SECRET = "YOUR_NIMBLE_CLIENT_SECRET";
                    break;
                case HUBSPOT:
                    AUTHORIZE_PATH = "https://app.hubspot.com/oauth/authorize";
                    TOKEN_PATH = "https://api.hubapi.com/oauth/v1/token";
                    CLIENT_ID = "YOUR_HUBSPOT_CLIENT_ID";
                    CLIENT_SECRET = "YOUR_HUBSPOT_CLIENT_SECRET";
                    REDIRECT_URI = "https://localhost/auth";
                    break;
                case INFUSIONSOFT:
                    AUTHORIZE_PATH = "https://signin.infusionsoft.com/app/oauth/authorize";
                    TOKEN_PATH = "https://api.infusionsoft.com/token";
                    CLIENT_ID = "YOUR_INFUSIONSOFT_CLIENT_ID";
                    CLIENT_SECRET = "YOUR_INFUSIONSOFT_CLIENT_SECRET";
                    REDIRECT_URI = "https://localhost/oauth";
                    break;
                default:
                    throw new RuntimeException("Unkn type crm!");
            }
        }
        catch (Exception e){
            Log.e(LOG_TAG, "onCreate getIntent E: " + e.getMessage());
            bNeedDestroy = true;
            return;
        }
        refreshBtn = (Button) findViewById(R.id.refreshBtn);
        waitProgressBar = (ProgressBar) findViewById(R.id.progressBarEdit);
        webview = (WebView) findViewById(R.id.LoginWebView);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setAppCacheEnabled(false);
        webview.clearCache(true);
        // This check uses Crm.getTypeOfCrm, not the crm field taken from the intent.
        if(HUBSPOT.equalsIgnoreCase(Crm.getTypeOfCrm(this))){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webview.getSettings().setUserAgentString(USER_AGENT_FAKE);
            }
        }

        // catches the page source, the hubspot account email and the oauth redirect
        webview.setWebViewClient(new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("source://")) {
                String source;
                try {
                    source = URLDecoder.decode(url, "UTF-8").substring(9);
                    sourceReceived(source);
                } catch (UnsupportedEncodingException e) {
                    Log.e(LOG_TAG, "shouldOverrideUrlLoading E1:" + e.getMessage());
                }
                return true;
            } else {

                Uri uri = Uri.parse(url);

                if (HUBSPOT.equalsIgnoreCase(crm)) {
                    String domain = uri.getHost();
                    domain = domain == null ? "" : domain.startsWith("www.") ? domain.substring(4) : domain;
                    if (domain.equals("app.getsidekick.com") && uri.getQuery() != null) {
                            // getQuery() gives null when the URL has no query; such URLs are
                            // skipped.
                            String[] query = uri.getQuery().split("&");
                            for (String str: query) {
                                // With limit -1, "e=" splits to ["e", ""], so index 1 holds an
                                // empty value rather than being absent.
                                String key = str.split("=", -1)[0];
                                if (key.equals("e")) {
                                    hubspotAccountEmail = str.split("=", -1)[1];
                                    Log.d(LOG_TAG, "setWebViewClient hubspot email: " + hubspotAccountEmail);
                                }
                        }
                    }
                }

                redirectUri = String.format(REDIRECT_URI, uri.getAuthority());
                Log.d(LOG_TAG, "shouldOverrideUrlLoading " + ((Utils.isDebugMode(  OauthWebViewActivity.this)) ? url : ""));
                // The redirect navigation carries the authorization code; returning false still
                // lets the WebView load it.
                if (url.startsWith(redirectUri)) {
                    try {
                        // With no code parameter, getQueryParameters gives an empty list, get(0)
                        // throws, and the activity finishes.
                        accessCode = extractAccessCode(url);
                        Log.d(LOG_TAG, "accessCode received");
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "shouldOverrideUrlLoading E: " + e.getMessage());
                        finish();
                        return false;
                    }
                    // An empty code starts no token exchange, and the page simply keeps loading.
                    if (!TextUtils.isEmpty(accessCode)) {
                        (new postAccessCode(accessCode)).execute();

                    }

                }
                 return false;
                }
            }

            @Override
            public void onReceivedLoginRequest(WebView view, String realm, String account,
                                               String args) {
                Log.d(LOG_TAG, "onReceivedLoginRequest: " + args);
                Log.e(LOG_TAG, String.format("onReceivedLoginRequest: err - %s; %s", realm, account));
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e(LOG_TAG, String.format("onReceivedError errorCode %d - %s - %s", errorCode, description, failingUrl));
                // After a load error, only the refresh button is shown.
                WebErorr = true;
                update(false, true, false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
               super.onPageStarted(view, url, favicon);
                Log.d(LOG_TAG, "onPageStarted " + url);
             }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(LOG_TAG, "onPageFinished " + url);
                // The page source is fetched only for this login URL.
                if(url.startsWith("https://app.hubspot.com/login/?login")){
                    viewSource();
                }
                if (!WebErorr) {
                     update(true, false, false);
                }
            }

       });
       refresh();
    }

    public void viewSource() {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.loadUrl( "javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);");
    }

    private void sourceReceived(String source) {
        // If the page contains this text, -1 is stored under "hbsp_tp_auth" and the activity
        // closes.
        if (source.contains("Let's get fresh.")){
            Log.d(LOG_TAG, "sourceReceived OLD default browser version!!!!", 1);
            Crm.savePrefsByKey(this, "hbsp_tp_auth", -1);
            finish();
        }
   }

    public void showSuccessMessage() {
       Toast.makeText(this, getString(R.string.intro_crm_connected_success_msg), Toast.LENGTH_LONG).show();
    }

    /**
     * Shows only the progress bar until onPageFinished or onReceivedError calls update again.
     */
    public void refresh(){
        Log.d(LOG_TAG, "refresh");
        WebErorr = false;
        update(false, false, true);
        String sUrl = returnAuthorizationRequestUri() ;
        Log.d(LOG_TAG, "refresh() url ");
        webview.loadUrl(sUrl);
    }

    /**
     * The WebView is made INVISIBLE and keeps its layout space, while the button and progress bar
     * are set to GONE.
     */
    public void update(Boolean bShowWeb, Boolean bShowRefreshBtn, Boolean bShowProgress) {
        Log.d(LOG_TAG, "update");
        try {
            webview.setVisibility((bShowWeb) ? View.VISIBLE : View.INVISIBLE);
            refreshBtn.setVisibility((bShowRefreshBtn) ? View.VISIBLE : View.GONE);
            waitProgressBar.setVisibility((bShowProgress) ? View.VISIBLE : View.GONE);
        } catch (Exception e){
            Log.e(LOG_TAG, "update E " + e.getMessage());
        }
    }

    private String extractFromUrl(String url, String urlParameter) {
            Uri uri = Uri.parse(url);
            Log.d(LOG_TAG, "extractFromUrl " + urlParameter);
            // Returns the first value of the code query parameter; if the list is empty, get(0)
            // throws and the exception reaches extractAccessCode's caller.
            List<String> list = uri.getQueryParameters("code");
            return list.get(0);
    }

    private String extractAccessCode(String url) throws Exception  {
        return URLDecoder.decode(extractFromUrl(url,"code"),"UTF-8");
    }

    /**
     * Builds the authorization URL, for example
     * AUTHORIZE_PATH?response_type=code&client_id=...&redirect_uri=... for NIMBLE. The values are
     * appended without URL encoding, and an unknown type yields "".
     */
    private String returnAuthorizationRequestUri(){
        StringBuilder sb = new StringBuilder();
        switch (crm) {
            case NIMBLE:
                sb.append(AUTHORIZE_PATH);
                sb.append("?response_type=code");
                sb.append("&client_id=" + CLIENT_ID);
                sb.append("&redirect_uri=" + REDIRECT_URI);
                break;
            case HUBSPOT:
                sb.append(AUTHORIZE_PATH);
                sb.append("?scope=contacts%20files");
                sb.append("&client_id=" + CLIENT_ID);
                sb.append("&redirect_uri=" + REDIRECT_URI);
                break;
            case INFUSIONSOFT:
                sb.append(AUTHORIZE_PATH);
                sb.append("?response_type=code");
                sb.append("&scope=full");
                sb.append("&client_id=" + CLIENT_ID);
                sb.append("&redirect_uri=" + REDIRECT_URI);
                break;
            default:
        }
        return sb.toString();
    }

    private String returnTokenRequestUri(String code){
        StringBuilder sb = new StringBuilder();
        switch (crm) {
            case NIMBLE:
            case HUBSPOT:
            case INFUSIONSOFT:
                sb.append(TOKEN_PATH);
                sb.append("?grant_type=authorization_code");
                sb.append("&client_id=" + CLIENT_ID);
                sb.append("&redirect_uri=" + REDIRECT_URI);
                sb.append("&code=" + code);
                sb.append("&client_secret=" + CLIENT_SECRET);
                break;
            default:
        }
        return sb.toString();
    }
    /**
     * A failure while hiding the keyboard is only logged and does not stop finish.
     */
    public void onSkipClick(View view) {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "onSkipClick; E: " + e.getMessage());
        }
        finish();
    }

    public void onRefreshClick(View view) {
       refresh();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume ");
        super.onResume();
        if (bNeedDestroy)
            finish();
    }

    @Override
    public void onBackPressed() {
        Log.d(LOG_TAG, "onBackPressed");
        finish();
    }

    /**
     * Trades the authorization code for tokens: doInBackground does the POST off the main thread,
     * and onPostExecute saves the result on the main thread.
     */
    class postAccessCode extends AsyncTask<Void, Void, String>
    {
        String accessCode;

        public postAccessCode(String accessCode) {
            this.accessCode = accessCode;
        }

        /**
         * History, form data and cache are cleared before loading, so the page loaded next starts
         * without stored state.
         */
        public void webviewLoadURL(String url){
            if (CrmData.isDebugMode())
                Log.d("app", "now loading " + url);

            webview.clearHistory();
            webview.clearFormData();
            webview.clearCache(true);
            webview.loadUrl(url);
        }

        @Override
        protected String doInBackground(Void... voids) {

            HttpURLConnection urlConnection;
            String result = null;
            try {
                Log.d(LOG_TAG, "doInBackground ");

                // The form body from getStringConnParam is POSTed to TOKEN_PATH; any other
                // response code, or any exception, returns null.
                URL url = new URL(TOKEN_PATH);
                urlConnection = (HttpURLConnection) url.openConnection();
                String params = getStringConnParam();
                Log.d(LOG_TAG, "postAccessCode");
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                urlConnection.setDoOutput(true);
                DataOutputStream dStream = new DataOutputStream( urlConnection.getOutputStream());
                dStream.writeBytes(params);
                dStream.flush();
                dStream.close();
                Log.d(LOG_TAG, "code " + urlConnection.getResponseCode());
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream;
                    inputStream = urlConnection.getInputStream();
                    StringBuffer buffer = new StringBuffer();
                    if (inputStream != null) {
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                        String line;
                        while ((line = reader.readLine()) != null)
                            buffer.append(line + "\n");
                        // Lines are joined with "\n"; an empty body gives null, the same as a
                        // failure.
                        result = (buffer.length() == 0) ? null : buffer.toString();
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "doInBackground; E: " + e.getMessage());
            }
            return result;
        }

        private String getStringConnParam(){
            String param = "";
            switch (crm) {
                case NIMBLE:
                case HUBSPOT:
                case INFUSIONSOFT:
                    // The form body is built by plain concatenation, without URL encoding.
                    param = "client_id=" + CLIENT_ID + "&redirect_uri=" + REDIRECT_URI + "&code=" + accessCode + "&grant_type=authorization_code&client_secret=" + CLIENT_SECRET;
                    break;
                default:
            }
            return param;
        }

        @Override
        protected void onPostExecute(String res) {
            // A null or empty result saves nothing and leaves the activity open.
            if (TextUtils.isEmpty(res) == false) {
                try {
                    Log.d(LOG_TAG, "onPostExecute() res received");
                    JSONObject reader = new JSONObject(res);
                    showSuccessMessage();
                    String timeTokenExpired = "";
                    if(HUBSPOT.equalsIgnoreCase(Crm.getTypeOfCrm(OauthWebViewActivity.this))){
                        // The expiry is now minus five minutes plus expires_in seconds, in
                        // milliseconds. For example, expires_in 21600 gives now + 21,600,000 -
                        // 300,000 = now + 21,300,000. Types other than HUBSPOT store "".
                        long curTime = Calendar.getInstance().getTimeInMillis()  - 5 * 60 * 1000;
                        int time  = reader.optInt("expires_in", 0);
                        long diff = curTime + time * 1000L;
                        timeTokenExpired = String.format("%d", diff);
                        webviewLoadURL("https://api.hubapi.com/login-api/v1/logout/all");
                    }
                    // A missing refresh_token or access_token throws JSONException, which is
                    // logged; the tokens are not saved and the activity stays open, even though
                    // the success toast has already been shown.
                    Crm.saveCrmAccountInfo(OauthWebViewActivity.this, hubspotAccountEmail,
                        timeTokenExpired, reader.getString("refresh_token"), "", reader.getString("access_token"), true);
                    finish();
                } catch (JSONException e) {
                    Log.e(LOG_TAG, "onPostExecute; E: " + e.getMessage());
                }
            }
        }
    }

 }
