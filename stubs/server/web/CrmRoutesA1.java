// Part of the web stand-in (stubs/server/web/WebServer.java): CRMs at an address the user types, served as
// http(s)://127.0.0.1/<crm type>/...: SugarCRM, SuiteCRM and FibreCRM (SugarCRM REST v4_1), vtiger CRM
// (webservice.php), Zurmo (REST API), bpm'online (AuthService + OData EntityDataService) and OroCRM
// (REST API with WSSE). Accounts: stubs/server/crm-accounts.properties (<crm type>.user / .password);
// records: WebServer.saveRecord(<crm type>, <module>, json).

import com.sun.net.httpserver.HttpExchange;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Imitates the sign-in and record calls of several CRM web APIs on top of WebServer's record
 * files, and serves only the methods shown. Anything else gets that API's error shape. Sessions
 * and challenge tokens handed out here are never timed out, whatever expiry the reply reports.
 */
final class CrmRoutesA1 {
    private CrmRoutesA1() { }

    /** Open sessions and tokens: value -> "<crm type> <user>". */
    static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    static void register(Map<String, WebServer.Route> routes) {
        for (String t : new String[] {"sugarcrm", "suitecrm", "fibrecrm"}) routes.put("127.0.0.1/" + t, (ex, h) -> suite(ex, t));
        routes.put("127.0.0.1/vtigercrm", CrmRoutesA1::vtiger);
        routes.put("127.0.0.1/zurmocrm", CrmRoutesA1::zurmo);
        routes.put("127.0.0.1/bpmonline", CrmRoutesA1::bpm);
        routes.put("127.0.0.1/orocrm", CrmRoutesA1::oro);
    }

    // ---------------------------------------------------------------- shared helpers

    /** True when the account file has this user and password for the CRM type. */
    static boolean account(String crm, String user, String password) {
        return user != null && user.equals(WebServer.ACCOUNTS.getProperty(crm + ".user"))
                && password != null && password.equals(WebServer.ACCOUNTS.getProperty(crm + ".password"));
    }

    /** A new session value for the user of the CRM type. */
    static String open(String crm, String user) {
        String s = WebServer.randomString("0123456789abcdefghijklmnopqrstuvwxyz", 26);
        SESSIONS.put(s, crm + " " + user);
        return s;
    }

    /** The user a session value belongs to at the CRM type, or null. */
    static String user(String crm, String session) {
        String v = session == null ? null : SESSIONS.get(session);
        return v != null && v.startsWith(crm + " ") ? v.substring(crm.length() + 1) : null;
    }

    /** Query parameters and, for a form body, its fields. */
    static Map<String, String> params(HttpExchange ex) throws Exception {
        Map<String, String> p = WebServer.query(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) p.putAll(WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
        return p;
    }

    /** Kept records of a CRM module as id -> fields. */
    @SuppressWarnings("unchecked")
    static Map<String, Map<String, Object>> kept(String crm, String kind) throws Exception {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : WebServer.records(crm, kind).entrySet()) out.put(e.getKey(), (Map<String, Object>) WebServer.Json.parse(e.getValue()));
        return out;
    }

    /** Rewrites a kept record (an attachment added to it). */
    static void update(String crm, String kind, String id, Map<String, Object> rec) throws Exception {
        synchronized (WebServer.LOCK) {
            Path f = WebServer.data.resolve("crm").resolve(crm).resolve(kind).resolve(id + ".json");
            if (!Files.exists(f)) throw new IllegalStateException("no record " + kind + "/" + id);
            Files.write(f, WebServer.bytes(WebServer.Json.write(rec)));
        }
    }

