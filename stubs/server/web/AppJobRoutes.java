// Part of the web stand-in (stubs/server/web/WebServer.java): the Twitter API of the network offer
// (TwitterActivity through twitter4j 4.0.7), on api.twitter.com:
//   POST /oauth/request_token               a request token for the consumer and its oauth_callback
//   GET  /oauth/authenticate|authorize      the sign-in page (a form) for oauth_token
//   POST /oauth/authorize                   the form: a known user (twitter.user / twitter.password in
//                                           crm-accounts.properties) is sent to <callback>?oauth_token&oauth_verifier
//   POST /oauth/access_token                request token + verifier -> access token, user_id, screen_name
//   GET  /1.1/users/show.json?user_id=      the signed-in user
//   POST /1.1/statuses/update.json, /1.1/statuses/update_with_media.json (multipart: status, media[])
//                                           a status, kept as record twitter/statuses (text, user, media_bytes)
// Tokens are issued and checked (the OAuth Authorization header's oauth_token); signatures are not verified.

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Routes each api.twitter.com request by method and path through a three-legged OAuth flow held in
 * memory. request_token stores a token with its callback. The authorize form checks the user
 * against the account properties and adds a verifier and the user to that token. access_token
 * swaps the token and verifier for an access token, which the /1.1/ calls then look up to find the
 * user.
 */
final class AppJobRoutes {
    private AppJobRoutes() { }

    static void register(Map<String, WebServer.Route> routes) {
        routes.put("api.twitter.com", AppJobRoutes::twitter);
    }

