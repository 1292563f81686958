// Part of the web stand-in (stubs/server/web/WebServer.java): the outside services of the edit screen.
// Stands in for:
//   api.fullcontact.com, api.daaata.io (https)          person/company lookup, FullContact API v2
//                                                       (/v2/person.json?email|phone|twitter=..&apiKey=..,
//                                                        /v2/company/lookup.json?domain=..&apiKey=..)
//   www.truecaller.com                                  /api/search?type=4&countryCode=..&q=<national number>
//                                                       (header Authorization)
//   ipinfo.io                                           /<ip>/json: place of an IPv4 address
//   maps.googleapis.com                                 /maps/api/geocode/json?address=lat,lng: nearest place
//   vtiger.example.org/vtigercrm                        a company's own vtiger CRM whose Leads have custom fields
//                                                       (cf_851 "Trade show", mandatory; cf_852 "Interest", default
//                                                       "Demo"): describe lists them, the rest as CrmRoutesA1.vtiger
// People and the accepted keys come from <data>/files/enrichment/people.json (seeded from
// stubs/server/files/enrichment/people.json; tests may add records there).

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class EditJobRoutes {
    private EditJobRoutes() { }

    static void register(Map<String, WebServer.Route> routes) {
        routes.put("api.fullcontact.com", EditJobRoutes::fullContact);
        routes.put("api.daaata.io", EditJobRoutes::fullContact);
        routes.put("www.truecaller.com", EditJobRoutes::trueCaller);
        routes.put("ipinfo.io", EditJobRoutes::ipInfo);
        routes.put("maps.googleapis.com", EditJobRoutes::geocode);
        routes.put("vtiger.example.org", EditJobRoutes::vtigerCustom);
    }

    // ---------------------------------------------------------------- vtiger with custom fields

    static void vtigerCustom(HttpExchange ex, String host) throws Exception {
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        if (!"describe".equals(q.get("operation")) || !"Leads".equals(q.get("elementType"))
                || CrmRoutesA1.user("vtigercrm", q.get("sessionName")) == null) {
            CrmRoutesA1.vtiger(ex, host);
            return;
        }
        List<Object> fields = new ArrayList<>();
        for (String f : CrmRoutesA1.VTIGER_LEAD_FIELDS) {
            fields.add(WebServer.map("name", f, "label", f, "mandatory", f.equals("lastname") || f.equals("assigned_user_id"),
                    "type", WebServer.map("name", f.equals("assigned_user_id") ? "owner" : "string"), "default", ""));
        }
        fields.add(WebServer.map("name", "cf_851", "label", "Trade show", "mandatory", true, "type", WebServer.map("name", "string"), "default", ""));
        fields.add(WebServer.map("name", "cf_852", "label", "Interest", "mandatory", false, "type", WebServer.map("name", "picklist"), "default", "Demo"));
        // Only createable is given here, whereas vtiger's describe also gives updateable,
        // deleteable and retrieveable.
        WebServer.sendJson(ex, 200, WebServer.map("success", true, "result", WebServer.map("label", "Leads", "name", "Leads",
                "createable", true, "fields", fields, "idPrefix", "10")));
    }

    // ---------------------------------------------------------------- people records

    @SuppressWarnings("unchecked")
    static Map<String, Object> book() throws Exception {
        Path f = WebServer.data.resolve("files/enrichment/people.json");
        return (Map<String, Object>) WebServer.Json.parse(Files.readString(f));
    }

    @SuppressWarnings("unchecked")
    static boolean keyOk(Map<String, Object> book, String key) {
        return key != null && ((List<Object>) book.get("keys")).contains(key);
    }

    static String digits(String s) { return s == null ? "" : s.replaceAll("\\D", ""); }

    /** The person whose field matches: e-mail and twitter ignoring case, phone by its digits (either ending the other). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> person(Map<String, Object> book, String field, String value) {
        for (Object o : (List<Object>) book.get("people")) {
            Map<String, Object> p = (Map<String, Object>) o;
            String v = String.valueOf(p.get(field));
            if (field.equals("phone")) {
                String a = digits(v), b = digits(value);
                if (b.length() >= 7 && (a.endsWith(b) || b.endsWith(a))) return p;
            } else if (v.equalsIgnoreCase(value.replaceFirst("^@", ""))) {
                return p;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- FullContact / daaata

    static void fullContact(HttpExchange ex, String host) throws Exception {
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        String path = ex.getRequestURI().getPath();
        Map<String, Object> book = book();
        if (!keyOk(book, q.get("apiKey"))) {
            WebServer.sendJson(ex, 403, WebServer.map("status", 403, "message", "Wrong API key."));
            return;
        }
        if (path.equals("/v2/person.json")) {
            Map<String, Object> p = null;
            for (String f : new String[] {"email", "phone", "twitter"}) if (q.containsKey(f)) p = person(book, f, q.get(f));
            if (p == null) {
                WebServer.sendJson(ex, 404, WebServer.map("status", 404, "message", "No such person."));
                return;
            }
            List<Object> orgs = new ArrayList<>();
            orgs.add(WebServer.map("name", p.get("organization"), "title", p.get("title"), "isPrimary", true, "current", true));
            List<Object> social = new ArrayList<>();
            social.add(WebServer.map("type", "twitter", "typeId", "twitter", "typeName", "Twitter",
                    "url", "https://twitter.com/" + p.get("twitter"), "username", p.get("twitter")));
            social.add(WebServer.map("type", "linkedin", "typeId", "linkedin", "typeName", "LinkedIn", "url", p.get("linkedin")));
            List<Object> webs = new ArrayList<>();
            webs.add(WebServer.map("url", p.get("website")));
            // likelihood is always 0.95 here, whatever field matched, whereas FullContact scores
            // each match.
            WebServer.sendJson(ex, 200, WebServer.map("status", 200, "likelihood", 0.95,
                    "contactInfo", WebServer.map("givenName", p.get("givenName"), "familyName", p.get("familyName"),
                            "fullName", p.get("givenName") + " " + p.get("familyName"), "websites", webs),
                    "organizations", orgs, "socialProfiles", social,
                    "demographics", WebServer.map("locationDeduced", WebServer.map(
                            "city", WebServer.map("name", p.get("city")), "state", WebServer.map("name", p.get("state")),
                            "country", WebServer.map("name", p.get("country"))))));
            return;
        }
        if (path.equals("/v2/company/lookup.json")) {
            String domain = String.valueOf(q.get("domain")).toLowerCase();
            for (Object o : (List<?>) book.get("people")) {
                Map<?, ?> p = (Map<?, ?>) o;
                if (String.valueOf(p.get("website")).toLowerCase().replaceFirst("^https?://(www\\.)?", "").equals(domain)) {
                    WebServer.sendJson(ex, 200, WebServer.map("status", 200, "website", p.get("website"),
                            "organization", WebServer.map("name", p.get("organization"))));
                    return;
                }
            }
            WebServer.sendJson(ex, 404, WebServer.map("status", 404, "message", "No such company."));
            return;
        }
        WebServer.send(ex, 404, "text/plain", WebServer.bytes("No such page."));
    }

    // ---------------------------------------------------------------- Truecaller

    /** International dialling codes of the countries the records use (Truecaller's countryCode is the ISO code). */
    static final Map<String, String> DIAL = Map.of("US", "1", "CA", "1", "GB", "44", "NL", "31", "DE", "49", "FR", "33");

    static void trueCaller(HttpExchange ex, String host) throws Exception {
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        Map<String, Object> book = book();
        if (!ex.getRequestURI().getPath().equals("/api/search")) { WebServer.send(ex, 404, "text/plain", WebServer.bytes("No such page.")); return; }
        if (!keyOk(book, ex.getRequestHeaders().getFirst("Authorization"))) {
            WebServer.sendJson(ex, 401, WebServer.map("status", 401, "message", "Wrong key."));
            return;
        }
        String cc = DIAL.get(String.valueOf(q.get("countryCode")).toUpperCase());
        Map<String, Object> p = cc == null ? null : person(book, "phone", cc + digits(q.get("q")));
        List<Object> data = new ArrayList<>();
        if (p != null) {
            List<Object> phones = new ArrayList<>();
            phones.add(WebServer.map("e164Format", p.get("phone"), "countryCode", q.get("countryCode")));
            data.add(WebServer.map("name", p.get("givenName") + " " + p.get("familyName"), "phones", phones));
        }
        WebServer.sendJson(ex, 200, WebServer.map("data", data));
    }

    // ---------------------------------------------------------------- places

    /** name, region, country code, latitude, longitude; and the IPv4 networks (first octets) placed there. */
    static final Object[][] PLACES = {
            {"Paris", "Ile-de-France", "FR", 48.8566, 2.3522, new String[] {"10."}},
            {"Amsterdam", "North Holland", "NL", 52.3676, 4.9041, new String[] {"172."}},
            {"Berlin", "Berlin", "DE", 52.5200, 13.4050, new String[] {"192.168."}},
            {"London", "England", "GB", 51.5072, -0.1276, new String[] {"100."}},
            {"New York", "New York", "US", 40.7128, -74.0060, new String[] {""}},   // every other address
    };
    static final Map<String, String> COUNTRY = Map.of("FR", "France", "NL", "Netherlands", "DE", "Germany",
            "GB", "United Kingdom", "US", "United States");

    static void ipInfo(HttpExchange ex, String host) throws Exception {
        String[] seg = ex.getRequestURI().getPath().split("/");
        String ip = seg.length > 1 ? seg[1] : "";
        // Only IPv4 is accepted here, and IPv6 gets a 400, while ipinfo.io looks up IPv6 too.
        if (!ip.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            WebServer.sendJson(ex, 400, WebServer.map("error", WebServer.map("title", "Bad address", "message", "Not an IPv4 address.")));
            return;
        }
        // Addresses starting with 10., 172. or 192.168. get a city here; ipinfo.io answers private
        // addresses with a bogon flag and no place.
        for (Object[] p : PLACES) {
            for (String prefix : (String[]) p[5]) {
                if (ip.startsWith(prefix)) {
                    WebServer.sendJson(ex, 200, WebServer.map("ip", ip, "city", p[0], "region", p[1], "country", p[2],
                            "loc", p[3] + "," + p[4]));
                    return;
                }
            }
        }
    }

    static void geocode(HttpExchange ex, String host) throws Exception {
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        // No API key is checked here, while Google refuses geocoding requests without a valid key.
        if (!ex.getRequestURI().getPath().equals("/maps/api/geocode/json")) { WebServer.send(ex, 404, "text/plain", WebServer.bytes("No such page.")); return; }
        String[] ll = String.valueOf(q.get("address")).split(",");
        List<Object> results = new ArrayList<>();
        try {
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            Object[] best = null;
            double bestD = Double.MAX_VALUE;
            for (Object[] p : PLACES) {
                double dLat = Math.toRadians((Double) p[3] - lat), dLng = Math.toRadians((Double) p[4] - lng);
                double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians((Double) p[3])) * Math.pow(Math.sin(dLng / 2), 2);
                if (a < bestD) { bestD = a; best = p; }
            }
            double km = 6371 * 2 * Math.asin(Math.sqrt(bestD));
            if (km < 100) {
                results.add(WebServer.map("formatted_address", best[0] + ", " + best[1] + ", " + COUNTRY.get((String) best[2]),
                        "geometry", WebServer.map("location", WebServer.map("lat", lat, "lng", lng))));
            }
        } catch (Exception e) {
            // Any address that is not two numbers gets INVALID_REQUEST here, whereas Google
            // geocodes free-text addresses.
            WebServer.sendJson(ex, 200, WebServer.map("results", results, "status", "INVALID_REQUEST"));
            return;
        }
        WebServer.sendJson(ex, 200, WebServer.map("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }
}
