/*
 * Stand-in for the app's own OCR / account socket server (the hosts in prefs loc_ip0..4, spoken to
 * by OCRServerManager / SocketClientTask). The real server can't be had; this one speaks the same
 * protocol: DataInputStream.readUTF / DataOutputStream.writeUTF framing, a 3-character code before
 * each body, bodies through es/ds (UTF-8 XOR "YOUR_PROTOCOL_KEY", then Base64), one connection per
 * request. Recognition hands the uploaded JPEG to Debian's `tesseract` CLI and sorts the lines into
 * "Field: value" lines as CardData.setDataFromText reads them. It keeps each user's credits
 * (used/total/billing per e-mail) in users.properties under the data dir; it knows no corporate keys
 * and accepts no store purchases; a "pup" for the network offer (a share on Facebook/Twitter, order
 * <email>_F|T<offer code>) is credited once per order when it names the active offer of the served
 * settings file with its credit count.
 *
 * Run (JDK 17, single source file): java stubs/server/OcrServer.java [port=7001] [dataDir]
 * dataDir defaults to ${java.io.tmpdir}/bcr-ocr-stub. Listens on 127.0.0.1, prints
 * "OcrServer listening on <port>" once ready, stops on SIGTERM.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.regex.*;

public class OcrServer {
    static final String KEY = "YOUR_PROTOCOL_KEY";
    static final int FREE_CREDITS = 10;
    static final Random RND = new Random();
    static final Properties USERS = new Properties(); // email -> "used,total,billing"
    static Path usersFile;
    static String serverId;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7001;
        Path dir = Paths.get(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/bcr-ocr-stub");
        Files.createDirectories(dir);
        usersFile = dir.resolve("users.properties");
        if (Files.exists(usersFile))
            try (Reader r = Files.newBufferedReader(usersFile)) { USERS.load(r); }
        serverId = "ocr" + port;
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try { ss.close(); } catch (IOException ignored) { }
            System.out.println("OcrServer stopped");
        }));
        System.out.println("OcrServer listening on " + port);
        System.out.flush();
        while (!ss.isClosed()) {
            Socket s;
            try { s = ss.accept(); } catch (SocketException e) { break; }
            Thread t = new Thread(() -> serve(s));
            t.setDaemon(true);
            t.start();
        }
    }

    // ---- es/ds as Utils.es/ds in the app
    static String es(String data) {
        return Base64.getEncoder().encodeToString(xor(data.getBytes(StandardCharsets.UTF_8)));
    }

    static String ds(String data) {
        try { return new String(xor(Base64.getDecoder().decode(data.trim())), StandardCharsets.UTF_8); }
        catch (IllegalArgumentException e) { return ""; }
    }

    static byte[] xor(byte[] b) {
        byte[] k = KEY.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < b.length; i++) b[i] ^= k[i % k.length];
        return b;
    }

    static Map<String, String> params(String text) {
        Map<String, String> m = new HashMap<>();
        for (String l : text.split("\n")) {
            int i = l.indexOf('=');
            if (i > 0) m.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
        }
        return m;
    }

    // ---- one connection = one request
    static void serve(Socket s) {
        try (s; DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
             DataOutputStream out = new DataOutputStream(s.getOutputStream())) {
            s.setSoTimeout(60000);
            String m = in.readUTF();
            long n = 1 + RND.nextInt(1000000);
            String code = m.length() >= 3 ? m.substring(0, 3) : m;
            if (code.equals("012")) recognition(in, out, params(ds(m.substring(3))), n);
            else if (code.equals("brq")) account(in, out, n);
            else out.writeUTF("000005" + code);
        } catch (EOFException e) {
            // the client closed the connection (e.g. after "tec")
        } catch (Exception e) {
            System.err.println("OcrServer: " + e);
        }
    }

    static void recognition(DataInputStream in, DataOutputStream out, Map<String, String> p, long n) throws Exception {
        out.writeUTF("012" + es(n + " " + serverId));
        String m = in.readUTF();
        String answer = m.startsWith("020") ? ds(m.substring(3)) : "";
        if (!answer.startsWith(serverId + (3 * n) + " ")) { out.writeUTF("wwr"); return; }
        String languages = answer.substring(answer.indexOf(' ') + 1);
        String email = p.getOrDefault("email", "").toLowerCase(Locale.ROOT);
        String key = p.getOrDefault("user_key", "universal_key");
        if (email.isEmpty()) { out.writeUTF("000014empty e-mail"); return; }
        if (!key.equals("universal_key")) { out.writeUTF("000020key not found"); return; }
        int[] u = user(email);
        if (u[0] >= u[1]) { out.writeUTF("000012not enough credit"); return; }
        out.writeUTF("020");
        m = in.readUTF();
        if (!m.startsWith("030")) { out.writeUTF("000007"); return; }
        byte[] img = new byte[Integer.parseInt(m.substring(3).trim())];
        in.readFully(img);
        out.writeUTF("033");
        Path f = Files.createTempFile("ocr", ".jpg");
        try {
            Files.write(f, img);
            out.writeUTF("060");
            String text = tesseract(f, languages, out);
            String result = fieldsText(text);
            if (result.isEmpty()) { out.writeUTF("000022no text on the image"); return; }
            if (!charge(email)) { out.writeUTF("000012not enough credit"); return; }
            out.writeUTF("071" + es(result));
            try { in.readUTF(); } catch (IOException ignored) { } // "075Ok"
        } finally {
            Files.deleteIfExists(f);
        }
    }

    static void account(DataInputStream in, DataOutputStream out, long n) throws Exception {
        out.writeUTF("brq" + es(n + " " + serverId));
        String m = in.readUTF();
        if (!m.startsWith("bwr") || !ds(m.substring(3)).equals((3 * n) + " " + serverId)) { out.writeUTF("wwr"); return; }
        out.writeUTF("bwr");
        m = in.readUTF(); // a "tec" client closes instead
        String code = m.substring(0, 3);
        Map<String, String> p = params(ds(m.substring(3)));
        String email = p.getOrDefault("email", "").toLowerCase(Locale.ROOT);
        String key = p.getOrDefault("key", "");
        switch (code) {
            case "anu":
            case "122":
                if (email.isEmpty()) { out.writeUTF("000014empty e-mail"); break; }
                if (code.equals("122") && !key.isEmpty() && !key.equals("universal_key")) { out.writeUTF("000020key not found"); break; }
                int[] u = user(email);
                String body = String.format("email=%s\nused=%d\ntotal=%d\nbilling=%d\n", email, u[0], u[1], u[2]);
                out.writeUTF(code + es(code.equals("122") ? body + "key=0\n" : body));
                break;
            case "gck":
            case "sck":
                out.writeUTF("000020key not found");
                break;
            case "pup": // a store order can't be verified here; a network-offer share (order <email>_F|T<code>) can
                int[] offer = networkOffer();
                Matcher o = Pattern.compile(Pattern.quote(email) + "_[FT](\\d+)").matcher(p.getOrDefault("order", ""));
                if (offer == null || !o.matches() || Integer.parseInt(o.group(1)) != offer[0]
                        || !p.getOrDefault("descr", "").startsWith("Share networks") || !String.valueOf(offer[1]).equals(p.get("total"))) {
                    out.writeUTF("000021purchase not verified");
                    break;
                }
                int[] c = offerCredit(email, p.get("order"), offer[1]);
                if (c == null) { out.writeUTF("000016duplicate order"); break; }
                out.writeUTF(code + es(String.format("email=%s\nused=%d\ntotal=%d\nbilling=%d\n", email, c[0], c[1], c[2])));
                break;
            default:
                out.writeUTF("000005" + code);
        }
    }

    // ---- credits
    static synchronized int[] user(String email) throws IOException {
        String v = USERS.getProperty(email);
        if (v == null) {
            v = "0," + FREE_CREDITS + ",1";
            USERS.setProperty(email, v);
            save();
        }
        String[] a = v.split(",");
        return new int[]{Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2])};
    }

    static synchronized boolean charge(String email) throws IOException {
        int[] u = user(email);
        if (u[0] >= u[1]) return false;
        USERS.setProperty(email, (u[0] + 1) + "," + u[1] + "," + u[2]);
        save();
        return true;
    }

    /** {ver, cnt} of the active network offer in the served settings (the web stand-in's copy beside the data dir, else the committed file). */
    static int[] networkOffer() throws IOException {
        Path f = usersFile.getParent().resolveSibling("web-data/files/bcr/sets/bcr_multicrm_sets");
        if (!Files.exists(f)) f = Paths.get("stubs/server/files/bcr/sets/bcr_multicrm_sets");
        Matcher m = Pattern.compile("\"network\"\\s*:\\s*\\{([^}]*)\\}").matcher(Files.readString(f));
        if (!m.find() || !m.group(1).matches("(?s).*\"active\"\\s*:\\s*true.*")) return null;
        Matcher v = Pattern.compile("\"ver\"\\s*:\\s*(\\d+)").matcher(m.group(1)), n = Pattern.compile("\"cnt\"\\s*:\\s*(\\d+)").matcher(m.group(1));
        return v.find() && n.find() ? new int[]{Integer.parseInt(v.group(1)), Integer.parseInt(n.group(1))} : null;
    }

    /** Credits a network-offer share once per order (kept in USERS as "order.<order>"); null for a repeated order. */
    static synchronized int[] offerCredit(String email, String order, int cnt) throws IOException {
        if (USERS.getProperty("order." + order) != null) return null;
        int[] u = user(email);
        u[1] += cnt;
        USERS.setProperty("order." + order, email);
        USERS.setProperty(email, u[0] + "," + u[1] + "," + u[2]);
        save();
        return u;
    }

    static void save() throws IOException {
        try (Writer w = Files.newBufferedWriter(usersFile)) { USERS.store(w, "used,total,billing per e-mail"); }
    }

    // ---- recognition: tesseract, then the same field rules as the app-side engine stand-in
    static final Map<String, String> LANGS = Map.of("English", "eng", "German", "deu", "French", "fra",
            "Spanish", "spa", "Italian", "ita", "Portuguese", "por", "Russian", "rus", "Dutch", "nld",
            "ChineseSimplified", "chi_sim", "ChineseTraditional", "chi_tra");

    static String tesseract(Path img, String languages, DataOutputStream out) throws Exception {
        StringBuilder l = new StringBuilder();
        for (String name : languages.split(",")) {
            String c = LANGS.get(name.trim());
            if (c != null && Files.exists(Paths.get("/usr/share/tesseract-ocr/5/tessdata", c + ".traineddata")))
                l.append(l.length() > 0 ? "+" : "").append(c);
        }
        Path txt = Files.createTempFile("ocr", ".txt");
        try {
            ProcessBuilder pb = new ProcessBuilder("tesseract", img.toString(), "stdout", "-l", l.length() > 0 ? l.toString() : "eng")
                    .redirectOutput(txt.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1"); // many parallel requests
            Process pr = pb.start();
            for (int pct = 10; !pr.waitFor(1, TimeUnit.SECONDS); pct = Math.min(pct + 10, 90))
                out.writeUTF("040" + pct);
            out.writeUTF("040100");
            return Files.readString(txt);
        } finally {
            Files.deleteIfExists(txt);
        }
    }

    static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    static final Pattern WEB = Pattern.compile("(?i)(https?://\\S+|www\\.\\S+|\\b[\\w-]+(\\.[\\w-]+)*\\.(com|net|org|io|biz|info|co|uk|de|eu)\\b\\S*)");
    static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d\\s().\\-/]{5,}\\d");
    static final Pattern COMPANY = Pattern.compile("(?i)\\b(inc|ltd|llc|corp|corporation|gmbh|company|group|plc|co)\\b");
    static final Pattern JOB = Pattern.compile("(?i)\\b(manager|director|engineer|ceo|cto|cfo|president|founder|officer|head|lead|developer|consultant|sales|marketing|specialist|assistant|partner|owner|architect|designer|analyst|executive|vp|chief)\\b");
    static final Pattern ZIP = Pattern.compile("\\b(\\d{4} ?[A-Z]{2}|\\d{4,5}(-\\d{4})?|[A-Z]{1,2}\\d[A-Z\\d]? ?\\d[A-Z]{2})\\b");

    /** "Field: value" lines, a blank line, then "Text:" and the raw lines without ':' (so that they continue the Text value
     *  instead of starting fields of their own); "" when there is no text. */
    static String fieldsText(String text) {
        List<String> raw = new ArrayList<>(), rest = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.replaceAll("[^\\p{L}\\p{N}]", "").length() < 2) continue;
            raw.add(line);
            Matcher m = EMAIL.matcher(line);
            if (m.find()) { sb.append("Email: ").append(m.group()).append('\n'); continue; }
            m = WEB.matcher(line);
            if (m.find()) { sb.append("Web: ").append(m.group()).append('\n'); continue; }
            m = PHONE.matcher(line);
            int from = 0;
            boolean phone = false;
            while (m.find()) {
                if (m.group().replaceAll("\\D", "").length() < 7) continue;
                String label = line.substring(from, m.start()).toLowerCase(Locale.ROOT);
                sb.append(label.contains("fax") ? "Fax: " : label.matches(".*\\b(mob|mobile|cell|m)\\b.*") ? "Mobile: " : "Phone: ")
                        .append(m.group().trim()).append('\n');
                from = m.end();
                phone = true;
            }
            if (!phone) rest.add(line);
        }
        if (raw.isEmpty()) return "";
        String name = null, company = null, job = null;
        for (String l : rest) if (company == null && COMPANY.matcher(l).find()) company = l;
        for (String l : rest) if (name == null && !l.equals(company) && !JOB.matcher(l).find() && !l.matches(".*\\d.*")) name = l;
        for (String l : rest) if (job == null && !l.equals(company) && !l.equals(name) && JOB.matcher(l).find()) job = l;
        int ni = rest.indexOf(name);
        if (company == null && ni >= 0 && ni + 1 < rest.size() && !rest.get(ni + 1).equals(job) && !rest.get(ni + 1).matches(".*\\d.*"))
            company = rest.get(ni + 1);
        StringBuilder head = new StringBuilder();
        if (name != null) {
            String[] t = name.split("\\s+");
            head.append("Name: ").append(name).append("\nFirstName: ").append(t[0]).append('\n');
            if (t.length > 2) head.append("MiddleName: ").append(String.join(" ", Arrays.copyOfRange(t, 1, t.length - 1))).append('\n');
            if (t.length > 1) head.append("LastName: ").append(t[t.length - 1]).append('\n');
        }
        if (company != null) head.append("Company: ").append(company).append('\n');
        if (job != null) head.append("Job: ").append(job).append('\n');
        List<String> address = new ArrayList<>();
        for (String l : rest) if (!l.equals(name) && !l.equals(company) && !l.equals(job)) address.add(l);
        if (!address.isEmpty()) sb.append("Address: ").append(String.join(", ", address)).append('\n');
        for (Map.Entry<String, String> e : addressParts(address).entrySet()) sb.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
        return head + sb.toString() + "\nText:\n" + String.join("\n", raw).replace(":", "") + "\n";
    }

    /** StreetAddress, City, Region, ZipCode, Country from the comma-separated parts of the address lines: a part naming a
     *  country, the last other part with a postcode (its rest the city), the first remaining part with a house number; where
     *  a part without a number stands between that one and the postcode part, it is the city and the postcode part's rest
     *  the region. */
    static Map<String, String> addressParts(List<String> lines) {
        Set<String> countries = new HashSet<>();
        for (String c : Locale.getISOCountries()) countries.add(new Locale("", c).getDisplayCountry(Locale.ENGLISH).toLowerCase(Locale.ROOT));
        List<String> all = new ArrayList<>();
        for (String l : lines) for (String p : l.split("\\s*,\\s*")) if (!p.isEmpty()) all.add(p);
        String country = null, zipLine = null, street = null;
        for (String l : all)
            if (countries.contains(l.toLowerCase(Locale.ROOT))) country = l;
            else if (ZIP.matcher(l).find()) zipLine = l;
        for (String l : all) if (street == null && !l.equals(country) && !l.equals(zipLine) && l.matches(".*\\d.*")) street = l;
        Map<String, String> parts = new LinkedHashMap<>();
        if (street != null) parts.put("StreetAddress", street);
        if (zipLine != null) {
            Matcher m = ZIP.matcher(zipLine);
            m.find();
            String rest = (zipLine.substring(0, m.start()) + zipLine.substring(m.end())).trim();
            int z = all.lastIndexOf(zipLine), st = all.indexOf(street);
            if (st >= 0 && st < z - 1 && !all.get(z - 1).matches(".*\\d.*")) parts.put("City", all.get(z - 1));
            if (!rest.isEmpty()) parts.put(parts.containsKey("City") ? "Region" : "City", rest);
            parts.put("ZipCode", m.group());
        }
        if (country != null) parts.put("Country", country);
        return parts;
    }
}
