/*
 * Runs the importer end to end against the CTS service named by the option cts and the MariaDB
 * server named by the mysql options, then checks the database tables, cache files, Lucene index
 * and saved properties it leaves behind. Each test first calls instance to point the cache and
 * index folders at a per-name directory, sets options in key/value pairs, and runs one or more
 * imports. The helpers rows and num read results back over JDBC, and lines reads cache files, so
 * that both can be compared line for line. Static importer state and the options are reset around
 * every test.
 */
package ixbeno.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixbeno.tools.FileUtil;
import ixbeno.tools.Normalizer;
import ixbeno.tools.Options;

import java.io.*;
import java.net.ServerSocket;
import java.nio.file.*;
import java.sql.*;
import java.util.*;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.store.FSDirectory;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Imports the sample corpus of the CTS stand-in (stubs/CtsServer.java on port 8090) into MariaDB.
 */
public class ImportTest {

    /**
     * Both the instance name and the database that rows and num query in most tests.
     */
    private static final String T = "ixbeno_imp";
    private static final String DAHLMANN = "urn:cts:dta:dahlmann.politik1835.de.norm:";

    /**
     * Runs before and after every test, so options or static importer fields changed by one test
     * do not carry into the next.
     */
    @Before
    @After
    public void reset() {
        Options.init();
        // Tests that import twice repeat this assignment between runs, so the second run starts
        // from the same docid value as the first.
        IXBENOImport.docid = -1;
        IXBENOImport.usemysql = true;
    }

    /**
     * Arguments are taken as key, value pairs: set("a", "1", "b", "2") sets two options, and an
     * odd count throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static void set(String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            Options.set(keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Reads whatever index Options.luceneFolder points at, so instance must have been called first
     * for the count to belong to this test.
     */
    private static int luceneDocs() throws Exception {
        try (DirectoryReader r = DirectoryReader.open(FSDirectory.open(Paths.get(Options.luceneFolder)))) {
            return r.numDocs();
        }
    }

    /**
     * For "ixbeno_imp" the folders become workingDir/cache_ixbeno_imp and
     * workingDir/luceneindex_ixbeno_imp.
     */
    private static void instance(String name) {
        Options.set("instance_name", name);
        Options.cacheFolder = Options.workingDir + "/cache_" + name;
        Options.luceneFolder = Options.workingDir + "/luceneindex_" + name;
    }

    private static void runImport() {
        new IXBENOImport(Options.getParam("cts")).doit();
    }

