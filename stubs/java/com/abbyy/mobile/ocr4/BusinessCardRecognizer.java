/*
 * Stand-in for the partner's (ABBYY) mobile OCR engine, which can't be had. It recognises a business
 * card image with Debian's `tesseract` CLI (tesseract <img> stdout) and sorts the lines into the
 * engine's result XML: <document><businessCard><field type=".."><value>..</value>
 * [<fieldComponent type=".."><value>..</value></fieldComponent>...]</field>...</businessCard></document>
 * (fields Name with FirstName/MiddleName/LastName components, Company, Job, Phone, Mobile, Fax, Email,
 * Web, Address with StreetAddress/City/Region/ZipCode/Country components, Text). The same simple rules are
 * in stubs/server/OcrServer.java.
 */
package com.abbyy.mobile.ocr4;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BusinessCardRecognizer {

    /** Called about every 250 ms while the engine works; returning false stops the recognition. */
    public interface ProgressListener {
        boolean onProgress(int percent);
    }

    private static final Map<String, String> LANGS = Map.of("English", "eng", "German", "deu", "French", "fra",
            "Spanish", "spa", "Italian", "ita", "Portuguese", "por", "Russian", "rus", "Dutch", "nld",
            "ChineseSimplified", "chi_sim", "ChineseTraditional", "chi_tra");

    private final String applicationId;
    private final String password;

    /** The partner engine is opened with the partner application's id and password. */
    public BusinessCardRecognizer(String applicationId, String password) {
        this.applicationId = applicationId;
        this.password = password;
    }

    /**
     * @param languages language names as the app stores them ("English", "German", ...)
     * @return the result XML
     * @throws Exception "Unauthorized" without application credentials, "No text recognized" when
     *                   the image holds no text, InterruptedException when stopped
     */
    public String recognize(File image, String[] languages, ProgressListener listener) throws Exception {
        if (applicationId == null || applicationId.isEmpty() || password == null || password.isEmpty())
            throw new Exception("Unauthorized: no partner application credentials");
        StringBuilder l = new StringBuilder();
        for (String name : languages) {
            String c = LANGS.get(name.trim());
            if (c != null && new File("/usr/share/tesseract-ocr/5/tessdata", c + ".traineddata").exists())
                l.append(l.length() > 0 ? "+" : "").append(c);
        }
        File txt = File.createTempFile("ocr", ".txt");
        try {
            ProcessBuilder pb = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", l.length() > 0 ? l.toString() : "eng")
                    .redirectOutput(txt).redirectError(ProcessBuilder.Redirect.DISCARD);
            pb.environment().put("OMP_THREAD_LIMIT", "1");
            Process pr = pb.start();
            try {
                for (int pct = 5; !pr.waitFor(250, TimeUnit.MILLISECONDS); pct = Math.min(pct + 5, 95))
                    if (!listener.onProgress(pct))
                        throw new InterruptedException("Recognition stopped");
            } finally {
                pr.destroy();
            }
            if (pr.exitValue() != 0)
                throw new Exception("Recognition failed: tesseract exit code " + pr.exitValue());
            listener.onProgress(100);
            String xml = toXml(new String(Files.readAllBytes(txt.toPath()), StandardCharsets.UTF_8));
            if (xml == null)
                throw new Exception("No text recognized");
            return xml;
        } finally {
            txt.delete();
        }
    }

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    private static final Pattern WEB = Pattern.compile("(?i)(https?://\\S+|www\\.\\S+|\\b[\\w-]+(\\.[\\w-]+)*\\.(com|net|org|io|biz|info|co|uk|de|eu)\\b\\S*)");
    private static final Pattern PHONE = Pattern.compile("\\+?\\(?\\d[\\d\\s().\\-/]{5,}\\d");
    private static final Pattern COMPANY = Pattern.compile("(?i)\\b(inc|ltd|llc|corp|corporation|gmbh|company|group|plc|co)\\b");
    private static final Pattern JOB = Pattern.compile("(?i)\\b(manager|director|engineer|ceo|cto|cfo|president|founder|officer|head|lead|developer|consultant|sales|marketing|specialist|assistant|partner|owner|architect|designer|analyst|executive|vp|chief)\\b");
    private static final Pattern ZIP = Pattern.compile("\\b(\\d{4} ?[A-Z]{2}|\\d{4,5}(-\\d{4})?|[A-Z]{1,2}\\d[A-Z\\d]? ?\\d[A-Z]{2})\\b");

    /** Sorts the recognised lines into fields; null when there is no text. */
    static String toXml(String text) {
        List<String> raw = new ArrayList<>(), rest = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (String line : text.split("\\r?\\n")) {
            line = line.trim();
            if (line.replaceAll("[^\\p{L}\\p{N}]", "").length() < 2) continue;
            raw.add(line);
            Matcher m = EMAIL.matcher(line);
            if (m.find()) { field(sb, "Email", m.group()); continue; }
            m = WEB.matcher(line);
            if (m.find()) { field(sb, "Web", m.group()); continue; }
            m = PHONE.matcher(line);
            int from = 0;
            boolean phone = false;
            while (m.find()) {
                if (m.group().replaceAll("\\D", "").length() < 7) continue;
                String label = line.substring(from, m.start()).toLowerCase(Locale.ROOT);
                field(sb, label.contains("fax") ? "Fax" : label.matches(".*\\b(mob|mobile|cell|m)\\b.*") ? "Mobile" : "Phone", m.group().trim());
                from = m.end();
                phone = true;
            }
            if (!phone) rest.add(line);
        }
        if (raw.isEmpty()) return null;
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
            head.append("<field type=\"Name\"><value>").append(esc(name)).append("</value>");
            component(head, "FirstName", t[0]);
            if (t.length > 2) component(head, "MiddleName", String.join(" ", Arrays.copyOfRange(t, 1, t.length - 1)));
            if (t.length > 1) component(head, "LastName", t[t.length - 1]);
            head.append("</field>\n");
        }
        if (company != null) field(head, "Company", company);
        if (job != null) field(head, "Job", job);
        List<String> address = new ArrayList<>();
        for (String l : rest) if (!l.equals(name) && !l.equals(company) && !l.equals(job)) address.add(l);
        if (!address.isEmpty()) {
            sb.append("<field type=\"Address\"><value>").append(esc(String.join(", ", address))).append("</value>");
            for (Map.Entry<String, String> e : addressParts(address).entrySet()) component(sb, e.getKey(), e.getValue());
            sb.append("</field>\n");
        }
        field(sb, "Text", String.join("\n", raw));
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<document>\n<businessCard>\n" + head + sb + "</businessCard>\n</document>\n";
    }

    /** StreetAddress, City, Region, ZipCode, Country from the comma-separated parts of the address lines: a part naming a
     *  country, the last other part with a postcode (its rest the city), the first remaining part with a house number; where
     *  a part without a number stands between that one and the postcode part, it is the city and the postcode part's rest
     *  the region. */
    private static Map<String, String> addressParts(List<String> lines) {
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

    private static void field(StringBuilder sb, String type, String value) {
        sb.append("<field type=\"").append(type).append("\"><value>").append(esc(value)).append("</value></field>\n");
    }

    private static void component(StringBuilder sb, String type, String value) {
        sb.append("<fieldComponent type=\"").append(type).append("\"><value>").append(esc(value)).append("</value></fieldComponent>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
