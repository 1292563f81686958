/*
 * Builds HTTP requests from state gathered through setters (query or form parameters, headers,
 * cookies, a JSON or XML body, multipart text fields and one file) and sends one request per
 * execute call. execute clears response and responseCode, may append a Mashape header, then
 * switches on an integer method code. Most branches drive an HttpURLConnection, read the whole
 * reply into response, and catch their own failures into errorMessage instead of throwing. PATCH
 * goes through OkHttp without a catch. Several branches copy Set-Cookie values into cookieList,
 * which grows across calls and is read back by getCookies(String).
 */
package com.fenvidex.businesscardreader;

import android.text.TextUtils;
import android.util.Base64;

import com.fenvidex.ui.TLSSocketFactory;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * An instance is a mutable request description plus the result of its last execute. Nothing is
 * synchronized and every branch writes the same result fields, so run only one execute at a time
 * per instance. Read the getters after it returns.
 */
public class RestClient {

    /**
     * Method codes select a branch in execute's switch. The switch has no default, so an unlisted
     * value sends nothing and leaves response null and responseCode 0.
     */
    public static final int GET_METHOD = 1;
    public static final int POST_METHOD = 2;
    public static final int POST_JSON_METHOD = 3;
    public static final int POST_XML_METHOD = 4;
    public static final int DELETE_METHOD = 5;
    public static final int PUT_METHOD = 6;
    public static final int POST_MULTIPART_METHOD = 7;
    public static final int PUT_JSON_METHOD = 8;
    public static final int PATCH_JSON_METHOD = 9;
    public static final int PUT_MULTIPART_METHOD = 10;


    /**
     * Fallback Content-Type values, used only when the caller added no header named Content-Type
     * (case-insensitive). The form type is used by POST, PUT and PATCH; the JSON and XML types are
     * used by the body-carrying JSON and XML branches.
     */
    public static final String CONTENT_TYPE_JSON_DEFAULT = "application/json";
    public static final String CONTENT_TYPE_XML_DEFAULT = "application/xml";
    public static final String CONTENT_TYPE_POST_DEFAULT = "application/x-www-form-urlencoded";

    /**
     * These header names are used both to set headers and to detect, with equalsIgnoreCase,
     * whether the caller already supplied them.
     */
    public static final String CONTENT_TYPE_HEADER = "Content-Type";
    public static final String USER_AGENT_HEADER = "User-Agent";

    private static final String LOG_TAG = "RestClient";
    /**
     * CRLF ends every multipart header and part line.
     */
    private static final String LINE_FEED = "\r\n";