    /**
     * Each row becomes its columns joined by tabs, e.g. "0\tDie Politik\tDahlmann, Friedrich
     * Christoph\t1835-03-14". A SQL NULL is appended as the text "null" by string concatenation.
     */
    private static List<String> rows(String db, String sql) throws Exception {
        List<String> r = new ArrayList<>();
        try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + Options.getParam("mysqlhost") + ":"
                + Options.getParam("mysqlport") + "/" + db, Options.getParam("mysqluser"), Options.getParam("mysqlpassword"));
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                String row = rs.getString(1);
                for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                    row += "\t" + rs.getString(i);
                }
                r.add(row);
            }
        }
        return r;
    }

    /**
     * Parses the first column of the first row, so an empty result throws
     * IndexOutOfBoundsException.
     */
    private static long num(String db, String sql) throws Exception {
        return Long.parseLong(rows(db, sql).get(0));
    }

    private static void write(String file, String text) throws Exception {
        Files.write(Paths.get(file), text.getBytes("UTF-8"));
    }

    /**
     * Path parts are resolved under workingDir, e.g. lines("cache_ixbeno_imp", "term_c.txt").
     */
    private static List<String> lines(String... path) throws Exception {
        return Files.readAllLines(Paths.get(Options.workingDir, path));
    }

    @Test
    public void importerMainFillsEveryFeature() throws Exception {
        // Runs with the default options and instance name, so every feature table must end up
        // non-empty.
        ImporterMain.main(new String[0]);
        assertTrue(IXBENOImport.usemysql);
        for (String t : ("termdocmatrix neighbour neighbourreduced neighbourtermpruned neighbourdocpruned ngram ngramreduced"
                + " neighbourtermprunedreduced neighbourdocprunedreduced termcount termpruned docpruned termprunedstopwords"
                + " docprunedstopwords termprunedstopwordsreduced docprunedstopwordsreduced zipfrank topicwordweight topicdocprop"
                + " tokenlengthpassage fulltextindexmysql").split(" ")) {
            assertTrue(t, num(Options.getParam("instance_name"), "SELECT COUNT(*) FROM " + t) > 0);
        }
        assertEquals(Arrays.asList("0\tDie Politik\tDahlmann, Friedrich Christoph\t1835-03-14"),
                rows(Options.getParam("instance_name"), "SELECT docid, title, author, date FROM documents WHERE urn = '" + DAHLMANN + "'"));
        assertEquals(6, luceneDocs());
        assertTrue(new File(Options.cacheFolder, "doc_topic.txt").exists() && new File(Options.cacheFolder, "topic_wordweight.txt").exists());
        Properties saved = new Properties();
        try (FileReader r = new FileReader(Options.workingDir + "/conf.properties")) {
            saved.load(r);
        }
        assertEquals("the law of the state", saved.getProperty("demotext"));
        // Besides the thresholds, the values in memory must equal those written to
        // conf.properties.
        assertTrue(Options.integer("textlength") > 500 && Options.integer("wordlength") > 5);
        for (String k : new String[] {"textlength", "wordlength"}) {
            assertEquals(Options.getParam(k), saved.getProperty(k));
        }
    }

    @Test
    public void requestNewFalseImportsTheCachedPassages() throws Exception {
        instance(T);
        new File(Options.cacheFolder).mkdirs();
        String urn = "urn:cts:x:cached.doc.de.norm:";
        // The cached passage holds "the" twice, which the termdocmatrix assertion below expects as
        // number 2.
        write(Options.cacheFolder + "/passages.csv", "0\t" + urn + "\tthe cached law . the state\n");
        write(Options.cacheFolder + "/passageswithmetainformation.csv",
                "id\turn\ttitle\tauthor\tdate\ttext\n0\t" + urn + "\tCached\tNobody\t1900\tthe cached law . the state\n");
        set("requestNew", "false", "includeURNsWith", ".en.", "topicmodels", "false");
        runImport();
        assertEquals(Arrays.asList("0\t" + urn + "\tCached"), rows(T, "SELECT docid, urn, title FROM documents"));
        assertEquals(Arrays.asList("the\t2"), rows(T, "SELECT term, number FROM termdocmatrix WHERE term = 'the'"));
    }

    @Test
    public void resetDatasetOffStartsAndThenAppendsTheCache() throws Exception {
        instance(T);
        FileUtil.del(new File(Options.cacheFolder));
        set("resetDataset", "false", "includeURNsWith", ".de.", "topicmodels", "false");
        runImport();
        IXBENOImport.docid = -1;
        set("includeURNsWith", ".en.");
        runImport();
        // Two runs of three editions each give a header plus six rows; the last row starting with
        // id 5 shows the second run continued the ids instead of restarting.
        List<String> meta = lines("cache_" + T, "passageswithmetainformation.csv");
        assertEquals(7, meta.size());
        assertTrue(meta.get(0).startsWith("id\turn\t") && meta.get(6).startsWith("5\turn:cts:dta:"));
        assertEquals(6, num(T, "SELECT COUNT(DISTINCT urn) FROM documents"));
    }

    @Test
    public void filtersAndDocCountChooseTheEditions() throws Exception {
        instance(T);
        set("topicmodels", "false", "includeURNsWith", "dta&.de.", "excludeURNsWith", "brenner");
        runImport();
        assertEquals(Arrays.asList(DAHLMANN, "urn:cts:dta:keller.volk1848.de.norm:"),
                rows(T, "SELECT urn FROM documents ORDER BY docid"));
        IXBENOImport.docid = -1;
        set("includeURNsWith", ".en.", "excludeURNsWith", "", "docCount", "2");
        runImport();
        assertEquals(Arrays.asList("urn:cts:dta:hale.commonwealth1848.en.norm:", "urn:cts:dta:ward.markets1851.en.norm:"),
                rows(T, "SELECT urn FROM documents ORDER BY docid"));
    }

    @Test
    public void withoutDatabaseLuceneAndTopicsAreStillWritten() throws Exception {
        instance(T);
        FileUtil.del(new File(Options.cacheFolder));
        FileUtil.del(new File(Options.luceneFolder));
        // The socket takes a free port and is closed again, so nothing listens there and the
        // importer cannot reach the database.
        try (ServerSocket s = new ServerSocket(0)) {
            Options.set("mysqlport", s.getLocalPort() + "");
        }
        runImport();
        assertFalse(IXBENOImport.usemysql);
        assertEquals(6, luceneDocs());
        // The product is positive only when both topic files are non-empty.
        assertTrue(new File(Options.cacheFolder, "doc_topic.txt").length() * new File(Options.cacheFolder, "topic_wordweight.txt").length() > 0);
    }

    @Test
    public void cachingWritesTheFilesOfTheFileStore() throws Exception {
        instance(T);
        FileUtil.del(new File(Options.cacheFolder));
        set("caching", "true", "topicmodels", "false");
        runImport();
        // rows joins columns with tabs, so each line of the cache file must equal one table row.
        assertEquals(rows(T, "SELECT term, c FROM termcount"), lines("cache_" + T, "term_c.txt"));
        List<String> zipf = lines("cache_" + T, "zipf_rank_term_c.txt");
        assertEquals(rows(T, "SELECT rank, term, c FROM zipfrank ORDER BY rank"), zipf);
        assertTrue(zipf.get(0).startsWith("1\tthe\t"));
        for (String f : new String[] {"term.txt", "term_c_doccount.txt", "term_doccount.txt", "zipf_term.txt",
                "zipf_rank_term.txt", "zipf_term_c.txt"}) {
            // Every file of the term store must have one line per ranked term.
            assertEquals(f, zipf.size(), lines("cache_" + T, f).size());
        }
    }

    @Test
    public void repeatedImportMakesOneDatabasePerChunk() throws Exception {
        instance("ixbeno_rep");
        Options.set("topicmodels", "false");
        File list = new File("ctstmlist.txt");
        // Each line of ctstmlist.txt is one chunk; a chunk gets its own database
        // ixbeno_rep_<chunk>, cache subfolder and index subfolder.
        write(list.getPath(), "de\nen\n");
        try {
            new RepeatedIXBENOImport(Options.getParam("cts")).doit();
        } finally {
            // Deleted in finally so a failing import does not leave the list behind for other
            // runs.
            list.delete();
        }
        for (String lang : new String[] {"de", "en"}) {
            List<String> urns = rows("ixbeno_rep_" + lang, "SELECT urn FROM documents");
            List<String> cached = lines("cache_ixbeno_rep", lang, "passages.csv");
            assertEquals(3, urns.size());
            assertEquals(3, cached.size());
            for (String u : urns) {
                // Each stored URN must belong to its chunk's language and also appear in that
                // chunk's cached passages.
                assertTrue(u, u.contains("." + lang + ".") && String.join("", cached).contains(u));
            }
            assertTrue(new File(Options.workingDir + "/luceneindex_ixbeno_rep/" + lang).isDirectory());
        }
        // #anywhere# chunks are not wrapped, so they keep every character in their names
        instance("ixbeno_rep");
        // Sets the folders again, then a second list with chunks named #anywhere# and ward.
        write(list.getPath(), "#anywhere#\nward\n");
        try {
            new RepeatedIXBENOImport(Options.getParam("cts")).doit();
        } finally {
            list.delete();
        }
        assertEquals(Arrays.asList("urn:cts:dta:ward.markets1851.en.norm:"), rows("ixbeno_rep_ward", "SELECT urn FROM documents"));
    }

    @Test
    public void textReuseFileIsStored() throws Exception {
        instance(T);
        // Initialises the database access before addTextReuseToDatabase is called directly,
        // without a full import.
        new DBAccess().init();
        IXBENOImport imp = new IXBENOImport(Options.getParam("cts"));
        String f = Options.workingDir + "/textreuse_test.txt";
        write(f, "passage:the law of the state\nsource:urn:cts:x:a:1\n0.9 urn:cts:x:b:1\n0.8 urn:cts:x:c:2.1\n--\n"
                + "passage:the price of grain\nsource:urn:cts:x:d:1.2\n0.7 urn:cts:x:e:3\n--\n");
        // Blocks end at "--"; each scored target line gives one row with the block's source and
        // passage, so the two blocks yield three rows.
        imp.addTextReuseToDatabase(f);
        new File(f).delete();
        assertEquals(Arrays.asList("urn:cts:x:a:1\turn:cts:x:b:1\tthe law of the state",
                "urn:cts:x:a:1\turn:cts:x:c:2.1\tthe law of the state", "urn:cts:x:d:1.2\turn:cts:x:e:3\tthe price of grain"),
                rows(T, "SELECT source, target, passage FROM textreuse ORDER BY passage, target"));
    }

    @Test
    public void pruningAndReduceFollowTheRules() throws Exception {
        instance(T);
        Options.set("topicmodels", "false");
        runImport();
        // count the terms of the cached passages as the term-document matrix does
        Map<String, Integer> count = new HashMap<>();
        Map<String, Set<String>> docs = new HashMap<>();
        List<String> passages = lines("cache_" + Options.getParam("instance_name"), "passages.csv");
        int total = 0;
        for (String line : passages) {
            String[] f = line.split("\t");
            for (String t : f[2].split(" ")) {
                t = Normalizer.normalizeString(t, " ");
                if (!t.isEmpty() && !t.matches("^[\\s0-9,]*$")) {
                    count.merge(t, 1, Integer::sum);
                    docs.computeIfAbsent(t, k -> new HashSet<>()).add(f[0]);
                    total++;
                }
            }
        }
        Set<String> termStop = new TreeSet<>(), docStop = new TreeSet<>();
        for (String t : count.keySet()) {
            // A term stopword makes up at least 5% of all tokens: with 1000 tokens, 50 occurrences
            // qualify.
            if (count.get(t) * 20 >= total) {
                termStop.add(t + "\t" + count.get(t));
            }
            // A document stopword occurs in more than half of the passages: with 6 passages it
            // needs 4.
            if (docs.get(t).size() * 2 > passages.size()) {
                docStop.add(t + "\t" + count.get(t));
            }
        }
        assertFalse(docStop.isEmpty());
        assertEquals(new ArrayList<>(termStop), rows(T, "SELECT term, c FROM termprunedstopwordsreduced ORDER BY term"));
        assertEquals(new ArrayList<>(docStop), rows(T, "SELECT term, c FROM docprunedstopwordsreduced ORDER BY term"));
        for (String p : new String[] {"term", "doc"}) {
            // Pruned and stopword tables must be disjoint and together hold exactly the rows of
            // the term-document matrix.
            assertEquals(0, num(T, "SELECT COUNT(*) FROM " + p + "pruned WHERE term IN (SELECT term FROM " + p + "prunedstopwords)"));
            assertEquals(num(T, "SELECT COUNT(*) FROM termdocmatrix"),
                    num(T, "SELECT COUNT(*) FROM " + p + "pruned") + num(T, "SELECT COUNT(*) FROM " + p + "prunedstopwords"));
            String stop = "(SELECT term FROM " + p + "prunedstopwordsreduced)";
            // A neighbour pair survives pruning only when neither token is a stopword of that
            // kind.
            assertEquals(num(T, "SELECT COUNT(*) FROM neighbour WHERE lefttoken NOT IN " + stop + " AND righttoken NOT IN " + stop),
                    num(T, "SELECT COUNT(*) FROM neighbour" + p + "pruned"));
            assertEquals(0, num(T, "SELECT COUNT(*) FROM neighbour" + p + "pruned WHERE lefttoken IN " + stop + " OR righttoken IN " + stop));
        }
        // neighbourreduced c is the number of raw pairs
        assertEquals(0, num(T, "SELECT COUNT(*) FROM neighbourreduced r WHERE c <> (SELECT COUNT(*) FROM neighbour n"
                + " WHERE n.docid = r.docid AND n.lefttoken = r.lefttoken AND n.righttoken = r.righttoken)"));
        // Padding with blanks lets a match at either end count; each removed " of the " shortens
        // the text by 8, so two matches shorten it by 16, giving 2.
        String text = " " + passages.get(0).split("\t")[2] + " ";
        long ofThe = (text.length() - text.replace(" of the ", "").length()) / 8;
        assertTrue(ofThe > 1);
        assertEquals(ofThe, num(T, "SELECT c FROM neighbourreduced WHERE docid = 0 AND lefttoken = 'of' AND righttoken = 'the'"));
        // The term with the highest raw count must take rank 1 in zipfrank.
        String top = Collections.max(count.entrySet(), Map.Entry.comparingByValue()).getKey();
        assertEquals("1\t" + top + "\t" + count.get(top), rows(T, "SELECT rank, term, c FROM zipfrank WHERE rank = 1").get(0));
        // The trigram counts summed over ngramreduced must equal the number of raw trigram rows.
        assertEquals(num(T, "SELECT COUNT(*) FROM ngram WHERE n = 3"), num(T, "SELECT SUM(c) FROM ngramreduced WHERE n = 3"));
    }
}
