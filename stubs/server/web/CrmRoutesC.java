// Part of the web stand-in (stubs/server/web/WebServer.java). Stands in for the CRMs that log in
// through a web page in the app, or through the Google account, as the app calls them:
//   login.salesforce.com, test.salesforce.com  Salesforce OAuth (user-agent flow page, /token with the
//                                              password and refresh_token grants, /revoke)
//   na1.salesforce.com, cs1.salesforce.com     the production and sandbox instances, REST API v20.0
//                                              (sobjects lead, contact, account, task, Attachment,
//                                              CampaignMember; PATCH by _HttpMethod; search; query)
//   app.hubspot.com, api.hubapi.com            HubSpot OAuth page, /oauth/v1/token, refresh-token revoke,
//                                              contacts v1 (with the e-mail duplicate check), file
//                                              manager v2, engagements v1
//   api.nimble.com                             Nimble OAuth page, /oauth/token, API v1 (myself, contact)
//   signin.infusionsoft.com, api.infusionsoft.com  Infusionsoft OAuth page, /token, XML-RPC
//                                              DataService.getAppSetting / query / add
//   sheets.googleapis.com                      Google Sheets API v4 (spreadsheet sheets, addSheet,
//                                              values append) with the GoogleAuthUtil stand-in's tokens
// Sign-in pages are plain forms; the accounts are <realm>.user / <realm>.password of
// stubs/server/crm-accounts.properties. Issued tokens are kept as records <data>/crm/<realm>/tokens/<n>.json
// ({access_token, refresh_token, user, exp (ms), revoked}); an expired or unknown token gets 401.

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Maps each CRM, OAuth and Sheets host to a handler that answers it from JSON records kept under
 * the data folder, with one shared token store per realm. Browser sign-in goes through signIn,
 * whose grant either issues tokens at once or parks a one-use code in CODES. The token endpoints
 * turn that code into a token record with exchange, or extend one with refresh. Each API handler
 * then finds the caller's token by scanning that realm's token records, and requires it to be live
 * before reading or writing records. Writes through store and the Sheets and counter sections hold
 * WebServer.LOCK.
 */
final class CrmRoutesC {
    private CrmRoutesC() { }

    static void register(Map<String, WebServer.Route> routes) {
        routes.put("login.salesforce.com", CrmRoutesC::salesforceLogin);
        routes.put("test.salesforce.com", CrmRoutesC::salesforceLogin);
        routes.put("na1.salesforce.com", CrmRoutesC::salesforceApi);
        routes.put("cs1.salesforce.com", CrmRoutesC::salesforceApi);
        routes.put("app.hubspot.com", CrmRoutesC::hubspotPage);
        routes.put("api.hubapi.com", CrmRoutesC::hubspotApi);
        routes.put("api.nimble.com", CrmRoutesC::nimble);
        routes.put("signin.infusionsoft.com", CrmRoutesC::infusionPage);
        routes.put("api.infusionsoft.com", CrmRoutesC::infusionApi);
        routes.put("sheets.googleapis.com", CrmRoutesC::sheets);
    }

    static final String ALNUM = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    /** Authorization code -> realm, user, redirect_uri (one use). */
    static final Map<String, String[]> CODES = new ConcurrentHashMap<>();

    // ---------------------------------------------------------------- shared: sign-in page, tokens, records

    static String path(HttpExchange ex) { return WebServer.pctDecode(ex.getRequestURI().getRawPath()); }

