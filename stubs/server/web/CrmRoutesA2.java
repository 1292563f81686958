// Part of the web stand-in (stubs/server/web/WebServer.java). Stands in for CRMs at an address the user
// types (http(s)://127.0.0.1/<crm type>), as the app's Crm and CardData call them:
//   login.microsoftonline.com  Azure AD token (password grant) for Microsoft Dynamics CRM
//   127.0.0.1/msdynamicscrm    Dynamics CRM 2011 OData (xrmservices/2011/organizationdata.svc: Lead, Contact, Account, Annotation)
//   127.0.0.1/actpremcrm       Act! Web API (act.web.api/authorize, api/contacts, api/notes)
//   127.0.0.1/amocrm           amoCRM API v2 (private/api/auth.php, private/api/v2/json/...)
//   127.0.0.1/highrisecrm      Highrise (me.xml, people.xml)
//   127.0.0.1/megaplancrm      Megaplan API v1 (BumsCommonApiV01/User/authorize.api, signed BumsCrmApiV01/Contractor/save.api)
//   127.0.0.1/rest             Bitrix24 inbound webhooks (rest/<user id>/<code>/<method>)
//   127.0.0.1/capsulecrm       Capsule CRM (api/users, api/person)
// Accounts: stubs/server/crm-accounts.properties; records: WebServer.saveRecord(<crm type>, <kind>, json).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Imitates sign-in and record calls of more CRM web APIs on top of WebServer's record files, and
 * serves only the methods shown. Tokens and sessions put in SESSIONS are never expired or removed,
 * even where a reply reports a lifetime.
 */
final class CrmRoutesA2 {
    private CrmRoutesA2() { }

    /** Handed-out session or token -> the crm type it is good for (Megaplan: AccessId -> SecretKey). */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static void register(Map<String, WebServer.Route> routes) {
        routes.put("login.microsoftonline.com", CrmRoutesA2::msLogin);
        routes.put("127.0.0.1/msdynamicscrm", CrmRoutesA2::msDynamics);
        routes.put("127.0.0.1/actpremcrm", CrmRoutesA2::actPrem);
        routes.put("127.0.0.1/amocrm", CrmRoutesA2::amo);
        routes.put("127.0.0.1/highrisecrm", CrmRoutesA2::highrise);
        routes.put("127.0.0.1/megaplancrm", CrmRoutesA2::megaplan);
        routes.put("127.0.0.1/rest", CrmRoutesA2::bitrix);
        routes.put("127.0.0.1/capsulecrm", CrmRoutesA2::capsule);
    }

    // ---------------------------------------------------------------- helpers

    static String acc(String crm, String field) { return WebServer.ACCOUNTS.getProperty(crm + "." + field); }

    static String issue(String crm) {
        String t = HexFormat.of().formatHex(WebServer.randomBytes(16));
        SESSIONS.put(t, crm);
        return t;
    }

    static boolean valid(String token, String crm) { return token != null && crm.equals(SESSIONS.get(token)); }