    /**
     * Sent as User-Agent by every branch unless the caller added a header named User-Agent in any
     * letter case.
     */
    public static final String USER_AGENT_DEFAULT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) " +
            "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/42.0.2311.135 Safari/537.36 Edge/12.10240 ";


    /**
     * Query string for GET, DELETE, POST_JSON/XML and PUT_JSON; form body for POST and PUT; raw
     * leading bytes for both multipart branches. Order is kept and duplicates are sent as separate
     * pairs.
     */
    private ArrayList<NameValuePair> params;
    /**
     * Applied in insertion order. setRequestProperty and OkHttp's header() both replace an earlier
     * value of the same name, so when a name is added twice the last value is the one sent.
     */
    private ArrayList<NameValuePair> headers;
    /**
     * Joined into a single Cookie header as name=value pairs separated by ";". DELETE and
     * POST_MULTIPART do not send it.
     */
    private ArrayList<NameValuePair> cookies;
    /**
     * Text fields for the multipart branches only. Each becomes its own form-data part and its
     * value is written unencoded.
     */
    private ArrayList<NameValuePair> multipleParams;


    private String url;
    /**
     * Form field name and file path for the multipart file part. A single slot, so each
     * addMultipartFilePart call replaces the previous one. If the path is still null, new File
     * throws inside the branch's try and the failure ends up in errorMessage.
     */
    private String multipartMethodFieldName;
    private String multipartMethodUploadFileName;
    /**
     * 0 until a status line has been read. execute resets it, so 0 after execute means no status
     * was obtained.
     */
    private int responseCode;
    /**
     * Written only on failure and never cleared by execute, so it can still hold a message from an
     * earlier call after a successful one.
     */
    private String errorMessage;
    /**
     * Null before a reply is read. After a read it holds the body, and for a missing JSON or XML
     * body it holds a literal "Error; ..." text set without any connection.
     */
    private String response;
    /**
     * Passed to setInstanceFollowRedirects only in GET, POST and POST_JSON/XML; the other branches
     * keep the connection's own default.
     */
    private boolean bAllowRedirect = true;

    /**
     * Filled only by getCookies(HttpURLConnection), which GET, POST, POST_JSON/XML and PUT call.
     * After other branches it still holds the headers of an earlier request.
     */
    private Map<String, List<String>> headerFieldsMap;
    /**
     * Each entry is the leading name=value segment of one Set-Cookie header. The list is never
     * cleared, so repeated requests add duplicates.
     */
    private List<String> cookieList = new ArrayList<String>();


    /**
     * When true, every HttpURLConnection branch passes its connection to trustEveryone right after
     * opening it. The OkHttp PATCH branch does not.
     */
    private boolean usedSelfSignedCertificat = false;
    private String mashapeKey;

    /**
     * Connect timeout in milliseconds. 0 or negative leaves the connection default. Only GET,
     * POST, POST_JSON/XML and PUT apply it, and no branch sets a read timeout.
     */
    private int connectTimeout = 0;
    /**
     * Null means "not set". POST_JSON and PUT_JSON refuse to send when it is null, but an empty
     * string passes and is sent as an empty body.
     */
    private String jsonData = null;
    /**
     * POST_XML refuses to send when this is null or empty, unlike the JSON check, which tests only
     * for null.
     */
    private String xmlData = null;

    /**
     * When true, GET, POST, POST_JSON/XML, DELETE, PUT and PUT_JSON call setDefaultProtocolTLS_1_X
     * before any data is written.
     */
    private boolean isEnableTLS_1_1 = false;


    /**
     * Returns the live list, not a copy, so changes made by a caller affect the next execute.
     */
    public ArrayList<NameValuePair> getParams() {
        return params;
    }

    /**
     * The URL is not checked here. A malformed one surfaces later as a MalformedURLException
     * caught inside the branch, or thrown from execute in the PATCH branch.
     */
    public RestClient(String url) {
        this.url = url;
        this.params = new ArrayList<NameValuePair>();
        this.headers = new ArrayList<NameValuePair>();

        this.cookies = new ArrayList<NameValuePair>();
        this.multipleParams = new ArrayList<NameValuePair>();
    }


    /**
     * Takes effect on the next execute. Also see setDefaultProtocolTLS_1_X for the API levels
     * where it changes anything.
     */
    public void setEnableTLS_1_1(boolean status) {
        isEnableTLS_1_1 = status;
    }


    /**
     * Lines are read with readLine and rejoined with "\n", so CRLF endings become LF and a
     * non-empty body always ends with "\n". An empty body gives "".
     */
    public String getResponse() {
        return response;
    }

    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * Status of the last request, or 0 when execute never got one (bad method code, missing body,
     * connect failure).
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * Live header map of the last request whose branch called getCookies(HttpURLConnection). Null
     * before any such request.
     */
    public Map<String, List<String>> getheaderFieldsMap(){
        return headerFieldsMap;
    }

    /**
     * The name is sent as given; only the value passes through URLEncoder with UTF-8 when the
     * request is built, so a value of "x y" is sent as "x+y".
     */
    public void addParam(String name, String value) {
        params.add(new NameValuePair(name, value));
    }


    /**
     * Appends without removing an earlier entry of the same name. execute itself may append here
     * through mashapeUpdateIfNeed.
     */
    public void addHeader(String name, String value) {
        headers.add(new NameValuePair(name, value));
    }

    /**
     * Values are sent as given, with no encoding, inside the joined Cookie header.
     */
    public void addCookies(String name, String value) {
        cookies.add(new NameValuePair(name, value));
    }

    /**
     * Only the base URL changes. Parameters, headers, cookies and bodies stay, so the next execute
     * reuses them.
     */
    public void setUrl(String url){
        this.url = url;
    }

    /**
     * Matches by substring against the whole stored "name=value" text and returns the first,
     * oldest match, or "" when none matches. Example: with ["sid=abc", "session=x"], a lookup for
     * "s" returns "sid=abc", and a value that contains the searched text also matches.
     */
    public String getCookies(String name) {
        for (String sCooks : cookieList) {
            if (sCooks.contains(name)) {
                return sCooks;
            }
        }

        return "";
    }

    /**
     * Joins login and password with ":" and Base64-encodes the bytes. getBytes() uses the platform
     * default charset. NO_WRAP keeps the result on one line so it fits in a header. Example: "a"
     * and "b" give "a:b", then "YTpi", and the header "Basic YTpi".
     */
    public void addBaseAuthorization(String login, String password) {
        String credentials = login + ":" + password;
        String base64EncodedCredentials = Base64.encodeToString(credentials.getBytes(),
                Base64.NO_WRAP);

        addHeader("Authorization", "Basic " + base64EncodedCredentials);
    }

    /**
     * On any exception, such as a null jObj, the body becomes "" rather than null, so the JSON
     * branches still send, with an empty body.
     */
    public void setJSON(JSONObject jObj) {
        try {
            this.jsonData = jObj.toString();
        } catch (Exception ex) {
            Log.e(LOG_TAG, "setJSON; E1: " + ex.getMessage(), 1);
            this.jsonData = "";
        }
    }

    /**
     * Milliseconds, applied with setConnectTimeout only by the branches that check it. 0 keeps the
     * default.
     */
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }


    // Set the socket factory
    private void setDefaultProtocolTLS_1_X(HttpURLConnection urlConnection) {
        // Only URLs not starting with lowercase "http:" are touched, and only below API 21. At API
        // 19 or lower the factory is a TLSSocketFactory; at API 20 it comes from a TLS SSLContext
        // initialised with default managers. A failed cast or init is only logged, and the
        // connection keeps its existing factory.
        try {
            if (!url.startsWith("http:")) {

                // From API 21 up the connection keeps its own socket factory unchanged.
                if (android.os.Build.VERSION.SDK_INT >= 21) {
                    return;
                }


                // Passing nulls to init selects the default key managers, trust managers and
                // random source. The resulting factory is used only on the API 20 path below.
                SSLContext sc1 = SSLContext.getInstance("TLS");
                sc1.init(null, null, null);

                javax.net.ssl.SSLSocketFactory noSSLv3Factory = null;

                if (android.os.Build.VERSION.SDK_INT <= 19)
                    noSSLv3Factory = new TLSSocketFactory();
                else
                    noSSLv3Factory = sc1.getSocketFactory();

                SSLSocketFactory sf1 = null;

                sf1 = noSSLv3Factory;

                ((HttpsURLConnection) urlConnection).
                        setSSLSocketFactory(sf1);
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, "setDefaultProtocolTLS_1_X; E1: " + ex.getMessage());
        }
    }


    /**
     * Unlike addParam, the value is written into its own multipart part as plain text, not
     * URL-encoded.
     */
    public void addMultipleParam(String name, String value) {
        multipleParams.add(new NameValuePair(name, value));
    }

    /**
     * Stores a single field-name and path pair. A later call replaces both values.
     */
    public void addMultipartFilePart(String fieldName, String uploadFile) {
        multipartMethodFieldName = fieldName;
        multipartMethodUploadFileName = uploadFile;
    }

    /**
     * Passing null returns to the "not set" state, which POST_JSON and PUT_JSON reject with an
     * error text in response.
     */
    public void setJSON(String jsonData) {
        this.jsonData = jsonData;
    }

    /**
     * Null or "" makes POST_XML set an error text in response instead of sending.
     */
    public void setXML(String xmlData) {
        this.xmlData = xmlData;
    }

    /**
     * Read only by the GET, POST and POST_JSON/XML branches.
     */
    public void setAllowRedirect(boolean bAllowRedirect) {
        this.bAllowRedirect = bAllowRedirect;
    }

    /**
     * Must be set before execute, because the header value is captured when execute runs.
     */
    public void setMashapeKey(String key) {
        mashapeKey = key;
    }

    /**
     * Case-insensitive substring test over the whole URL, query included. A null URL throws inside
     * the try and counts as false.
     */
    private boolean isMashapeUrl() {
        boolean isMashape = false;

        try {
            isMashape =
                    url.toLowerCase(Locale.US).indexOf("mashape".toLowerCase(Locale.US)) < 0 ? false : true;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "isMashapeUrl; E: " + ex.getMessage(), 1);
        }

        return isMashape;
    }

    /**
     * Appends a header on each execute whose URL matches. Reusing one instance for three calls
     * leaves three copies in headers, and since each copy replaces the last on the connection,
     * only the newest value goes out. A null or empty key sends the fixed text shown instead of a
     * key.
     */
    private void mashapeUpdateIfNeed() {
        if (isMashapeUrl()) {
            addHeader("X-Mashape-Authorization", TextUtils.isEmpty(mashapeKey) ?
                    "YOUR_MASHAPE_KEY" : mashapeKey);
        }
    }

    /**
     * Result is delivered through fields, not a return value. Exceptions escape only from
     * parameter encoding, the PATCH branch and a failing status re-read in PUT_JSON's catch;
     * everything else is caught and logged.
     */
    public void execute(int method) throws Exception {
        // Clearing these first stops a failed or refused request from showing the result of the
        // previous one. errorMessage is deliberately not part of this reset.
        response = null;
        responseCode = 0;

        // Runs before the switch so that any added header is already in headers when a branch
        // copies them onto the request.
        mashapeUpdateIfNeed();

        HttpURLConnection urlConnection = null;



        switch (method) {
            case GET_METHOD: {
                // add parameters
                String combinedParams = "";
                // With params a="x y" and b="1", the result is "?a=x+y&b=1". The length check sees
                // only the "?" (length 1) before the first pair, so only later pairs get "&". The
                // result is appended to the URL exactly as it is.
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "="
                                + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                // Logs the full query, values included, only when GlobalVariables.testMode is set.
                if (GlobalVariables.testMode) {
                    Log.d(LOG_TAG, "GET params: " + combinedParams, 1);
                }

                try {

                    boolean isSetDefualtUserAgent = true;

                    // The local named url shadows the field, so the field is read as this.url.
                    URL url = new URL(this.url + combinedParams);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);

                    // Only this connection is affected; when false, a 3xx response is returned as
                    // is, with its own body.
                    urlConnection.setInstanceFollowRedirects(bAllowRedirect);

                    // The guard keeps 0 and negative values away from setConnectTimeout. The empty
                    // catch means a rejected value simply leaves the default in place.
                    if (connectTimeout > 0) {
                        try {
                            urlConnection.setConnectTimeout(connectTimeout);
                        } catch (Exception ex) {
                        }
                    }

                    urlConnection.setRequestMethod("GET");

                    // Placed before any header is read, because the socket factory must be
                    // installed before the connection opens.
                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }

                    // Caller headers are applied first. The default User-Agent is added afterwards
                    // only if none of them matched, so a caller value always wins.
                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    // Example: cookies (a,1) and (b,2) give "a=1;b=2". The length test adds no
                    // separator before the first item, because it starts from an empty string.
                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    // Reading the header fields makes the connection send the GET and read the
                    // reply headers, so the request actually goes out here, and the status read
                    // below reuses that reply.
                    getCookies(urlConnection);

                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    // Only 200 uses getInputStream directly. For any other code, such as 201,
                    // getErrorStream returns null, the reader constructor throws, and the catch
                    // falls back to getInputStream. For a 4xx or 5xx with no body, that fallback
                    // throws an IOException, which reaches the outer catch with responseCode
                    // already set and response still null.
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    // readLine drops the original line terminators, so each line is rebuilt with
                    // "\n", including after the last one.
                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    // responseCode is passed as it stands, which is 0 when the failure happened
                    // before a status line was read.
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    // getLocalizedMessage can return null, so errorMessage may be null even after
                    // a failure.
                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; GET_METHOD", 3);
                } finally {
                    // If the URL or openConnection failed, urlConnection is still null and
                    // disconnect throws. This catch absorbs that and overwrites errorMessage with
                    // the new exception's message.
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);
                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; GET_METHOD", 3);
                    }
                }

                break;
            }
            // Form POST: the parameters become the URL-encoded request body rather than a query
            // string, and the Content-Type defaults to form-urlencoded.
            case POST_METHOD: {
                try {

                    boolean isSetDefualtContentType = true;
                    boolean isSetDefualtUserAgent = true;

                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);
                    // setRequestMethod must run before the connection opens; calling it after
                    // connecting throws.
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setInstanceFollowRedirects(bAllowRedirect);

                    if (connectTimeout > 0) {
                        try {
                            urlConnection.setConnectTimeout(connectTimeout);
                        } catch (Exception ex) {
                        }
                    }

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }


                    // A caller Content-Type suppresses the form default below, for example to send
                    // a preformatted body through params.
                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER))
                            isSetDefualtContentType = false;

                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    // The defaults are set after the caller loop and only when unmatched, so they
                    // never replace caller values.
                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    if (isSetDefualtContentType)
                        urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);

                    // add parameters
                    String urlParameters = "";
                    // Example: a="x y", b="1" gives the body "a=x+y&b=1", with no leading "?",
                    // unlike the GET query.
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (urlParameters.length() > 1) {
                            urlParameters += "&" + paramString;
                        } else {
                            urlParameters += paramString;
                        }
                    }

                    // Debug logging prints the full body, parameter values included, only when
                    // CrmData.isDebugMode() is true.
                    if (CrmData.isDebugMode()) {
                        Log.d(LOG_TAG, "param = " + urlParameters);
                    }

                    // setDoOutput(true) is needed before getOutputStream; without it the
                    // connection refuses to supply an output stream.
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // writeBytes keeps only the low byte of each char. URLEncoder output is pure
                    // ASCII, so encoded values arrive intact; names are written as they stand.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    // Called only after the body is written and closed, because reading headers
                    // makes the connection finish the request.
                    getCookies(urlConnection);

                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {

                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; POST_METHOD", 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);

                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; POST_METHOD", 3);
                    }
                }

                break;
            }
            // One case serves both body types. The flags and defaults below are switched on the
            // method code.
            case POST_JSON_METHOD:
            case POST_XML_METHOD: {

                // Used only in log text, so the messages name the actual method.
                String methodName = "POST_JSON_METHOD";
                String contentTypeDefault = CONTENT_TYPE_JSON_DEFAULT;

                // A missing body ends the case before any connection exists: response gets an
                // error text, responseCode stays 0 and errorMessage is left as it was.
                if (method == POST_JSON_METHOD) {
                    if (jsonData == null) {
                        response = "Error; objectJSON == null";
                        break;
                    }
                } else {
                    methodName = "POST_XML_METHOD";
                    contentTypeDefault = CONTENT_TYPE_XML_DEFAULT;

                    if (TextUtils.isEmpty(xmlData)) {
                        response = "Error; xmlData is empty";
                        break;
                    }
                }


                boolean isSetDefualtContentType = true;
                boolean isSetDefualtUserAgent = true;

                // Here the first pair is prefixed with "?" for the URL. With a=1 and b=2 the URL
                // gains "?a=1&b=2", while the JSON or XML text travels separately as the body.
                String urlParameters = "";
                for (NameValuePair p : params) {
                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                    if (urlParameters.length() > 1) {
                        urlParameters += "&" + paramString;
                    } else {
                        urlParameters += "?" + paramString;
                    }
                }

                try {
                    URL url = new URL(this.url + urlParameters);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);

                    if (connectTimeout > 0) {
                        try {
                            urlConnection.setConnectTimeout(connectTimeout);
                        } catch (Exception ex) {
                        }
                    }

                    urlConnection.setInstanceFollowRedirects(bAllowRedirect);
                    // Adds an accept-charset header with the value UTF-8 to the request; no
                    // decoding in this class depends on it.
                    urlConnection.setRequestProperty("accept-charset", "UTF-8");
                    urlConnection.setRequestMethod("POST");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }

                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER))
                            isSetDefualtContentType = false;

                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    // A caller Content-Type wins. Otherwise the JSON or XML default chosen above
                    // is used.
                    if (isSetDefualtContentType)
                        urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentTypeDefault);

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body is encoded explicitly as UTF-8 bytes and sent with write, so
                    // non-ASCII text survives, unlike the writeBytes path used by form posts.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                    byte[] data = null;

                    if (method == POST_JSON_METHOD) {
                        data = jsonData.getBytes("UTF-8");
                    } else {
                        data = xmlData.getBytes("UTF-8");
                    }


                    wr.write(data);
                    wr.flush();
                    wr.close();

                    // Captures Set-Cookie values and the header map once the body is sent. This
                    // read is also what triggers the reply.
                    getCookies(urlConnection);

                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; " + methodName, 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);

                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; " + methodName, 3);
                    }
                }

                break;
            }
            // Parameters go into the query string exactly as in GET. This branch sets no connect
            // timeout and no redirect policy, sends no cookies and leaves headerFieldsMap
            // untouched.
            case DELETE_METHOD: {
                // add parameters
                String combinedParams = "";
                if (!params.isEmpty()) {
                    combinedParams += "?";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "="
                                + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (combinedParams.length() > 1) {
                            combinedParams += "&" + paramString;
                        } else {
                            combinedParams += paramString;
                        }
                    }
                }

                try {
                    // The local url shadows the field, so the field is read as this.url; the query
                    // string is appended to it as built above.
                    URL url = new URL(this.url + combinedParams);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);
                    urlConnection.setRequestMethod("DELETE");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }

                    boolean isSetDefualtUserAgent = true;

                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);


                    // No body is written, so reading the status is what sends the DELETE.
                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; DELETE_METHOD", 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);

                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; DELETE_METHOD", 3);
                    }
                }

                break;
            }
            // Same as POST, with the method set to PUT and no redirect setting.
            case PUT_METHOD: {
                try {
                    boolean isSetDefualtContentType = true;
                    boolean isSetDefualtUserAgent = true;

                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);
                    urlConnection.setRequestMethod("PUT");

                    if (connectTimeout > 0) {
                        try {
                            urlConnection.setConnectTimeout(connectTimeout);
                        } catch (Exception ex) {
                        }
                    }

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }

                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());
                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER))
                            isSetDefualtContentType = false;

                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    if (isSetDefualtContentType)
                        urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);

                    // add parameters
                    String urlParameters = "";
                    // Built the same way as the POST form body, with no leading "?".
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (urlParameters.length() > 1) {
                            urlParameters += "&" + paramString;
                        } else {
                            urlParameters += paramString;
                        }
                    }

                    if (CrmData.isDebugMode()) {
                        Log.d(LOG_TAG, "param = " + urlParameters);
                    }

                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    // Low-byte write, as in POST. Encoded values are ASCII, so nothing is lost for
                    // them.
                    wr.writeBytes(urlParameters);
                    wr.flush();
                    wr.close();

                    getCookies(urlConnection);

                    // The status comes from the same reply that getCookies has already read.
                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; PUT_METHOD", 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);

                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; PUT_METHOD", 3);
                    }
                }

                break;
            }

            // Multipart form upload. No setRequestMethod call is made, and HttpURLConnection
            // switches to POST once doOutput is true and the output stream is requested.
            case POST_MULTIPART_METHOD: {

                boolean isSetDefualtUserAgent = true;

                String charset = "UTF-8";
                // Example: if currentTimeMillis returns 1000, the boundary is "--------------1000"
                // and each part starts with "--" followed by it. Two uploads in the same
                // millisecond share a boundary.
                String boundary = "--------------" + System.currentTimeMillis() + "";

                try {
                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);

                    urlConnection.setUseCaches(false);
                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    // Set before the caller headers, which skip any Content-Type, so the boundary
                    // parameter in this header cannot be replaced.
                    urlConnection.setRequestProperty(CONTENT_TYPE_HEADER,
                            "multipart/form-data; boundary=" + boundary);

                    for (NameValuePair h : headers) {
                        if (!h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {

                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                                isSetDefualtUserAgent = false;

                            urlConnection.setRequestProperty(h.getName(), h.getValue());
                        }
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    // add parameters
                    String urlParameters = "";
                    // Joined with "&" and no "?". The result is written raw to the body below.
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (urlParameters.length() > 1) {
                            urlParameters += "&" + paramString;
                        } else {
                            urlParameters += paramString;
                        }
                    }

                    // writer and wr share one underlying stream. PrintWriter's autoflush applies
                    // only to println, printf and format, not append, so every switch between the
                    // two needs an explicit flush to keep the bytes in order.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(wr, charset), true);

                    // Goes straight onto the stream ahead of the first boundary, with no line
                    // break after it.
                    wr.writeBytes(urlParameters);

                    // Each text part is "--boundary", a Content-Disposition line naming the field,
                    // a blank line and the raw value, each ending in CRLF.
                    for (NameValuePair p : multipleParams) {
                        String name = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        writer.append("--" + boundary).append(LINE_FEED);
                        writer.append("Content-Disposition: form-data; name=\""
                                + p.getName() + "\"").append(LINE_FEED);

                        writer.append(LINE_FEED);
                        writer.append(p.getValue()).append(LINE_FEED);
                    }

                    // Only the last path segment is sent as the filename. A null path throws here
                    // and is caught below.
                    File uploadFile = new File(multipartMethodUploadFileName);
                    String fileName = uploadFile.getName();

                    writer.append("--" + boundary).append(LINE_FEED);
                    writer.append("Content-Disposition: form-data; name=\"" +
                            multipartMethodFieldName + "\"; filename=\"" + fileName + "\"")
                            .append(LINE_FEED);

                    // The type is guessed from the file extension only. When
                    // guessContentTypeFromName returns null, the header line reads "Content-Type:
                    // null".
                    writer.append(CONTENT_TYPE_HEADER + ": " +
                            URLConnection.guessContentTypeFromName(fileName)).append(LINE_FEED);
                    writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
                    writer.append(LINE_FEED);
                    // Flushes the text headers out of the writer's buffer before the raw file
                    // bytes are written through wr.
                    writer.flush();

                    // The file is copied in chunks of up to 4096 bytes, using the count read
                    // returns each time, so a short final read writes only the valid bytes.
                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        wr.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    wr.flush();

                    // CRLF after the file data, then the closing delimiter "--boundary--" ends the
                    // body.
                    writer.append(LINE_FEED);
                    writer.append("--" + boundary + "--").append(LINE_FEED);
                    writer.flush();
                    // Closing the writer also closes the wrapped stream, which completes the
                    // upload before the status is read.
                    writer.close();
                    wr.close();

                    // Reading the status after the body is closed makes the connection return the
                    // server's reply.
                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; PM6: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; POST_MULTIPART_METHOD", 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);
                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; PM7: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; POST_MULTIPART_METHOD", 3);
                    }
                }

                break;
            }
            // PUT with a JSON body. Only null is rejected; parameters go into the query string
            // with a leading "?". This branch sets no connect timeout or redirect policy and does
            // not call ErrorLog.
            case PUT_JSON_METHOD: {

                String methodName = "PUT_JSON_METHOD";
                String contentTypeDefault = CONTENT_TYPE_JSON_DEFAULT;

                // As in POST_JSON: error text in response, responseCode stays 0, and no connection
                // is made.
                if (jsonData == null) {
                    response = "Error; objectJSON == null";
                    break;
                }


                boolean isSetDefualtContentType = true;
                boolean isSetDefualtUserAgent = true;

                String urlParameters = "";
                for (NameValuePair p : params) {
                    String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                    if (urlParameters.length() > 1) {
                        urlParameters += "&" + paramString;
                    } else {
                        urlParameters += "?" + paramString;
                    }
                }

                try {
                    URL url = new URL(this.url + urlParameters);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);

                    // Must come before the body is written, since request properties cannot change
                    // once the connection opens.
                    urlConnection.setRequestProperty("accept-charset", "UTF-8");
                    urlConnection.setRequestMethod("PUT");

                    if (isEnableTLS_1_1) {
                        setDefaultProtocolTLS_1_X(urlConnection);
                    }

                    for (NameValuePair h : headers) {
                        urlConnection.setRequestProperty(h.getName(), h.getValue());

                        if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER))
                            isSetDefualtContentType = false;

                        if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                            isSetDefualtUserAgent = false;
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    if (isSetDefualtContentType)
                        urlConnection.setRequestProperty(CONTENT_TYPE_HEADER, contentTypeDefault);

                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);

                    // The body is written as UTF-8 bytes, so non-ASCII characters in the JSON
                    // survive.
                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());

                    byte[] data = null;

                    data = jsonData.getBytes("UTF-8");

                    wr.write(data);
                    wr.flush();
                    wr.close();

                    // Set-Cookie is parsed inline here instead of through
                    // getCookies(HttpURLConnection), so cookieList grows but headerFieldsMap is
                    // not updated. Reading the header fields also triggers the reply.
                    Map<String, List<String>> headerFields = urlConnection.getHeaderFields();
                    Set<String> headerFieldsSet = headerFields.keySet();
                    Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();

                    while (hearerFieldsIter.hasNext()) {

                        String headerFieldKey = hearerFieldsIter.next();

                        if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {

                            List<String> headerFieldValue = headerFields.get(headerFieldKey);

                            for (String headerValue : headerFieldValue) {
                                // Splits on ";" plus any following whitespace. Example: "sid=abc;
                                // Path=/; HttpOnly" gives ["sid=abc", "Path=/", "HttpOnly"], and
                                // only "sid=abc" is stored.
                                String[] fields = headerValue.split(";\\s*");

                                String cookieValue = fields[0];
                                String expires = null;
                                String domain = null;
                                String path = null;


                                for (int j = 1; j < fields.length; j++) {
                                    // Skips "secure" and any segment without "=" after its first
                                    // character, such as "HttpOnly", before splitting a name from
                                    // its value.
                                    if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
                                        String[] f = fields[j].split("=");
                                        if ("expires".equalsIgnoreCase(f[0])) {
                                            expires = f[1];
                                        } else if ("domain".equalsIgnoreCase(f[0])) {
                                            domain = f[1];
                                        } else if ("path".equalsIgnoreCase(f[0])) {
                                            path = f[1];
                                        }
                                    }
                                }


                                cookieList.add(cookieValue);
                            }
                        }
                    }

                    // Reuses the reply already read when the headers were fetched.
                    responseCode = urlConnection.getResponseCode();

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 9);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();


                } catch (Exception ex) {
                    // If urlConnection is null here, or the status read fails again, the new
                    // exception leaves execute, because this catch has no inner try.
                    errorMessage = ex.getLocalizedMessage();
                    responseCode = urlConnection.getResponseCode();
                    Log.e(LOG_TAG, "ExecuteRequest; E1: " + errorMessage, 1);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; " + methodName, 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; E2: " + errorMessage, 1);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; " + methodName, 3);
                    }
                }

                break;
            }

            // Sends PATCH through a new OkHttpClient. Failures are not caught here and leave
            // execute. This branch ignores bAllowRedirect, connectTimeout, the TLS flag and
            // usedSelfSignedCertificat, and stores no cookies.
            case PATCH_JSON_METHOD: {

                boolean isSetDefualtContentType = true;
                boolean isSetDefualtUserAgent = true;

                OkHttpClient client = new OkHttpClient();
                // The request body carries this media type. Separately, the form default is still
                // added as a Content-Type header below when the caller set none.
                MediaType JSON = MediaType.parse("application/json; charset=utf-8");


                // jsonData is used as it stands; this branch has no null check, unlike POST_JSON
                // and PUT_JSON.
                RequestBody body = RequestBody.create(JSON, jsonData);
                Request.Builder request = new Request.Builder()
                                                .url(this.url)
                                                .patch(body);

                for (NameValuePair h : headers) {
                    Log.d(LOG_TAG, "Configure_headers:: " + h.getName());

                    // Request.Builder.header replaces an earlier value with the same name, so the
                    // last duplicate in headers wins.
                    request.header(h.getName(), h.getValue());

                    if (h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER))
                        isSetDefualtContentType = false;

                    if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                        isSetDefualtUserAgent = false;
                }

                if (isSetDefualtUserAgent)
                    request.header(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                if (isSetDefualtContentType)
                    request.header(CONTENT_TYPE_HEADER, CONTENT_TYPE_POST_DEFAULT);


                if (!cookies.isEmpty()) {
                    String cookiesString = "";
                    for (NameValuePair p : cookies) {
                        String cookiesItem = p.getName() + "=" + p.getValue();
                        if (cookiesString.length() > 1) {
                            cookiesString += ";" + cookiesItem;
                        } else {
                            cookiesString += cookiesItem;
                        }
                    }

                    // Logs the whole Cookie value on every PATCH request.
                    Log.d(LOG_TAG, "Configure_cookies:: " + cookiesString);


                    if (!TextUtils.isEmpty(cookiesString))
                        request.header("Cookie", cookiesString);
                }

                // Blocks the calling thread until the reply arrives. The local named response
                // shadows the field, which is why the field is written as this.response.
                Response response = client.newCall(request.build()).execute();

                // Any status code is kept. Unlike the other branches there is no 200 split, since
                // OkHttp exposes the body of error replies through the same call.
                this.responseCode = response.code();
                // string() reads the whole body and closes it. Line endings are kept as received
                // here, not rebuilt as in the other branches.
                this.response = response.body().string();



                break;
            }
            // Multipart upload sent with PUT. Caller cookies are included, and the boundary scheme
            // matches POST_MULTIPART.
            case PUT_MULTIPART_METHOD: {

                boolean isSetDefualtUserAgent = true;

                String charset = "UTF-8";
                String boundary = "--------------" + System.currentTimeMillis() + "";

                try {
                    URL url = new URL(this.url);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    if (usedSelfSignedCertificat)
                        trustEveryone(urlConnection);

                    urlConnection.setUseCaches(false);
                    // The method is set explicitly here; without this call, enabling output would
                    // switch the request to POST.
                    urlConnection.setRequestMethod("PUT");

                    urlConnection.setDoOutput(true);
                    urlConnection.setDoInput(true);

                    urlConnection.setRequestProperty(CONTENT_TYPE_HEADER,
                            "multipart/form-data; boundary=" + boundary);

                    // Any caller Content-Type is skipped so the boundary header set above stays in
                    // force.
                    for (NameValuePair h : headers) {
                        if (!h.getName().equalsIgnoreCase(CONTENT_TYPE_HEADER)) {

                            if (h.getName().equalsIgnoreCase(USER_AGENT_HEADER))
                                isSetDefualtUserAgent = false;

                            urlConnection.setRequestProperty(h.getName(), h.getValue());
                        }
                    }

                    if (!cookies.isEmpty()) {
                        String cookiesString = "";
                        for (NameValuePair p : cookies) {
                            String cookiesItem = p.getName() + "=" + p.getValue();
                            if (cookiesString.length() > 1) {
                                cookiesString += ";" + cookiesItem;
                            } else {
                                cookiesString += cookiesItem;
                            }
                        }

                        if (!TextUtils.isEmpty(cookiesString))
                            urlConnection.setRequestProperty("Cookie", cookiesString);
                    }

                    if (isSetDefualtUserAgent)
                        urlConnection.setRequestProperty(USER_AGENT_HEADER, USER_AGENT_DEFAULT);

                    // add parameters
                    String urlParameters = "";
                    for (NameValuePair p : params) {
                        String paramString = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");
                        if (urlParameters.length() > 1) {
                            urlParameters += "&" + paramString;
                        } else {
                            urlParameters += paramString;
                        }
                    }

                    DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
                    PrintWriter writer = new PrintWriter(new OutputStreamWriter(wr, charset), true);

                    // Raw parameter bytes go first, ahead of any boundary, as in POST_MULTIPART.
                    wr.writeBytes(urlParameters);

                    for (NameValuePair p : multipleParams) {
                        String name = p.getName() + "=" + URLEncoder.encode(p.getValue(), "UTF-8");

                        writer.append("--" + boundary).append(LINE_FEED);
                        writer.append("Content-Disposition: form-data; name=\""
                                + p.getName() + "\"").append(LINE_FEED);

                        writer.append(LINE_FEED);
                        writer.append(p.getValue()).append(LINE_FEED);
                    }

                    File uploadFile = new File(multipartMethodUploadFileName);
                    String fileName = uploadFile.getName();

                    // Pushes the buffered text parts into wr before the raw file bytes are written
                    // after them.
                    writer.flush();

                    // After the text parts the file's bytes are copied in chunks of 4096, followed
                    // by CRLF and the closing delimiter.
                    FileInputStream inputStream = new FileInputStream(uploadFile);
                    byte[] buffer = new byte[4096];
                    int bytesRead = -1;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        wr.write(buffer, 0, bytesRead);
                    }
                    inputStream.close();
                    wr.flush();

                    writer.append(LINE_FEED);
                    writer.append("--" + boundary + "--").append(LINE_FEED);
                    writer.flush();
                    writer.close();
                    wr.close();

                    // If the first status read throws an IOException, the status is read once
                    // more; a second failure goes to the outer catch.
                    try {
                        responseCode = urlConnection.getResponseCode();
                    }catch (IOException ex){
                        responseCode = urlConnection.getResponseCode();
                    }

                    response = null;

                    BufferedReader br = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) { // 200
                        br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                    } else {
                        try {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getErrorStream()));
                            Log.d(LOG_TAG, "Open ErrorStream - succ!", 5);
                        } catch (Exception ex) {
                            br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        }
                    }

                    StringBuilder sb = new StringBuilder();
                    String output;
                    while ((output = br.readLine()) != null) {
                        sb.append(output + "\n");
                    }
                    br.close();

                    response = sb.toString();

                } catch (Exception ex) {
                    ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                            ErrorLog.TypeTask.REST_CLIENT);

                    errorMessage = ex.getLocalizedMessage();
                    Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
                    Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                            "; PUT_MULTIPART_METHOD", 3);
                } finally {
                    try {
                        urlConnection.disconnect();
                    } catch (Exception ex) {
                        ErrorLog.set(responseCode, ex.getLocalizedMessage(), "", false,
                                ErrorLog.TypeTask.REST_CLIENT);
                        errorMessage = ex.getLocalizedMessage();
                        Log.e(LOG_TAG, "ExecuteRequest; PM10: " + errorMessage);
                        Log.i(LOG_TAG, "ExecuteRequest; responseCode: " + responseCode +
                                "; PUT_MULTIPART_METHOD", 3);
                    }
                }

                break;
            }

        }
    }

    /**
     * Reading the header fields sends the request if it has not gone out yet, so callers call this
     * only after any body is written. The status line is stored under a null key, and
     * equalsIgnoreCase(null) is false, so it is skipped. Any exception is only logged; values
     * added before it stay in cookieList.
     */
    private void getCookies(HttpURLConnection urlConnection){
        headerFieldsMap = urlConnection.getHeaderFields();
        if(headerFieldsMap != null) {
            try {
                Set<String> headerFieldsSet = headerFieldsMap.keySet();
                Iterator<String> hearerFieldsIter = headerFieldsSet.iterator();

                while (hearerFieldsIter.hasNext()) {

                    String headerFieldKey = hearerFieldsIter.next();

                    if ("Set-Cookie".equalsIgnoreCase(headerFieldKey)) {

                        List<String> headerFieldValue = headerFieldsMap.get(headerFieldKey);

                        for (String headerValue : headerFieldValue) {
                            // Example: "id=7; Expires=Wed, 01 Jan; Secure" splits into ["id=7",
                            // "Expires=Wed, 01 Jan", "Secure"]. Commas inside the date stay
                            // because only ";" splits.
                            String[] fields = headerValue.split(";\\s*");

                            String cookieValue = fields[0];
                            String expires = null;
                            String domain = null;
                            String path = null;

                            for (int j = 1; j < fields.length; j++) {
                                // Attributes are compared case-insensitively. "secure" and
                                // segments without "=" after their first character are passed
                                // over.
                                if (!"secure".equalsIgnoreCase(fields[j]) && fields[j].indexOf('=') > 0) {
                                    String[] f = fields[j].split("=");
                                    if ("expires".equalsIgnoreCase(f[0])) {
                                        expires = f[1];
                                    } else if ("domain".equalsIgnoreCase(f[0])) {
                                        domain = f[1];
                                    } else if ("path".equalsIgnoreCase(f[0])) {
                                        path = f[1];
                                    }
                                }
                            }


                            // Only the leading name=value pair is stored. Duplicate cookies from
                            // repeated requests are all kept, in arrival order.
                            cookieList.add(cookieValue);
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, "Read Cookies; R5: " + ex.getMessage());
            }
        }
    }

    private String convertStreamToString(InputStream is) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();

        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(LOG_TAG, "ConvertStreamToString; E: " + e.getMessage(), 1);
            }
        }
        return sb.toString();
    }

    /**
     * Live list, not a copy. It also holds any Mashape headers that execute has appended.
     */
    public ArrayList<NameValuePair> getHeaders() {
        return headers;
    }

    /**
     * Read when each connection is opened; the PATCH branch ignores it.
     */
    public void setUsedSelfSignedCertificat(boolean usedSelfSignedCertificat) {
        this.usedSelfSignedCertificat = usedSelfSignedCertificat;
    }

    // Trust every server on this connection only - dont check for any certificate
    public static void trustEveryone(HttpURLConnection urlConnection) {
        Log.d(LOG_TAG, "trustEveryone", 1);

        // Plain HTTP connections are returned untouched; only HTTPS connections get the hostname
        // verifier and socket factory below.
        if (!(urlConnection instanceof HttpsURLConnection))
            return;

        try {
            ((HttpsURLConnection) urlConnection)
                    .setHostnameVerifier(new HostnameVerifier() {
                        public boolean verify(String hostname,
                                              SSLSession session) {
                            return true;
                        }
                    });

            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new X509TrustManager[]{
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                        }

                        public void checkServerTrusted(X509Certificate[] chain,
                                                       String authType) throws CertificateException {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
            }, new SecureRandom());


            ((HttpsURLConnection) urlConnection).setSSLSocketFactory(
                    context.getSocketFactory());

        } catch (Exception ex) {
            // A failure is only logged, and the connection keeps whatever verifier and factory it
            // already had.
            Log.e(LOG_TAG, "trustEveryone - " + ex.getMessage(), 1);
        }

    }
}
