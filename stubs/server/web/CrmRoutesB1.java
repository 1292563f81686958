// Part of the web stand-in (stubs/server/web/WebServer.java). Stands in for the CRM APIs at fixed public
// hosts that the app calls with an API key or a login (Crm.java constants, CardData send methods):
//   accounts.zoho.{com,eu,in}  Zoho accounts: POST /apiauthtoken/nb/create (EMAIL_ID, PASSWORD -> AUTHTOKEN)
//   crm.zoho.{com,eu,in}       Zoho CRM API v1 JSON: <Module>/insertRecords, <Module>/uploadFile,
//                              Campaigns/getRecords, Campaigns/updateRelatedRecords
//   api.getbase.com            Base CRM: /oauth2/token (password grant), /v2/leads, /v2/contacts (Bearer)
//   api.insight.ly             Insightly v2.2 (Basic <apikey>): Users/Me, Contacts, Leads, Organisations(/Search),
//                              <Contacts|Leads>/<id>/FileAttachments
//   api.pipedrive.com          Pipedrive v1 (api_token): users/me, persons, organizations(/find), personFields, files
//   api.pipelinedeals.com      PipelineDeals v3 (api_key): people.json
//   secure.solve360.com        Solve360 (Basic user:key): contacts, companies
//   api.apptivo.com            Apptivo DAO (apiKey, accessKey): leads, v6/contacts, document
// Accounts: stubs/server/crm-accounts.properties (zohocrm.*, basecrm.*, insightlycrm.key, pipedrivecrm.token,
// pipelinedealscrm.key, solvecrm.*, apptivocrm.*). Records: WebServer.saveRecord(<crm type>, <kind>, json).

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes requests for several public CRM API hosts to handlers that imitate those services. Each
 * handler checks the request's API key, login or token against WebServer.ACCOUNTS, picks an action
 * from the path and method, and keeps new records and attachments through WebServer.saveRecord.
 * Lists are read back through WebServer.records and sorted by numeric id. Tokens issued by the
 * Zoho accounts handler and the Base OAuth handler go into the shared TOKENS map. The Zoho CRM and
 * Base record routes accept only tokens found there, so a client must call the token endpoint
 * first, and tokens last only as long as the map.
 */
final class CrmRoutesB1 {
    private CrmRoutesB1() { }

    /** Tokens handed out by the Zoho accounts and Base OAuth stand-ins -> "<crm> <user>[ <zoho domain>]". */
    static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    static void register(Map<String, WebServer.Route> routes) {
        for (String d : new String[] {"com", "eu", "in"}) {
            routes.put("accounts.zoho." + d, CrmRoutesB1::zohoAccounts);
            routes.put("crm.zoho." + d, CrmRoutesB1::zoho);
        }
        routes.put("api.getbase.com", CrmRoutesB1::base);
        routes.put("api.insight.ly", CrmRoutesB1::insightly);
        routes.put("api.pipedrive.com", CrmRoutesB1::pipedrive);
        routes.put("api.pipelinedeals.com", CrmRoutesB1::pipelineDeals);
        routes.put("secure.solve360.com", CrmRoutesB1::solve);
        routes.put("api.apptivo.com", CrmRoutesB1::apptivo);
    }

    // ---------------------------------------------------------------- shared

    static boolean is(String account, String value) {
        return value != null && value.equals(WebServer.ACCOUNTS.getProperty(account));
    }