    /** {user, password} of a Basic Authorization header, null without one. */
    static String[] basic(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("Basic ")) return null;
        String s = new String(Base64.getDecoder().decode(h.substring(6).trim()), StandardCharsets.UTF_8);
        int i = s.indexOf(':');
        return i < 0 ? new String[] {s, ""} : new String[] {s.substring(0, i), s.substring(i + 1)};
    }

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    static String cookie(HttpExchange ex, String name) {
        Matcher m = Pattern.compile("(?:^|;\\s*)" + Pattern.quote(name) + "=([^;]*)")
                .matcher(String.valueOf(ex.getRequestHeaders().getFirst("Cookie")));
        return m.find() ? m.group(1) : null;
    }

    /** Query and form fields together (a POST body not in JSON or XML counts as form fields: the app posts
     *  some Bitrix24 forms without a form content type). */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = WebServer.query(ex.getRequestURI().getRawQuery());
        if (!String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).matches("(?i).*(json|xml).*"))
            p.putAll(WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
        return p;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws Exception {
        Object o = WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> record(String crm, String kind, String id) throws Exception {
        String r = WebServer.records(crm, kind).get(id);
        return r == null ? null : (Map<String, Object>) WebServer.Json.parse(r);
    }

    static String save(String crm, String kind, Map<String, Object> rec) throws Exception {
        return WebServer.saveRecord(crm, kind, WebServer.Json.write(rec));
    }

    static String base(HttpExchange ex, String host) { return (ex instanceof HttpsExchange ? "https://" : "http://") + host; }

    static void json(HttpExchange ex, int code, Object o) throws Exception { WebServer.sendJson(ex, code, o); }

    /** Record id n as the GUID the API hands out (and back). */
    static String guid(String id) { return String.format("00000000-0000-0000-0000-%012d", Long.parseLong(id)); }

    static String unguid(String g) {
        return g != null && g.matches("0{8}-0{4}-0{4}-0{4}-\\d{12}") ? String.valueOf(Long.parseLong(g.substring(24))) : "";
    }

    // ---------------------------------------------------------------- Microsoft Dynamics CRM

    static void msLogin(HttpExchange ex, String host) throws Exception {
        Map<String, String> p = params(ex);
        // Only the password grant is served and client_id is never read; Azure AD's token endpoint
        // requires a client_id and also serves other grants such as refresh_token and
        // client_credentials.
        if (!ex.getRequestURI().getPath().endsWith("/oauth2/token") || !"password".equals(p.get("grant_type"))) {
            json(ex, 400, WebServer.map("error", "unsupported_grant_type", "error_description", "AADSTS70003: Only the password grant is served here."));
        } else if (!p.getOrDefault("username", "").equalsIgnoreCase(acc("msdynamicscrm", "user"))
                || !p.getOrDefault("password", "").equals(acc("msdynamicscrm", "password"))) {
            json(ex, 400, WebServer.map("error", "invalid_grant", "error_description", "AADSTS50126: Wrong user name or password."));
        } else {
            // expires_in is reported as 3600, but the token stays valid until the server stops.
            json(ex, 200, WebServer.map("token_type", "Bearer", "expires_in", "3600", "resource", p.get("resource"),
                    "access_token", issue("msdynamicscrm")));
        }
    }

    static final Pattern MS_PATH = Pattern.compile("/msdynamicscrm/xrmservices/2011/organizationdata\\.svc/(Lead|Contact|Account|Annotation)Set");

    @SuppressWarnings("unchecked")
    static void msDynamics(HttpExchange ex, String host) throws Exception {
        Matcher m = MS_PATH.matcher(ex.getRequestURI().getPath());
        if (!valid(bearer(ex), "msdynamicscrm")) { msError(ex, 401, "Not signed in."); return; }
        if (!m.matches()) { msError(ex, 404, "Unknown entity set."); return; }
        String entity = m.group(1), kind = entity.toLowerCase();
        String svc = base(ex, host) + "/msdynamicscrm/xrmservices/2011/organizationdata.svc/" + entity + "Set";
        if (ex.getRequestMethod().equals("GET")) {                           // $filter=<Field> eq '<value>'
            // $filter is read only as Field eq 'value' with an exact, case-sensitive string match.
            // A filter this pattern does not match returns every record, and $select, $top and
            // $orderby are ignored.
            Matcher f = Pattern.compile("(\\w+) eq '(.*)'").matcher(WebServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("$filter", ""));
            boolean all = !f.matches();
            List<Object> results = new ArrayList<>();
            for (Map.Entry<String, String> e : WebServer.records("msdynamicscrm", kind).entrySet()) {
                Map<String, Object> r = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                if (all || f.group(2).replace("''", "'").equals(r.get(f.group(1)))) results.add(msEntity(r, entity, e.getKey(), svc));
            }
            json(ex, 200, WebServer.map("d", WebServer.map("results", results)));
            return;
        }
        // Any method other than GET creates a record. A keyed address such as LeadSet(guid'...'),
        // which Dynamics uses for MERGE and DELETE, does not match MS_PATH and gets 404 here.
        Map<String, Object> rec = jsonBody(ex);
        if (entity.equals("Annotation")) {                                   // a note (and file) of a lead or contact
            Map<String, Object> to = (Map<String, Object>) rec.get("ObjectId");
            if (to == null || record("msdynamicscrm", String.valueOf(to.get("LogicalName")), unguid(String.valueOf(to.get("Id")))) == null) {
                msError(ex, 400, "The note's record does not exist.");
                return;
            }
        }
        String id = save("msdynamicscrm", kind, rec);
        json(ex, 201, WebServer.map("d", msEntity(rec, entity, id, svc)));
    }

    static Map<String, Object> msEntity(Map<String, Object> r, String entity, String id, String svc) {
        Map<String, Object> out = WebServer.map("__metadata", WebServer.map("uri", svc + "(guid'" + guid(id) + "')",
                "type", "Microsoft.Crm.Sdk.Data.Services." + entity));
        out.putAll(r);
        out.put(entity + "Id", guid(id));
        return out;
    }

    static void msError(HttpExchange ex, int code, String msg) throws Exception {
        json(ex, code, WebServer.map("error", WebServer.map("code", "", "message", WebServer.map("lang", "en-US", "value", msg))));
    }

    // ---------------------------------------------------------------- Act! Premium (Act! Web API)

    @SuppressWarnings("unchecked")
    static void actPrem(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/actpremcrm/act\\.web\\.api/", "");
        if (path.equals("authorize")) {
            String[] b = basic(ex);
            if (b == null || !b[0].equals(acc("actpremcrm", "user")) || !b[1].equals(acc("actpremcrm", "password"))
                    || !acc("actpremcrm", "database").equals(ex.getRequestHeaders().getFirst("Act-Database-Name"))) {
                WebServer.send(ex, 401, "text/plain", WebServer.bytes("Wrong user name, password or database."));
            } else {
                WebServer.send(ex, 200, "text/plain", WebServer.bytes(issue("actpremcrm")));
            }
            return;
        }
        if (!valid(bearer(ex), "actpremcrm")) { json(ex, 401, WebServer.map("Message", "Not signed in.")); return; }
        Map<String, Object> rec = jsonBody(ex);
        // Only POST on api/contacts and api/notes is served; reading, updating or deleting
        // contacts, which the Act! Web API offers, gets 404.
        if (path.equals("api/contacts") && ex.getRequestMethod().equals("POST")) {
            String id = guid(save("actpremcrm", "contact", rec));
            rec.put("id", id);
            json(ex, 201, rec);
        } else if (path.equals("api/notes") && ex.getRequestMethod().equals("POST")) {
            List<Object> contacts = (List<Object>) rec.get("contacts");
            for (Object c : contacts == null ? List.of() : contacts) {
                if (record("actpremcrm", "contact", unguid(String.valueOf(((Map<String, Object>) c).get("id")))) == null) {
                    json(ex, 400, WebServer.map("Message", "No such contact."));
                    return;
                }
            }
            rec.put("id", guid(save("actpremcrm", "note", rec)));
            json(ex, 201, rec);
        } else {
            json(ex, 404, WebServer.map("Message", "Unknown address."));
        }
    }

    // ---------------------------------------------------------------- amoCRM (API v2)

    @SuppressWarnings("unchecked")
    static void amo(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/amocrm", "");
        long now = System.currentTimeMillis() / 1000;
        if (path.equals("/private/api/auth.php")) {
            Map<String, String> p = params(ex);
            if (!p.getOrDefault("USER_LOGIN", "").equalsIgnoreCase(acc("amocrm", "email")) || !p.getOrDefault("USER_HASH", "").equals(acc("amocrm", "key"))) {
                json(ex, 401, WebServer.map("response", WebServer.map("error", "Wrong e-mail or API key", "error_code", "110", "auth", false, "server_time", now)));
                return;
            }
            ex.getResponseHeaders().add("Set-Cookie", "session_id=" + issue("amocrm") + "; path=/; HttpOnly");
            json(ex, 200, WebServer.map("response", WebServer.map("auth", true, "server_time", now)));
            return;
        }
        if (!valid(cookie(ex, "session_id"), "amocrm")) {
            json(ex, 401, WebServer.map("response", WebServer.map("error", "Not logged in", "error_code", "101", "server_time", now)));
            return;
        }
        if (path.equals("/private/api/v2/json/accounts/current")) {
            List<Object> fields = new ArrayList<>();
            for (Map.Entry<String, String> e : WebServer.records("amocrm", "field").entrySet()) {
                Map<String, Object> f = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                f.put("id", e.getKey());
                fields.add(f);
            }
            json(ex, 200, WebServer.map("response", WebServer.map("account", WebServer.map("id", 1, "current_user", 1,
                    "users", List.of(WebServer.map("id", 1, "login", acc("amocrm", "email"))),
                    "custom_fields", WebServer.map("contacts", fields)), "server_time", now)));
            return;
        }
        Matcher m = Pattern.compile("/private/api/v2/json/(contacts|fields)/set").matcher(path);
        if (!m.matches() || !ex.getRequestMethod().equals("POST")) { json(ex, 404, WebServer.map("response", WebServer.map("error", "No such method", "error_code", "404"))); return; }
        String what = m.group(1);
        Map<String, Object> req = (Map<String, Object>) jsonBody(ex).get("request");
        List<Object> add = req == null ? null : (List<Object>) ((Map<String, Object>) req.getOrDefault(what, Map.of())).get("add");
        // A request that holds only an update list gets 400 Nothing to add here, while amoCRM's v2
        // set methods also accept update entries.
        if (add == null) { json(ex, 400, WebServer.map("response", WebServer.map("error", "Nothing to add", "error_code", "400"))); return; }
        List<Object> ids = new ArrayList<>();
        for (int i = 0; i < add.size(); i++) {
            ids.add(WebServer.map("id", Long.parseLong(save("amocrm", what.equals("contacts") ? "contact" : "field", (Map<String, Object>) add.get(i))), "request_id", i));
        }
        json(ex, 200, WebServer.map("response", WebServer.map(what, WebServer.map("add", ids), "server_time", now)));
    }

    // ---------------------------------------------------------------- Highrise

    static void highrise(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/highrisecrm", "");
        String[] b = basic(ex);
        if (path.equals("/me.xml")) {
            if (b == null || !b[0].equals(acc("highrisecrm", "user")) || !b[1].equals(acc("highrisecrm", "password"))) {
                WebServer.send(ex, 401, "text/plain", WebServer.bytes("Wrong user name or password.\n"));
                return;
            }
            WebServer.send(ex, 200, "application/xml", WebServer.bytes("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<user><id type=\"integer\">1</id>"
                    + "<email-address>" + b[0] + "</email-address><token>" + issue("highrisecrm") + "</token></user>"));
            return;
        }
        if (b == null || !valid(b[0], "highrisecrm")) { WebServer.send(ex, 401, "text/plain", WebServer.bytes("Unknown token.\n")); return; }
        if (!path.equals("/people.xml") || !ex.getRequestMethod().equals("POST")) { WebServer.send(ex, 404, "application/xml", WebServer.bytes("<errors><error>No such address</error></errors>")); return; }
        String xml = new String(WebServer.body(ex), StandardCharsets.UTF_8);
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        if (!root.getTagName().equals("person")) { WebServer.send(ex, 422, "application/xml", WebServer.bytes("<errors><error>Only a person can be added</error></errors>")); return; }
        String id = WebServer.saveRecord("highrisecrm", "person", WebServer.Json.write(xmlToMap(root)));
        ex.getResponseHeaders().set("Location", base(ex, host) + "/highrisecrm/people/" + id + ".xml");
        // The reply echoes the posted XML with only an id element inserted, rather than the stored
        // person with the fields Highrise adds itself.
        WebServer.send(ex, 201, "application/xml", WebServer.bytes(xml.replaceFirst("<person>", "<person><id type=\"integer\">" + id + "</id>")));
    }

    /** An element as a map: leaves as text, repeated names as lists. */
    @SuppressWarnings("unchecked")
    static Object xmlToMap(Element e) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element c)) continue;
            Object v = xmlToMap(c);
            Object had = m.get(c.getTagName());
            if (had == null) m.put(c.getTagName(), v);
            else if (had instanceof List) ((List<Object>) had).add(v);
            else m.put(c.getTagName(), new ArrayList<>(List.of(had, v)));
        }
        return m.isEmpty() ? e.getTextContent() : m;
    }

    // ---------------------------------------------------------------- Megaplan (API v1)

    static void megaplan(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/megaplancrm", "");
        Map<String, String> p = params(ex);
        if (path.equals("/BumsCommonApiV01/User/authorize.api")) {
            String md5 = HexFormat.of().formatHex(WebServer.md5(WebServer.bytes(acc("megaplancrm", "password"))));
            if (!p.getOrDefault("Login", "").equals(acc("megaplancrm", "user")) || !p.getOrDefault("Password", "").equalsIgnoreCase(md5)) {
                json(ex, 403, WebServer.map("status", WebServer.map("code", "error", "message", "Unknown login or wrong password")));
                return;
            }
            String access = HexFormat.of().formatHex(WebServer.randomBytes(10)), secret = HexFormat.of().formatHex(WebServer.randomBytes(20));
            SESSIONS.put(access, "megaplancrm " + secret);
            json(ex, 200, WebServer.map("status", WebServer.map("code", "ok", "message", null),
                    "data", WebServer.map("AccessId", access, "SecretKey", secret, "UserId", 1, "EmployeeId", 1)));
            return;
        }
        // X-Authorization: AccessId:Base64(hex(HMAC-SHA1(SecretKey, method\n\ncontent type\ndate\nhost+uri)))
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("X-Authorization"));
        String keys = SESSIONS.getOrDefault(auth.substring(0, Math.max(0, auth.indexOf(':'))), "");
        boolean ok = false;
        if (keys.startsWith("megaplancrm ")) {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(WebServer.bytes(keys.substring(12)), "HmacSHA1"));
            String toSign = ex.getRequestMethod() + "\n\n" + ex.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + ex.getRequestHeaders().getFirst("Date") + "\n" + host + ex.getRequestURI();
            ok = auth.substring(auth.indexOf(':') + 1).equals(Base64.getEncoder().encodeToString(
                    WebServer.bytes(HexFormat.of().formatHex(mac.doFinal(WebServer.bytes(toSign))))));
        }
        if (!ok) { json(ex, 401, WebServer.map("status", WebServer.map("code", "error", "message", "Bad signature"))); return; }
        if (!path.equals("/BumsCrmApiV01/Contractor/save.api")) { json(ex, 404, WebServer.map("status", WebServer.map("code", "error", "message", "No such method"))); return; }
        Map<String, Object> rec = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("Model[")) rec.put(e.getKey().replaceFirst("^Model\\[([^\\]]+)\\]", "$1"), e.getValue());
        }
        if (!"human".equals(rec.get("TypePerson")) && !"company".equals(rec.get("TypePerson"))) {
            json(ex, 400, WebServer.map("status", WebServer.map("code", "error", "message", "Model[TypePerson] is neither human nor company")));
            return;
        }
        long id = Long.parseLong(save("megaplancrm", "contractor", rec));
        json(ex, 200, WebServer.map("status", WebServer.map("code", "ok", "message", null), "data", WebServer.map("contractor", WebServer.map("Id", id, "PayerId", id))));
    }

    // ---------------------------------------------------------------- Bitrix24 inbound webhook

    static final Pattern BITRIX_PATH = Pattern.compile("/rest/(\\d+)/([^/]+)/([a-z0-9_.]+?)(?:\\.json)?/?");

    @SuppressWarnings("unchecked")
    static void bitrix(HttpExchange ex, String host) throws Exception {
        Matcher m = BITRIX_PATH.matcher(ex.getRequestURI().getPath());
        if (!m.matches() || !m.group(1).equals(acc("bitrix24", "user_id")) || !m.group(2).equals(acc("bitrix24", "code"))) {
            json(ex, 401, WebServer.map("error", "INVALID_CREDENTIALS", "error_description", "Unknown webhook"));
            return;
        }
        String user = m.group(1), method = m.group(3);
        Map<String, String> p = params(ex);
        Map<String, Object> fields = new LinkedHashMap<>();                   // fields[NAME], fields[PHONE][0][VALUE] -> NAME, PHONE[0][VALUE]
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().startsWith("fields[")) fields.put(e.getKey().replaceFirst("^fields\\[([^\\]]+)\\]", "$1"), e.getValue());
        }
        if (method.equals("crm.status.list")) bitrixSeedSources();
        Matcher crm = Pattern.compile("crm\\.(lead|contact|company|status)\\.(add|update|list)").matcher(method);
        if (method.equals("profile")) {
            json(ex, 200, WebServer.map("result", WebServer.map("ID", user, "ADMIN", true)));
        } else if (crm.matches() && crm.group(2).equals("add")) {
            json(ex, 200, WebServer.map("result", Long.parseLong(save("bitrix24", crm.group(1), fields))));
        } else if (crm.matches() && crm.group(2).equals("update")) {
            Map<String, Object> rec = record("bitrix24", crm.group(1), p.getOrDefault("id", ""));
            if (rec == null) { json(ex, 400, WebServer.map("error", "", "error_description", "No such record")); return; }
            rec.putAll(fields);
            Files.writeString(WebServer.data.resolve("crm/bitrix24/" + crm.group(1) + "/" + p.get("id") + ".json"), WebServer.Json.write(rec));
            json(ex, 200, WebServer.map("result", true));
        } else if (crm.matches()) {                                           // filter[TITLE] (equal) or filter[%TITLE] (contains)
            List<Object> result = new ArrayList<>();
            for (Map.Entry<String, String> e : WebServer.records("bitrix24", crm.group(1)).entrySet()) {
                Map<String, Object> r = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                boolean match = true;
                for (Map.Entry<String, String> f : p.entrySet()) {
                    // Only filter[FIELD] (equal) and filter[%FIELD] (contains) are applied. Keys
                    // using other Bitrix24 filter operators, such as filter[>DATE] or
                    // filter[!FIELD], do not match this pattern and are skipped.
                    Matcher fm = Pattern.compile("filter\\[(%?)(\\w+)\\]").matcher(f.getKey());
                    if (!fm.matches()) continue;
                    String v = String.valueOf(r.get(fm.group(2)));
                    match &= fm.group(1).isEmpty() ? v.equals(f.getValue()) : v.toLowerCase().contains(f.getValue().toLowerCase());
                }
                r.put("ID", e.getKey());
                if (match) result.add(r);
            }
            if (p.containsKey("order[SORT]")) {                              // order[SORT]=ASC|DESC (status lists)
                Comparator<Object> bySort = Comparator.comparingLong(r -> Long.parseLong(String.valueOf(((Map<String, Object>) r).getOrDefault("SORT", "0"))));
                result.sort("DESC".equalsIgnoreCase(p.get("order[SORT]")) ? bySort.reversed() : bySort);
            }
            // Every match is returned in one reply, with no start parameter and no next offset,
            // whereas Bitrix24 list methods return at most 50 items per call.
            json(ex, 200, WebServer.map("result", result, "total", result.size()));
        } else if (method.equals("disk.storage.getlist")) {
            json(ex, 200, WebServer.map("result", List.of(WebServer.map("ID", user, "NAME", "My drive", "ENTITY_TYPE", "user",
                    "ENTITY_ID", user, "ROOT_OBJECT_ID", user)), "total", 1));
        } else if (method.equals("disk.folder.getchildren")) {
            List<Object> result = new ArrayList<>();
            for (Map.Entry<String, String> e : WebServer.records("bitrix24", "disk").entrySet()) {
                Map<String, Object> r = (Map<String, Object>) WebServer.Json.parse(e.getValue());
                if (!String.valueOf(r.get("PARENT_ID")).equals(p.get("id")) || (p.containsKey("filter[TYPE]") && !p.get("filter[TYPE]").equals(r.get("TYPE")))
                        || (p.containsKey("filter[NAME]") && !p.get("filter[NAME]").equals(r.get("NAME")))) continue;
                r.remove("CONTENT");
                r.put("ID", diskId(e.getKey()));
                result.add(r);
            }
            json(ex, 200, WebServer.map("result", result, "total", result.size()));
        } else if (method.equals("disk.folder.addsubfolder") || method.equals("disk.folder.uploadfile")) {
            String parent = p.getOrDefault("id", "");                        // the storage root (user id) or a kept folder
            Map<String, Object> folder = parent.matches("\\d+") && Long.parseLong(parent) > 1
                    ? record("bitrix24", "disk", String.valueOf(Long.parseLong(parent) - 1)) : null;
            if (!parent.equals(user) && (folder == null || !"folder".equals(folder.get("TYPE")))) {
                json(ex, 400, WebServer.map("error", "ERROR_NOT_FOUND", "error_description", "No folder with id '" + parent + "'"));
                return;
            }
            boolean file = method.endsWith("uploadfile");
            String name = p.getOrDefault("data[NAME]", p.get("fileContent[0]"));
            Map<String, Object> rec = WebServer.map("NAME", name, "TYPE", file ? "file" : "folder", "PARENT_ID", parent);
            if (file) {
                byte[] content = Base64.getDecoder().decode(p.getOrDefault("fileContent[1]", ""));
                rec.put("SIZE", content.length);
                rec.put("CONTENT", Base64.getEncoder().encodeToString(content));
            }
            String id = diskId(save("bitrix24", "disk", rec));
            rec.remove("CONTENT");
            rec.put("ID", Long.parseLong(id));
            rec.put("DETAIL_URL", base(ex, host) + "/company/personal/user/" + user + "/disk/" + (file ? "file/" : "path/") + id + "/" + name);
            json(ex, 200, WebServer.map("result", rec));
        } else {
            json(ex, 400, WebServer.map("error", "ERROR_METHOD_NOT_FOUND", "error_description", "Unknown method"));
        }
    }

    /** The lead sources (status records of ENTITY_ID SOURCE) kept from bitrix24.sources (STATUS_ID:NAME,...), SORT 10, 20, ... */
    static synchronized void bitrixSeedSources() throws Exception {
        if (!WebServer.records("bitrix24", "status").isEmpty()) return;
        String[] sources = acc("bitrix24", "sources").split(",");
        for (int i = 0; i < sources.length; i++) {
            String[] s = sources[i].split(":", 2);
            save("bitrix24", "status", WebServer.map("ENTITY_ID", "SOURCE", "STATUS_ID", s[0].trim(), "NAME", s[1].trim(), "SORT", 10 * (i + 1)));
        }
    }

    /** Disk object ids: the storage root is 1, kept objects follow (record n is object n + 1). */
    static String diskId(String recordId) { return String.valueOf(Long.parseLong(recordId) + 1); }

    // ---------------------------------------------------------------- Capsule CRM

    @SuppressWarnings("unchecked")
    static void capsule(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath().replaceFirst("^/capsulecrm/api", "");
        String[] b = basic(ex);
        if (b == null || !b[0].equals(acc("capsulecrm", "token"))) { json(ex, 401, WebServer.map("message", "unknown token")); return; }
        // Only GET /users and POST /person are served; reading, listing or updating parties, which
        // Capsule's API offers, gets 404 here.
        if (path.equals("/users") && ex.getRequestMethod().equals("GET")) {
            json(ex, 200, WebServer.map("users", WebServer.map("user", List.of(WebServer.map("id", "1", "username", acc("capsulecrm", "user"))))));
        } else if (path.equals("/person") && ex.getRequestMethod().equals("POST")) {
            Object person = jsonBody(ex).get("person");
            if (!(person instanceof Map)) { json(ex, 400, WebServer.map("message", "no person given")); return; }
            String id = save("capsulecrm", "person", (Map<String, Object>) person);
            ex.getResponseHeaders().set("Location", base(ex, host) + "/capsulecrm/api/party/" + id);
            ((Map<String, Object>) person).put("id", Long.parseLong(id));
            json(ex, 201, WebServer.map("person", person));
        } else {
            json(ex, 404, WebServer.map("message", "no such address"));
        }
    }
}
