/*
 * Imports a text collection from a CTS service into a cache folder and a MySQL database, then
 * derives term statistics, pruned tables, full-text indexes and topic models from it. doit drives
 * the run. requestNew fetches editions, filters them by URN and writes them as tab-separated lines
 * to passages.csv and two sibling files. basics then re-reads passages.csv once for each enabled
 * table and builds indexes, and advanced runs the derived steps and the MALLET topic model.
 * Methods share state through fields: the static docid and usemysql, the docid_urn map filled by
 * addDocs and read when topics are stored, and the timestamps behind the timing logs. Solr setup
 * writes shell or batch scripts, depending on the operating system, and runs them in a fixed
 * order.
 */
package ixbeno.importer;

import cc.mallet.pipe.CharSequence2TokenSequence;
import cc.mallet.pipe.CharSequenceLowercase;
import cc.mallet.pipe.Pipe;
import cc.mallet.pipe.SerialPipes;
import cc.mallet.pipe.TokenSequence2FeatureSequence;
import cc.mallet.pipe.TokenSequenceRemoveStopwords;
import cc.mallet.pipe.iterator.CsvIterator;
import cc.mallet.topics.ParallelTopicModel;
import cc.mallet.types.InstanceList;

import mibedor.CTSAccess;
import mibedor.Edition;
import mibedor.EditionIterator;

import ixbeno.tools.FileUtil;
import ixbeno.tools.Logger;
import ixbeno.tools.Normalizer;
import ixbeno.tools.Options;
import ixbeno.tools.Website;

import de.galridor.asv.ixbeno.exceptions.NoDBOrAdminException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

public class IXBENOImport {
    /**
     * Static, and -1 means no passage id has been assigned yet. requestNew counts forward from it,
     * so with a reset the first new passage gets 0. Each read loop overwrites it with the id of
     * the line it is processing before calling the database helpers. Example: with 3 lines already
     * in passages.csv, the counting loop leaves it at 2 and the next written passage gets id 3.
     */
    public static int docid = -1;
    DBAccess db;
    String ctsUrl;
    // for timing purposes
    private long timestamp1;
    /**
     * Start and end times shared by every phase, so each log line reports the phase that set them
     * last.
     */
    private long timestamp2;
    /**
     * Read once when the object is built, so Options must already be loaded. In requestNew a value
     * of 0 skips the fetch loop entirely, and a negative value lifts the limit on kept passages.
     */
    int docCount = Options.integer("docCount");
    /**
     * Used for every line written and for splitting text-reuse blocks back into lines.
     */
    String nl = System.getProperty("line.separator");
    String tab = "\t";
    /**
     * Filled by addDocs from passages.csv (id to URN) and read by topicmodelfiles2db to turn a
     * topic-model document number into a URN, so addDocs has to run before topics are stored.
     */
    HashMap<Integer, String> docid_urn = new HashMap<>();
    String solrUrl = "https://www.eu.apache.org/dist/lucene/solr/5.3.1/solr-5.3.1.zip";
    /**
     * Set by setupSolr to the archive's path under resources, named after the last path segment of
     * solrUrl.
     */
    String solrFN = "";
    CTSAccess cts;
    /**
     * Starts true and is set false by doit when the database cannot be initialised; the import and
     * derivation phases check it before inserting.
     */
    public static boolean usemysql = true;

    /**
     * The CTS configuration named in the options is applied to the shared CTSAccess before
     * editions are requested, so each request uses the current setting.
     */
    private EditionIterator getEdiIterator() {
        cts.setConfiguration(Options.getParam("cts_configuration"));
        return cts.getEditionIterator();
    }

    /**
     * Runs the Solr steps as a chain in which each starts only if the previous one returned true:
     * download (skipped when the archive already exists), unzip, start, load, stop. A failing step
     * stops the chain without raising anything. Example: a solrUrl ending in /x.zip gives solrFN =
     * workingDir/resources/x.zip.
     */
    private void setupSolr() {
        String[] tmp = solrUrl.split("/");
        solrFN = Options.workingDir + "/resources/" + tmp[tmp.length - 1];
        boolean ok = (new File(solrFN)).exists();
        if (!ok) {
            ok = downloadSolr();
        }
        if (ok) {
            ok = unzipSolr();
        }
        if (ok) {
            ok = startSolr();
        }
        if (ok) {
            ok = loadDataIntoSolr();
        }
        if (ok) {
            ok = stopSolr();
        }
    }

