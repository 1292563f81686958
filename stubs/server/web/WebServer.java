// Stand-in for the web hosts the app names by literal, none of which can be reached here:
//   files.example                            settings files (GoogleHelper.loadSets)
//   www.googleapis.com                       Google ID token check /oauth2/v1/tokeninfo (GoogleHelper.getTokenInfo)
//   cognito-identity.us-east-1.amazonaws.com AWS Cognito Identity, JSON 1.1 (GetId, GetCredentialsForIdentity)
//   cognito-sync.us-east-1.amazonaws.com     AWS Cognito Sync, REST-JSON (list and update the records of a dataset, billing/Billing)
//   s3.amazonaws.com, <bucket>.s3.amazonaws.com, s3-us-west-1.amazonaws.com, <bucket>.s3-us-west-1...
//                                            AWS S3 (objects by bucket and key: put, get, delete)
// as the aws-android-sdk 2.6.31 and the app's own HttpsURLConnection calls use them.
// Run from the repo root: javac -d target/stubs/web stubs/server/web/*.java && java -cp target/stubs/web WebServer [dataDir]
// (dataDir default target/stubs/web-data)
// Listens on 127.0.0.1:443 (TLS, self-signed certificate made at start in target/stubs/web.p12, password
// "changeit", every served host name as a subject alternative name) and 127.0.0.1:80 (plain HTTP); routes by
// the Host header through ROUTES. The app's JVM reaches it with -Djdk.net.hosts.file=stubs/server/hosts and
// trusts it with -Djavax.net.ssl.trustStore=target/stubs/web.p12 (PKCS12, password changeit).
// SigV4 signatures are not checked.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class WebServer {

    interface Route { void handle(HttpExchange ex, String host) throws Exception; }

    /** Host name (or "*.suffix") -> handler. Later stand-ins add their hosts here and to stubs/server/hosts. */
    static final Map<String, Route> ROUTES = new LinkedHashMap<>();
    static {
        ROUTES.put("files.example", WebServer::files);
        ROUTES.put("www.googleapis.com", WebServer::google);
        ROUTES.put("cognito-identity.us-east-1.amazonaws.com", WebServer::cognitoIdentity);
        ROUTES.put("cognito-sync.us-east-1.amazonaws.com", WebServer::cognitoSync);
        ROUTES.put("s3.amazonaws.com", WebServer::s3);
        ROUTES.put("*.s3.amazonaws.com", WebServer::s3);
        ROUTES.put("s3-us-west-1.amazonaws.com", WebServer::s3);          // the SDK asks a bucket's region here
        ROUTES.put("*.s3-us-west-1.amazonaws.com", WebServer::s3);
        CrmRoutesA1.register(ROUTES);
        CrmRoutesA2.register(ROUTES);
        CrmRoutesB1.register(ROUTES);
        CrmRoutesB2.register(ROUTES);
        CrmRoutesC.register(ROUTES);
        EditJobRoutes.register(ROUTES);
        AppJobRoutes.register(ROUTES);
    }

    static final String REGION = "us-east-1";          // Constants.AMAZON_REGION: the pool and the buckets live here
    static String KEYSTORE;                             // web.p12 beside the data dir (target/stubs/web.p12)
    static final char[] PASSWORD = "changeit".toCharArray();
    static final Path COMMITTED_FILES = Paths.get("stubs/server/files");
    static final SecureRandom RND = new SecureRandom();
    static final Object LOCK = new Object();
    static Path data;

    public static void main(String[] args) throws Exception {
        data = Paths.get(args.length > 0 ? args[0] : "target/stubs/web-data").toAbsolutePath();
        Files.createDirectories(data);
        KEYSTORE = data.resolveSibling("web.p12").toString();
        seed();
        SSLContext ssl = sslContext();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
        for (HttpServer s : new HttpServer[] {https, http}) {
            s.createContext("/", WebServer::dispatch);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("WebServer listening");
        System.out.flush();
    }

    static void dispatch(HttpExchange ex) {
        try (ex) {
            String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).toLowerCase();
            if (host.matches(".*:\\d+")) host = host.substring(0, host.lastIndexOf(':'));
            String[] path = ex.getRequestURI().getPath().split("/");
            Route r = path.length > 1 ? ROUTES.get(host + "/" + path[1]) : null;   // user-typed addresses: 127.0.0.1/<crm>/...
            if (r == null) r = ROUTES.get(host);
            if (r == null) {
                for (Map.Entry<String, Route> e : ROUTES.entrySet()) {
                    if (e.getKey().startsWith("*.") && host.endsWith(e.getKey().substring(1))) { r = e.getValue(); break; }
                }
            }
            System.out.println(ex.getRequestMethod() + " " + host + ex.getRequestURI());
            if (r == null) send(ex, 404, "text/plain", bytes("no such host: " + host));
            else r.handle(ex, host);
        } catch (Throwable t) {
            t.printStackTrace();
            try { send(ex, 500, "text/plain", bytes(String.valueOf(t))); } catch (Exception ignored) { }
        }
    }

    // ---------------------------------------------------------------- start-up

    /** Served files and the settings bucket "bcrsets" start from the committed files (only where absent). */
    static void seed() throws IOException {
        if (!Files.isDirectory(COMMITTED_FILES)) return;
        try (Stream<Path> st = Files.walk(COMMITTED_FILES)) {
            for (Path p : (Iterable<Path>) st.filter(Files::isRegularFile)::iterator) {
                Path dst = data.resolve("files").resolve(COMMITTED_FILES.relativize(p).toString());
                if (!Files.exists(dst)) {
                    Files.createDirectories(dst.getParent());
                    Files.copy(p, dst);
                }
                if (p.getParent().endsWith(Paths.get("bcr", "sets")) && s3Head("bcrsets", p.getFileName().toString()) == null) {
                    s3Store("bcrsets", p.getFileName().toString(), Files.readAllBytes(p), "application/octet-stream", new TreeMap<>());
                }
            }
        }
    }

    /** Makes (or reuses, when it still names every host) the self-signed key in target/stubs/web.p12. */
    static SSLContext sslContext() throws Exception {
        List<String> names = new ArrayList<>();
        for (String n : ROUTES.keySet()) if (!n.contains("/") && !n.equals("127.0.0.1")) names.add(n);
        Path ks = Paths.get(KEYSTORE);
        KeyStore store = KeyStore.getInstance("PKCS12");
        boolean ok = false;
        if (Files.exists(ks)) {
            try (InputStream in = Files.newInputStream(ks)) {
                store.load(in, PASSWORD);
                X509Certificate c = (X509Certificate) store.getCertificate("web");
                List<String> have = new ArrayList<>();
                Collection<List<?>> sans = c.getSubjectAlternativeNames();
                if (sans != null) for (List<?> san : sans) have.add(String.valueOf(san.get(1)));
                ok = have.containsAll(names) && have.contains("127.0.0.1") && c.getNotAfter().getTime() > System.currentTimeMillis() + 86400000L;
            } catch (Exception e) {
                ok = false;
            }
        }
        if (!ok) {
            Files.createDirectories(ks.toAbsolutePath().getParent());
            Files.deleteIfExists(ks);
            StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1,dns:localhost");
            for (String n : names) san.append(",dns:").append(n);
            Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                    "-genkeypair", "-alias", "web", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=stub web server", "-ext", san.toString(), "-keystore", KEYSTORE,
                    "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
            try (InputStream in = Files.newInputStream(ks)) { store.load(in, PASSWORD); }
            // The certificate also as a trusted entry, so the file serves as a trust store as it is.
            store.setCertificateEntry("web-trusted", store.getCertificate("web"));
            try (OutputStream out = Files.newOutputStream(ks)) { store.store(out, PASSWORD); }
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    // ---------------------------------------------------------------- files.example

    static void files(HttpExchange ex, String host) throws IOException {
        // URL /files/<path> is <data>/files/<path> (seeded from stubs/server/files/<path>).
        Path root = data.resolve("files");
        Path p = root.resolve(pctDecode(ex.getRequestURI().getRawPath()).replaceFirst("^/+files/", "")).normalize();
        String m = ex.getRequestMethod();
        if (!m.equals("GET") && !m.equals("HEAD")) { send(ex, 405, "text/plain", bytes("method not allowed")); return; }
        if (!p.startsWith(root) || !Files.isRegularFile(p)) { send(ex, 404, "text/html", bytes("<h1>No such file.</h1>")); return; }
        ex.getResponseHeaders().set("Last-Modified", httpDate(Files.getLastModifiedTime(p).toMillis()));
        send(ex, 200, "application/octet-stream", Files.readAllBytes(p));
    }

    // ---------------------------------------------------------------- www.googleapis.com

    static void google(HttpExchange ex, String host) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/oauth2/v1/tokeninfo")) { send(ex, 404, "text/plain", bytes("No such page.")); return; }
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equals("POST")) q.putAll(query(new String(body(ex), StandardCharsets.UTF_8)));
        Map<String, Object> t = googleToken(q.get("id_token"));
        if (t == null) {
            sendJson(ex, 400, map("error", "invalid_token", "error_description", "Bad or expired token."));
            return;
        }
        long exp = ((Number) t.get("exp")).longValue();
        sendJson(ex, 200, map("email", t.get("email"), "issued_at", ((Number) t.get("iat")).longValue(),
                "expires_in", exp - System.currentTimeMillis() / 1000, "audience", t.get("aud")));
    }

    /**
     * Claims of a token made by the GoogleAuthUtil stand-in: "stub." + Base64-URL of
     * {"email","iat","exp","aud"}. Null when it doesn't decode or has expired.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> googleToken(String token) {
        try {
            if (token == null || !token.startsWith("stub.")) return null;
            Map<String, Object> t = (Map<String, Object>) Json.parse(new String(Base64.getUrlDecoder().decode(token.substring(5)), StandardCharsets.UTF_8));
            if (!(t.get("email") instanceof String) || !(t.get("exp") instanceof Number) || !(t.get("iat") instanceof Number)) return null;
            if (((Number) t.get("exp")).longValue() <= System.currentTimeMillis() / 1000) return null;
            return t;
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- Cognito Identity (JSON 1.1)

    static Properties identities() throws IOException {
        Properties p = new Properties();
        Path f = data.resolve("cognito/identities.properties");
        if (Files.exists(f)) try (InputStream in = Files.newInputStream(f)) { p.load(in); }
        return p;
    }

    static void saveIdentities(Properties p) throws IOException {
        Path f = data.resolve("cognito/identities.properties");
        Files.createDirectories(f.getParent());
        try (OutputStream out = Files.newOutputStream(f)) { p.store(out, "identity id = pool id + ' ' + login e-mail (empty: unauthenticated)"); }
    }

    static void cognitoIdentity(HttpExchange ex, String host) throws Exception {
        String target = String.valueOf(ex.getRequestHeaders().getFirst("X-Amz-Target"));
        Map<?, ?> req = (Map<?, ?>) Json.parse(new String(body(ex), StandardCharsets.UTF_8));
        if (!ex.getRequestMethod().equals("POST") || req == null) { awsError(ex, 400, "SerializationException", "Bad request"); return; }
        String email;
        Map<?, ?> logins = (Map<?, ?>) req.get("Logins");
        if (logins != null && !logins.isEmpty()) {
            // Only a Google login is taken here; Amazon Cognito Identity also accepts other login
            // providers, such as Facebook, Login with Amazon, OpenID Connect and
            // developer-authenticated identities.
            if (logins.size() != 1 || !logins.containsKey("accounts.google.com")) { awsError(ex, 400, "NotAuthorizedException", "Unsupported login provider"); return; }
            Map<String, Object> t = googleToken(String.valueOf(logins.get("accounts.google.com")));
            if (t == null) { awsError(ex, 400, "NotAuthorizedException", "Login token expired or bad."); return; }
            email = (String) t.get("email");
        } else {
            email = "";
        }
        synchronized (LOCK) {
            Properties ids = identities();
            switch (target) {
                case "AWSCognitoIdentityService.GetId": {
                    String pool = String.valueOf(req.get("IdentityPoolId"));
                    // Any pool id with the "us-east-1:" prefix is accepted here, and no pool is
                    // ever created or kept. Amazon Cognito instead answers
                    // ResourceNotFoundException for an identity pool that does not exist.
                    if (!pool.startsWith(REGION + ":")) { awsError(ex, 400, "ResourceNotFoundException", "No such identity pool: " + pool); return; }
                    String id = email.isEmpty() ? null : identityOf(ids, pool, email);
                    if (id == null) {
                        id = REGION + ":" + UUID.randomUUID();
                        ids.setProperty(id, pool + " " + email);
                        saveIdentities(ids);
                    }
                    sendAwsJson(ex, map("IdentityId", id));
                    return;
                }
                case "AWSCognitoIdentityService.GetCredentialsForIdentity": {
                    String id = String.valueOf(req.get("IdentityId"));
                    String rec = ids.getProperty(id);
                    if (rec == null) { awsError(ex, 400, "ResourceNotFoundException", "No such identity: " + id); return; }
                    String pool = rec.substring(0, rec.indexOf(' '));
                    String owner = rec.substring(rec.indexOf(' ') + 1);
                    if (!owner.isEmpty() && !owner.equals(email)) {
                        awsError(ex, 400, "NotAuthorizedException", "This login does not own that identity.");
                        return;
                    }
                    if (owner.isEmpty() && !email.isEmpty()) {
                        // An unauthenticated identity that now logs in: the login's identity, linking this one when it has none.
                        String linked = identityOf(ids, pool, email);
                        if (linked != null) id = linked;
                        else { ids.setProperty(id, pool + " " + email); saveIdentities(ids); }
                    }
                    // These keys are random text and are tied to no role. Amazon Cognito returns
                    // temporary AWS credentials issued for the pool's role, and AWS services check
                    // each request's signature against them.
                    Map<String, Object> cred = map("AccessKeyId", "ASIA" + randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZ234567", 16),
                            "SecretKey", randomString("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/", 40),
                            "SessionToken", Base64.getEncoder().encodeToString(randomBytes(96)),
                            "Expiration", new Json.Raw(String.valueOf(System.currentTimeMillis() / 1000 + 3600)));
                    sendAwsJson(ex, map("IdentityId", id, "Credentials", cred));
                    return;
                }
                default:
                    awsError(ex, 400, "UnknownOperationException", "Unknown operation " + target);
            }
        }
    }

    static String identityOf(Properties ids, String pool, String email) {
        for (String id : ids.stringPropertyNames()) if (ids.getProperty(id).equals(pool + " " + email)) return id;
        return null;
    }

    // ---------------------------------------------------------------- Cognito Sync (REST-JSON)

    static final Pattern SYNC_PATH = Pattern.compile("/identitypools/([^/]+)/identities/([^/]+)/datasets/([^/]+)(/records)?");
    /** Sync session token -> identity id + "/" + dataset name (handed out by ListRecords, taken by UpdateRecords). */
    static final Map<String, String> SYNC_SESSIONS = new HashMap<>();

    static Path datasetFile(String id, String name) {
        return data.resolve("cognito/sync").resolve(id.replace(':', '_')).resolve(name + ".json");
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> loadDataset(String id, String name) throws IOException {
        Path f = datasetFile(id, name);
        return Files.exists(f) ? (Map<String, Object>) Json.parse(Files.readString(f)) : null;
    }

    static void saveDataset(String id, String name, Map<String, Object> ds) throws IOException {
        Path f = datasetFile(id, name);
        Files.createDirectories(f.getParent());
        Files.writeString(f, Json.write(ds));
    }

    @SuppressWarnings("unchecked")
    static void cognitoSync(HttpExchange ex, String host) throws Exception {
        Matcher m = SYNC_PATH.matcher(ex.getRequestURI().getRawPath());
        if (!m.matches()) { awsError(ex, 404, "ResourceNotFoundException", "No such resource"); return; }
        String pool = pctDecode(m.group(1)), id = pctDecode(m.group(2)), name = pctDecode(m.group(3));
        boolean records = m.group(4) != null;
        String method = ex.getRequestMethod();
        byte[] in = body(ex);
        synchronized (LOCK) {
            String rec = identities().getProperty(id);
            if (rec == null || !rec.startsWith(pool + " ")) { awsError(ex, 404, "ResourceNotFoundException", "No such identity: " + id); return; }
            long now = System.currentTimeMillis();
            Map<String, Object> ds = loadDataset(id, name);
            if (records && method.equals("GET")) {                          // ListRecords
                Map<String, String> q = query(ex.getRequestURI().getRawQuery());
                long last = Long.parseLong(q.getOrDefault("lastSyncCount", "0"));
                int max = Integer.parseInt(q.getOrDefault("maxResults", "1024"));
                int from = Integer.parseInt(q.getOrDefault("nextToken", "0"));
                List<Map<String, Object>> changed = new ArrayList<>();
                if (ds != null) {
                    for (Map.Entry<String, Object> e : ((Map<String, Object>) ds.get("Records")).entrySet()) {
                        Map<String, Object> r = (Map<String, Object>) e.getValue();
                        if (((Number) r.get("SyncCount")).longValue() > last) changed.add(recordJson(e.getKey(), r));
                    }
                }
                List<Map<String, Object>> page = changed.subList(Math.min(from, changed.size()), Math.min(from + max, changed.size()));
                String token = q.get("syncSessionToken");
                if (token == null || !(id + "/" + name).equals(SYNC_SESSIONS.get(token))) {
                    token = UUID.randomUUID().toString();
                    SYNC_SESSIONS.put(token, id + "/" + name);
                }
                sendAwsJson(ex, map("Records", page,
                        "NextToken", from + max < changed.size() ? String.valueOf(from + max) : null,
                        "Count", page.size(),
                        "DatasetSyncCount", ds == null ? 0 : ((Number) ds.get("SyncCount")).longValue(),
                        "LastModifiedBy", ds == null ? null : ds.get("LastModifiedBy"),
                        "MergedDatasetNames", new ArrayList<>(),
                        "DatasetExists", ds != null,
                        "DatasetDeletedAfterRequestedSyncCount", false,
                        "SyncSessionToken", token));
                return;
            }
            if (records || !method.equals("POST")) { awsError(ex, 405, "InvalidParameterException", "Method not allowed"); return; }
            // UpdateRecords
            Map<String, Object> req = (Map<String, Object>) Json.parse(new String(in, StandardCharsets.UTF_8));
            String token = req == null ? null : (String) req.get("SyncSessionToken");
            if (token == null || !(id + "/" + name).equals(SYNC_SESSIONS.get(token))) {
                awsError(ex, 400, "InvalidParameterException", "Unknown sync session.");
                return;
            }
            if (ds == null) {
                ds = map("CreationDate", new Json.Raw(epoch(now)), "LastModifiedDate", new Json.Raw(epoch(now)),
                        "LastModifiedBy", id, "SyncCount", 0L, "Records", new LinkedHashMap<>());
            }
            Map<String, Object> recs = (Map<String, Object>) ds.get("Records");
            List<Object> patches = (List<Object>) req.getOrDefault("RecordPatches", new ArrayList<>());
            for (Object o : patches) {
                Map<String, Object> p = (Map<String, Object>) o;
                Map<String, Object> cur = (Map<String, Object>) recs.get(p.get("Key"));
                long curCount = cur == null ? 0 : ((Number) cur.get("SyncCount")).longValue();
                long patchCount = p.get("SyncCount") == null ? 0 : ((Number) p.get("SyncCount")).longValue();
                if (curCount != patchCount) {
                    awsError(ex, 409, "ResourceConflictException", "Record " + p.get("Key") + " is at sync count " + curCount + ", not " + patchCount);
                    return;
                }
            }
            long newCount = ((Number) ds.get("SyncCount")).longValue() + 1;
            List<Object> updated = new ArrayList<>();
            for (Object o : patches) {
                Map<String, Object> p = (Map<String, Object>) o;
                String key = (String) p.get("Key");
                Map<String, Object> r = map("Value", "remove".equalsIgnoreCase(String.valueOf(p.get("Op"))) ? null : p.get("Value"),
                        "SyncCount", newCount, "LastModifiedDate", new Json.Raw(epoch(now)), "LastModifiedBy", id,
                        "DeviceLastModifiedDate", p.get("DeviceLastModifiedDate"));
                recs.put(key, r);
                updated.add(recordJson(key, r));
            }
            if (!patches.isEmpty()) {
                ds.put("SyncCount", newCount);
                ds.put("LastModifiedDate", new Json.Raw(epoch(now)));
                ds.put("LastModifiedBy", id);
            }
            saveDataset(id, name, ds);
            SYNC_SESSIONS.remove(token);
            sendAwsJson(ex, map("Records", updated));
            return;
        }
    }

    static Map<String, Object> recordJson(String key, Map<String, Object> r) {
        Map<String, Object> out = map("Key", key);
        out.putAll(r);
        return out;
    }

    // ---------------------------------------------------------------- S3

    static final Pattern S3_ENDPOINT = Pattern.compile("(?:(.+)\\.)?(s3(?:[.-]([a-z0-9-]+))?\\.amazonaws\\.com)");

    static void s3(HttpExchange ex, String host) throws Exception {
        Matcher m = S3_ENDPOINT.matcher(host);
        if (!m.matches()) { s3Error(ex, 400, "InvalidURI", "Unknown endpoint", null); return; }
        String region = m.group(3) == null || m.group(3).equals("external-1") ? "us-east-1" : m.group(3);
        String bucket, key;
        String path = ex.getRequestURI().getRawPath();
        if (m.group(1) != null) {                                   // virtual-hosted style
            bucket = m.group(1);
            key = pctDecode(path.substring(1));
        } else {                                                    // path style
            String[] bk = path.substring(1).split("/", 2);
            bucket = pctDecode(bk[0]);
            key = bk.length > 1 ? pctDecode(bk[1]) : "";
        }
        String method = ex.getRequestMethod();
        byte[] in = body(ex);
        ex.getResponseHeaders().set("x-amz-request-id", randomString("0123456789ABCDEF", 16));
        if (bucket.isEmpty()) { s3Error(ex, 400, "NotImplemented", "Listing buckets is not supported here", null); return; }
        if (!region.equals(REGION)) {
            // All buckets live in REGION; asked elsewhere, this redirects and names the region.
            ex.getResponseHeaders().set("x-amz-bucket-region", REGION);
            s3Error(ex, 301, "PermanentRedirect", "Wrong region: ask the bucket's own endpoint.", null);
            return;
        }
        synchronized (LOCK) {
            if (key.isEmpty()) {
                // This gives 200 for any bucket name, whether or not anything was ever stored in
                // it. Amazon S3 answers a HEAD on a bucket that does not exist with 404.
                if (method.equals("HEAD")) { ex.getResponseHeaders().set("x-amz-bucket-region", REGION); send(ex, 200, null, new byte[0]); }
                else s3Error(ex, 501, "NotImplemented", "Bucket operations are not supported here", null);
                return;
            }
            switch (method) {
                case "PUT": {
                    // A PUT here stores into any bucket name without the bucket being made first.
                    // Amazon S3 refuses a PUT to a bucket that does not exist with NoSuchBucket.
                    Map<String, String> meta = userMeta(ex);
                    String type = ex.getRequestHeaders().getFirst("Content-Type");
                    byte[] content = decodeAwsChunked(ex, in);
                    String etag = s3Store(bucket, key, content, type == null ? "binary/octet-stream" : type, meta);
                    ex.getResponseHeaders().set("ETag", "\"" + etag + "\"");
                    send(ex, 200, null, new byte[0]);
                    return;
                }
                case "DELETE": {
                    Files.deleteIfExists(s3Path(bucket, key));
                    Files.deleteIfExists(s3MetaPath(bucket, key));
                    send(ex, 204, null, null);
                    return;
                }
                case "GET":
                case "HEAD": {
                    Properties meta = s3Head(bucket, key);
                    if (meta == null) {
                        if (method.equals("HEAD")) send(ex, 404, null, null);
                        else s3Error(ex, 404, "NoSuchKey", "No such key.", key);
                        return;
                    }
                    // The whole object is sent every time. Range and conditional headers such as
                    // If-None-Match and If-Modified-Since are ignored here, whereas Amazon S3
                    // answers them with 206 and only the asked bytes, or with 304.
                    byte[] content = Files.readAllBytes(s3Path(bucket, key));
                    for (String k : meta.stringPropertyNames()) {
                        if (k.startsWith("meta.")) ex.getResponseHeaders().set("x-amz-meta-" + k.substring(5), meta.getProperty(k));
                    }
                    ex.getResponseHeaders().set("ETag", "\"" + meta.getProperty("ETag") + "\"");
                    ex.getResponseHeaders().set("Last-Modified", httpDate(Files.getLastModifiedTime(s3Path(bucket, key)).toMillis()));
                    send(ex, 200, meta.getProperty("Content-Type"), content);
                    return;
                }
                default:
                    s3Error(ex, 405, "MethodNotAllowed", "Method not allowed here.", key);
            }
        }
    }

    static Path s3Path(String bucket, String key) {
        return data.resolve("s3").resolve(bucket).resolve(java.net.URLEncoder.encode(key, StandardCharsets.UTF_8));
    }

    static Path s3MetaPath(String bucket, String key) {
        return data.resolve("s3-meta").resolve(bucket).resolve(java.net.URLEncoder.encode(key, StandardCharsets.UTF_8) + ".properties");
    }

    static Properties s3Head(String bucket, String key) throws IOException {
        Path mp = s3MetaPath(bucket, key);
        if (!Files.exists(s3Path(bucket, key)) || !Files.exists(mp)) return null;
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(mp)) { p.load(in); }
        return p;
    }

    static String s3Store(String bucket, String key, byte[] content, String type, Map<String, String> meta) throws IOException {
        String etag = HexFormat.of().formatHex(md5(content));
        Path p = s3Path(bucket, key), mp = s3MetaPath(bucket, key);
        Files.createDirectories(p.getParent());
        Files.createDirectories(mp.getParent());
        Path tmp = Files.createTempFile(p.getParent(), ".up", null);
        Files.write(tmp, content);
        Files.move(tmp, p, StandardCopyOption.REPLACE_EXISTING);
        Properties props = new Properties();
        props.setProperty("ETag", etag);
        props.setProperty("Content-Type", type);
        meta.forEach((k, v) -> props.setProperty("meta." + k, v));
        try (OutputStream out = Files.newOutputStream(mp)) { props.store(out, bucket + "/" + key); }
        return etag;
    }

    static Map<String, String> userMeta(HttpExchange ex) {
        Map<String, String> meta = new TreeMap<>();
        ex.getRequestHeaders().forEach((k, v) -> {
            if (k.toLowerCase().startsWith("x-amz-meta-")) meta.put(k.substring(11).toLowerCase(), v.get(0));
        });
        return meta;
    }

    /** Body of a SigV4 streaming upload ("hex-size;chunk-signature=...\r\n data \r\n" ... "0;...\r\n\r\n"), else as sent. */
    static byte[] decodeAwsChunked(HttpExchange ex, byte[] in) {
        String sha = String.valueOf(ex.getRequestHeaders().getFirst("x-amz-content-sha256"));
        String enc = String.valueOf(ex.getRequestHeaders().getFirst("Content-Encoding"));
        if (!sha.startsWith("STREAMING-") && !enc.contains("aws-chunked")) return in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < in.length) {
            int eol = pos;
            while (eol + 1 < in.length && !(in[eol] == '\r' && in[eol + 1] == '\n')) eol++;
            String head = new String(in, pos, eol - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(in, eol + 2, size);
            pos = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    static void s3Error(HttpExchange ex, int code, String err, String msg, String key) throws IOException {
        if (ex.getRequestMethod().equals("HEAD")) { send(ex, code, null, null); return; }
        send(ex, code, "application/xml", bytes(xml("Error", "Code", err, "Message", msg, "Key", key,
                "RequestId", ex.getResponseHeaders().getFirst("x-amz-request-id"))));
    }

    static String xml(String root, String... kv) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root
                + (root.equals("Error") ? "" : " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"") + ">");
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] == null) continue;
            sb.append('<').append(kv[i]).append('>')
              .append(kv[i + 1].replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"))
              .append("</").append(kv[i]).append('>');
        }
        return sb.append("</").append(root).append('>').toString();
    }

    // ---------------------------------------------------------------- helpers

    static void awsError(HttpExchange ex, int code, String type, String msg) throws IOException {
        ex.getResponseHeaders().set("x-amzn-ErrorType", type + ":");
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        send(ex, code, "application/x-amz-json-1.1", bytes(Json.write(map("__type", type, "message", msg))));
    }

    static void sendAwsJson(HttpExchange ex, Object o) throws IOException {
        ex.getResponseHeaders().set("x-amzn-RequestId", UUID.randomUUID().toString());
        send(ex, 200, "application/x-amz-json-1.1", bytes(Json.write(o)));
    }

    static void sendJson(HttpExchange ex, int code, Object o) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", bytes(Json.write(o)));
    }

    /** body null: no body at all (204, or HEAD); for HEAD the length of body is announced and nothing is sent. */
    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null) {
            ex.sendResponseHeaders(code, -1);
        } else if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            if (body.length > 0) ex.getResponseBody().write(body);
        }
    }

    static byte[] body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) { return in.readAllBytes(); }
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            q.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
                  i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Percent-decoding of a URL path ("+" stays "+"). */
    static String pctDecode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static byte[] bytes(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    static byte[] md5(byte[] b) {
        try { return MessageDigest.getInstance("MD5").digest(b); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static byte[] randomBytes(int n) { byte[] b = new byte[n]; RND.nextBytes(b); return b; }

    static String randomString(String alphabet, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(alphabet.charAt(RND.nextInt(alphabet.length())));
        return sb.toString();
    }

    /** AWS JSON date: epoch seconds as a number. */
    static String epoch(long millis) { return String.format(java.util.Locale.US, "%d.%03d", millis / 1000, millis % 1000); }

    static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    /** Minimal JSON: objects as LinkedHashMap, arrays as ArrayList, numbers as Long/Double. */
    static final class Json {
        /** A number written as is. */
        record Raw(String text) { }

        static Object parse(String s) {
            if (s == null || s.isBlank()) return null;
            int[] pos = {0};
            Object v = value(s, pos);
            return v;
        }

        static Object value(String s, int[] p) {
            ws(s, p);
            char c = s.charAt(p[0]);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                p[0]++; ws(s, p);
                if (s.charAt(p[0]) == '}') { p[0]++; return m; }
                while (true) {
                    ws(s, p);
                    String k = (String) value(s, p);
                    ws(s, p); p[0]++;            // ':'
                    m.put(k, value(s, p));
                    ws(s, p);
                    if (s.charAt(p[0]++) == '}') return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                p[0]++; ws(s, p);
                if (s.charAt(p[0]) == ']') { p[0]++; return l; }
                while (true) {
                    l.add(value(s, p));
                    ws(s, p);
                    if (s.charAt(p[0]++) == ']') return l;
                }
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                p[0]++;
                while (true) {
                    char ch = s.charAt(p[0]++);
                    if (ch == '"') return sb.toString();
                    if (ch != '\\') { sb.append(ch); continue; }
                    char e = s.charAt(p[0]++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(p[0], p[0] + 4), 16)); p[0] += 4; break;
                        default: sb.append(e);
                    }
                }
            }
            if (s.startsWith("true", p[0])) { p[0] += 4; return Boolean.TRUE; }
            if (s.startsWith("false", p[0])) { p[0] += 5; return Boolean.FALSE; }
            if (s.startsWith("null", p[0])) { p[0] += 4; return null; }
            int st = p[0];
            while (p[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(p[0])) >= 0) p[0]++;
            String num = s.substring(st, p[0]);
            if (num.isEmpty()) throw new IllegalArgumentException("bad JSON at " + st);
            return num.matches("-?\\d+") ? (Object) Long.parseLong(num) : (Object) Double.parseDouble(num);
        }

        static void ws(String s, int[] p) { while (p[0] < s.length() && Character.isWhitespace(s.charAt(p[0]))) p[0]++; }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        static void write(Object o, StringBuilder sb) {
            if (o == null) sb.append("null");
            else if (o instanceof Raw r) sb.append(r.text());
            else if (o instanceof Double d) sb.append(java.math.BigDecimal.valueOf(d).toPlainString());
            else if (o instanceof Number || o instanceof Boolean) sb.append(o);
            else if (o instanceof Map<?, ?> m) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : m.entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(String.valueOf(e.getKey()), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List<?> l) {
                sb.append('[');
                for (int i = 0; i < l.size(); i++) { if (i > 0) sb.append(','); write(l.get(i), sb); }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }

    // ---------------------------------------------------------------- CRM records, for the CRM route files

    /** The accounts the stand-in CRMs accept: stubs/server/crm-accounts.properties (e.g. sugarcrm.user=...). */
    static final Properties ACCOUNTS = new Properties();
    static {
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/crm-accounts.properties"))) {
            ACCOUNTS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Keeps a record as <data>/crm/<crm>/<kind>/<id>.json and returns its new id (1, 2, ...). */
    static String saveRecord(String crm, String kind, String json) throws IOException {
        synchronized (LOCK) {
            Path dir = data.resolve("crm").resolve(crm).resolve(kind);
            Files.createDirectories(dir);
            String id;
            try (Stream<Path> s = Files.list(dir)) {
                id = String.valueOf(s.count() + 1);
            }
            Files.write(dir.resolve(id + ".json"), bytes(json));
            return id;
        }
    }

    /** The records kept for a CRM and kind, by id. */
    static Map<String, String> records(String crm, String kind) throws IOException {
        Map<String, String> out = new TreeMap<>();
        Path dir = data.resolve("crm").resolve(crm).resolve(kind);
        if (Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    out.put(p.getFileName().toString().replace(".json", ""), new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
                }
            }
        }
        return out;
    }
}