    /** Request tokens: token -> {secret, callback, verifier, user}; access tokens: token -> user. */
    static final Map<String, Map<String, String>> REQUEST_TOKENS = new ConcurrentHashMap<>();
    static final Map<String, String> ACCESS_TOKENS = new ConcurrentHashMap<>();
    static final String TOKEN_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    static void twitter(HttpExchange ex, String host) throws Exception {
        String path = ex.getRequestURI().getPath(), m = ex.getRequestMethod();
        Map<String, String> oauth = oauthHeader(ex);
        Map<String, String> q = WebServer.query(ex.getRequestURI().getRawQuery());
        if (m.equals("POST") && (path.equals("/oauth/request_token") || path.equals("/oauth/access_token"))) {
            // oauth_callback / oauth_verifier come in the header or, as twitter4j sends them, in the form body
            WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8)).forEach(oauth::putIfAbsent);
        }
        if (m.equals("POST") && path.equals("/oauth/request_token")) {
            String token = WebServer.randomString(TOKEN_CHARS, 24), secret = WebServer.randomString(TOKEN_CHARS, 32);
            Map<String, String> t = new HashMap<>();
            t.put("secret", secret);
            t.put("callback", oauth.getOrDefault("oauth_callback", "oob"));
            REQUEST_TOKENS.put(token, t);
            form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        } else if (m.equals("GET") && (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize"))) {
            if (!REQUEST_TOKENS.containsKey(q.getOrDefault("oauth_token", ""))) { form(ex, 401, "Unknown request token."); return; }
            page(ex, "<h1>Let the app post as you?</h1><form method=\"post\" action=\"/oauth/authorize\">"
                    + "<input type=\"hidden\" name=\"oauth_token\" value=\"" + q.get("oauth_token") + "\">"
                    + "<input name=\"session[username_or_email]\"><input type=\"password\" name=\"session[password]\">"
                    + "<input type=\"submit\" value=\"Allow\"></form>");
        } else if (m.equals("POST") && path.equals("/oauth/authorize")) {
            Map<String, String> f = WebServer.query(new String(WebServer.body(ex), StandardCharsets.UTF_8));
            Map<String, String> t = REQUEST_TOKENS.get(f.getOrDefault("oauth_token", ""));
            String user = f.getOrDefault("session[username_or_email]", "");
            if (t == null) { form(ex, 401, "Unknown request token."); return; }
            if (!user.equals(WebServer.ACCOUNTS.getProperty("twitter.user"))
                    || !f.getOrDefault("session[password]", "").equals(WebServer.ACCOUNTS.getProperty("twitter.password"))) {
                page(ex, "<p>Wrong user name or password.</p>");
                return;
            }
            t.put("verifier", WebServer.randomString(TOKEN_CHARS, 20));
            t.put("user", user);
            ex.getResponseHeaders().set("Location", t.get("callback") + "?oauth_token=" + f.get("oauth_token")
                    + "&oauth_verifier=" + t.get("verifier"));
            WebServer.send(ex, 302, "text/html", WebServer.bytes("<p>Back to the app.</p>"));
        } else if (m.equals("POST") && path.equals("/oauth/access_token")) {
            Map<String, String> t = REQUEST_TOKENS.get(oauth.getOrDefault("oauth_token", ""));
            if (t == null || t.get("verifier") == null || !t.get("verifier").equals(oauth.get("oauth_verifier"))) {
                form(ex, 401, "Unknown request token or wrong verifier.");
                return;
            }
            REQUEST_TOKENS.remove(oauth.get("oauth_token"));
            String token = userId(t.get("user")) + "-" + WebServer.randomString(TOKEN_CHARS, 30);
            ACCESS_TOKENS.put(token, t.get("user"));
            form(ex, 200, "oauth_token=" + token + "&oauth_token_secret=" + WebServer.randomString(TOKEN_CHARS, 40)
                    + "&user_id=" + userId(t.get("user")) + "&screen_name=" + t.get("user"));
        } else if (path.startsWith("/1.1/")) {
            String user = ACCESS_TOKENS.get(oauth.getOrDefault("oauth_token", ""));
            if (user == null) { error(ex, 401, 89, "Token unknown or expired."); return; }
            if (m.equals("GET") && path.equals("/1.1/users/show.json")) {
                // Only the signed-in user can be looked up here, unlike Twitter, whose users/show
                // returns any public user.
                if (!String.valueOf(userId(user)).equals(q.get("user_id")) && !user.equals(q.get("screen_name"))) {
                    error(ex, 404, 50, "No such user.");
                    return;
                }
                WebServer.sendJson(ex, 200, userJson(user));
            } else if (m.equals("POST") && (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json"))) {
                Map<String, byte[]> parts = parts(ex);
                String text = parts.containsKey("status") ? new String(parts.get("status"), StandardCharsets.UTF_8) : "";
                if (text.isEmpty()) { error(ex, 400, 170, "No status text."); return; }
                byte[] media = parts.get("media[]");
                String id = WebServer.saveRecord("twitter", "statuses", WebServer.Json.write(WebServer.map("text", text,
                        "user", user, "media_bytes", media == null ? 0 : media.length)));
                // created_at is a fixed time here, unlike Twitter, which gives the time the status
                // was posted.
                WebServer.sendJson(ex, 200, WebServer.map("created_at", "Mon Jan 06 10:00:00 +0000 2025", "id", Long.parseLong(id),
                        "id_str", id, "text", text, "full_text", text, "user", userJson(user)));
            } else {
                error(ex, 404, 34, "No such page.");
            }
        } else {
            error(ex, 404, 34, "No such page.");
        }
    }

    static long userId(String user) {
        // The id comes from the screen name's hash, so the same name always maps to the same id,
        // unlike Twitter, which assigns an id to each account.
        return 1000000L + Math.abs(user.hashCode() % 1000000);
    }

    static Map<String, Object> userJson(String user) {
        return WebServer.map("id", userId(user), "id_str", String.valueOf(userId(user)), "name", user, "screen_name", user,
                "created_at", "Mon Jan 06 10:00:00 +0000 2025");
    }

    /** The parameters of the OAuth Authorization header (percent-decoded). */
    static Map<String, String> oauthHeader(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String h = ex.getRequestHeaders().getFirst("Authorization");
        if (h == null || !h.startsWith("OAuth ")) return out;
        Matcher m = Pattern.compile("([\\w]+)=\"([^\"]*)\"").matcher(h);
        while (m.find()) out.put(m.group(1), WebServer.pctDecode(m.group(2)));
        return out;
    }

    /** The fields of a form-encoded or multipart/form-data body: name -> bytes. */
    static Map<String, byte[]> parts(HttpExchange ex) throws Exception {
        Map<String, byte[]> out = new HashMap<>();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = WebServer.body(ex);
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
        if (!type.startsWith("multipart/") || !b.find()) {
            for (Map.Entry<String, String> e : WebServer.query(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                out.put(e.getKey(), WebServer.bytes(e.getValue()));
            }
            return out;
        }
        String all = new String(body, StandardCharsets.ISO_8859_1);          // bytes kept one char each
        for (String part : all.split("--" + Pattern.quote(b.group(1)))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
            if (!n.find()) continue;
            String content = part.substring(end + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            out.put(n.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return out;
    }

    static void form(HttpExchange ex, int code, String body) throws Exception {
        WebServer.send(ex, code, "text/plain; charset=utf-8", WebServer.bytes(body));
    }

    static void page(HttpExchange ex, String body) throws Exception {
        WebServer.send(ex, 200, "text/html; charset=utf-8", WebServer.bytes("<html><body>" + body + "</body></html>"));
    }

    static void error(HttpExchange ex, int http, int code, String message) throws Exception {
        WebServer.sendJson(ex, http, WebServer.map("errors", java.util.List.of(WebServer.map("code", code, "message", message))));
    }
}
