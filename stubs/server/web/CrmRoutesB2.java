// Part of the web stand-in (stubs/server/web/WebServer.java). Stands in for the CRM APIs at fixed public
// hosts that the app reaches with an API key or a login (hosts: the constants of Crm.java and CardData):
//   app.close.io/api/v1/                  Close.io       closeiocrm      Basic <api key>:""
//   app.onepagecrm.com/api/v3/            OnePageCRM     onepagecrm      Basic <user id>:<api key>
//   api.act.com/act.web.api/api/          Act! (cloud)   actcrm          Bearer <api key>
//   api.salesforceiq.com/v2/              SalesforceIQ   salesforceiqcrm Basic <api key>:<api secret>
//   api.prosperworks.com/developer_api/v1/ ProsperWorks  prosperworkscrm X-PW-AccessToken, X-PW-UserEmail
//   secure.workbooks.com                  Workbooks      workbookscrm    login.api session (cookie
//                                         Workbooks-Session) + _authenticity_token, per logical database
// Accounts: stubs/server/crm-accounts.properties (<crm type>.<field>); created records are kept with
// WebServer.saveRecord(<crm type>, <kind>, json) and searches answer from them.

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class CrmRoutesB2 {
    private CrmRoutesB2() { }

    static void register(Map<String, WebServer.Route> routes) {
        routes.put("app.close.io", CrmRoutesB2::closeio);
        routes.put("app.onepagecrm.com", CrmRoutesB2::onepage);
        routes.put("api.act.com", CrmRoutesB2::act);
        routes.put("api.salesforceiq.com", CrmRoutesB2::salesforceiq);
        routes.put("api.prosperworks.com", CrmRoutesB2::prosperworks);
        routes.put("secure.workbooks.com", CrmRoutesB2::workbooks);
    }

    static String acc(String key) { return WebServer.ACCOUNTS.getProperty(key, "\u0000"); }

    /** "METHOD rest-of-path" below the API prefix, without a trailing "/". */
    static String call(HttpExchange ex, String prefix) {
        String p = ex.getRequestURI().getPath();
        p = p.startsWith(prefix) ? p.substring(prefix.length()) : "?" + p;
        return ex.getRequestMethod() + " " + (p.endsWith("/") ? p.substring(0, p.length() - 1) : p);
    }

    /** {user, password} of a Basic Authorization header, or {"", ""}. */
    static String[] basic(HttpExchange ex) {
        String h = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!h.startsWith("Basic ")) return new String[] {"", ""};
        String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? new String[] {s, ""} : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws Exception {
        Object o = WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        return o instanceof Map ? (Map<String, Object>) o : new java.util.LinkedHashMap<>();
    }

    /** Keeps the record and returns it with its new (numeric) id first. */
    static Map<String, Object> create(String crm, String kind, Map<String, Object> rec) throws Exception {
        Map<String, Object> out = WebServer.map("id", Long.parseLong(WebServer.saveRecord(crm, kind, WebServer.Json.write(rec))));
        out.putAll(rec);
        return out;
    }

    /** Kept records of a kind, each with its id, oldest first. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> kept(String crm, String kind) throws Exception {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map.Entry<String, String> e : WebServer.records(crm, kind).entrySet()) {
            Map<String, Object> r = WebServer.map("id", Long.parseLong(e.getKey()));
            r.putAll((Map<String, Object>) WebServer.Json.parse(e.getValue()));
            l.add(r);
        }
        l.sort((a, b) -> Long.compare((Long) a.get("id"), (Long) b.get("id")));
        return l;
    }

    static int limit(HttpExchange ex, String name) {
        String v = WebServer.query(ex.getRequestURI().getRawQuery()).get(name);
        return v == null || v.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(v);
    }

    static List<Map<String, Object>> first(List<Map<String, Object>> l, int n) { return l.subList(0, Math.min(n, l.size())); }

    static void notFound(HttpExchange ex) throws Exception { WebServer.sendJson(ex, 404, WebServer.map("error", "Not Found")); }

    // ---------------------------------------------------------------- Close.io

    static void closeio(HttpExchange ex, String host) throws Exception {
        if (!basic(ex)[0].equals(acc("closeiocrm.key"))) {
            WebServer.sendJson(ex, 401, WebServer.map("error", "Wrong API key."));
            return;
        }
        switch (call(ex, "/api/v1/")) {
            case "GET me": WebServer.sendJson(ex, 200, WebServer.map("email", acc("closeiocrm.email"))); break;
            case "POST lead": {
                Map<String, Object> lead = jsonBody(ex);
                if (!(lead.get("contacts") instanceof List) && lead.get("name") == null) {
                    WebServer.sendJson(ex, 400, WebServer.map("errors", List.of(), "field-errors", WebServer.map("name", "A lead needs a name or a contact.")));
                    return;
                }
                WebServer.sendJson(ex, 200, create("closeiocrm", "lead", lead));
                break;
            }
            default: notFound(ex);
        }
    }

    // ---------------------------------------------------------------- OnePageCRM

    static void onepage(HttpExchange ex, String host) throws Exception {
        String[] a = basic(ex);
        if (!a[0].equals(acc("onepagecrm.user")) || !a[1].equals(acc("onepagecrm.key"))) {
            WebServer.sendJson(ex, 401, WebServer.map("status", 401, "message", "Unauthorized", "error_name", "invalid_auth_data",
                    "error_message", "Wrong user id or API key"));
            return;
        }
        switch (call(ex, "/api/v3/")) {
            case "GET contacts.json":
                WebServer.sendJson(ex, 200, WebServer.map("status", 0, "message", "OK", "data",
                        WebServer.map("contacts", first(kept("onepagecrm", "contacts"), limit(ex, "per_page")))));
                break;
            case "POST contacts.json": {
                Map<String, Object> c = jsonBody(ex);
                if (c.get("last_name") == null && c.get("company_name") == null) {
                    WebServer.sendJson(ex, 400, WebServer.map("status", 400, "message", "Bad request", "error_name", "invalid_request_data",
                            "errors", WebServer.map("last_name", "No last name or company name")));
                    return;
                }
                WebServer.sendJson(ex, 201, WebServer.map("status", 0, "message", "Created", "data",
                        WebServer.map("contact", create("onepagecrm", "contacts", c))));
                break;
            }
            default: notFound(ex);
        }
    }

    // ---------------------------------------------------------------- Act! (Act! Essentials Web API)

    static void act(HttpExchange ex, String host) throws Exception {
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).equals("Bearer " + acc("actcrm.key"))) {
            WebServer.sendJson(ex, 401, WebServer.map("Message", "Wrong API key."));
            return;
        }
        switch (call(ex, "/act.web.api/api/")) {
            case "GET contacts": WebServer.sendJson(ex, 200, first(kept("actcrm", "contacts"), limit(ex, "$top"))); break;
            case "POST contacts": WebServer.sendJson(ex, 201, create("actcrm", "contacts", jsonBody(ex))); break;
            default: notFound(ex);
        }
    }

    // ---------------------------------------------------------------- SalesforceIQ

    static void salesforceiq(HttpExchange ex, String host) throws Exception {
        String[] a = basic(ex);
        if (!a[0].equals(acc("salesforceiqcrm.key")) || !a[1].equals(acc("salesforceiqcrm.secret"))) {
            WebServer.sendJson(ex, 401, WebServer.map("errorCode", 401, "errorMessage", "Unauthorized",
                    "userMessage", "Wrong API key or secret"));
            return;
        }
        switch (call(ex, "/v2/")) {
            case "GET contacts": WebServer.sendJson(ex, 200, WebServer.map("objects", first(kept("salesforceiqcrm", "contacts"), limit(ex, "_limit")))); break;
            case "POST contacts": WebServer.sendJson(ex, 200, create("salesforceiqcrm", "contacts", jsonBody(ex))); break;
            default: notFound(ex);
        }
    }

    // ---------------------------------------------------------------- ProsperWorks

    static void prosperworks(HttpExchange ex, String host) throws Exception {
        com.sun.net.httpserver.Headers h = ex.getRequestHeaders();
        if (!acc("prosperworkscrm.token").equals(h.getFirst("X-PW-AccessToken")) || !acc("prosperworkscrm.email").equals(h.getFirst("X-PW-UserEmail"))
                || !"developer_api".equals(h.getFirst("X-PW-Application"))) {
            WebServer.sendJson(ex, 401, WebServer.map("success", false, "status", 401, "message", "Wrong user or token"));
            return;
        }
        String c = call(ex, "/developer_api/v1/");
        switch (c) {
            case "GET account": WebServer.sendJson(ex, 200, WebServer.map("id", Long.parseLong(acc("prosperworkscrm.account_id")), "name", acc("prosperworkscrm.email"))); break;
            case "POST companies/search": {
                Object name = jsonBody(ex).get("name");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> r : kept("prosperworkscrm", "companies")) if (String.valueOf(r.get("name")).equalsIgnoreCase(String.valueOf(name))) found.add(r);
                WebServer.sendJson(ex, 200, found);
                break;
            }
            case "POST companies": case "POST people": case "POST leads": {
                Map<String, Object> r = jsonBody(ex);
                if (r.get("name") == null) {
                    WebServer.sendJson(ex, 422, WebServer.map("success", false, "status", 422, "message", "No name given"));
                    return;
                }
                WebServer.sendJson(ex, 200, create("prosperworkscrm", c.substring(5), r));
                break;
            }
            default: notFound(ex);
        }
    }

    // ---------------------------------------------------------------- Workbooks

    /** Open sessions: session id -> {token, database, user id}. */
    static final Map<String, String[]> WB_SESSIONS = new ConcurrentHashMap<>();

    static void workbooks(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        if (!ex.getRequestMethod().equals("GET")) q.putAll(WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
        if (path.equals("/login.api")) { workbooksLogin(ex, q); return; }
        String cookie = String.valueOf(ex.getRequestHeaders().getFirst("Cookie"));
        String[] s = WB_SESSIONS.get(cookie.replaceAll(".*Workbooks-Session=([^;]*).*", "$1"));
        if (s == null || (!ex.getRequestMethod().equals("GET") && !s[0].equals(q.get("_authenticity_token")))) {
            WebServer.sendJson(ex, 401, WebServer.map("success", false, "errors", WebServer.map("session",
                    WebServer.map("invalid", s == null ? "Not signed in" : "Bad token"))));
            return;
        }
        String kind = path.replaceFirst("^/(crm/)?", "").replaceFirst("\\.api$", "");
        if (!List.of("people", "sales_leads", "organisations", "notes", "external_link_notes").contains(kind)) { notFound(ex); return; }
        if (ex.getRequestMethod().equals("GET")) {          // filter _ff[] (field) _ft[] ("eq") _fc[] (value)
            List<Map<String, Object>> data = new ArrayList<>();
            for (Map<String, Object> r : kept("workbookscrm", kind)) {
                if (s[1].equals(r.get("logical_database_id")) && (q.get("_ff[]") == null || q.get("_fc[]").equals(r.get(q.get("_ff[]"))))) {
                    data.add(WebServer.map("id", r.get("id"), "name", r.get("name")));
                }
            }
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "total", data.size(), "data", data));
            return;
        }
        Map<String, Object> rec = new java.util.LinkedHashMap<>(q);
        for (String k : List.of("client", "api_version", "json", "_authenticity_token", "__method", "lock_version", "id")) rec.remove(k);
        rec.put("logical_database_id", s[1]);
        if ((kind.equals("people") || kind.equals("organisations")) && rec.get("name") == null
                || kind.equals("sales_leads") && rec.get("person_lead_party[name]") == null) {
            WebServer.sendJson(ex, 200, WebServer.map("success", false, "errors", WebServer.map("name", WebServer.map("blank", "no name given"))));
            return;
        }
        Map<String, Object> o = create("workbookscrm", kind, rec);
        WebServer.sendJson(ex, 200, WebServer.map("success", true, "affected_objects", List.of(o), "data", o));
    }

    /** Account: workbookscrm.password.<user>, workbookscrm.databases.<user> = id:name,id:name. */
    static void workbooksLogin(HttpExchange ex, Map<String, String> q) throws Exception {
        String user = q.get("username");
        if (!acc("workbookscrm.password." + user).equals(q.get("password"))) {
            WebServer.sendJson(ex, 401, WebServer.map("success", false, "failure_reason", "incorrect_credentials",
                    "failure_message", "Wrong user name or password"));
            return;
        }
        List<Map<String, Object>> dbs = new ArrayList<>();
        for (String d : acc("workbookscrm.databases." + user).split(",")) {
            dbs.add(WebServer.map("id", Long.parseLong(d.split(":")[0]), "name", d.split(":")[1]));
        }
        String db = q.get("logical_database_id");
        if (db == null && dbs.size() == 1) db = String.valueOf(dbs.get(0).get("id"));
        final String chosen = db;
        if (dbs.stream().noneMatch(d -> String.valueOf(d.get("id")).equals(chosen))) {
            WebServer.sendJson(ex, 403, WebServer.map("success", false, "failure_reason", "no_database_selection_made",
                    "failure_message", "Pick a database", "databases", dbs));
            return;
        }
        String session = HexFormat.of().formatHex(WebServer.randomBytes(16)), token = HexFormat.of().formatHex(WebServer.randomBytes(20));
        long userId = Long.parseLong(acc("workbookscrm.user_id." + user));
        WB_SESSIONS.put(session, new String[] {token, db, String.valueOf(userId)});
        ex.getResponseHeaders().add("Set-Cookie", "Workbooks-Session=" + session + "; path=/; secure; HttpOnly");
        WebServer.sendJson(ex, 200, WebServer.map("success", true, "session_id", session, "authenticity_token", token,
                "database_id", Long.parseLong(db), "user_id", userId, "login_name", user));
    }
}