    /** Query parameters plus, for a form POST, the form fields. */
    static Map<String, String> form(HttpExchange ex) throws Exception {
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (!type.startsWith("multipart/")) q.putAll(WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)));
        return q;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> jsonBody(HttpExchange ex) throws Exception {
        Object o = WebServer.Json.parse(new String(WebServer.body(ex), StandardCharsets.UTF_8));
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    /** Parts of a multipart/form-data body: name -> value; a file part also gives "<name>.filename". */
    static Map<String, String> multipart(HttpExchange ex) throws Exception {
        Map<String, String> parts = new LinkedHashMap<>();
        Matcher b = Pattern.compile("boundary=(\\S+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
        if (!b.find()) return parts;
        String body = new String(WebServer.body(ex), StandardCharsets.ISO_8859_1);
        for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"?([^\";\r\n]+)").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String content = part.substring(h + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(n.group(1), content);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            if (f.find()) parts.put(n.group(1) + ".filename", f.group(1));
        }
        return parts;
    }

    /** Keeps an uploaded file as {parent, name, size, data (Base64)}; returns its id. */
    static String saveFile(String crm, String parent, String name, String latin1) throws Exception {
        byte[] data = latin1.getBytes(StandardCharsets.ISO_8859_1);
        return WebServer.saveRecord(crm, "files", WebServer.Json.write(WebServer.map("parent", parent, "name", name,
                "size", (long) data.length, "data", Base64.getEncoder().encodeToString(data))));
    }

    /** Kept records of a kind as maps, id included under idKey. */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> list(String crm, String kind, String idKey) throws Exception {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map.Entry<String, String> e : WebServer.records(crm, kind).entrySet()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put(idKey, Long.parseLong(e.getKey()));
            m.putAll((Map<String, Object>) WebServer.Json.parse(e.getValue()));
            out.add(m);
        }
        out.sort((x, y) -> Long.compare((Long) x.get(idKey), (Long) y.get(idKey)));
        return out;
    }

    /** Keeps a record and returns it with its new (numeric) id under idKey. */
    static Map<String, Object> create(String crm, String kind, String idKey, Map<String, Object> fields) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(idKey, Long.parseLong(WebServer.saveRecord(crm, kind, WebServer.Json.write(fields))));
        m.putAll(fields);
        return m;
    }

    static boolean exists(String crm, String kind, String id) throws Exception {
        return WebServer.records(crm, kind).containsKey(id);
    }

    static String token() {
        return java.util.HexFormat.of().formatHex(WebServer.randomBytes(16));
    }

    static String basicUser(HttpExchange ex) {
        String a = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        if (!a.startsWith("Basic ")) return null;
        try {
            return new String(Base64.getDecoder().decode(a.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    static String path(HttpExchange ex, String prefix) {
        String p = ex.getRequestURI().getPath();
        p = p.startsWith(prefix) ? p.substring(prefix.length()) : p;
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    // ---------------------------------------------------------------- Zoho

    static void zohoAccounts(HttpExchange ex, String host) throws Exception {
        if (!ex.getRequestMethod().equals("POST") || !path(ex, "").equals("/apiauthtoken/nb/create")) {
            WebServer.send(ex, 404, "text/plain", WebServer.bytes("Not Found"));
            return;
        }
        Map<String, String> f = form(ex);
        String domain = host.substring(host.lastIndexOf('.') + 1), cause = null;
        if (!is("zohocrm.user", f.get("EMAIL_ID")) || !domain.equals(WebServer.ACCOUNTS.getProperty("zohocrm.domain"))) cause = "NO_SUCH_USER";
        else if (!is("zohocrm.password", f.get("PASSWORD"))) cause = "INVALID_PASSWORD";
        else if (!"ZohoCRM/crmapi".equals(f.get("SCOPE"))) cause = "INVALID_SCOPE";
        String t = token();
        if (cause == null) TOKENS.put(t, "zohocrm " + f.get("EMAIL_ID") + " " + domain);
        WebServer.send(ex, 200, "text/plain;charset=UTF-8", WebServer.bytes("#\n#" + WebServer.httpDate(System.currentTimeMillis()) + "\n"
                + (cause == null ? "AUTHTOKEN=" + t + "\nRESULT=TRUE\n" : "CAUSE=" + cause + "\nRESULT=FALSE\n")));
    }

    static final Pattern ZOHO_PATH = Pattern.compile("/crm/private/json/(\\w+)/(\\w+)");
    static final Pattern ZOHO_FL = Pattern.compile("<FL val=\"([^\"]*)\"(?:/>|>(.*?)</FL>)", Pattern.DOTALL);

    static void zoho(HttpExchange ex, String host) throws Exception {
        Matcher m = ZOHO_PATH.matcher(ex.getRequestURI().getPath());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> f = form(ex);
        Map<String, String> parts = type.startsWith("multipart/") ? multipart(ex) : Map.of();
        String uri = ex.getRequestURI().getPath();
        if (!m.matches()) { WebServer.send(ex, 404, "text/plain", WebServer.bytes("Not Found")); return; }
        String module = m.group(1), method = m.group(2), t = TOKENS.get(String.valueOf(f.get("authtoken")));
        if (t == null || !t.startsWith("zohocrm ") || !t.endsWith(" " + host.substring(host.lastIndexOf('.') + 1))) {
            zohoAnswer(ex, uri, "error", WebServer.map("code", "4834", "message", "Invalid Ticket Id"));
            return;
        }
        if (!"crmapi".equals(f.get("scope"))) { zohoAnswer(ex, uri, "error", WebServer.map("code", "4502", "message", "Wrong scope.")); return; }
        switch (method) {
            case "insertRecords": {
                Map<String, Object> rec = new LinkedHashMap<>();
                Matcher fl = ZOHO_FL.matcher(String.valueOf(f.get("xmlData")));
                while (fl.find()) rec.put(unxml(fl.group(1)), fl.group(2) == null ? "" : unxml(fl.group(2)));
                if (rec.isEmpty()) { zohoAnswer(ex, uri, "error", WebServer.map("code", "4600", "message", "No fields given.")); return; }
                String id = WebServer.saveRecord("zohocrm", module, WebServer.Json.write(rec));
                zohoAnswer(ex, uri, "result", WebServer.map("message", "Record saved.", "recorddetail",
                        WebServer.map("FL", List.of(WebServer.map("val", "Id", "content", id),
                                WebServer.map("val", "Created Time", "content", WebServer.httpDate(System.currentTimeMillis()))))));
                return;
            }
            case "uploadFile": {
                if (!exists("zohocrm", module, String.valueOf(f.get("id"))) || !parts.containsKey("content")) {
                    zohoAnswer(ex, uri, "error", WebServer.map("code", "4103", "message", "No such record."));
                    return;
                }
                String id = saveFile("zohocrm", module + "/" + f.get("id"), parts.get("content.filename"), parts.get("content"));
                zohoAnswer(ex, uri, "result", WebServer.map("message", "File attached.",
                        "recorddetail", WebServer.map("FL", List.of(WebServer.map("val", "Id", "content", id)))));
                return;
            }
            case "getRecords": {
                List<Object> rows = new ArrayList<>();
                List<Map<String, Object>> recs = list("zohocrm", module, "ID");
                Collections.reverse(recs);                 // newest first (sortOrderString desc by Created Time)
                for (Map<String, Object> r : recs) {
                    List<Object> fls = new ArrayList<>();
                    r.forEach((k, v) -> fls.add(WebServer.map("val", k.equals("ID") ? module.toUpperCase(Locale.ROOT).replaceAll("S$", "") + "ID" : k, "content", String.valueOf(v))));
                    rows.add(WebServer.map("no", String.valueOf(rows.size() + 1), "FL", fls));
                }
                if (rows.isEmpty()) zohoAnswer(ex, uri, "nodata", WebServer.map("code", "4422", "message", "No records."));
                else zohoAnswer(ex, uri, "result", WebServer.map(module, WebServer.map("row", rows.size() == 1 ? rows.get(0) : rows)));
                return;
            }
            case "updateRelatedRecords": {
                if (!exists("zohocrm", module, String.valueOf(f.get("id")))) {
                    zohoAnswer(ex, uri, "error", WebServer.map("code", "4103", "message", "No such record."));
                    return;
                }
                Map<String, Object> rel = new LinkedHashMap<>(WebServer.map("id", f.get("id"), "relatedModule", f.get("relatedModule")));
                Matcher fl = ZOHO_FL.matcher(String.valueOf(f.get("xmlData")));
                while (fl.find()) rel.put(unxml(fl.group(1)), fl.group(2) == null ? "" : unxml(fl.group(2)));
                WebServer.saveRecord("zohocrm", module + "-related", WebServer.Json.write(rel));
                zohoAnswer(ex, uri, "result", WebServer.map("success", WebServer.map("code", "4800", "message", "Link saved.")));
                return;
            }
            default:
                zohoAnswer(ex, uri, "error", WebServer.map("code", "4000", "message", "Unknown method."));
        }
    }

    static void zohoAnswer(HttpExchange ex, String uri, String kind, Object value) throws Exception {
        WebServer.sendJson(ex, 200, WebServer.map("response", WebServer.map(kind, value, "uri", uri)));
    }

    static String unxml(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    // ---------------------------------------------------------------- Base

    static void base(HttpExchange ex, String host) throws Exception {
        String p = path(ex, ""), m = ex.getRequestMethod();
        if (p.equals("/oauth2/token") && m.equals("POST")) {
            Map<String, String> f = form(ex);
            // Unlike an OAuth 2.0 server, this stub does not verify the client. Any well-formed
            // Basic header passes, whatever client id and secret it carries, and only the user
            // name and password are compared with the account.
            if (basicUser(ex) == null) { WebServer.sendJson(ex, 401, WebServer.map("error", "invalid_client", "error_description", "Unknown client.")); return; }
            if (!"password".equals(f.get("grant_type")) || !is("basecrm.user", f.get("username")) || !is("basecrm.password", f.get("password"))) {
                WebServer.sendJson(ex, 400, WebServer.map("error", "invalid_grant", "error_description", "Wrong user name or password."));
                return;
            }
            String t = token();
            // The response promises an expiry of 7200 seconds, but this stub never removes the
            // token, so it stays valid until the server stops. The refresh_token that is returned
            // is not stored, and a refresh grant is rejected because grant_type must be
            // "password".
            TOKENS.put(t, "basecrm " + f.get("username"));
            WebServer.sendJson(ex, 200, WebServer.map("access_token", t, "token_type", "bearer", "expires_in", 7200L,
                    "refresh_token", token(), "scope", f.getOrDefault("scope", "read write")));
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String t = auth.startsWith("Bearer ") ? TOKENS.get(auth.substring(7)) : null;
        if (t == null || !t.startsWith("basecrm ")) {
            WebServer.sendJson(ex, 401, WebServer.map("errors", List.of(WebServer.map("error", WebServer.map("code", "unauthorized",
                    "message", "Bad token.", "details", "Sign in again."))), "meta", WebServer.map("type", "errors")));
            return;
        }
        String kind = p.replaceFirst("^/v2/", "");
        if (!kind.equals("leads") && !kind.equals("contacts")) { WebServer.sendJson(ex, 404, WebServer.map("errors", List.of(), "meta", WebServer.map("type", "errors"))); return; }
        String type = kind.substring(0, kind.length() - 1);
        if (m.equals("GET")) {
            Map<String, String> q = form(ex);
            List<Object> items = new ArrayList<>();
            for (Map<String, Object> r : list("basecrm", kind, "id")) {
                boolean ok = true;
                for (Map.Entry<String, String> e : q.entrySet()) ok &= e.getValue().equalsIgnoreCase(String.valueOf(r.get(e.getKey())));
                if (ok) items.add(WebServer.map("data", r, "meta", WebServer.map("type", type)));
            }
            WebServer.sendJson(ex, 200, WebServer.map("items", items, "meta", WebServer.map("type", "collection", "count", (long) items.size())));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> data = (Map<String, Object>) jsonBody(ex).get("data");
        boolean org = data != null && Boolean.TRUE.equals(data.get("is_organization"));
        String missing = data == null ? "data" : org ? (data.get("name") == null ? "name" : null)
                : (data.get("last_name") == null && !kind.equals("leads") ? "last_name" : null);
        if (missing != null) {
            WebServer.sendJson(ex, 422, WebServer.map("errors", List.of(WebServer.map("error", WebServer.map("code", "blank",
                    "message", "is empty", "details", missing + " is missing."))), "meta", WebServer.map("type", "errors")));
            return;
        }
        WebServer.sendJson(ex, 200, WebServer.map("data", create("basecrm", kind, "id", data), "meta", WebServer.map("type", type)));
    }

    // ---------------------------------------------------------------- Insightly

    static final Pattern INSIGHTLY_FILES = Pattern.compile("(contacts|leads)/(\\d+)/fileattachments");

    static void insightly(HttpExchange ex, String host) throws Exception {
        String user = basicUser(ex);
        if (user == null || !is("insightlycrm.key", user.replaceFirst(":$", ""))) {
            WebServer.sendJson(ex, 401, WebServer.map("Message", "Wrong API key."));
            return;
        }
        String p = path(ex, "/v2.2/").toLowerCase(Locale.ROOT), m = ex.getRequestMethod();
        Matcher files = INSIGHTLY_FILES.matcher(p);
        if (p.equals("users/me")) {
            // This stub returns the same fixed user for any valid key, rather than the user who
            // owns the key.
            WebServer.sendJson(ex, 200, WebServer.map("USER_ID", 1L, "FIRST_NAME", "Stand-in", "LAST_NAME", "User", "EMAIL_ADDRESS", "user@example.com"));
        } else if (p.equals("organisations/search") && m.equals("GET")) {
            String name = String.valueOf(form(ex).get("organisation_name")).toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> o : list("insightlycrm", "organisations", "ORGANISATION_ID"))
                if (String.valueOf(o.get("ORGANISATION_NAME")).toLowerCase(Locale.ROOT).contains(name)) found.add(o);
            WebServer.sendJson(ex, 200, found);
        } else if (m.equals("POST") && (p.equals("organisations") || p.equals("contacts") || p.equals("leads"))) {
            Map<String, Object> rec = jsonBody(ex);
            String error = null;
            if (p.equals("organisations") && rec.get("ORGANISATION_NAME") == null) error = "No organisation name";
            if (!p.equals("organisations") && rec.get("LAST_NAME") == null && rec.get("FIRST_NAME") == null) error = "No first or last name";
            Object country = p.equals("leads") ? rec.get("ADDRESS_COUNTRY") : null;
            if (rec.get("ADDRESSES") instanceof List<?> l && !l.isEmpty() && l.get(0) instanceof Map<?, ?> a) country = a.get("COUNTRY");
            if (country != null && !isCountry(String.valueOf(country))) error = "'COUNTRY' contains an invalid country";
            if (error != null) {
                WebServer.sendJson(ex, 400, WebServer.map("Message", "Bad request.", "ModelState", WebServer.map(p, List.of(error))));
                return;
            }
            String kind = p.equals("organisations") ? "ORGANISATION" : p.equals("contacts") ? "CONTACT" : "LEAD";
            WebServer.sendJson(ex, 201, create("insightlycrm", p, kind + "_ID", rec));
        } else if (files.matches() && m.equals("POST")) {
            Map<String, String> parts = multipart(ex);
            if (!exists("insightlycrm", files.group(1), files.group(2))) { WebServer.sendJson(ex, 404, WebServer.map("Message", "No such record")); return; }
            if (!parts.containsKey("file")) { WebServer.sendJson(ex, 400, WebServer.map("Message", "No file")); return; }
            String id = saveFile("insightlycrm", files.group(1) + "/" + files.group(2), parts.get("file.filename"), parts.get("file"));
            WebServer.sendJson(ex, 201, WebServer.map("FILE_ID", Long.parseLong(id), "FILE_NAME", parts.get("file.filename"),
                    "FILE_SIZE", (long) parts.get("file").length()));
        } else {
            WebServer.sendJson(ex, 404, WebServer.map("Message", "No such resource."));
        }
    }

    static boolean isCountry(String name) {
        for (String c : Locale.getISOCountries())
            if (new Locale("", c).getDisplayCountry(Locale.ENGLISH).equalsIgnoreCase(name.trim()) || c.equalsIgnoreCase(name.trim())) return true;
        return false;
    }

    // ---------------------------------------------------------------- Pipedrive

    static void pipedrive(HttpExchange ex, String host) throws Exception {
        String p = path(ex, "/v1/"), m = ex.getRequestMethod();
        boolean multi = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")).startsWith("multipart/");
        Map<String, String> q = m.equals("GET") || multi ? form(ex) : WebServer.query(ex.getRequestURI().getRawQuery());
        if (!is("pipedrivecrm.token", q.get("api_token"))) {
            WebServer.sendJson(ex, 401, WebServer.map("success", false, "error", "Wrong API token.", "errorCode", 401L));
            return;
        }
        if (p.equals("users/me")) {
            // As with the Insightly route, this stub gives a fixed user for any valid token, not
            // the account's own user.
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "data", WebServer.map("id", 1L, "name", "Stand-in User", "email", "user@example.com")));
        } else if (p.equals("organizations/find") && m.equals("GET")) {
            String term = String.valueOf(q.get("term")).toLowerCase(Locale.ROOT);
            List<Object> found = new ArrayList<>();
            for (Map<String, Object> o : list("pipedrivecrm", "organizations", "id"))
                if (String.valueOf(o.get("name")).toLowerCase(Locale.ROOT).contains(term)) found.add(WebServer.map("id", o.get("id"), "name", o.get("name")));
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "data", found.isEmpty() ? null : found));
        } else if (p.equals("personFields") && m.equals("GET")) {
            List<Object> fields = new ArrayList<>();
            long id = 9000;
            for (String k : new String[] {"name", "first_name", "last_name", "phone", "email", "org_id", "owner_id"})
                fields.add(WebServer.map("id", id++, "key", k, "name", Character.toUpperCase(k.charAt(0)) + k.substring(1).replace("_", " "), "field_type", "varchar"));
            fields.addAll(list("pipedrivecrm", "personFields", "id"));
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "data", fields));
        } else if (m.equals("POST") && (p.equals("personFields") || p.equals("organizations") || p.equals("persons"))) {
            Map<String, Object> rec = jsonBody(ex);
            if (rec.get("name") == null || String.valueOf(rec.get("name")).isBlank()) {
                WebServer.sendJson(ex, 400, WebServer.map("success", false, "error", "Name must be given.", "errorCode", 400L));
                return;
            }
            if (p.equals("personFields")) rec.put("key", java.util.HexFormat.of().formatHex(WebServer.randomBytes(20)));
            if (p.equals("persons") && rec.get("org_id") != null && !exists("pipedrivecrm", "organizations", String.valueOf(rec.get("org_id")))) {
                WebServer.sendJson(ex, 400, WebServer.map("success", false, "error", "No such organization.", "errorCode", 400L));
                return;
            }
            WebServer.sendJson(ex, 201, WebServer.map("success", true, "data", create("pipedrivecrm", p, "id", rec)));
        } else if (p.equals("files") && m.equals("POST") && multi) {
            Map<String, String> parts = multipart(ex);
            String person = parts.get("person_id");
            if (!parts.containsKey("file") || person == null || !exists("pipedrivecrm", "persons", person)) {
                WebServer.sendJson(ex, 400, WebServer.map("success", false, "error", "A file and an existing person_id must be given.", "errorCode", 400L));
                return;
            }
            String id = saveFile("pipedrivecrm", "persons/" + person, parts.get("file.filename"), parts.get("file"));
            WebServer.sendJson(ex, 201, WebServer.map("success", true, "data", WebServer.map("id", Long.parseLong(id),
                    "person_id", Long.parseLong(person), "name", parts.get("file.filename"), "file_size", (long) parts.get("file").length())));
        } else if (p.matches("files/\\d+") && m.equals("PUT")) {
            String id = p.substring(6);
            if (!exists("pipedrivecrm", "files", id)) { WebServer.sendJson(ex, 404, WebServer.map("success", false, "error", "No such file.", "errorCode", 404L)); return; }
            @SuppressWarnings("unchecked")
            Map<String, Object> file = (Map<String, Object>) WebServer.Json.parse(WebServer.records("pipedrivecrm", "files").get(id));
            Map<String, Object> change = jsonBody(ex);
            if (change.get("name") != null) file.put("name", change.get("name"));
            if (change.get("description") != null) file.put("description", change.get("description"));
            Files.write(WebServer.data.resolve("crm/pipedrivecrm/files/" + id + ".json"), WebServer.bytes(WebServer.Json.write(file)));
            file.remove("data");
            file.put("id", Long.parseLong(id));
            WebServer.sendJson(ex, 200, WebServer.map("success", true, "data", file));
        } else {
            WebServer.sendJson(ex, 404, WebServer.map("success", false, "error", "Unknown method.", "errorCode", 404L));
        }
    }

    // ---------------------------------------------------------------- PipelineDeals

    static void pipelineDeals(HttpExchange ex, String host) throws Exception {
        String p = path(ex, "/api/v3/"), m = ex.getRequestMethod();
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        if (!is("pipelinedealscrm.key", q.get("api_key"))) {
            WebServer.sendJson(ex, 401, List.of(WebServer.map("msg", "Wrong api_key")));
            return;
        }
        if (!p.equals("people.json")) { WebServer.sendJson(ex, 404, List.of(WebServer.map("msg", "Not found"))); return; }
        if (m.equals("GET")) {
            List<Map<String, Object>> people = list("pipelinedealscrm", "people", "id");
            int per = Integer.parseInt(q.getOrDefault("per_page", "200"));
            WebServer.sendJson(ex, 200, WebServer.map("entries", people.subList(0, Math.min(per, people.size())),
                    "pagination", WebServer.map("page", 1L, "per_page", (long) per, "total", (long) people.size())));
            return;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> person = (Map<String, Object>) jsonBody(ex).get("person");
        if (person == null || (person.get("first_name") == null && person.get("last_name") == null)) {
            WebServer.sendJson(ex, 422, List.of(WebServer.map("field", "last_name", "msg", "No first or last name")));
            return;
        }
        WebServer.sendJson(ex, 200, create("pipelinedealscrm", "people", "id", person));
    }

    // ---------------------------------------------------------------- Solve360

    static void solve(HttpExchange ex, String host) throws Exception {
        String user = basicUser(ex), p = path(ex, "/"), m = ex.getRequestMethod();
        int colon = user == null ? -1 : user.indexOf(':');
        if (colon < 0 || !is("solvecrm.user", user.substring(0, colon)) || !is("solvecrm.key", user.substring(colon + 1))) {
            WebServer.sendJson(ex, 401, WebServer.map("status", "failed", "errors", WebServer.map("authentication", "Wrong user or API token")));
            return;
        }
        if (!p.equals("contacts") && !p.equals("companies")) { WebServer.sendJson(ex, 404, WebServer.map("status", "failed", "errors", WebServer.map("request", "Unknown resource"))); return; }
        if (m.equals("GET")) {
            List<Map<String, Object>> items = list("solvecrm", p, "id");
            int limit = Integer.parseInt(form(ex).getOrDefault("limit", "100"));
            WebServer.sendJson(ex, 200, WebServer.map("status", "success", "count", (long) items.size(), "items", items.subList(0, Math.min(limit, items.size()))));
            return;
        }
        Map<String, Object> rec = jsonBody(ex);
        String need = p.equals("companies") ? "name" : rec.get("firstname") == null ? "lastname" : null;
        if (need != null && rec.get(need) == null) {
            WebServer.sendJson(ex, 400, WebServer.map("status", "failed", "errors", WebServer.map(need, need + " is missing")));
            return;
        }
        WebServer.sendJson(ex, 201, WebServer.map("status", "success", "item", create("solvecrm", p, "id", rec)));
    }

    // ---------------------------------------------------------------- Apptivo

    static void apptivo(HttpExchange ex, String host) throws Exception {
        String p = path(ex, "/app/dao/");
        Map<String, String> f = form(ex);
        if (!is("apptivocrm.apikey", f.get("apiKey")) || !is("apptivocrm.accesskey", f.get("accessKey"))) {
            WebServer.sendJson(ex, 401, WebServer.map("responseCode", "1001", "responseMessage", "Wrong apiKey or accessKey"));
            return;
        }
        String a = String.valueOf(f.get("a"));
        if (p.equals("v6/contacts") && a.equals("getAll")) {
            List<Map<String, Object>> all = list("apptivocrm", "contacts", "contactId");
            int from = Integer.parseInt(f.getOrDefault("startIndex", "0")), n = Integer.parseInt(f.getOrDefault("numRecords", "50"));
            WebServer.sendJson(ex, 200, WebServer.map("data", all.subList(Math.min(from, all.size()), Math.min(from + n, all.size())), "countOfRecords", (long) all.size()));
        } else if ((p.equals("leads") && a.equals("createLead")) || (p.equals("v6/contacts") && a.equals("save") && "contacts".equals(f.get("ac")))) {
            boolean lead = p.equals("leads");
            Object data = WebServer.Json.parse(f.get(lead ? "leadData" : "contactData"));
            if (!(data instanceof Map<?, ?> rec) || rec.get("lastName") == null) {
                WebServer.sendJson(ex, 400, WebServer.map("responseCode", "1005", "responseMessage", "No lastName"));
                return;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> r = create("apptivocrm", lead ? "leads" : "contacts", lead ? "id" : "contactId", (Map<String, Object>) rec);
            WebServer.sendJson(ex, 200, WebServer.map(lead ? "lead" : "contact", r, "responseCode", "0"));
        } else if (p.equals("document") && a.equals("uploadDoc")) {
            String kind = "4".equals(f.get("objectId")) ? "leads" : "2".equals(f.get("objectId")) ? "contacts" : null;
            byte[] data;
            try {
                data = Base64.getMimeDecoder().decode(String.valueOf(f.get("encodedDocStr")));
            } catch (IllegalArgumentException e) {
                data = null;
            }
            if (kind == null || data == null || !exists("apptivocrm", kind, String.valueOf(f.get("objectRefId")))) {
                WebServer.sendJson(ex, 400, WebServer.map("responseCode", "1006", "responseMessage", "Bad document or record"));
                return;
            }
            String id = saveFile("apptivocrm", kind + "/" + f.get("objectRefId"), f.get("docName"), new String(data, StandardCharsets.ISO_8859_1));
            WebServer.sendJson(ex, 200, WebServer.map("documentId", Long.parseLong(id), "docName", f.get("docName"), "responseCode", "0"));
        } else {
            WebServer.sendJson(ex, 400, WebServer.map("responseCode", "1002", "responseMessage", "Unknown action " + a));
        }
    }
}