    static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> f = WebServer.query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) f.putAll(WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
        return f;
    }

    static String esc(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The authorization page: GET shows the sign-in form (the query kept in hidden fields); POST checks
     * the account of the realm and answers 302 to the redirect URI with what grant() gives, else the form
     * again with an error.
     */
    static void signIn(HttpExchange ex, String realm, String title, java.util.function.BiFunction<String, Map<String, String>, String> grant)
            throws Exception {
        Map<String, String> f = form(ex);
        String redirect = f.getOrDefault("redirect_uri", "");
        if (f.getOrDefault("client_id", "").isEmpty() || redirect.isEmpty()) {
            WebServer.send(ex, 400, "text/html; charset=UTF-8", WebServer.bytes("<html><body><h1>400</h1><p>client_id and redirect_uri are required</p></body></html>"));
            return;
        }
        String error = "";
        if (ex.getRequestMethod().equals("POST")) {
            String user = f.getOrDefault("username", "");
            if (!user.isEmpty() && user.equals(WebServer.ACCOUNTS.getProperty(realm + ".user"))
                    && f.getOrDefault("password", "").equals(WebServer.ACCOUNTS.getProperty(realm + ".password"))) {
                ex.getResponseHeaders().set("Location", grant.apply(user, f));
                WebServer.send(ex, 302, "text/html", WebServer.bytes("<html><body>Redirecting</body></html>"));
                return;
            }
            error = "<p class=\"error\">Wrong user name or password.</p>";
        }
        StringBuilder sb = new StringBuilder("<html><head><title>" + esc(title) + "</title></head><body><h1>" + esc(title)
                + "</h1>" + error + "<form method=\"post\" action=\"" + esc(ex.getRequestURI().getPath()) + "\">");
        for (Map.Entry<String, String> e : f.entrySet()) {
            if (e.getKey().equals("username") || e.getKey().equals("password")) continue;
            sb.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"").append(esc(e.getValue())).append("\">");
        }
        sb.append("<input type=\"text\" name=\"username\"><input type=\"password\" name=\"password\">")
          .append("<input type=\"submit\" value=\"Sign in\"></form></body></html>");
        WebServer.send(ex, 200, "text/html; charset=UTF-8", WebServer.bytes(sb.toString()));
    }

    /** grant() of the code flow: a one-use code on the redirect URI's query. */
    static String codeGrant(String realm, String user, Map<String, String> f) {
        String code = WebServer.randomString(ALNUM, 24);
        CODES.put(code, new String[] {realm, user, f.get("redirect_uri")});
        String r = f.get("redirect_uri");
        return r + (r.contains("?") ? "&" : "?") + "code=" + code + (f.containsKey("state") ? "&state=" + enc(f.get("state")) : "");
    }

    static String enc(String s) { return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static Path file(String realm, String kind, String id) { return WebServer.data.resolve("crm").resolve(realm).resolve(kind).resolve(id + ".json"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object> load(String realm, String kind, String id) throws Exception {
        Path p = file(realm, kind, id);
        return Files.exists(p) ? (Map<String, Object>) WebServer.Json.parse(Files.readString(p)) : null;
    }

    static void store(String realm, String kind, String id, Map<String, Object> rec) throws Exception {
        synchronized (WebServer.LOCK) { Files.write(file(realm, kind, id), WebServer.bytes(WebServer.Json.write(rec))); }
    }

    /** Issues an access and refresh token pair of a user, valid for ttl seconds. */
    static Map<String, Object> issue(String realm, String user, long ttl) throws Exception {
        Map<String, Object> t = WebServer.map("access_token", WebServer.randomString(ALNUM, 40), "refresh_token", WebServer.randomString(ALNUM, 40),
                "user", user, "exp", System.currentTimeMillis() + ttl * 1000, "ttl", ttl, "revoked", false);
        WebServer.saveRecord(realm, "tokens", WebServer.Json.write(t));
        return t;
    }

    /** The token record (with its "id") holding value in field, or null. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> token(String realm, String field, String value) throws Exception {
        if (value == null || value.isEmpty()) return null;
        for (Map.Entry<String, String> e : WebServer.records(realm, "tokens").entrySet()) {
            Map<String, Object> t = (Map<String, Object>) WebServer.Json.parse(e.getValue());
            if (value.equals(t.get(field))) { t.put("id", e.getKey()); return t; }
        }
        return null;
    }

    static boolean live(Map<String, Object> t) {
        return t != null && !Boolean.TRUE.equals(t.get("revoked")) && ((Number) t.get("exp")).longValue() > System.currentTimeMillis();
    }

    /** A new access token for a refresh token (same refresh token), or null when it is unknown or revoked. */
    static Map<String, Object> refresh(String realm, String refreshToken) throws Exception {
        Map<String, Object> t = token(realm, "refresh_token", refreshToken);
        if (t == null || Boolean.TRUE.equals(t.get("revoked"))) return null;
        String id = (String) t.remove("id");
        t.put("access_token", WebServer.randomString(ALNUM, 40));
        t.put("exp", System.currentTimeMillis() + ((Number) t.get("ttl")).longValue() * 1000);
        store(realm, "tokens", id, t);
        return t;
    }

    static void revoke(String realm, Map<String, Object> t) throws Exception {
        String id = (String) t.remove("id");
        t.put("revoked", true);
        store(realm, "tokens", id, t);
    }

    /** The token of a code exchange (authorization_code grant), or null when the code is unknown or used. */
    static Map<String, Object> exchange(String realm, Map<String, String> f, long ttl) throws Exception {
        String[] c = CODES.remove(f.getOrDefault("code", ""));
        // Only a non-empty client_id is required here, and no client_secret is ever compared,
        // whereas the real OAuth servers authenticate the client on a code exchange.
        if (c == null || !c[0].equals(realm) || !c[2].equals(f.get("redirect_uri")) || f.getOrDefault("client_id", "").isEmpty()) return null;
        return issue(realm, c[1], ttl);
    }

    static String bearer(HttpExchange ex) {
        String a = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        return a.regionMatches(true, 0, "Bearer ", 0, 7) ? a.substring(7).trim() : null;
    }

    /** Case-insensitive field check: the first field of body not in allowed, or null. */
    static String unknownField(Map<String, Object> body, Set<String> allowed) {
        for (String k : body.keySet()) if (!allowed.contains(k.toLowerCase(Locale.US))) return k;
        return null;
    }

    static Object get(Map<String, Object> m, String key) {
        for (Map.Entry<String, Object> e : m.entrySet()) if (e.getKey().equalsIgnoreCase(key)) return e.getValue();
        return null;
    }

    static boolean blank(Object o) { return o == null || String.valueOf(o).isBlank(); }

    // ---------------------------------------------------------------- Salesforce

    static final Map<String, String> SF_PREFIX = Map.of("lead", "00Q", "contact", "003", "account", "001", "task", "00T",
            "attachment", "00P", "campaignmember", "00v", "campaign", "701");
    static final Map<String, Set<String>> SF_FIELDS = Map.of(
            "lead", Set.of("firstname", "lastname", "company", "phone", "mobilephone", "fax", "title", "website", "email",
                    "street", "city", "state", "postalcode", "country", "description", "status", "leadsource"),
            "contact", Set.of("firstname", "lastname", "accountid", "phone", "mobilephone", "fax", "department", "title", "email",
                    "mailingstreet", "mailingcity", "mailingstate", "mailingpostalcode", "mailingcountry", "description", "leadsource"),
            "account", Set.of("name", "phone", "website", "description"),
            "task", Set.of("priority", "status", "description", "whoid", "subject", "isreminderset", "reminderdatetime", "activitydate"),
            "attachment", Set.of("parentid", "name", "body", "description"),
            "campaignmember", Set.of("campaignid", "leadid", "contactid", "status"));
    static final Map<String, String[]> SF_REQUIRED = Map.of("lead", new String[] {"LastName", "Company"},
            "contact", new String[] {"LastName"}, "account", new String[] {"Name"}, "task", new String[0],
            "attachment", new String[] {"ParentId", "Name", "Body"}, "campaignmember", new String[] {"CampaignId"});
    static final String SF_API = "/services/data/v20.0/";

    static String sfRealm(String host) { return host.startsWith("test.") || host.startsWith("cs1.") ? "salesforcecrm-sandbox" : "salesforcecrm"; }

    static String sfInstance(String realm) { return realm.endsWith("-sandbox") ? "https://cs1.salesforce.com" : "https://na1.salesforce.com"; }

    static Map<String, Object> sfTokenJson(String realm, Map<String, Object> t, boolean withRefresh) {
        Map<String, Object> m = WebServer.map("access_token", t.get("access_token"), "instance_url", sfInstance(realm),
                "id", "https://login.salesforce.com/id/00D000000000001/005000000000001", "token_type", "Bearer",
                "issued_at", String.valueOf(System.currentTimeMillis()), "signature", WebServer.randomString(ALNUM, 44));
        if (withRefresh) m.put("refresh_token", t.get("refresh_token"));
        return m;
    }

    static void salesforceLogin(HttpExchange ex, String host) throws Exception {
        String realm = sfRealm(host), p = path(ex);
        switch (p) {
            case "/services/oauth2/authorize":
                signIn(ex, realm, "Salesforce sign-in", (user, f) -> {
                    try {
                        if (!"token".equals(f.get("response_type"))) return codeGrant(realm, user, f);
                        Map<String, Object> t = issue(realm, user, 7200);
                        return f.get("redirect_uri") + "#access_token=" + enc((String) t.get("access_token")) + "&refresh_token="
                                + enc((String) t.get("refresh_token")) + "&instance_url=" + enc(sfInstance(realm))
                                + "&id=" + enc("https://login.salesforce.com/id/00D000000000001/005000000000001")
                                + "&issued_at=" + System.currentTimeMillis() + "&scope=api+refresh_token&token_type=Bearer";
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                });
                return;
            case "/services/oauth2/token": {
                Map<String, String> f = form(ex);
                String grant = f.getOrDefault("grant_type", "");
                Map<String, Object> t = null;
                if (grant.equals("password")) {
                    // the password grant takes the password with the user's security token appended
                    String user = f.getOrDefault("username", "");
                    if (!user.isEmpty() && user.equals(WebServer.ACCOUNTS.getProperty(realm + ".user")) && f.getOrDefault("password", "")
                            .equals(WebServer.ACCOUNTS.getProperty(realm + ".password") + WebServer.ACCOUNTS.getProperty(realm + ".security_token"))) {
                        t = issue(realm, user, 7200);
                    }
                } else if (grant.equals("refresh_token")) {
                    t = refresh(realm, f.get("refresh_token"));
                } else if (grant.equals("authorization_code")) {
                    t = exchange(realm, f, 7200);
                } else {
                    WebServer.sendJson(ex, 400, WebServer.map("error", "unsupported_grant_type", "error_description", "Unknown grant type."));
                    return;
                }
                if (t == null || f.getOrDefault("client_id", "").isEmpty()) {
                    WebServer.sendJson(ex, 400, WebServer.map("error", "invalid_grant", "error_description", "Wrong user name, password or token."));
                    return;
                }
                WebServer.sendJson(ex, 200, sfTokenJson(realm, t, !grant.equals("refresh_token")));
                return;
            }
            case "/services/oauth2/revoke": {
                String tok = form(ex).getOrDefault("token", "");
                Map<String, Object> t = token(realm, "refresh_token", tok);
                if (t == null) t = token(realm, "access_token", tok);
                if (t == null) {
                    WebServer.sendJson(ex, 400, WebServer.map("error", "unsupported_token_type", "error_description", "Unknown token."));
                    return;
                }
                revoke(realm, t);
                WebServer.send(ex, 200, "text/plain", new byte[0]);
                return;
            }
            case "/services/oauth2/success":
                WebServer.send(ex, 200, "text/html", WebServer.bytes("<html><body>Signed in.</body></html>"));
                return;
            default:
                WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>No such page</h1>"));
        }
    }

    static void sfError(HttpExchange ex, int code, String err, String msg) throws Exception {
        WebServer.sendJson(ex, code, List.of(WebServer.map("message", msg, "errorCode", err, "fields", List.of())));
    }

    /** kind and record number of a Salesforce id, or null. */
    static String[] sfId(Object id) {
        String s = String.valueOf(id);
        // Ids here are the key prefix followed by a zero-padded decimal record number in
        // characters 3 to 14. The three extra characters of an 18-character id are not checked,
        // unlike Salesforce, where ids are base-62 and those characters encode the case of the
        // first fifteen.
        if (s.length() != 15 && s.length() != 18) return null;
        for (Map.Entry<String, String> e : SF_PREFIX.entrySet()) {
            if (s.startsWith(e.getValue())) {
                try { return new String[] {e.getKey(), String.valueOf(Long.parseLong(s.substring(3, 15)))}; } catch (NumberFormatException x) { return null; }
            }
        }
        return null;
    }

    static String sfIdOf(String kind, String n) { return SF_PREFIX.get(kind) + String.format("%012d", Long.parseLong(n)); }

    static List<String> sfCampaigns(String realm) {
        List<String> l = new ArrayList<>();
        for (String c : WebServer.ACCOUNTS.getProperty(realm + ".campaigns", "").split(",")) if (!c.isBlank()) l.add(c.trim());
        return l;
    }

    /** Whether the id names an existing record of one of the kinds. */
    static boolean sfExists(String realm, Object id, String... kinds) throws Exception {
        String[] k = sfId(id);
        if (k == null || !List.of(kinds).contains(k[0])) return false;
        if (k[0].equals("campaign")) return Integer.parseInt(k[1]) >= 1 && Integer.parseInt(k[1]) <= sfCampaigns(realm).size();
        return Files.exists(file(realm, k[0], k[1]));
    }

    @SuppressWarnings("unchecked")
    static void salesforceApi(HttpExchange ex, String host) throws Exception {
        String realm = sfRealm(host), p = path(ex);
        Map<String, Object> t = token(realm, "access_token", bearer(ex));
        if (!live(t)) { sfError(ex, 401, "INVALID_SESSION_ID", "Session ended or unknown."); return; }
        if (!p.startsWith(SF_API)) { sfError(ex, 404, "NOT_FOUND", "No such resource."); return; }
        String[] seg = p.substring(SF_API.length()).split("/");
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        if (seg[0].equals("query") && ex.getRequestMethod().equals("GET")) {
            String soql = q.getOrDefault("q", "");
            // Only a query on Campaign is understood. Its selected fields and any WHERE, ORDER BY
            // or LIMIT are ignored, and every configured campaign is returned with just Id and
            // Name, unlike Salesforce, which evaluates the SOQL.
            if (!soql.matches("(?is)\\s*SELECT\\s+.+\\s+FROM\\s+Campaign\\b.*")) { sfError(ex, 400, "MALFORMED_QUERY", "Cannot read the query: " + soql); return; }
            List<Object> recs = new ArrayList<>();
            List<String> names = sfCampaigns(realm);
            for (int i = 0; i < names.size(); i++) {
                String id = sfIdOf("campaign", String.valueOf(i + 1));
                recs.add(WebServer.map("attributes", WebServer.map("type", "Campaign", "url", SF_API + "sobjects/Campaign/" + id), "Id", id, "Name", names.get(i)));
            }
            WebServer.sendJson(ex, 200, WebServer.map("totalSize", recs.size(), "done", true, "records", recs));
            return;
        }
        if (seg[0].equals("search") && ex.getRequestMethod().equals("GET")) {
            Matcher m = Pattern.compile("(?is)FIND\\s*\\{(.*)\\}\\s*IN\\s+Name\\s+Fields\\s+RETURNING\\s+account\\b.*").matcher(q.getOrDefault("q", ""));
            if (!m.matches()) { sfError(ex, 400, "MALFORMED_SEARCH", "The search has no term."); return; }
            // Backslash escapes are stripped, and the whole term is then matched as a plain
            // case-insensitive substring of account names. Salesforce instead tokenizes SOSL terms
            // and honors their wildcards and operators.
            String term = m.group(1).replaceAll("\\\\(.)", "$1").toLowerCase(Locale.US);
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, String> e : WebServer.records(realm, "account").entrySet()) {
                Map<String, Object> a = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                String name = String.valueOf(get(a, "Name"));
                if (name.toLowerCase(Locale.US).contains(term)) {
                    String id = sfIdOf("account", e.getKey());
                    out.add(WebServer.map("attributes", WebServer.map("type", "Account", "url", SF_API + "sobjects/Account/" + id), "Id", id, "Name", name));
                }
            }
            WebServer.sendJson(ex, 200, out);
            return;
        }
        if (!seg[0].equals("sobjects") || seg.length < 2 || !SF_FIELDS.containsKey(seg[1].toLowerCase(Locale.US))) {
            sfError(ex, 404, "NOT_FOUND", "No such resource.");
            return;
        }
        String kind = seg[1].toLowerCase(Locale.US);
        String label = Character.toUpperCase(kind.charAt(0)) + kind.substring(1);
        String method = q.getOrDefault("_HttpMethod", ex.getRequestMethod());
        Object parsed = WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        if (!(parsed instanceof Map)) { sfError(ex, 400, "JSON_PARSER_ERROR", "The request body is not a JSON object"); return; }
        Map<String, Object> body = (Map<String, Object>) parsed;
        String bad = unknownField(body, SF_FIELDS.get(kind));
        if (bad != null) { sfError(ex, 400, "INVALID_FIELD", "No such column '" + bad + "' in " + label + "."); return; }
        if (method.equals("PATCH") && seg.length == 3) {
            String[] k = sfId(seg[2]);
            if (k == null || !k[0].equals(kind) || load(realm, kind, k[1]) == null) { sfError(ex, 404, "NOT_FOUND", "No such record: " + seg[2]); return; }
            Map<String, Object> rec = load(realm, kind, k[1]);
            rec.putAll(body);
            store(realm, kind, k[1], rec);
            WebServer.send(ex, 204, null, null);
            return;
        }
        if (!method.equals("POST") || seg.length != 2) { sfError(ex, 405, "METHOD_NOT_ALLOWED", "Method " + method + " is not allowed here."); return; }
        List<String> missing = new ArrayList<>();
        for (String r : SF_REQUIRED.get(kind)) if (blank(get(body, r))) missing.add(r);
        if (!missing.isEmpty()) { sfError(ex, 400, "REQUIRED_FIELD_MISSING", "Missing fields: " + missing); return; }
        boolean refs = switch (kind) {
            case "contact" -> blank(get(body, "AccountId")) || sfExists(realm, get(body, "AccountId"), "account");
            case "task" -> blank(get(body, "WhoId")) || sfExists(realm, get(body, "WhoId"), "lead", "contact");
            case "attachment" -> sfExists(realm, get(body, "ParentId"), "lead", "contact", "account", "task");
            case "campaignmember" -> sfExists(realm, get(body, "CampaignId"), "campaign")
                    && (blank(get(body, "LeadId")) ? sfExists(realm, get(body, "ContactId"), "contact") : sfExists(realm, get(body, "LeadId"), "lead"));
            default -> true;
        };
        if (!refs) { sfError(ex, 400, "INVALID_CROSS_REFERENCE_KEY", "Linked record not found."); return; }
        body.put("OwnerUser", t.get("user"));
        String id = sfIdOf(kind, WebServer.saveRecord(realm, kind, WebServer.Json.write(body)));
        WebServer.sendJson(ex, 201, WebServer.map("id", id, "success", true, "errors", List.of()));
    }

    // ---------------------------------------------------------------- HubSpot

    static final Set<String> HS_PROPERTIES = Set.of("firstname", "lastname", "phone", "mobilephone", "fax", "jobtitle", "company",
            "website", "email", "address", "city", "state", "zip", "country", "twitterhandle", "message", "hubspot_owner_id");

    static void hubspotPage(HttpExchange ex, String host) throws Exception {
        String p = path(ex);
        if (p.equals("/oauth/authorize")) {
            signIn(ex, "hubspotcrm", "HubSpot sign-in", (user, f) -> codeGrant("hubspotcrm", user, f));
        } else {
            WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>"));
        }
    }

    static void hsError(HttpExchange ex, int code, String category, String msg) throws Exception {
        WebServer.sendJson(ex, code, WebServer.map("status", "error", "message", msg, "category", category, "correlationId", java.util.UUID.randomUUID().toString()));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> hsContactByEmail(String email) throws Exception {
        for (Map.Entry<String, String> e : WebServer.records("hubspotcrm", "contacts").entrySet()) {
            Map<String, Object> c = (Map<String, Object>) WebServer.Json.parse(e.getValue());
            if (email.equalsIgnoreCase(String.valueOf(((Map<String, Object>) c.get("properties")).get("email")))) return c;
        }
        return null;
    }

    static Map<String, Object> hsProfile(Map<String, Object> c) {
        Map<String, Object> props = new LinkedHashMap<>();
        ((Map<?, ?>) c.get("properties")).forEach((k, v) -> props.put((String) k, WebServer.map("value", v)));
        return WebServer.map("vid", c.get("vid"), "canonical-vid", c.get("vid"), "portal-id", 62515, "is-contact", true, "properties", props);
    }

    /** Properties of a v1 body {"properties":[{"property","value"}]}; null when one is unknown (then 400 sent). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> hsProps(HttpExchange ex, Object body) throws Exception {
        Map<String, Object> out = new LinkedHashMap<>();
        Object list = body instanceof Map ? ((Map<String, Object>) body).get("properties") : null;
        if (!(list instanceof List)) { hsError(ex, 400, "VALIDATION_ERROR", "Body is not valid JSON."); return null; }
        for (Object o : (List<Object>) list) {
            Map<String, Object> pv = (Map<String, Object>) o;
            String name = String.valueOf(pv.get("property"));
            if (!HS_PROPERTIES.contains(name)) { hsError(ex, 400, "VALIDATION_ERROR", "Unknown property \"" + name + "\""); return null; }
            out.put(name, pv.get("value"));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    static void hubspotApi(HttpExchange ex, String host) throws Exception {
        String p = path(ex), m = ex.getRequestMethod();
        if (p.equals("/oauth/v1/token") && m.equals("POST")) {
            Map<String, String> f = form(ex);
            Map<String, Object> t = "refresh_token".equals(f.get("grant_type")) ? refresh("hubspotcrm", f.get("refresh_token"))
                    : "authorization_code".equals(f.get("grant_type")) ? exchange("hubspotcrm", f, 21600) : null;
            if (t == null) { hsError(ex, 400, "BAD_AUTH_CODE", "Unknown or used code."); return; }
            WebServer.sendJson(ex, 200, WebServer.map("token_type", "bearer", "refresh_token", t.get("refresh_token"),
                    "access_token", t.get("access_token"), "expires_in", 21600));
            return;
        }
        if (p.startsWith("/oauth/v1/refresh-tokens/") && m.equals("DELETE")) {
            Map<String, Object> t = token("hubspotcrm", "refresh_token", p.substring("/oauth/v1/refresh-tokens/".length()));
            if (t == null) { hsError(ex, 404, "OBJECT_NOT_FOUND", "Unknown refresh token."); return; }
            revoke("hubspotcrm", t);
            WebServer.send(ex, 204, null, null);
            return;
        }
        if (p.equals("/login-api/v1/logout/all")) { WebServer.send(ex, 200, "text/html", WebServer.bytes("<html><body>Logged out</body></html>")); return; }
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        String key = q.get("hapikey");
        if (key != null) {
            if (!key.equals(WebServer.ACCOUNTS.getProperty("hubspotcrm.apikey"))) { hsError(ex, 401, "INVALID_AUTHENTICATION", "Wrong API key."); return; }
        } else {
            Map<String, Object> t = token("hubspotcrm", "access_token", bearer(ex));
            if (t == null || Boolean.TRUE.equals(t.get("revoked"))) { hsError(ex, 401, "INVALID_AUTHENTICATION", "No valid token."); return; }
            if (!live(t)) { hsError(ex, 401, "EXPIRED_AUTHENTICATION", "Token " + t.get("access_token") + " is expired (at " + t.get("exp") + ")."); return; }
        }
        Matcher vid = Pattern.compile("/contacts/v1/contact/vid/(\\d+)/profile").matcher(p);
        Matcher byEmail = Pattern.compile("/contacts/v1/contact/email/([^/]+)/profile").matcher(p);
        if (p.equals("/contacts/v1/lists/all/contacts/all") && m.equals("GET")) {
            List<Object> l = new ArrayList<>();
            // The vidOffset parameter is ignored, so each call starts from the first contact, and
            // has-more is always false. HubSpot pages through the list with vid-offset instead.
            int count = Integer.parseInt(q.getOrDefault("count", "20"));
            for (String c : WebServer.records("hubspotcrm", "contacts").values()) if (l.size() < count) l.add(hsProfile((Map<String, Object>) WebServer.Json.parse(c)));
            WebServer.sendJson(ex, 200, WebServer.map("contacts", l, "has-more", false, "vid-offset", l.size()));
        } else if (p.equals("/contacts/v1/contact") && m.equals("POST")) {
            Map<String, Object> props = hsProps(ex, WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
            if (props == null) return;
            Map<String, Object> dup = blank(props.get("email")) ? null : hsContactByEmail(String.valueOf(props.get("email")));
            if (dup != null) {
                WebServer.sendJson(ex, 409, WebServer.map("status", "error", "message", "Contact with this e-mail exists.", "error", "CONTACT_EXISTS",
                        "identityProfile", WebServer.map("vid", dup.get("vid"))));
                return;
            }
            synchronized (WebServer.LOCK) {
                long n = WebServer.records("hubspotcrm", "contacts").size() + 1;
                Map<String, Object> c = WebServer.map("vid", n, "properties", props);
                WebServer.saveRecord("hubspotcrm", "contacts", WebServer.Json.write(c));
                WebServer.sendJson(ex, 200, hsProfile(c));
            }
        } else if (byEmail.matches() && m.equals("GET")) {
            Map<String, Object> c = hsContactByEmail(byEmail.group(1));
            if (c == null) hsError(ex, 404, "OBJECT_NOT_FOUND", "No such contact.");
            else WebServer.sendJson(ex, 200, hsProfile(c));
        } else if (vid.matches() && m.equals("POST")) {
            Map<String, Object> c = load("hubspotcrm", "contacts", vid.group(1));
            if (c == null) { hsError(ex, 404, "OBJECT_NOT_FOUND", "No such contact."); return; }
            Map<String, Object> props = hsProps(ex, WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
            if (props == null) return;
            ((Map<String, Object>) c.get("properties")).putAll(props);
            store("hubspotcrm", "contacts", vid.group(1), c);
            WebServer.send(ex, 204, null, null);
        } else if (p.equals("/filemanager/api/v2/files") && m.equals("POST")) {
            byte[] b = WebServer.body(ex);
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            // Only the file name and the byte length of the first part are recorded. The uploaded
            // content is not kept, and the friendly_url points to no stored file.
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(b, StandardCharsets.ISO_8859_1));
            if (!ct.startsWith("multipart/form-data") || !fn.find()) { hsError(ex, 400, "VALIDATION_ERROR", "No file in the request."); return; }
            String text = new String(b, StandardCharsets.ISO_8859_1);
            int start = text.indexOf("\r\n\r\n", fn.end()) + 4;
            String boundary = ct.substring(ct.indexOf("boundary=") + 9);
            int end = text.indexOf("\r\n--" + boundary, start);
            synchronized (WebServer.LOCK) {
                long n = WebServer.records("hubspotcrm", "files").size() + 1;
                Map<String, Object> file = WebServer.map("id", n, "name", fn.group(1), "size", Math.max(0, end - start),
                        "friendly_url", "https://cdn2.hubspot.net/hubfs/62515/" + enc(fn.group(1)));
                WebServer.saveRecord("hubspotcrm", "files", WebServer.Json.write(file));
                WebServer.sendJson(ex, 200, WebServer.map("objects", List.of(file)));
            }
        } else if (p.equals("/engagements/v1/engagements") && m.equals("POST")) {
            Map<String, Object> e = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
            Object eng = e == null ? null : e.get("engagement");
            if (!(eng instanceof Map) || blank(((Map<String, Object>) eng).get("type"))) { hsError(ex, 400, "VALIDATION_ERROR", "engagement.type is required"); return; }
            Object ids = e.get("associations") instanceof Map ? ((Map<String, Object>) e.get("associations")).get("contactIds") : null;
            for (Object id : ids instanceof List ? (List<Object>) ids : ids == null ? List.of() : List.of(ids)) {
                if (load("hubspotcrm", "contacts", String.valueOf(id)) == null) { hsError(ex, 400, "VALIDATION_ERROR", "No contact " + id + "."); return; }
            }
            Object atts = e.get("attachments");
            for (Object a : atts instanceof List ? (List<Object>) atts : List.of()) {
                if (load("hubspotcrm", "files", String.valueOf(((Map<String, Object>) a).get("id"))) == null) { hsError(ex, 400, "VALIDATION_ERROR", "No such file."); return; }
            }
            String id = WebServer.saveRecord("hubspotcrm", "engagements", WebServer.Json.write(e));
            ((Map<String, Object>) eng).put("id", Long.parseLong(id));
            WebServer.sendJson(ex, 200, e);
        } else {
            hsError(ex, 404, "OBJECT_NOT_FOUND", "No such resource.");
        }
    }

    // ---------------------------------------------------------------- Nimble

    static void nimble(HttpExchange ex, String host) throws Exception {
        String p = path(ex), m = ex.getRequestMethod();
        if (p.equals("/oauth/authorize")) {
            signIn(ex, "nimblecrm", "Nimble sign-in", (user, f) -> codeGrant("nimblecrm", user, f));
            return;
        }
        if (p.equals("/oauth/token") && m.equals("POST")) {
            Map<String, String> f = form(ex);
            Map<String, Object> t = "refresh_token".equals(f.get("grant_type")) ? refresh("nimblecrm", f.get("refresh_token"))
                    : "authorization_code".equals(f.get("grant_type")) ? exchange("nimblecrm", f, 3600) : null;
            if (t == null) { WebServer.sendJson(ex, 400, WebServer.map("error", "invalid_grant", "error_description", "Unknown code or token.")); return; }
            WebServer.sendJson(ex, 200, WebServer.map("access_token", t.get("access_token"), "token_type", "bearer", "expires_in", 3600,
                    "refresh_token", t.get("refresh_token")));
            return;
        }
        Map<String, Object> t = token("nimblecrm", "access_token", bearer(ex));
        if (!live(t)) {
            WebServer.sendJson(ex, 401, WebServer.map("error", "invalid_token",
                    "error_description", t == null || Boolean.TRUE.equals(t.get("revoked")) ? "Unknown or revoked token." : "Access token expired"));
            return;
        }
        if (p.equals("/api/v1/myself") && m.equals("GET")) {
            WebServer.sendJson(ex, 200, WebServer.map("user_id", "5" + Math.abs(String.valueOf(t.get("user")).hashCode()), "email", t.get("user")));
        } else if (p.equals("/api/v1/contact") && m.equals("POST")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> c = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
            Object type = c == null ? null : c.get("record_type");
            Object fields = c == null ? null : c.get("fields");
            if (!"person".equals(type) && !"company".equals(type)) { WebServer.sendJson(ex, 400, WebServer.map("message", "Unknown record type")); return; }
            if (!(fields instanceof Map) || ("person".equals(type) ? !((Map<?, ?>) fields).containsKey("first name") && !((Map<?, ?>) fields).containsKey("last name")
                    : !((Map<?, ?>) fields).containsKey("company name"))) {
                WebServer.sendJson(ex, 409, WebServer.map("message", "Contact must have a name", "code", 409));
                return;
            }
            String id = WebServer.saveRecord("nimblecrm", "contacts", WebServer.Json.write(c));
            WebServer.sendJson(ex, 201, WebServer.map("id", String.format("%024x", Long.parseLong(id)), "record_type", type, "fields", fields));
        } else {
            WebServer.sendJson(ex, 404, WebServer.map("message", "Not found"));
        }
    }

    // ---------------------------------------------------------------- Infusionsoft

    static final Set<String> IS_CONTACT_FIELDS = Set.of("FirstName", "MiddleName", "LastName", "Phone1", "Phone1Type", "Phone2", "Phone2Type",
            "Fax1", "Fax1Type", "CompanyID", "JobTitle", "Website", "Email", "StreetAddress1", "City", "State", "PostalCode", "Country", "ContactNotes");

    static void infusionPage(HttpExchange ex, String host) throws Exception {
        if (path(ex).equals("/app/oauth/authorize")) signIn(ex, "infusioncrm", "Infusionsoft sign-in", (user, f) -> codeGrant("infusioncrm", user, f));
        else WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>"));
    }

    static String xmlValue(Object v) {
        if (v instanceof Number) return "<value><i4>" + v + "</i4></value>";
        if (v instanceof List<?> l) {
            StringBuilder sb = new StringBuilder("<value><array><data>");
            for (Object o : l) sb.append(xmlValue(o));
            return sb.append("</data></array></value>").toString();
        }
        if (v instanceof Map<?, ?> m) {
            StringBuilder sb = new StringBuilder("<value><struct>");
            m.forEach((k, o) -> sb.append("<member><name>").append(esc(String.valueOf(k))).append("</name>").append(xmlValue(o)).append("</member>"));
            return sb.append("</struct></value>").toString();
        }
        return "<value><string>" + esc(String.valueOf(v)) + "</string></value>";
    }

    static void xmlRpc(HttpExchange ex, Object result) throws Exception {
        WebServer.send(ex, 200, "text/xml; charset=UTF-8", WebServer.bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><params><param>"
                + xmlValue(result) + "</param></params></methodResponse>"));
    }

    static void xmlFault(HttpExchange ex, String msg) throws Exception {
        WebServer.send(ex, 200, "text/xml; charset=UTF-8", WebServer.bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?><methodResponse><fault>"
                + xmlValue(WebServer.map("faultCode", -1, "faultString", msg)) + "</fault></methodResponse>"));
    }

    static List<Element> children(Node n, String name) {
        List<Element> l = new ArrayList<>();
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c instanceof Element e && (name == null || e.getTagName().equals(name))) l.add(e);
        }
        return l;
    }

    /** An XML-RPC <value>: string, int, struct (Map) or array (List). */
    static Object parseValue(Element value) {
        List<Element> typed = children(value, null);
        if (typed.isEmpty()) return value.getTextContent();
        Element t = typed.get(0);
        switch (t.getTagName()) {
            case "i4": case "int": return Long.parseLong(t.getTextContent().trim());
            case "struct": {
                Map<String, Object> m = new LinkedHashMap<>();
                for (Element mem : children(t, "member")) m.put(children(mem, "name").get(0).getTextContent(), parseValue(children(mem, "value").get(0)));
                return m;
            }
            case "array": {
                List<Object> l = new ArrayList<>();
                for (Element d : children(t, "data")) for (Element v : children(d, "value")) l.add(parseValue(v));
                return l;
            }
            default: return t.getTextContent();
        }
    }

    @SuppressWarnings("unchecked")
    static void infusionApi(HttpExchange ex, String host) throws Exception {
        String p = path(ex);
        if (p.equals("/token") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(ex);
            Map<String, Object> t = null;
            if ("refresh_token".equals(f.get("grant_type"))) {
                // the refresh grant carries the client credentials as Basic auth
                if (String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ")) {
                    t = refresh("infusioncrm", f.get("refresh_token"));
                    if (t != null) {   // Infusionsoft hands out a new refresh token with each refresh
                        String id = (String) token("infusioncrm", "refresh_token", (String) t.get("refresh_token")).get("id");
                        t.put("refresh_token", WebServer.randomString(ALNUM, 40));
                        store("infusioncrm", "tokens", id, t);
                    }
                }
            } else if ("authorization_code".equals(f.get("grant_type"))) {
                t = exchange("infusioncrm", f, 86400);
            }
            if (t == null) { WebServer.sendJson(ex, 400, WebServer.map("error", "invalid_grant", "error_description", "Unknown code or token.")); return; }
            WebServer.sendJson(ex, 200, WebServer.map("access_token", t.get("access_token"), "token_type", "bearer", "expires_in", 86400,
                    "refresh_token", t.get("refresh_token"), "scope", "full|bcr.infusionsoft.com"));
            return;
        }
        if (!p.equals("/crm/xmlrpc/v1") || !ex.getRequestMethod().equals("POST")) { WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>")); return; }
        if (!live(token("infusioncrm", "access_token", WebServer.query(ex.getRequestURI().getRawQuery()).get("access_token")))) {
            WebServer.send(ex, 401, "text/html", WebServer.bytes("<h1>Token not valid</h1>"));
            return;
        }
        String method;
        List<Object> params = new ArrayList<>();
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            Element root = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(WebServer.body(ex))).getDocumentElement();
            method = children(root, "methodName").get(0).getTextContent().trim();
            for (Element ps : children(root, "params")) for (Element pe : children(ps, "param")) params.add(parseValue(children(pe, "value").get(0)));
        } catch (Exception e) {
            xmlFault(ex, "Cannot read the request: " + e.getMessage());
            return;
        }
        switch (method) {
            case "DataService.getAppSetting":
                if (params.size() != 3) { xmlFault(ex, "Wrong arguments."); return; }
                // The answer is fixed: the phone type list for Contact/optionphonetypes, and an
                // empty string for any other setting, rather than the account's real settings.
                xmlRpc(ex, params.get(1).equals("Contact") && params.get(2).equals("optionphonetypes") ? "Work,Home,Mobile,Other" : "");
                return;
            case "DataService.query": {
                if (params.size() != 6 || !(params.get(4) instanceof Map) || !(params.get(5) instanceof List)) { xmlFault(ex, "Wrong arguments."); return; }
                String table = String.valueOf(params.get(1)).toLowerCase(Locale.US);
                Map<String, Object> where = (Map<String, Object>) params.get(4);
                List<Object> out = new ArrayList<>();
                for (Map.Entry<String, String> e : WebServer.records("infusioncrm", table).entrySet()) {
                    Map<String, Object> rec = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                    rec.put("Id", Long.parseLong(e.getKey()));
                    boolean match = true;
                    // Each query value must equal the stored value as a string. The '%' wildcards
                    // that Infusionsoft accepts in query data are not supported here, and the page
                    // argument at index 3 is ignored.
                    for (Map.Entry<String, Object> w : where.entrySet()) match &= String.valueOf(w.getValue()).equals(String.valueOf(rec.get(w.getKey())));
                    if (!match || out.size() >= ((Number) params.get(2)).intValue()) continue;
                    Map<String, Object> sel = new LinkedHashMap<>();
                    for (Object fName : (List<Object>) params.get(5)) if (rec.containsKey(String.valueOf(fName))) sel.put(String.valueOf(fName), rec.get(String.valueOf(fName)));
                    out.add(sel);
                }
                xmlRpc(ex, out);
                return;
            }
            case "DataService.add": {
                if (params.size() != 3 || !(params.get(2) instanceof Map)) { xmlFault(ex, "Wrong arguments."); return; }
                String table = String.valueOf(params.get(1));
                Map<String, Object> values = (Map<String, Object>) params.get(2);
                Set<String> allowed = table.equals("Contact") ? IS_CONTACT_FIELDS : table.equals("Company") ? Set.of("Company", "Phone1", "Website", "Email") : null;
                if (allowed == null) { xmlFault(ex, "[InvalidParameter]Unknown table: " + table); return; }
                for (String k : values.keySet()) if (!allowed.contains(k)) { xmlFault(ex, "[InvalidParameter]Unknown field: " + table + "." + k); return; }
                Object companyId = values.get("CompanyID");
                if (companyId != null && load("infusioncrm", "company", String.valueOf(companyId)) == null) { xmlFault(ex, "[RecordNotFound]No company " + companyId); return; }
                xmlRpc(ex, Long.parseLong(WebServer.saveRecord("infusioncrm", table.toLowerCase(Locale.US), WebServer.Json.write(values))));
                return;
            }
            default:
                xmlFault(ex, "Unknown method: " + method);
        }
    }

    // ---------------------------------------------------------------- Google Sheets

    static final String SHEETS_SCOPE = "https://www.googleapis.com/auth/spreadsheets";

    static void gError(HttpExchange ex, int code, String status, String msg) throws Exception {
        WebServer.sendJson(ex, code, WebServer.map("error", WebServer.map("code", code, "message", msg, "status", status)));
    }

    /** The spreadsheet's state (<data>/crm/googlesheet/spreadsheets/<id>.json): a known id starts with one empty "Sheet1". */
    @SuppressWarnings("unchecked")
    static Map<String, Object> spreadsheet(String id) throws Exception {
        Map<String, Object> s = load("googlesheet", "spreadsheets", id);
        if (s != null) return s;
        for (String known : WebServer.ACCOUNTS.getProperty("googlesheet.spreadsheets", "").split(",")) {
            if (known.trim().equals(id)) {
                Files.createDirectories(file("googlesheet", "spreadsheets", id).getParent());
                List<Object> sheets = new ArrayList<>();
                sheets.add(sheet(0, "Sheet1", 0));
                return WebServer.map("spreadsheetId", id, "sheets", sheets);
            }
        }
        return null;
    }

    static Map<String, Object> sheet(long sheetId, String title, long index) {
        return WebServer.map("properties", WebServer.map("sheetId", sheetId, "title", title, "index", index, "sheetType", "GRID",
                "gridProperties", WebServer.map("rowCount", 1000, "columnCount", 26)), "rows", new ArrayList<>());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> sheetByTitle(Map<String, Object> s, String title) {
        for (Object o : (List<Object>) s.get("sheets")) {
            Map<String, Object> sh = (Map<String, Object>) o;
            if (title.equalsIgnoreCase(String.valueOf(((Map<String, Object>) sh.get("properties")).get("title")))) return sh;
        }
        return null;
    }

    static String column(int n) { return n < 26 ? String.valueOf((char) ('A' + n)) : column(n / 26 - 1) + (char) ('A' + n % 26); }

    @SuppressWarnings("unchecked")
    static void sheets(HttpExchange ex, String host) throws Exception {
        Map<String, Object> tok = WebServer.googleToken(bearer(ex));
        if (tok == null) { gError(ex, 401, "UNAUTHENTICATED", "Missing or wrong access token."); return; }
        if (!String.valueOf(tok.get("aud")).contains(SHEETS_SCOPE)) { gError(ex, 403, "PERMISSION_DENIED", "The token lacks the spreadsheets scope."); return; }
        Matcher m = Pattern.compile("/v4/spreadsheets/([A-Za-z0-9_-]+)(:batchUpdate|/values/(.+):append)?").matcher(path(ex));
        if (!m.matches()) { gError(ex, 404, "NOT_FOUND", "Unknown address."); return; }
        synchronized (WebServer.LOCK) {
            Map<String, Object> s = spreadsheet(m.group(1));
            if (s == null) { gError(ex, 404, "NOT_FOUND", "No such spreadsheet."); return; }
            List<Object> sheets = (List<Object>) s.get("sheets");
            if (m.group(2) == null && ex.getRequestMethod().equals("GET")) {
                List<Object> props = new ArrayList<>();
                for (Object o : sheets) props.add(WebServer.map("properties", ((Map<String, Object>) o).get("properties")));
                WebServer.sendJson(ex, 200, WebServer.map("sheets", props));
                return;
            }
            if (!ex.getRequestMethod().equals("POST") || m.group(2) == null) { gError(ex, 405, "INVALID_ARGUMENT", "Method not allowed"); return; }
            Map<String, Object> body = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
            if (body == null) { gError(ex, 400, "INVALID_ARGUMENT", "Body is not valid JSON."); return; }
            if (m.group(3) == null) {   // batchUpdate: addSheet requests
                List<Object> replies = new ArrayList<>();
                for (Object r : (List<Object>) body.getOrDefault("requests", List.of())) {
                    Map<String, Object> add = (Map<String, Object>) ((Map<String, Object>) r).get("addSheet");
                    if (add == null) { gError(ex, 400, "INVALID_ARGUMENT", "Request " + replies.size() + " is not an addSheet."); return; }
                    Map<String, Object> pr = (Map<String, Object>) add.getOrDefault("properties", Map.of());
                    String title = String.valueOf(pr.getOrDefault("title", "Sheet" + (sheets.size() + 1)));
                    if (sheetByTitle(s, title) != null) {
                        gError(ex, 400, "INVALID_ARGUMENT", "Sheet \"" + title + "\" is there already.");
                        return;
                    }
                    long index = ((Number) pr.getOrDefault("index", (long) sheets.size())).longValue();
                    // A random sheetId is always assigned, even when the request's properties give
                    // one, whereas the Sheets API keeps a requested sheetId that does not clash.
                    Map<String, Object> sh = sheet(100000 + WebServer.RND.nextInt(900000000), title, index);
                    for (Object o : sheets) {
                        Map<String, Object> op = (Map<String, Object>) ((Map<String, Object>) o).get("properties");
                        if (((Number) op.get("index")).longValue() >= index) op.put("index", ((Number) op.get("index")).longValue() + 1);
                    }
                    sheets.add((int) Math.min(index, sheets.size()), sh);
                    replies.add(WebServer.map("addSheet", WebServer.map("properties", sh.get("properties"))));
                }
                store("googlesheet", "spreadsheets", m.group(1), s);
                WebServer.sendJson(ex, 200, WebServer.map("spreadsheetId", m.group(1), "replies", replies));
                return;
            }
            String range = m.group(3);
            // Only the sheet title of the range is used; any cell part after '!' is ignored, and
            // the values always go after the sheet's last row.
            Map<String, Object> sh = sheetByTitle(s, range.contains("!") ? range.substring(0, range.indexOf('!')) : range);
            if (sh == null) { gError(ex, 400, "INVALID_ARGUMENT", "Unknown range: " + range); return; }
            List<Object> rows = (List<Object>) sh.get("rows");
            String title = String.valueOf(((Map<String, Object>) sh.get("properties")).get("title"));
            int width = 0;
            for (Object r : rows) width = Math.max(width, ((List<Object>) r).size());
            Map<String, Object> res = WebServer.map("spreadsheetId", m.group(1));
            if (!rows.isEmpty()) res.put("tableRange", title + "!A1:" + column(Math.max(width, 1) - 1) + rows.size());
            for (Object r : (List<Object>) body.getOrDefault("values", List.of())) rows.add(r);
            store("googlesheet", "spreadsheets", m.group(1), s);
            // The reply carries spreadsheetId and, for a non-empty sheet, tableRange, but no
            // updates object, unlike the Sheets API append response, which reports the updated
            // range and counts.
            WebServer.sendJson(ex, 200, res);
        }
    }
}
