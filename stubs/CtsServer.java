// Stand-in for a CTS text server serving the sample corpus of stubs/corpus, for the mibedor client and the
// ixbeno importer. Every answer is computed from the corpus files. Run from the repo root:
//   java stubs/CtsServer.java [port]      (default port 8090; base address http://localhost:<port>/cts/)
// Corpus files (one per edition, served in file-name order): header lines "key: value" (urn, title, author,
// language, date), then one passage a line, "citation<TAB>text". Parent citations (1 of 1.1) are derived.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CtsServer {

    static class Edition {
        String urn, title = "", author = "", language = "", date = "";
        List<Passage> passages = new ArrayList<>();
    }

    record Passage(Edition ed, int idx, String cit, String text) {
        String urn() {
            return ed.urn + cit;
        }
    }

    static final List<Edition> editions = new ArrayList<>();
    static int port;

    public static void main(String[] args) throws Exception {
        port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        System.setProperty("sun.net.httpserver.nodelay", "true"); // no Nagle delay between headers and body
        Path dir = Path.of(CtsServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParent().resolve("corpus");
        if (!Files.isDirectory(dir))
            dir = Path.of("stubs", "corpus");
        try (Stream<Path> files = Files.list(dir)) {
            for (Path f : files.filter(Files::isRegularFile).sorted().toList())
                load(f);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", CtsServer::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("CTS stand-in: " + editions.size() + " editions from " + dir + " at http://localhost:" + port + "/cts/");
    }

    static void load(Path f) throws IOException {
        Edition e = new Edition();
        for (String line : Files.readAllLines(f, StandardCharsets.UTF_8)) {
            int tab = line.indexOf('\t'), colon = line.indexOf(": ");
            if (tab > 0)
                e.passages.add(new Passage(e, e.passages.size(), line.substring(0, tab).trim(), line.substring(tab + 1).trim()));
            else if (colon > 0) {
                String key = line.substring(0, colon).trim(), value = line.substring(colon + 2).trim();
                switch (key) {
                    case "urn" -> e.urn = value;
                    case "title" -> e.title = value;
                    case "author" -> e.author = value;
                    case "language" -> e.language = value;
                    case "date" -> e.date = value;
                    default -> { }
                }
            }
        }
        editions.add(e);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        int status = 200;
        String body, type = "text/plain";
        try {
            if (path.endsWith("/cts/") || path.endsWith("/cts")) {
                body = cts(q);
                type = "text/xml";
            } else if (path.contains("/plain/"))
                body = plain(path.substring(path.lastIndexOf('/') + 1), q);
            else if (path.contains("/nsresolver"))
                body = resolve(q.getOrDefault("ns", ""));
            else {
                status = 404;
                body = "unknown path " + path;
            }
        } catch (RuntimeException e) {
            status = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    static Map<String, String> params(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                String[] p = kv.split("=", 2);
                q.putIfAbsent(URLDecoder.decode(p[0], StandardCharsets.UTF_8),
                        p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
            }
        return q;
    }

    static int num(Map<String, String> q, String key, int def) {
        String v = q.getOrDefault(key, "");
        return v.isEmpty() ? def : Integer.parseInt(v.trim());
    }

    static String cts(Map<String, String> q) {
        String req = q.getOrDefault("request", ""), urn = q.getOrDefault("urn", "");
        switch (req) {
            case "GetCapabilities": {
                StringBuilder sb = new StringBuilder("<GetCapabilities><reply><TextInventory>");
                for (Edition e : editions)
                    sb.append("<edition urn=\"").append(esc(e.urn)).append("\"><label>").append(esc(e.title)).append("</label></edition>");
                return sb.append("</TextInventory></reply></GetCapabilities>").toString();
            }
            case "GetPassage":
            case "GetPassagePlus": {
                boolean plus = req.equals("GetPassagePlus");
                if (select(urn).isEmpty())
                    return "<CTSError><message>invalid urn " + esc(urn) + "</message></CTSError>";
                String text = withContext(select(urn), num(q, "context", 0)).stream()
                        .map(p -> (plus ? "<urn>" + esc(p.urn()) + "</urn>" : "") + esc(p.text))
                        .collect(Collectors.joining(" "));
                // The passage is plain corpus text, XML-escaped and joined by spaces, unlike the
                // CTS protocol, where GetPassage returns the passage as TEI XML markup.
                return "<" + req + "><reply><passage>" + text + "</passage></reply></" + req + ">";
            }
            case "GetValidReff":
                return "<GetValidReff><reply><passage>"
                        + refs(urn, num(q, "level", 1)).stream().map(u -> "<urn>" + esc(u) + "</urn>").collect(Collectors.joining())
                        + "</passage></reply></GetValidReff>";
            case "GetLabel": {
                Edition e = editionOf(urn);
                return "<GetLabel><reply>" + (e == null ? "" : "<label>" + esc(e.title) + "</label>") + "</reply></GetLabel>";
            }
            default:
                return "<CTSError><message>unknown request " + esc(req) + "</message></CTSError>";
        }
    }

    static String plain(String name, Map<String, String> q) {
        String urn = q.getOrDefault("urn", ""), filter = q.getOrDefault("filter", "");
        List<String> lines = new ArrayList<>();
        switch (name) {
            case "metainformation" -> {
                Edition e = editionOf(urn);
                if (e != null)
                    lines.add(e.title + "\t" + e.author + "\t" + e.date);
            }
            case "search", "tokensearch" -> {
                Set<String> query = words(q.getOrDefault("text", ""));
                query.removeAll(Arrays.asList(q.getOrDefault("stopwords", "").toLowerCase().split(",")));
                int need = name.equals("tokensearch") ? query.size() : num(q, "initialtokensize", 1);
                for (Passage p : select(urn)) {
                    Set<String> found = words(p.text);
                    found.retainAll(query);
                    if (!found.isEmpty() && found.size() >= need)
                        lines.add(p.urn() + "\t" + p.text);
                }
            }
            case "urnpartsonlevel" -> {
                int level = num(q, "level", 1);
                Set<String> parts = new LinkedHashSet<>();
                for (Edition e : editions)
                    if (e.urn.contains(filter))
                        for (String ref : refs(e.urn, level)) {
                            String cit = ref.substring(e.urn.length());
                            if (cit.split("\\.").length == level)
                                parts.add(cit);
                        }
                lines.addAll(parts);
            }
            case "titlesandmeta" -> {
                for (Edition e : editions)
                    if (e.urn.contains(filter))
                        lines.add(e.urn.split(":")[2] + "\t" + e.author + "\t" + e.language + "\t" + e.title + "\t" + e.urn);
            }
            case "urnstexts" -> {
                for (Passage p : select(urn))
                    lines.add(p.urn() + "\t" + p.text);
            }
            case "childList" -> lines.addAll(refs(urn, num(q, "level", 1)));
            default -> throw new IllegalArgumentException("unknown plain request " + name);
        }
        return String.join("\n", lines);
    }

    /** The base address when a corpus URN lies in the namespace ("dta", "dta:" or "dta:..."), else "". */
    static String resolve(String ns) {
        String name = ns.contains(":") ? ns.substring(0, ns.indexOf(':')) : ns.trim();
        for (Edition e : editions)
            if (!name.isEmpty() && e.urn.startsWith("urn:cts:" + name + ":"))
                return "http://localhost:" + port + "/cts/";
        return "";
    }

    /** Does the URN cover the citation of that edition? An empty URN or a prefix of the edition URN covers all. */
    static boolean covers(String urn, Edition e, String cit) {
        if (e.urn.startsWith(urn))
            return true;
        if (!urn.startsWith(e.urn))
            return false;
        String c = urn.substring(e.urn.length());
        return cit.equals(c) || cit.startsWith(c + ".");
    }

    static List<Passage> select(String urn) {
        List<Passage> res = new ArrayList<>();
        for (Edition e : editions)
            for (Passage p : e.passages)
                if (covers(urn, e, p.cit))
                    res.add(p);
        return res;
    }

    /** Widens a selection by n passages on each side, within the edition of its first passage. */
    static List<Passage> withContext(List<Passage> ps, int n) {
        if (n <= 0 || ps.isEmpty())
            return ps;
        List<Passage> all = ps.get(0).ed.passages;
        int from = Math.max(0, ps.get(0).idx - n), to = Math.min(all.size(), ps.get(ps.size() - 1).idx + n + 1);
        return all.subList(from, to);
    }

    /** Full URNs of the references below the URN down to the citation depth level, parents before children. */
    static List<String> refs(String urn, int level) {
        Set<String> res = new LinkedHashSet<>();
        for (Passage p : select(urn)) {
            String[] parts = p.cit.split("\\.");
            for (int d = 1; d <= Math.min(level, parts.length); d++) {
                String cit = String.join(".", Arrays.copyOf(parts, d)), full = p.ed.urn + cit;
                if (covers(urn, p.ed, cit) && !full.equals(urn))
                    res.add(full);
            }
        }
        return new ArrayList<>(res);
    }

    static Edition editionOf(String urn) {
        for (Edition e : editions)
            if (urn.startsWith(e.urn) || (!urn.isEmpty() && e.urn.startsWith(urn)))
                return e;
        return null;
    }

    static Set<String> words(String text) {
        Set<String> res = new LinkedHashSet<>();
        for (String w : text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
            if (!w.isEmpty())
                res.add(w);
        return res;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