    private boolean loadDataIntoSolr() {
        boolean ok = true;
        String osname = System.getProperty("os.name");
        String os_exefile = "sh";
        // An os.name containing this substring selects .bat scripts, anything else .sh; the same
        // test picks the escaping written below.
        if (osname.contains("indows")) {
            os_exefile = "bat";
        }
        try {
            Logger.log("Loading data from passages.csv into Solr");
            Runtime r = Runtime.getRuntime();
            File importf = new File(Options.solrFolder +
                    "/importSolr." + os_exefile);
            // The script is rewritten on every call so it points at the current Solr and cache
            // folders.
            importf.delete();
            BufferedWriter b = new BufferedWriter(new FileWriter(importf));
            b.write("cd " + Options.solrFolder + "/solr-5.3.1/example/exampledocs" + nl);
            if (osname.contains("indows")) {
                // In a batch file %% produces one literal %, so both branches pass separator=%09,
                // the URL-encoded tab that matches the tab-separated
                // passageswithmetainformation.csv. The data goes to the ixbeno collection that
                // startSolr creates.
                b.write("java -Dauto -Dc=ixbeno -Dparams=\"separator=%%09\" -jar post.jar " + Options.cacheFolder +
                        "/passageswithmetainformation.csv");
            } else {
                b.write("java -Dauto -Dc=ixbeno -Dparams=\"separator=%09\" -jar post.jar " + Options.cacheFolder +
                        "/passageswithmetainformation.csv");
            }
            b.flush();
            b.close();
            // The script has to be executable before Runtime.exec can launch it on Unix-like
            // systems.
            importf.setExecutable(true);
            long time = System.currentTimeMillis();
            Process p = r.exec(Options.solrFolder +
                    "/importSolr." + os_exefile);
            StringBuilder sb = new StringBuilder();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                sb.append(s + nl);
            }
            while ((s = stdError.readLine()) != null) {
                sb.append(s + nl);
            }
            // the output is read first, so a full pipe cannot keep the script from ending
            p.waitFor();
            Logger.log(System.currentTimeMillis() - time + "");
            Logger.log(sb.toString());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Writes a script that changes into Solr's bin folder and stops all running instances, runs it
     * and logs its output. It returns false only when writing or running the script throws.
     */
    private boolean stopSolr() {
        boolean ok = true;
        String osname = System.getProperty("os.name");
        String os_exefile = "sh";
        if (osname.contains("indows")) {
            os_exefile = "bat";
        }
        try {
            Logger.log("Starting Solr using startSolr." + os_exefile);
            Runtime r = Runtime.getRuntime();
            File startf = new File(Options.solrFolder +
                    "/stopSolr." + os_exefile);
            startf.delete();
            BufferedWriter b = new BufferedWriter(new FileWriter(startf));
            b.write("cd " + Options.solrFolder + "/solr-5.3.1/bin" + nl);
            // On Unix-like systems the solr script in the current folder must be called as ./solr
            // because that folder is not on the search path.
            if (!osname.contains("indows")) {
                b.write("./");
            }
            b.write("solr stop -all" + nl);
            b.flush();
            b.close();
            startf.setExecutable(true);
            Process p = r.exec(Options.solrFolder +
                    "/stopSolr." + os_exefile);
            p.waitFor();
            StringBuilder sb = new StringBuilder();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                sb.append(s + nl);
            }
            while ((s = stdError.readLine()) != null) {
                sb.append(s + nl);
            }
            Logger.log(sb.toString());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Writes two scripts, one that starts Solr and one that creates the ixbeno core that
     * loadDataIntoSolr posts into. It runs them in that order, waiting for each, and collects and
     * logs only the output of the core-creation script.
     */
    private boolean startSolr() {
        boolean ok = true;
        String osname = System.getProperty("os.name");
        String os_exefile = "sh";
        if (osname.contains("indows")) {
            os_exefile = "bat";
        }
        try {
            Logger.log("Starting Solr using startSolr." + os_exefile);
            Runtime r = Runtime.getRuntime();
            File startf = new File(Options.solrFolder +
                    "/startSolr." + os_exefile);
            File createCoref = new File(Options.solrFolder +
                    "/createSolrCore." + os_exefile);
            startf.delete();
            BufferedWriter b = new BufferedWriter(new FileWriter(startf));
            b.write("cd " + Options.solrFolder + "/solr-5.3.1/bin" + nl);
            if (!osname.contains("indows")) {
                b.write("./");
            }
            b.write("solr start" + nl);
            b.flush();
            b.close();
            b = new BufferedWriter(new FileWriter(createCoref));
            b.write("cd " + Options.solrFolder + "/solr-5.3.1/bin" + nl);
            if (!osname.contains("indows")) {
                b.write("./");
            }
            b.write("solr create -c ixbeno");
            b.flush();
            b.close();
            startf.setExecutable(true);
            createCoref.setExecutable(true);
            Process p = r.exec(Options.solrFolder +
                    "/startSolr." + os_exefile);
            // The core can only be created once the server is up, so the start script is awaited
            // before the second script runs.
            p.waitFor();
            p = r.exec(Options.solrFolder +
                    "/createSolrCore." + os_exefile);
            p.waitFor();
            StringBuilder sb = new StringBuilder();
            BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
            BufferedReader stdError = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            String s = null;
            while ((s = stdInput.readLine()) != null) {
                sb.append(s + nl);
            }
            while ((s = stdError.readLine()) != null) {
                sb.append(s + nl);
            }
            Logger.log(sb.toString());
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
            ok = false;
        }
        return ok;
    }

    /**
     * Deletes resources/solr under the working directory, unpacks the archive into
     * Options.solrFolder and marks the unpacked files executable so the bin scripts can run. The
     * result reflects only the unzip outcome.
     */
    private boolean unzipSolr() {
        Logger.log("Unzipping " + solrFN + " ...");
        if (FileUtil.del(new File(Options.workingDir + "/resources/solr"))) {
            Logger.log("\tDeleted resources/solr");
        }
        boolean ok = FileUtil.unzipFunction(Options.solrFolder, solrFN);
        if (ok) {
            Logger.log("\tDone");
        }
        FileUtil.setExecutable(new File(Options.solrFolder), true);
        return ok;
    }

    /**
     * Any exception during the download is logged and reported as false; otherwise success is
     * judged by whether the archive file now exists.
     */
    private boolean downloadSolr() {
        try {
            initResourceFolder();
            Logger.log("Downloading " + solrFN + " from " + solrUrl);
            Website website = new Website(solrUrl);
            website.downloadFile(solrFN);
            Logger.log("\tDone");
        } catch (Exception e) {
            Logger.log("ERROR: " + e.getLocalizedMessage());
            return false;
        }
        return (new File(solrFN)).exists();
    }

    private void initResourceFolder() {
        // A relative path, so the folder is resolved against the process's current directory.
        File f = new File("resources");
        if (!f.isDirectory()) {
            f.mkdir();
        }
    }

    /**
     * Exports query results from the termcount and zipfrank tables into text files in the cache
     * folder, passing db.cache the query, the target file and a number with each. The zipfrank
     * queries order by rank, so those files follow rank order. The method must run after termcount
     * and zipfrank have filled their tables, which advanced ensures by calling it after them.
     */
    private void caching() {
        String fo = Options.cacheFolder + "/";
        String q = "SELECT term, c FROM termcount;";
        String fn = fo + "term.txt";
        db.cache(q, fn, 1);
        q = "SELECT term, c FROM termcount;";
        fn = fo + "term_c.txt";
        db.cache(q, fn, 2);
        q = "SELECT term, c, doccount FROM termcount;";
        fn = fo + "term_c_doccount.txt";
        db.cache(q, fn, 3);
        q = "SELECT term, doccount FROM termcount;";
        fn = fo + "term_doccount.txt";
        db.cache(q, fn, 2);
        q = "SELECT term FROM zipfrank ORDER BY rank;";
        fn = fo + "zipf_term.txt";
        db.cache(q, fn, 1);
        q = "SELECT rank,term FROM zipfrank ORDER BY rank;";
        fn = fo + "zipf_rank_term.txt";
        db.cache(q, fn, 2);
        q = "SELECT rank,term,c FROM zipfrank ORDER BY rank;";
        fn = fo + "zipf_rank_term_c.txt";
        db.cache(q, fn, 3);
        q = "SELECT term,c FROM zipfrank ORDER BY rank;";
        fn = fo + "zipf_term_c.txt";
        db.cache(q, fn, 2);
    }

    /**
     * Cleared after the first passage, so the demo text is stored only once per object.
     */
    boolean firstPassage = true;

    /**
     * Fetches an edition's passage and retries once after a two-second pause if the first call
     * throws NullPointerException. If the retry fails too, the URN is logged and an empty string
     * comes back, which requestNew then reports as having no valid passage.
     */
    private String getAndNormalizePassage(Edition ed) {
        String passage = "";
        try {
            passage = ed.getPassage();
        } catch (NullPointerException e) {
            try {
                // lets wait for a few seconds
                java.lang.Thread.sleep(2000);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            try {
                passage = ed.getPassage();
            } catch (NullPointerException f) {
                Logger.log("***NULLPOINTEREXCEPTION***" + ed.getUrn());
                e.printStackTrace();
            }
        }
        if (Options.bool("normalizepassage")) {
            // The later neighbour and n-gram steps give standalone "." tokens special treatment,
            // which is why " . " is the second argument here.
            passage = Normalizer.normalizeString(passage, " . ");
        }
        // The first 20 characters of the first passage become the demotext option. A passage
        // shorter than 20 characters makes substring throw, and "[TEXT]" is stored instead.
        // Options.save writes the value out at once.
        if (firstPassage) {
            firstPassage = false;
            try {
                Options.set("demotext", passage.substring(0, 20));
            } catch (Exception e) {
                Options.set("demotext", "[TEXT]");
            }
            Options.save();
        }
        return passage;
    }

    /**
     * Reads a text-reuse file block by block into the database. A line starting with "passage:"
     * opens a new block and hands the block collected so far to addTextReuse. The database is
     * opened here, and a missing file closes it again and returns.
     */
    public void addTextReuseToDatabase(String fileName) {
        // the text reuse comes into the database of an earlier import
        db = new DBAccess();
        try {
            db.open();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
        }
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(fileName));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            db.end();
            return;
        }
        String line = "";
        String text = "";
        try {
            while ((line = r.readLine()) != null) {
                if (line.startsWith("passage:")) {
                    if (text.length() > 0) {
                        addTextReuse(text);
                    }
                    text = "";
                }
                // Each line keeps its separator so addTextReuse can split the block back into
                // lines.
                text += line + nl;
            }
            // lets add the last one
            addTextReuse(text);
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.end();
    }

    /**
     * The first line of a block holds the passage after "passage:", the second the source after
     * "source:". Lines from the third up to but not including the block's final line become
     * targets, each cut from the last "urn:cts:" in the line. Example: a five-line block of
     * passage, source, t1, t2 and a last line yields targets t1 and t2. A target line without
     * "urn:cts:" makes substring throw.
     */
    private void addTextReuse(String text) {
        ArrayList<String> targets = new ArrayList<>();
        String[] tearr = text.split(nl);
        String passage = tearr[0].replace("passage:", "");
        String source = tearr[1].replace("source:", "");
        for (int i = 2; i < tearr.length - 1; i++) {
            targets.add(tearr[i].substring(tearr[i].lastIndexOf("urn:cts:")));
        }
        db.addTextReuse(source, targets, passage);
    }

    /**
     * Counts term frequencies in one passage and sends each distinct term with its count to the
     * database. Tokens are split on spaces, normalised, and skipped when empty or made only of
     * whitespace, digits and commas. Example: "the cat the 12 1,5" gives the=2 and cat=1. The
     * LinkedHashMap keeps terms in first-occurrence order.
     */
    private void addtdMatrix(String passage) {
        StringTokenizer tk = new StringTokenizer(passage, " ");
        int count = 0;
        LinkedHashMap<String, Integer> terms = new LinkedHashMap<>();
        while (tk.hasMoreTokens()) {
            String term = tk.nextToken();
            term = Normalizer.normalizeString(term, " ");
            if (term.length() > 0 && !term.matches("^[\\s0-9,]*$")) {
                if (terms.containsKey(term)) {
                    terms.put(term, terms.get(term) + 1);
                } else {
                    terms.put(term, 1);
                }
            }
        }
        Iterator<String> keys = terms.keySet().iterator();
        while (keys.hasNext()) {
            // After every 10000 terms sent, the database batch is flushed. The counter is local,
            // so it restarts with each passage.
            if (++count > 10000) {
                count = 0;
                db.flush();
            }
            String term = keys.next();
            db.addDataSet(term, terms.get(term));
        }
        terms.clear();
    }

    /**
     * Records each pair of consecutive non-empty tokens as neighbours, starting with an empty left
     * neighbour for the first token. Unless punctuation_in_neighbour is set, a pair is dropped
     * when either side is ".". oldTerm still moves to ".", so the token after a period gets no
     * left neighbour. Example "a b . c": pairs ("",a) and (a,b); with the option also (b,.) and
     * (.,c).
     */
    private void addNeighbour(String passage) {
        StringTokenizer tk = new StringTokenizer(passage, " ");
        String oldTerm = "";
        while (tk.hasMoreTokens()) {
            String term = tk.nextToken().trim();
            if (!term.equals("")) {
                if (Options.bool("punctuation_in_neighbour") || (!term.equals(".") && !oldTerm.equals("."))) {
                    db.addNeighbour(oldTerm, term);
                }
                oldTerm = term;
            }
        }
    }


    /*
    give requests at CTS and remember word lengths
     */
    private void requestNew() {
        // Fetches editions from CTS, filters them and appends their passages to the three cache
        // files. It also records the longest passage and the longest token in the textlength and
        // wordlength options.
        Logger.log("Request New");
        timestamp1 = System.currentTimeMillis();
        EditionIterator edit = getEdiIterator();
        // Filters are &-separated substrings. An edition is kept only if its URN contains every
        // non-empty include substring and none of the non-empty exclude substrings. Example:
        // includeURNsWith "greekLit&tlg0012" keeps only URNs containing both. An empty option
        // splits into one empty string, which the length checks below ignore.
        String[] filtersInclude = Options.getParam("includeURNsWith").split("&");
        String[] filtersExclude = Options.getParam("excludeURNsWith").split("&");
        BufferedWriter wmeta = null;
        BufferedWriter w = null;
        BufferedWriter wtopic = null;
        try {
            // With resetDataset the files are truncated below and ids start from the current
            // docid; otherwise ids continue after the number of lines already in passages.csv.
            if (Options.bool("resetDataset")) {
                // no docid has been assigned yet
            } else if (new File(Options.cacheFolder + "/passages.csv").exists()) {
                // lets see what the docid is so far
                BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
                String line = "";
                while ((line = r.readLine()) != null) {
                    docid++;
                }
                r.close();
            }
            // The append flag is the inverse of resetDataset, so a reset overwrites all three
            // files and a normal run adds to them.
            w = new BufferedWriter(new FileWriter(Options.cacheFolder + "/passages.csv", (!Options.bool("resetDataset"))));
            wmeta = new BufferedWriter(new FileWriter(Options.cacheFolder + "/passageswithmetainformation.csv", (!Options.bool("resetDataset"))));
            wtopic = new BufferedWriter(new FileWriter(Options.cacheFolder + "/passagesfortopics.csv", (!Options.bool("resetDataset"))));
            // the header only starts an empty file, not a run appended to an earlier one
            if (new File(Options.cacheFolder + "/passageswithmetainformation.csv").length() == 0)
                wmeta.write("id" + tab + "urn" + tab + "title" + tab + "author" + tab + "date" + tab + "text" + nl);
            int c = 0;
            // The loop runs until the iterator is exhausted; once c reaches docCount, editions are
            // still pulled but none are kept.
            while (edit.hasNext() && docCount != 0) {
                boolean hit = true;
                Edition ed = edit.next();
                String urn = ed.getUrn();
                for (int i = 0; i < filtersExclude.length; i++) {
                    if (urn.contains(filtersExclude[i]) & filtersExclude[i].length() > 0) {
                        hit = false;
                    }
                }
                for (int i = 0; i < filtersInclude.length; i++) {
                    if (!urn.contains(filtersInclude[i]) & filtersInclude[i].length() > 0) {
                        hit = false;
                    }
                }
                // Compares the passages kept in this run with docCount; a negative docCount means
                // no limit.
                if (c < Options.integer("docCount") || Options.integer("docCount") < 0) {
                } else {
                    hit = false;
                }
                if (hit) {
                    String meta = ed.getMetainformation();
                    String passage = getAndNormalizePassage(ed);
                    // The maxima live in Options and are saved in the finally block, so they carry
                    // across runs and only ever grow.
                    if (passage.length() > Options.integer("textlength")) {
                        Options.set("textlength", passage.length() + "");
                    }
                    StringTokenizer tk = new StringTokenizer(passage);
                    while (tk.hasMoreTokens()) {
                        String tok = tk.nextToken();
                        if (tok.length() > Options.integer("wordlength")) {
                            Options.set("wordlength", tok.length() + "");
                        }
                    }
                    // Only non-empty passages take an id, so ids stay consecutive. The topic file
                    // gets the passage with all periods removed, and the meta file puts the
                    // edition's meta information between URN and text.
                    if (passage.length() > 0) {
                        c++;
                        docid++;
                        w.write(docid + tab + urn + tab + passage + nl);
                        wtopic.write(docid + tab + urn + tab + passage.replace(".", "") + nl);
                        wmeta.write(docid + tab + urn + tab + meta + tab + passage + nl);
                    } else {
                        Logger.log("WARNING: NO VALID PASSAGE: " + urn);
                    }
                }
                // Flushing after every edition keeps the files current if a later fetch fails or
                // the run is stopped.
                wmeta.flush();
                w.flush();
                wtopic.flush();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // Saving here keeps maxima collected before an IOException.
                Options.save();
                wmeta.close();
                w.close();
                wtopic.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("Request New finished MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Maps each URN to the three columns after it in passageswithmetainformation.csv, named title,
     * author and date in its header, joined by tabs. The first line is that header and is skipped.
     */
    private HashMap<String, String> getUrnMeta() {
        HashMap<String, String> urnmeta = new HashMap<>();
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passageswithmetainformation.csv")));
            String line = "";
            r.readLine();// the descr
            while ((line = r.readLine()) != null) {
                String[] arr = line.split("\t");
                urnmeta.put(arr[1], arr[2] + "\t" + arr[3] + "\t" + arr[4]);
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return urnmeta;
    }

    /**
     * Reads passages.csv into docid_urn and, with MySQL, registers each URN with its meta
     * information, line breaks flattened to spaces. With MySQL every URN is looked up in the meta
     * map, so both files must come from the same requestNew runs.
     */
    public void addDocs() {
        HashMap<String, String> urntit = getUrnMeta();
        Logger.log("Add DocumentIDs");
        timestamp1 = System.currentTimeMillis();
        int commitbatchsize = 0;
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
            String line = "";
            while ((line = r.readLine()) != null) {
                String[] id_urn_passage = line.split("\t");
                docid = Integer.parseInt(id_urn_passage[0]);
                String urn = id_urn_passage[1];
                docid_urn.put(docid, urn);
                if (usemysql) {
                    String meta = urntit.get(urn).replace("\r\n", " ").replace("\n", " ");
                    db.addDoc(urn, meta);
                }
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.flush();
        System.gc();
        timestamp2 = System.currentTimeMillis();
        Logger.log("Add DocumentIDs finished after MS: " + (timestamp2 - timestamp1));
    }


    /**
     * Each passages.csv line is id, URN and passage separated by tabs. docid is set from the id,
     * and the database's termid is reset to 0 before a non-empty passage is split into term
     * counts.
     */
    public void tdmatrixtable() {
        Logger.log("TDMatrix");
        timestamp1 = System.currentTimeMillis();
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
            String line = "";
            while ((line = r.readLine()) != null) {
                String[] id_urn_passage = line.split("\t");
                docid = Integer.parseInt(id_urn_passage[0]);
                String passage = id_urn_passage[2].trim();
                if (usemysql) {
                    db.termid = 0;
                    if (passage.length() > 0) {
                        addtdMatrix(passage);
                    }
                }
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.flush();
        System.gc();
        timestamp2 = System.currentTimeMillis();
        Logger.log("TDMatrix finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Uses the same line loop as tdmatrixtable, but feeds each non-empty passage to addNeighbour.
     */
    public void neighbourtable() {
        Logger.log("NeighbourTable");
        timestamp1 = System.currentTimeMillis();
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
            String line = "";
            while ((line = r.readLine()) != null) {
                String[] id_urn_passage = line.split("\t");
                docid = Integer.parseInt(id_urn_passage[0]);
                String passage = id_urn_passage[2].trim();
                if (usemysql) {
                    db.termid = 0;
                    if (passage.length() > 0) {
                        addNeighbour(passage);
                    }
                }
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.flush();
        System.gc();
        timestamp2 = System.currentTimeMillis();
        Logger.log("NeighbourTable finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Uses the same line loop, feeding each non-empty passage to addNGramm for every configured n.
     */
    public void n_gram() {
        Logger.log("N_Gram");
        timestamp1 = System.currentTimeMillis();
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
            String line = "";
            while ((line = r.readLine()) != null) {
                String[] id_urn_passage = line.split("\t");
                docid = Integer.parseInt(id_urn_passage[0]);
                String passage = id_urn_passage[2].trim();
                if (usemysql) {
                    db.termid = 0;
                    if (passage.length() > 0) {
                        addNGramm(passage);
                    }
                }
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.flush();
        System.gc();
        timestamp2 = System.currentTimeMillis();
        Logger.log("N_Gram finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Uses the same line loop but also passes the URN, because token-length signatures are stored
     * per URN.
     */
    public void tokenlengthsignature() {
        Logger.log("TokenLengthSignature");
        timestamp1 = System.currentTimeMillis();
        try {
            BufferedReader r = new BufferedReader(new FileReader(new File(Options.cacheFolder + "/passages.csv")));
            String line = "";
            while ((line = r.readLine()) != null) {
                String[] id_urn_passage = line.split("\t");
                docid = Integer.parseInt(id_urn_passage[0]);
                String urn = id_urn_passage[1];
                String passage = id_urn_passage[2].trim();
                if (usemysql) {
                    db.termid = 0;
                    if (passage.length() > 0) {
                        addTokenLengthPassage(urn, passage);
                    }
                }
            }
            r.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        db.flush();
        System.gc();
        timestamp2 = System.currentTimeMillis();
        Logger.log("TokenLengthSignature finished after MS: " + (timestamp2 - timestamp1));
    }


    /*
    essential steps to add the texts to the database
     */
    public void basics() {
        // Order matters here. addDocs registers the documents and fills docid_urn before the
        // per-passage tables, and indexes are built only after a final flush, so all batched rows
        // are in place first.
        Logger.log("START");
        addDocs();
        if (Options.bool("tokenlengthpassage")) {
            tokenlengthsignature();
        }
        if (Options.bool("ngram")) {
            n_gram();
        }
        if (Options.bool("neighbourtable")) {
            neighbourtable();
        }
        if (Options.bool("termdocumentmatrix")) {
            tdmatrixtable();
        }
        if (usemysql) {
            Logger.log("Basic Indexes");
            timestamp1 = System.currentTimeMillis();
            db.flush();
            db.indexes();
            timestamp2 = System.currentTimeMillis();
            Logger.log("MS: " + (timestamp2 - timestamp1));
            Logger.log("Basic Indexes finished");
        }
        if (Options.bool("fulltextindexmysql")) {
            addFulltextMySQL();
        }
        if (Options.bool("fulltextindexlucene")) {
            fulltextIndexLucene();
        }
    }


    /**
     * Stores the URN and text of every passages.csv line for MySQL full-text search, flushing at
     * the end even when reading fails.
     */
    private void addFulltextMySQL() {
        Logger.log("Fulltextindex MySQL");
        timestamp1 = System.currentTimeMillis();
        BufferedReader br = null;
        String line = null;
        try {
            br = new BufferedReader(new FileReader(Options.cacheFolder + "/passages.csv"));
            while ((line = br.readLine()) != null) {
                String[] id_urn_text = line.split("\t");
                db.addFulltextMySQL(id_urn_text[1], id_urn_text[2]);
            }
            br.close();
            db.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            db.flush();
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("Fulltextindex finished after MS: " + (timestamp2 - timestamp1));
    }


    private void addTokenLengthPassage(String urn, String passage) {
        // Normalizer turns the passage into its token-length form, and that form is stored under
        // the URN.
        passage = Normalizer.tokenlengthPassage(passage);
        db.addTokenLengthPassage(urn, passage);
    }

    /**
     * Builds n-grams for every configured n from each token position, joining tokens with "_".
     * Standalone "." tokens are dropped first unless punctuation_in_neighbour is set.
     */
    private void addNGramm(String passage) {
        StringTokenizer tk = new StringTokenizer(passage, " ");
        ArrayList<String> list = new ArrayList<>();
        while (tk.hasMoreTokens()) {
            String term = tk.nextToken().trim();
            if (!term.equals("")) {
                if (Options.bool("punctuation_in_neighbour") || (!term.equals("."))) {
                    list.add(term);
                }
            }
        }
        String[] termarr = new String[list.size()];
        int i = 0;
        Iterator<String> tmpit = list.iterator();
        while (tmpit.hasNext()) {
            termarr[i++] = tmpit.next();
        }
        String gram = "";
        // The priority queue hands out the configured n values smallest first. gram and j carry
        // over between them, so each longer n-gram extends the previous one instead of being
        // rebuilt.
        PriorityQueue<Integer> ns = new PriorityQueue<>();
        for (i = 0; i < termarr.length; i++) {
            // The queue is emptied for each start position, so it is refilled here.
            ns.addAll(Options.ngram_n);
            gram = termarr[i];
            int j = 1;
            boolean validgram = true;
            while (!ns.isEmpty()) {
                int n = ns.poll();
                // Running past the end of the token array marks the gram invalid, and validgram
                // then stays false for the larger n at this start, since they cannot fit either.
                // Example: tokens a b c with n values {2,3} give a_b, a_b_c and b_c, and nothing
                // from c.
                while (j < n) {
                    try {
                        gram += "_" + termarr[i + j++];
                    } catch (ArrayIndexOutOfBoundsException e) {
                        validgram = false;
                        j = n;
                    }
                }
                if (validgram) {
                    db.addNGram(gram, n);
                }
            }
        }
    }

    /**
     * Runs the derived steps in dependency order, all only with MySQL. First comes neighbour
     * reduction. Then, on the term-document matrix, come term counts, pruning, pruned neighbour
     * tables and Zipf ranking. N-gram reduction, cache files and statistics follow. Topic models
     * are trained from the cache files even without MySQL, but stored in the database only with
     * it.
     */
    public void advanced() {
        if (usemysql) {
            /*
            reduce the neighbourtable
             */
            if (Options.bool("neighbourtable")) {
                reduceNeighbourtable();
            }
            if (Options.bool("termdocumentmatrix")) {
                /*
                add the amount of document frequency of a term by
                counting in the term document matrix
                 */
                if (Options.bool("termmatrix")) {
                    termcount();
                }
                if (Options.bool("termpruning")) {
                    /*
                    create a termpruned version of the
                    termdocumentmatrix
                     */
                    termpruning();
                }
                if (Options.bool("documentpruning")) {
                    /*
                    create a docpruned version of the
                    termdocumentmatrix
                     */
                    docpruning();
                }
                // Pruned neighbour tables need the neighbour table and at least one pruned matrix.
                if (Options.bool("prunedneighbourtable") && Options.bool("neighbourtable")) {
                    if (Options.bool("documentpruning") || Options.bool("termpruning")) {
                        prunedNeighbourTable();
                    }
                }
                // Zipf ranking needs the term counts. It also writes stopwords.txt, which
                // topicmodels2File later picks up.
                if (Options.bool("zipfrank") && Options.bool("termmatrix")) {
                    zipfrank();
                }
            }
            if (Options.bool("ngram")) {
                if (Options.bool("ngramreduce")) {
                    ngramreduce();
                }
            }
            if (Options.bool("caching")) {
                caching();
            }
            stats();
        }
        if (Options.bool("topicmodels")) {
            topicmodels2File();
            if (usemysql) {
                topicmodelfiles2db();
                db.topicmodelindexes();
            }
        }
    }

    /**
     * Reduces the n-gram table once for each configured n.
     */
    private void ngramreduce() {
        Logger.log("N_Gram Reduce");
        timestamp1 = System.currentTimeMillis();
        Iterator<Integer> it = Options.ngram_n.iterator();
        while (it.hasNext()) {
            int n = it.next();
            db.ngramreduce(n);
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("N_Gram Reduce finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Rebuilds the Lucene index from scratch, since OpenMode.CREATE replaces any existing index,
     * adding one document per passages.csv line.
     */
    public void fulltextIndexLucene() {
        Logger.log("Fulltextindex Lucene");
        timestamp1 = System.currentTimeMillis();
        BufferedReader br = null;
        String line = null;

        Directory dir = null;
        try {
            dir = FSDirectory.open(Paths.get(Options.luceneFolder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Analyzer analyzer = new StandardAnalyzer();
        IndexWriterConfig iwc = new IndexWriterConfig(analyzer);
        iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
        IndexWriter writer = null;
        try {
            br = new BufferedReader(new FileReader(Options.cacheFolder + "/passages.csv"));
            writer = new IndexWriter(dir, iwc);
            while ((line = br.readLine()) != null) {
                indexFromUrn(writer, line, System.currentTimeMillis());
            }
            br.close();
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("Fulltextindex Lucene finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Indexes a single document
     */
    public void indexFromUrn(IndexWriter writer, String passage, long lastModified) {
        // The line must hold id, URN and text separated by tabs. The id is a StringField, indexed
        // as one untokenised value for exact lookup. URN and contents are TextFields analysed by
        // the writer's StandardAnalyzer. All three are stored so hits can return them.
        Document doc = new Document();
        String[] urn_passage = passage.split("\t");
        Field pathField = new StringField("id", urn_passage[0], Field.Store.YES);
        doc.add(pathField);
        doc.add(new TextField("urn", urn_passage[1], Field.Store.YES));
        doc.add(new TextField("contents", urn_passage[2], Field.Store.YES));
        try {
            writer.addDocument(doc);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /*
    reads the topic_wordweight.txt and doc_topic.txt:
    Puts the topic probabilities for every document
    with the URN (docid_urn HashMap) as key.
     */
    void topicmodelfiles2db() {
        Logger.log("Topic Models 2 DB");
        timestamp1 = System.currentTimeMillis();
        String line = "";
        // Rows with a weight below topic_word_minweight are skipped. insg counts every row and
        // hits the stored ones, which gives the logged ratio.
        double threshold = Options.doubl("topic_word_minweight");
        long insg = 0;
        long hits = 0;
        try {
            // write the topics and the words into the database
            BufferedReader br = new BufferedReader(new FileReader(Options.cacheFolder + "/topic_wordweight.txt"));
            while ((line = br.readLine()) != null) {
                try {
                    // Each row is topic number, word and weight; any malformed row ends the
                    // process with exit code 1.
                    String[] tmp = line.split("\t");
                    insg++;
                    double weight = Double.parseDouble(tmp[2]);
                    if (weight >= threshold) {
                        hits++;
                        db.insertTopicWordWeight(Integer.parseInt(tmp[0]), tmp[1], weight);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("ERROR: " + line + " " + e.getMessage());
                    System.exit(1);
                }
            }
            br.close();
            db.flush();
            Logger.log("included " + hits + "/" + insg + " Topicwords relations.");
            // write the documentwise topic distribution into the database
            br = new BufferedReader(new FileReader(Options.cacheFolder + "/doc_topic.txt"));
            // The first line of doc_topic.txt is a header and is skipped.
            br.readLine();
            hits = insg = 0;
            threshold = Options.doubl("topic_doc_minweight");
            while ((line = br.readLine()) != null) {
                try {
                    String[] tmp = line.split("\t");
                    int doc = Integer.parseInt(tmp[0]);
                    // After the document number and the second column, a row alternates topic
                    // number and proportion, and i advances once inside the body and once in the
                    // loop header. Example: a row with columns 5, x, 3, 0.4, 1, 0.2 gives topic 3
                    // at 0.4 and topic 1 at 0.2, each kept only if it reaches topic_doc_minweight.
                    for (int i = 2; i < tmp.length; i++) {
                        int t = Integer.parseInt(tmp[i++]);
                        insg++;
                        double p = Double.parseDouble(tmp[i]);
                        if (p >= threshold) {
                            hits++;
                            // The document number becomes a URN through docid_urn, which addDocs
                            // filled.
                            db.insertTopicDocProp(t, docid_urn.get(doc), p);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.log("ERROR: " + line + " " + e.getMessage());
                    System.exit(1);
                }
            }
            br.close();
            db.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Logger.log("included " + hits + "/" + insg + " Topic-document relations.");
        timestamp2 = System.currentTimeMillis();
        Logger.log("TopicModel2DB finished MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Trains a MALLET ParallelTopicModel on passagesfortopics.csv and writes its topic-document,
     * topic-word and report files into the cache folder.
     */
    private void topicmodels2File() {
        Logger.log("Topic Models 2 File");
        timestamp1 = System.currentTimeMillis();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(Options.cacheFolder + "/passagesfortopics.csv"));
        } catch (FileNotFoundException e) {
            Logger.log("ERROR: passages.csv not found in " + Options.cacheFolder);
            e.printStackTrace();
            return;
        }
        // Begin by importing documents from text to feature sequences
        ArrayList<Pipe> pipeList = new ArrayList<Pipe>();
        // Pipes: lowercase, tokenize, remove stopwords, map to features
        pipeList.add(new CharSequenceLowercase());
        // A token is a letter, then one or more letters or punctuation marks, then a letter, so
        // every token has at least three characters and starts and ends with a letter. Example:
        // "don't" is one token, while "to" and "a" are dropped.
        pipeList.add(new CharSequence2TokenSequence(Pattern.compile("\\p{L}[\\p{L}\\p{P}]+\\p{L}")));
        // if the stopwordlist does exist, lets take it. otherwise do nothing
        File s = new File(Options.cacheFolder + "/stopwords.txt");
        // stopwords.txt comes from zipfrank, so stopwords apply only if Zipf ranking has run. The
        // flags leave out MALLET's built-in list, match case-insensitively and remove words
        // without marking them.
        if (s.exists()) {
            pipeList.add(new TokenSequenceRemoveStopwords(new File(Options.cacheFolder + "/stopwords.txt"), "UTF-8", false, false, false));
            Logger.log("Using StopwordList " + Options.cacheFolder + "/stopwords.txt");
        }
        pipeList.add(new TokenSequence2FeatureSequence());
        InstanceList instances = new InstanceList(new SerialPipes(pipeList));
        // The pattern splits each line into id, URN and text, and the group numbers make
        // CsvIterator take group 3 as data, group 2 as target label and group 1 as instance name.
        instances.addThruPipe(new CsvIterator(br, "(\\w+)\\s+(\\S+)\\s+(.*)",
                3, 2, 1));
        int numTopics = Options.integer("modelCount");
        ParallelTopicModel model = new ParallelTopicModel(numTopics);
        model.addInstances(instances);
        // Thread count, iteration count and topic count come from the options.
        model.setNumThreads(Options.integer("numberOfThreads"));
        model.setNumIterations(Options.integer("iterations"));
        // Ten words per topic are shown during estimation; the files and XML reports below also
        // use 10.
        model.wordsPerTopic = 10;
        try {
            model.estimate();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        // lets make sure we delete all non-valid files
        (new File(Options.cacheFolder + "/doc_topic.txt")).delete();
        (new File(Options.cacheFolder + "/topic_wordweight.txt")).delete();
        (new File(Options.cacheFolder + "/topic_words.txt")).delete();
        (new File(Options.cacheFolder + "/type_topic_counts.txt")).delete();
        (new File(Options.cacheFolder + "/topics.txt")).delete();
        (new File(Options.cacheFolder + "/topicPhrase.txt")).delete();
        // lets write the stuff into files
        try {
            model.printDocumentTopics(new File(Options.cacheFolder + "/doc_topic.txt"));
            model.printTopicWordWeights(new File(Options.cacheFolder + "/topic_wordweight.txt"));
            model.printTopWords(new File(Options.cacheFolder + "/topic_words.txt"), 10, true);
            model.printTypeTopicCounts(new File(Options.cacheFolder + "/type_topic_counts.txt"));
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The XML reports are written to topicPhrase.xml and topics.xml with the top 10 words per
        // topic.
        PrintWriter pw = null;
        PrintWriter tw = null;
        try {
            pw = new PrintWriter(new File(Options.cacheFolder + "/topicPhrase.xml"));
            tw = new PrintWriter(new File(Options.cacheFolder + "/topics.xml"));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        model.topicXMLReport(tw, 10);
        model.topicPhraseXMLReport(pw, 10);
        pw.close();
        tw.close();
        try {
            br.close();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("TopicModel2File finished MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Asks the database to compute the Zipf ranks, then replaces stopwords.txt with
     * zipfStopwordCount stopwords from the database, passed through Normalizer.hashSet2NewLines.
     */
    private void zipfrank() {
        Logger.log("Ranking the Zipf");
        timestamp1 = System.currentTimeMillis();
        db.zipfRank();
        // write a stopwordlist
        File s = new File(Options.cacheFolder + "/stopwords.txt");
        // Creates the cache folder if needed so the writer can open the file.
        s.getParentFile().mkdirs();
        if (s.exists()) {
            // yes, we will make sure there really is no stopwordlist
            s.delete();
        }
        BufferedWriter w;
        try {
            w = new BufferedWriter(new FileWriter(Options.cacheFolder + "/stopwords.txt"));
            w.write(Normalizer.hashSet2NewLines(db.getZipfStopwords(Options.integer("zipfStopwordCount")).toString()));
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("Ranking the Zipf finished MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Registers four distributions from termdocmatrix as named statistics, each sorted ascending:
     * tokens per document, distinct terms per document, documents per term and total occurrences
     * per term.
     */
    private void stats() {
        Logger.log("Stats");
        if (Options.bool("termdocumentmatrix")) {
            // per document
            db.addStat("token_per_doc", "SELECT SUM(number) as sum from termdocmatrix GROUP BY docid ORDER BY sum ASC");
            db.addStat("term_per_doc", "SELECT COUNT(term) as sum from termdocmatrix GROUP BY docid ORDER BY sum ASC ");
            // doc_per_token
            db.addStat("doc_per_token", "SELECT COUNT(docid) as sum from termdocmatrix GROUP BY term ORDER BY sum ASC");
            db.addStat("tokencount", "SELECT SUM(number) as sum from termdocmatrix GROUP BY term ORDER BY sum ASC");
        }
    }

    /**
     * One timed database call reduces the neighbour table into the table named neighbourreduced.
     */
    private void reduceNeighbourtable() {
        Logger.log("Neighboururencetable Reduce");
        timestamp1 = System.currentTimeMillis();
        db.neighbourReduce("neighbourreduced", "neighbour");
        timestamp2 = System.currentTimeMillis();
        Logger.log("Neighboururencetable finished after MS: " + (timestamp2 - timestamp1));
        timestamp1 = timestamp2;
    }

    /**
     * Builds the neighbour tables for each pruning kind that is switched on.
     */
    private void prunedNeighbourTable() {
        if (Options.bool("termpruning")) {
            neighbourreducetermpruning();
        }
        if (Options.bool("documentpruning")) {
            neighbourreducedocpruning();
        }
    }

    /**
     * Runs two timed database steps, pruning and then reduction. The first names the
     * stopword-reduced table that docpruning passes to stopwordsReduce.
     */
    private void neighbourreducedocpruning() {
        // if stopwords have been created
        Logger.log("Neighbour_Docpruning");
        timestamp1 = System.currentTimeMillis();
        db.neighbourPruning("docprunedstopwordsreduced", "neighbourdocpruned");
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));

        Logger.log("Neighbour_Docpruning_Reduce");
        timestamp1 = System.currentTimeMillis();
        db.neighbourReduce("neighbourdocprunedreduced", "neighbourdocpruned");
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));
        timestamp1 = timestamp2;
        Logger.log("Neighbour_Docpruning finished");
    }

    /**
     * Mirrors neighbourreducedocpruning for the term-pruned tables, using the table that
     * termpruning reduces into.
     */
    private void neighbourreducetermpruning() {
        Logger.log("Neighbour_Termpruning");
        timestamp1 = System.currentTimeMillis();
        db.neighbourPruning("termprunedstopwordsreduced", "neighbourtermpruned");
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));
        Logger.log("Neighbour_Termpruning_Reduce");
        timestamp1 = System.currentTimeMillis();
        db.neighbourReduce("neighbourtermprunedreduced", "neighbourtermpruned");
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));
        timestamp1 = timestamp2;
        Logger.log("Neighbour_Termpruning finished");
    }

    /**
     * Prunes the term-document matrix. With stopwords set, it also builds the stopword table and
     * reduces it into termprunedstopwordsreduced for the pruned neighbour step.
     */
    private void termpruning() {
        Logger.log("TermPruning");
        timestamp1 = System.currentTimeMillis();
        db.termPruning();
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));
        if (Options.bool("stopwords")) {
            Logger.log("Stopwords TermPruning");
            timestamp1 = System.currentTimeMillis();
            db.termPruningStopwords();
            timestamp2 = System.currentTimeMillis();
            Logger.log("MS: " + (timestamp2 - timestamp1));
            Logger.log("Reduce");
            timestamp1 = System.currentTimeMillis();
            db.stopwordsReduce("termprunedstopwordsreduced", "termprunedstopwords");
            timestamp2 = System.currentTimeMillis();
            Logger.log("MS: " + (timestamp2 - timestamp1));
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("TermPruning finished after MS: " + (timestamp2 - timestamp1));
    }


    /**
     * Prunes the term-document matrix by document. With stopwords set, it also builds the stopword
     * table and reduces it into docprunedstopwordsreduced.
     */
    private void docpruning() {
        Logger.log("DocPruning");
        timestamp1 = System.currentTimeMillis();
        db.docPruning();
        timestamp2 = System.currentTimeMillis();
        Logger.log("MS: " + (timestamp2 - timestamp1));
        if (Options.bool("stopwords")) {
            // if stopwords have been created
            Logger.log("Stopwords DocPruning");
            timestamp1 = System.currentTimeMillis();
            db.docPruningStopwords();
            timestamp2 = System.currentTimeMillis();
            Logger.log("MS: " + (timestamp2 - timestamp1));
            Logger.log("Reduce");
            timestamp1 = System.currentTimeMillis();
            db.stopwordsReduce("docprunedstopwordsreduced", "docprunedstopwords");
        }
        timestamp2 = System.currentTimeMillis();
        Logger.log("DocPruning finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * A single timed database call adds the term counts that Zipf ranking and caching read.
     */
    private void termcount() {
        Logger.log("Adding termcount");
        timestamp1 = System.currentTimeMillis();
        db.termcount();
        timestamp2 = System.currentTimeMillis();
        Logger.log("Adding termcount finished after MS: " + (timestamp2 - timestamp1));
    }

    /**
     * Turns a CTS URN into a service URL by asking the nsresolver service, after the "urn:cts:"
     * prefix and every colon are removed. Example: "urn:cts:greekLit:" is sent as ?ns=greekLit,
     * and the trimmed response text is used as the URL.
     */
    private String resolveNamespace(String getCapFileName) {
        Website nsw = new Website(Options.getParam("nsresolver") + "?ns=" + getCapFileName.replace("urn:cts:", "").replace(":", "").trim());
        return nsw.getText().trim();
    }

    public IXBENOImport(String ctsUrl) {
        this.ctsUrl = ctsUrl;
        // A URN is accepted in place of a URL and resolved before CTSAccess is created.
        if (this.ctsUrl.startsWith("urn:cts:")) {
            this.ctsUrl = resolveNamespace(this.ctsUrl);
        }
        cts = new CTSAccess(this.ctsUrl);
    }

    /**
     * Fetches passages only when requestNew is set or no passages.csv exists, so later runs can
     * rebuild the database from the cached files. A failed database init is logged and switches
     * usemysql off instead of aborting, so file-based steps such as topic models still run.
     */
    public void doit() {
        Logger.log(Options.string());
        db = new DBAccess();
        new File(Options.cacheFolder).mkdirs();
        // The single | evaluates both sides, and the result matches ||.
        if (Options.bool("requestNew")|!new File(Options.cacheFolder + "/passages.csv").exists() ) {
            requestNew();
        }
        try {
            db.init();
        } catch (SQLException e) {
            Logger.log(e.getMessage());
            usemysql = false;
        } catch (NoDBOrAdminException e) {
            Logger.log(e.getMessage());
            usemysql = false;
        }
        basics();
        advanced();
        if (usemysql) {
            if (Options.bool("optimisemysqltables")) {
                optimise();
            }
            db.end();
        }
        Logger.log("*Finished*");
    }

    /**
     * Logs the database file size before and after optimising so the change is visible.
     */
    private void optimise() {
        Logger.log("Optimize MySQL Tables");
        Logger.log(db.filesize());
        timestamp1 = System.currentTimeMillis();
        db.optimise();
        timestamp2 = System.currentTimeMillis();
        Logger.log(db.filesize());
        Logger.log("MS: " + (timestamp2 - timestamp1));
    }

}