    static String md5(String s) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
    }

    static String str(Object o) { return o == null ? "" : String.valueOf(o); }

    // ---------------------------------------------------------------- SugarCRM / SuiteCRM / FibreCRM, REST v4_1

    /** /<crm>/service/v4_1/rest.php: method, input_type=json, rest_data = the method's arguments in order. */
    @SuppressWarnings("unchecked")
    static void suite(HttpExchange ex, String crm) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/" + crm + "/service/v4_1/rest.php")) { WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>")); return; }
        Map<String, String> p = params(ex);
        Object data = WebServer.Json.parse(p.getOrDefault("rest_data", "[]"));
        List<Object> args = data instanceof Map ? new ArrayList<>(((Map<String, Object>) data).values()) : (List<Object>) data;
        while (args.size() < 3) args.add(null);
        String method = p.getOrDefault("method", "");
        if (method.equals("login")) {
            Map<String, Object> auth = args.get(0) instanceof Map ? (Map<String, Object>) args.get(0) : Map.of();
            String user = str(auth.get("user_name"));
            String pw = WebServer.ACCOUNTS.getProperty(crm + ".password");
            if (pw == null || !user.equals(WebServer.ACCOUNTS.getProperty(crm + ".user")) || !md5(pw).equalsIgnoreCase(str(auth.get("password")))) {
                suiteError(ex, "Invalid Login", 10, "Login failed: wrong user name or password.");
                return;
            }
            WebServer.sendJson(ex, 200, WebServer.map("id", open(crm, user), "module_name", "Users",
                    "name_value_list", WebServer.map("user_name", WebServer.map("name", "user_name", "value", user))));
            return;
        }
        if (user(crm, str(args.get(0))) == null) { suiteError(ex, "Invalid Session ID", 11, "Unknown session."); return; }
        switch (method) {
            case "set_entry": {                                   // (session, module_name, name_value_list)
                String module = str(args.get(1));
                Map<String, Object> rec = new LinkedHashMap<>();
                Object nvl = args.get(2);
                if (nvl instanceof Map) rec.putAll((Map<String, Object>) nvl);
                else if (nvl instanceof List) for (Object o : (List<Object>) nvl) rec.put(str(((Map<String, Object>) o).get("name")), ((Map<String, Object>) o).get("value"));
                if (!module.matches("Leads|Contacts|Accounts|Notes")) { suiteError(ex, "Module Does Not Exist", 20, "No such module."); return; }
                // set_entry here always creates a new record, even when name_value_list carries an
                // id; real SugarCRM set_entry updates the record with that id.
                String id = WebServer.saveRecord(crm, module, WebServer.Json.write(rec));
                WebServer.sendJson(ex, 200, WebServer.map("id", id, "entry_list", rec));
                return;
            }
            // Only each record's name field is searched. Arguments after the module list are
            // ignored, so every match comes back in one reply; in SugarCRM's signature these are
            // offset, max_results, assigned_user_id, select_fields and the rest.
            case "search_by_module": {                            // (session, search_string, modules, ...)
                String q = str(args.get(1)).toLowerCase();
                List<Object> lists = new ArrayList<>();
                for (Object m : args.get(2) instanceof List ? (List<Object>) args.get(2) : List.of()) {
                    List<Object> recs = new ArrayList<>();
                    for (Map.Entry<String, Map<String, Object>> e : kept(crm, str(m)).entrySet()) {
                        String name = str(e.getValue().get("name"));
                        if (!q.isEmpty() && name.toLowerCase().contains(q)) {
                            recs.add(WebServer.map("id", WebServer.map("name", "id", "value", e.getKey()), "name", WebServer.map("name", "name", "value", name)));
                        }
                    }
                    lists.add(WebServer.map("name", m, "records", recs));
                }
                WebServer.sendJson(ex, 200, WebServer.map("entry_list", lists));
                return;
            }
            case "set_note_attachment": {                         // (session, {id, filename, file})
                Map<String, Object> note = args.get(1) instanceof Map ? (Map<String, Object>) args.get(1) : Map.of();
                Map<String, Object> rec = kept(crm, "Notes").get(str(note.get("id")));
                if (rec == null) { suiteError(ex, "Access Denied", 40, "No access to this note."); return; }
                rec.put("filename", note.get("filename"));
                rec.put("file", note.get("file"));
                update(crm, "Notes", str(note.get("id")), rec);
                WebServer.sendJson(ex, 200, WebServer.map("id", note.get("id")));
                return;
            }
            default:
                suiteError(ex, "Invalid Method", 30, "Unknown method: " + method);
        }
    }

    static void suiteError(HttpExchange ex, String name, int number, String description) throws Exception {
        WebServer.sendJson(ex, 200, WebServer.map("name", name, "number", number, "description", description));
    }

    // ---------------------------------------------------------------- vtiger CRM webservice

    static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>();          // token -> user
    static final Map<String, String> VTIGER_PREFIX = Map.of("Leads", "10", "Contacts", "12", "Accounts", "11");
    static final List<String> VTIGER_LEAD_FIELDS = List.of("salutationtype", "firstname", "lastname", "company", "designation",
            "phone", "mobile", "fax", "email", "website", "lane", "city", "state", "code", "country", "description",
            "leadsource", "leadstatus", "assigned_user_id");

    /** /vtigercrm/webservice.php: getchallenge, login (md5(token + access key)), create, describe. */
    static void vtiger(HttpExchange ex, String host) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/vtigercrm/webservice.php")) { WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>")); return; }
        Map<String, String> p = params(ex);
        // Only getchallenge, login, describe and create are answered; vtiger's other operations,
        // such as retrieve, query and update, get INVALID_OPERATION here.
        String op = p.getOrDefault("operation", "");
        if (op.equals("getchallenge")) {
            if (WebServer.ACCOUNTS.getProperty("vtigercrm.user", "").equals(p.get("username"))) {
                String token = WebServer.randomString("0123456789abcdef", 13);
                CHALLENGES.put(token, p.get("username"));
                long now = System.currentTimeMillis() / 1000;
                WebServer.sendJson(ex, 200, WebServer.map("success", true, "result", WebServer.map("token", token, "serverTime", now, "expireTime", now + 300)));
            } else vtigerError(ex, "INVALID_USER_CREDENTIALS", "Unknown user.");
            return;
        }
        if (op.equals("login")) {
            String user = p.get("username");
            String token = null;
            // The expireTime sent with the challenge is never enforced: any stored token of the
            // user is accepted however old it is, while vtiger rejects expired challenge tokens.
            for (Map.Entry<String, String> e : CHALLENGES.entrySet()) {
                if (e.getValue().equals(user) && md5(e.getKey() + WebServer.ACCOUNTS.getProperty("vtigercrm.password")).equals(p.get("accessKey"))) token = e.getKey();
            }
            if (token == null) { vtigerError(ex, "INVALID_USER_CREDENTIALS", "Wrong user name or access key."); return; }
            CHALLENGES.remove(token);
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "result", WebServer.map("sessionName", open("vtigercrm", user),
                    "userId", WebServer.ACCOUNTS.getProperty("vtigercrm.user_id"), "version", "0.22", "vtigerVersion", "7.1.0")));
            return;
        }
        if (user("vtigercrm", p.get("sessionName")) == null) { vtigerError(ex, "INVALID_SESSIONID", "Unknown session."); return; }
        String module = p.getOrDefault("elementType", "");
        if (!VTIGER_PREFIX.containsKey(module)) { vtigerError(ex, "ACCESS_DENIED", "No access to this module."); return; }
        // describe returns the same lead field list for Leads, Contacts and Accounts, whereas
        // vtiger describes each module's own fields.
        if (op.equals("describe")) {
            List<Object> fields = new ArrayList<>();
            for (String f : VTIGER_LEAD_FIELDS) {
                fields.add(WebServer.map("name", f, "label", f, "mandatory", f.equals("lastname") || f.equals("assigned_user_id"),
                        "type", WebServer.map("name", f.equals("assigned_user_id") ? "owner" : "string"), "nullable", true, "editable", true, "default", ""));
            }
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "result", WebServer.map("label", module, "name", module,
                    "createable", true, "updateable", true, "deleteable", true, "retrieveable", true, "fields", fields, "idPrefix", VTIGER_PREFIX.get(module))));
        } else if (op.equals("create")) {
            @SuppressWarnings("unchecked") Map<String, Object> rec = (Map<String, Object>) WebServer.Json.parse(p.getOrDefault("element", "{}"));
            // Only lastname is checked, and Accounts are not checked at all, although describe
            // above marks assigned_user_id mandatory; vtiger itself requires an accountname for
            // Accounts.
            if (str(rec.get("lastname")).isEmpty() && !module.equals("Accounts")) { vtigerError(ex, "MANDATORY_FIELDS_MISSING", "lastname is empty"); return; }
            String id = WebServer.saveRecord("vtigercrm", module, WebServer.Json.write(rec));
            rec.put("id", VTIGER_PREFIX.get(module) + "x" + id);
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "result", rec));
        } else vtigerError(ex, "INVALID_OPERATION", "Unknown operation: " + op);
    }

    static void vtigerError(HttpExchange ex, String code, String message) throws Exception {
        WebServer.sendJson(ex, 200, WebServer.map("success", false, "error", WebServer.map("code", code, "message", message)));
    }

    // ---------------------------------------------------------------- Zurmo REST API

    /** /zurmocrm/index.php/zurmo/api/login and /zurmocrm/index.php/(leads|contacts)/contact/api/create. */
    static void zurmo(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath();
        var h = ex.getRequestHeaders();
        if (path.equals("/zurmocrm/index.php/zurmo/api/login")) {
            String user = h.getFirst("ZURMO_AUTH_USERNAME");
            if (!"REST".equals(h.getFirst("ZURMO_API_REQUEST_TYPE")) || !account("zurmocrm", user, h.getFirst("ZURMO_AUTH_PASSWORD"))) {
                zurmoFailure(ex, "Wrong user name or password.", null);
                return;
            }
            WebServer.sendJson(ex, 200, WebServer.map("status", "SUCCESS", "data", WebServer.map("sessionId", open("zurmocrm", user),
                    "token", open("zurmocrm", user)), "message", null, "errors", null));
            return;
        }
        Matcher m = Pattern.compile("/zurmocrm/index.php/(leads|contacts)/contact/api/create").matcher(path);
        // Only creating leads and contacts is served; reading, listing or updating records, which
        // Zurmo's API offers, gets 404 here.
        if (!m.matches() || !ex.getRequestMethod().equals("POST")) { WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>")); return; }
        String user = user("zurmocrm", h.getFirst("ZURMO_SESSION_ID"));
        if (user == null || !user.equals(user("zurmocrm", h.getFirst("ZURMO_TOKEN")))) { zurmoFailure(ex, "Sign in required.", null); return; }
        Map<String, Object> rec = new LinkedHashMap<>();                 // data[a][b]=v -> {"a":{"b":v}}
        for (Map.Entry<String, String> e : params(ex).entrySet()) {
            Matcher k = Pattern.compile("data((?:\\[[^\\]]+\\])+)").matcher(e.getKey());
            if (!k.matches()) continue;
            String[] keys = k.group(1).substring(1, k.group(1).length() - 1).split("\\]\\[");
            Map<String, Object> at = rec;
            for (int i = 0; i < keys.length - 1; i++) {
                @SuppressWarnings("unchecked") Map<String, Object> next = (Map<String, Object>) at.computeIfAbsent(keys[i], x -> new LinkedHashMap<String, Object>());
                at = next;
            }
            at.put(keys[keys.length - 1], e.getValue());
        }
        if (str(rec.get("lastName")).isBlank()) {
            zurmoFailure(ex, "Record not saved.", WebServer.map("lastName", List.of("Last name is empty.")));
            return;
        }
        String id = WebServer.saveRecord("zurmocrm", m.group(1), WebServer.Json.write(rec));
        rec.put("id", Long.parseLong(id));
        WebServer.sendJson(ex, 200, WebServer.map("status", "SUCCESS", "data", rec, "message", null, "errors", null));
    }

    static void zurmoFailure(HttpExchange ex, String message, Object errors) throws Exception {
        WebServer.sendJson(ex, 200, WebServer.map("status", "FAILURE", "data", null, "message", message, "errors", errors));
    }

    // ---------------------------------------------------------------- bpm'online: AuthService and OData

    /** Cookies of the request by name. */
    static Map<String, String> cookies(HttpExchange ex) {
        Map<String, String> c = new LinkedHashMap<>();
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String kv : line.split(";")) if (kv.contains("=")) c.put(kv.substring(0, kv.indexOf('=')).trim(), kv.substring(kv.indexOf('=') + 1).trim());
        }
        return c;
    }

    static String guid(String id) { return String.format("00000000-0000-4000-8000-%012d", Long.parseLong(id)); }

    /** /bpmonline/ServiceModel/AuthService.svc/Login, /bpmonline/0/ServiceModel/EntityDataService.svc/<Collection>[(guid'..')/Data]. */
    @SuppressWarnings("unchecked")
    static void bpm(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/bpmonline/ServiceModel/AuthService.svc/Login")) {
            Map<String, Object> req = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
            String user = str(req == null ? null : req.get("UserName"));
            if (req == null || !account("bpmonline", user, str(req.get("UserPassword")))) {
                WebServer.sendJson(ex, 200, WebServer.map("Code", 1, "Message", "User name or password is wrong.", "Exception", null, "PasswordChangeUrl", null, "RedirectUrl", null));
                return;
            }
            ex.getResponseHeaders().add("Set-Cookie", ".ASPXAUTH=" + open("bpmonline", user) + "; path=/; HttpOnly");
            ex.getResponseHeaders().add("Set-Cookie", "BPMCSRF=" + WebServer.randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", 22) + "; path=/");
            WebServer.sendJson(ex, 200, WebServer.map("Code", 0, "Message", "", "Exception", null, "PasswordChangeUrl", null, "RedirectUrl", null));
            return;
        }
        Matcher m = Pattern.compile("/bpmonline/0/ServiceModel/EntityDataService.svc/(\\w+)(?:\\(guid'([0-9a-f-]+)'\\)/Data)?/?").matcher(path);
        if (!m.matches()) { WebServer.send(ex, 404, "text/html", WebServer.bytes("<h1>Not Found</h1>")); return; }
        // Only the .ASPXAUTH cookie is checked. The BPMCSRF header, which bpm'online requires on
        // changing requests to match the cookie set at login, is never looked at.
        if (user("bpmonline", cookies(ex).get(".ASPXAUTH")) == null) { WebServer.send(ex, 401, "text/html", WebServer.bytes("<h1>401 Unauthorized</h1>")); return; }
        String coll = m.group(1);
        String type = "application/json;odata=verbose;charset=utf-8";
        if (m.group(2) != null) {                                        // PUT the file's data into a file record
            String id = String.valueOf(Long.parseLong(m.group(2).substring(24)));
            Map<String, Object> rec = kept("bpmonline", coll).get(id);
            if (rec == null || !ex.getRequestMethod().equals("PUT")) { WebServer.send(ex, 404, type, WebServer.bytes("{\"error\":{\"message\":{\"value\":\"No such record.\"}}}")); return; }
            byte[] b = WebServer.body(ex);
            Matcher bd = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
            int end = b.length;
            if (bd.find()) {                                             // the data ends before the closing boundary
                String s = new String(b, StandardCharsets.ISO_8859_1);
                int i = s.lastIndexOf("\r\n--" + bd.group(1));
                if (i >= 0) end = i;
            }
            rec.put("Data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(b, end)));
            update("bpmonline", coll, id, rec);
            WebServer.send(ex, 204, null, null);
            return;
        }
        if (ex.getRequestMethod().equals("GET")) {                       // $filter=substringof('x', Field)
            // Only the first substringof clause of $filter is applied. Other filter clauses and
            // $select, $top and $orderby are ignored; without a substringof clause the whole
            // collection is returned.
            Matcher f = Pattern.compile("substringof\\('((?:[^']|'')*)',\\s*(\\w+)\\)").matcher(WebServer.query(ex.getRequestURI().getRawQuery()).getOrDefault("$filter", ""));
            boolean filtered = f.find();
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> rec : kept("bpmonline", coll).values()) {
                if (!filtered || str(rec.get(f.group(2))).toLowerCase().contains(f.group(1).replace("''", "'").toLowerCase())) out.add(rec);
            }
            WebServer.send(ex, 200, type, WebServer.bytes(WebServer.Json.write(WebServer.map("d", WebServer.map("results", out)))));
            return;
        }
        // Any method other than GET on a collection address creates a record, and the collection
        // name is never checked, while the real OData service rejects unknown entity sets.
        Map<String, Object> rec = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        String id = WebServer.saveRecord("bpmonline", coll, WebServer.Json.write(rec));
        rec.put("Id", guid(id));
        update("bpmonline", coll, id, rec);
        WebServer.send(ex, 201, type, WebServer.bytes(WebServer.Json.write(WebServer.map("d", rec))));
    }

    // ---------------------------------------------------------------- OroCRM REST API, WSSE

    static final Map<String, Long> NONCES = new ConcurrentHashMap<>();

    /** The user of a valid X-WSSE UsernameToken (PasswordDigest = Base64(SHA1(nonce + created + API key))), or null. */
    static String wsse(HttpExchange ex) throws Exception {
        Map<String, String> t = new LinkedHashMap<>();
        Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(ex.getRequestHeaders().getFirst("X-WSSE")));
        while (m.find()) t.put(m.group(1), m.group(2));
        String user = t.get("Username"), key = WebServer.ACCOUNTS.getProperty("orocrm.password");
        if (user == null || !user.equals(WebServer.ACCOUNTS.getProperty("orocrm.user")) || t.get("Nonce") == null || t.get("Created") == null) return null;
        long created = java.time.OffsetDateTime.parse(t.get("Created")).toEpochSecond();
        if (Math.abs(System.currentTimeMillis() / 1000 - created) > 300 || NONCES.putIfAbsent(t.get("Nonce"), created) != null) return null;
        String nonce = new String(Base64.getDecoder().decode(t.get("Nonce")), StandardCharsets.UTF_8);
        String digest = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((nonce + t.get("Created") + key).getBytes(StandardCharsets.UTF_8)));
        return digest.equals(t.get("PasswordDigest")) ? user : null;
    }

    /** /orocrm/api/rest/latest/(users|leads|contacts). */
    @SuppressWarnings("unchecked")
    static void oro(HttpExchange ex, String host) throws Exception {
        Matcher m = Pattern.compile("/orocrm/api/rest/latest/(users|leads|contacts)").matcher(ex.getRequestURI().getPath());
        if (!m.matches()) { WebServer.sendJson(ex, 404, WebServer.map("code", 404, "message", "Unknown address.")); return; }
        String user = wsse(ex);
        if (user == null) {
            ex.getResponseHeaders().set("WWW-Authenticate", "WSSE realm=\"Secured API\", profile=\"UsernameToken\"");
            WebServer.sendJson(ex, 401, WebServer.map("code", 401, "message", "WSSE check failed."));
            return;
        }
        String coll = m.group(1);
        if (ex.getRequestMethod().equals("GET")) {
            List<Object> out = new ArrayList<>();
            // users always lists just the signed-in user, with id 1, rather than the CRM's user
            // list.
            if (coll.equals("users")) out.add(WebServer.map("id", 1, "username", user, "enabled", true));
            else out.addAll(kept("orocrm", coll).values());
            WebServer.sendJson(ex, 200, out);
            return;
        }
        Map<String, Object> body = (Map<String, Object>) WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        Object inner = body == null ? null : body.get(coll.substring(0, coll.length() - 1));
        if (coll.equals("users") || !(inner instanceof Map)) { WebServer.sendJson(ex, 400, WebServer.map("code", 400, "message", "Bad input.", "errors", WebServer.map("errors", List.of("Unexpected fields.")))); return; }
        Map<String, Object> rec = (Map<String, Object>) inner;
        List<String> required = coll.equals("leads") ? List.of("name") : List.of("firstName", "lastName");
        Map<String, Object> children = new LinkedHashMap<>();
        for (String f : required) if (str(rec.get(f)).isBlank()) children.put(f, WebServer.map("errors", List.of("Must not be empty.")));
        if (!children.isEmpty()) { WebServer.sendJson(ex, 400, WebServer.map("code", 400, "message", "Bad input.", "errors", WebServer.map("children", children))); return; }
        WebServer.sendJson(ex, 201, WebServer.map("id", Long.parseLong(WebServer.saveRecord("orocrm", coll, WebServer.Json.write(rec)))));
    }
}
