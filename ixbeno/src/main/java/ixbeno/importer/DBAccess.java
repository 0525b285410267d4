/*
 * Loads an import into the MariaDB/MySQL database of the instance and then derives the pruned,
 * reduced and ranked tables from it. init() or open() must run first, because every other public
 * method returns at once while con is null. Row-adding methods hand their SQL and values to
 * queue(), which keeps one batched PreparedStatement per distinct SQL text and writes all batches
 * through flush() once 5000 rows are pending. Aggregating and indexing methods go through
 * update(), which flushes first so their INSERT ... SELECT statements see every queued row; end()
 * flushes and closes. SQL errors are logged and never rethrown, except from init() and open().
 */
package ixbeno.importer;

import ixbeno.tools.Logger;
import ixbeno.tools.Options;

import de.galridor.asv.ixbeno.exceptions.NoDBOrAdminException;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

/**
 * Writes the import into the MariaDB/MySQL database named by the option instance_name.
 * The add* methods queue rows for the current document (IXBENOImport.docid) in batches;
 * without an open connection they and flush() do nothing.
 */
public class DBAccess {
    public int termid;
    private Connection con;
    /**
     * The key is the exact SQL text, so all calls of one add method share a statement. Insertion
     * order makes flush() run batches in the order their statements first appeared, for example
     * documents before termdocmatrix.
     */
    private final LinkedHashMap<String, PreparedStatement> batches = new LinkedHashMap<>();
    /**
     * Counts rows added across all batches together since the last flush, not per statement, and
     * flush() resets it.
     */
    private int queued = 0;
    /**
     * When queued reaches this value, queue() flushes, so no more than 5000 rows wait in memory
     * across all statements.
     */
    private static final int BATCHSIZE = 5000;
    /**
     * With utf8mb4_bin, GROUP BY, IN and = compare bytes exactly, so "Haus" and "haus" stay two
     * terms in termcount and zipfrank.
     */
    private static final String BIN = " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COLLATE=utf8mb4_bin";

    /**
     * Each entry is a table name and its column list. Both init() and optimise() walk this array
     * in order. Tables with KEY clauses are indexed at creation; the rest get their indexes later
     * from indexes() or topicmodelindexes().
     */
    private static final String[][] TABLES = {
            {"documents", "docid INT PRIMARY KEY, urn VARCHAR(255), title TEXT, author TEXT, date VARCHAR(32)"},
            {"termdocmatrix", "docid INT, term VARCHAR(255), number INT"},
            {"neighbour", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255)"},
            {"neighbourreduced", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255), c INT, KEY(docid), KEY(lefttoken), KEY(righttoken)"},
            {"neighbourtermpruned", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255)"},
            {"neighbourdocpruned", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255)"},
            {"neighbourtermprunedreduced", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255), c INT, KEY(docid), KEY(lefttoken), KEY(righttoken)"},
            {"neighbourdocprunedreduced", "docid INT, lefttoken VARCHAR(255), righttoken VARCHAR(255), c INT, KEY(docid), KEY(lefttoken), KEY(righttoken)"},
            {"ngram", "docid INT, gram VARCHAR(255), n INT"},
            {"ngramreduced", "docid INT, gram VARCHAR(255), n INT, c INT, KEY(docid), KEY(gram), KEY(n)"},
            {"tokenlengthpassage", "urn VARCHAR(255), passage MEDIUMTEXT"},
            {"fulltextindexmysql", "urn VARCHAR(255), passage MEDIUMTEXT, KEY(urn), FULLTEXT(passage)"},
            {"termcount", "term VARCHAR(255), c INT, doccount INT, KEY(term)"},
            {"termpruned", "docid INT, term VARCHAR(255), number INT, KEY(docid), KEY(term)"},
            {"docpruned", "docid INT, term VARCHAR(255), number INT, KEY(docid), KEY(term)"},
            {"termprunedstopwords", "docid INT, term VARCHAR(255), number INT"},
            {"docprunedstopwords", "docid INT, term VARCHAR(255), number INT"},
            {"termprunedstopwordsreduced", "term VARCHAR(255), c INT, KEY(term)"},
            {"docprunedstopwordsreduced", "term VARCHAR(255), c INT, KEY(term)"},
            {"zipfrank", "rank INT, term VARCHAR(255), c INT, KEY(rank), KEY(term)"},
            {"topicwordweight", "topic INT, term VARCHAR(255), weight DOUBLE"},
            {"topicdocprop", "topic INT, urn VARCHAR(255), prop DOUBLE"},
            {"textreuse", "source VARCHAR(255), target VARCHAR(255), passage TEXT, KEY(source), KEY(target)"},
            {"stats", "name VARCHAR(64), value DOUBLE, KEY(name)"}};

    /**
     * Connects to the database instance_name, creating it with the admin account when it is
     * missing, and drops and creates every table empty.
     */
    public void init() throws SQLException, NoDBOrAdminException {
        String db = Options.getParam("instance_name");
        try {
            // First attempt uses the ordinary user; only the two error codes below lead to the
            // admin path.
            open();
        } catch (SQLException e) {
            // 1049: unknown database, 1044: no access to it (MySQL reports this for missing ones too)
            if (e.getErrorCode() != 1049 && e.getErrorCode() != 1044) {
                // Any other failure, such as a wrong password or an unreachable host, reaches the
                // caller unchanged.
                throw e;
            }
            String admin = Options.getParam("mysqladmin");
            if (admin == null || admin.isEmpty()) {
                // Without an admin account a missing database cannot be created, so the caller
                // gets this exception instead of the SQLException.
                throw new NoDBOrAdminException();
            }
            // An empty database name makes the URL end in "/", so the connection reaches the
            // server without selecting the database that does not exist yet. The admin connection
            // is closed before reconnecting.
            try (Connection a = connect("", admin, Options.getParam("mysqladminpassword"));
                 Statement s = a.createStatement()) {
                // If code 1044 meant the database exists but the user lacks access, IF NOT EXISTS
                // makes this a no-op and the open() below fails again.
                s.executeUpdate("CREATE DATABASE IF NOT EXISTS `" + db + "` CHARACTER SET utf8mb4 COLLATE utf8mb4_bin");
            }
            Logger.log("Created database " + db);
            // This second open() is outside the try, so its SQLException propagates from init().
            open();
        }
        try (Statement s = con.createStatement()) {
            for (String[] t : TABLES) {
                // Dropping first means a rerun of init() discards every earlier import of this
                // instance.
                s.executeUpdate("DROP TABLE IF EXISTS " + t[0]);
                // the MySQL fulltext index compares case-insensitively; every other table compares exactly
                String charset = t[0].equals("fulltextindexmysql") ? " ENGINE=InnoDB DEFAULT CHARSET=utf8mb4" : BIN;
                // For example: CREATE TABLE stats (name VARCHAR(64), value DOUBLE, KEY(name))
                // followed by the BIN suffix.
                s.executeUpdate("CREATE TABLE " + t[0] + " (" + t[1] + ")" + charset);
            }
        }
    }

    /**
     * Connects to the database instance_name as it is, tables and rows kept.
     */
    public void open() throws SQLException {
        // Unlike init(), this creates and drops nothing. It suits later steps that only aggregate
        // or read existing tables.
        con = connect(Options.getParam("instance_name"), Options.getParam("mysqluser"), Options.getParam("mysqlpassword"));
    }

    private Connection connect(String db, String user, String password) throws SQLException {
        Properties p = new Properties();
        // Properties is a Hashtable and rejects null values, so missing options become empty
        // strings.
        p.setProperty("user", user == null ? "" : user);
        p.setProperty("password", password == null ? "" : password);
        // The MariaDB driver reads this value in milliseconds, so an unreachable host fails after
        // about three seconds.
        p.setProperty("connectTimeout", "3000");
        return DriverManager.getConnection("jdbc:mariadb://" + Options.getParam("mysqlhost") + ":"
                + Options.getParam("mysqlport") + "/" + db, p);
    }

    /**
     * Runs the queued rows and closes the connection; a second call does nothing.
     */
    public void end() {
        // end() sets con to null below, which is what makes a second call return here.
        if (con == null) {
            return;
        }
        // Pending rows are written before their statements and the connection are closed.
        flush();
        try {
            for (PreparedStatement ps : batches.values()) {
                ps.close();
            }
            // An exception from any close() skips the closes after it and is only logged. The two
            // resets below run either way.
            con.close();
        } catch (SQLException e) {
            log(e);
        }
        // The statements belong to the closed connection. Clearing them makes queue() prepare
        // fresh ones after a later open().
        batches.clear();
        con = null;
    }

    /**
     * Runs the queued rows of every batch.
     */
    public void flush() {
        if (con == null) {
            return;
        }
        // A failing batch is logged and the remaining batches still run. queued is reset either
        // way.
        for (PreparedStatement ps : batches.values()) {
            try {
                ps.executeBatch();
            } catch (SQLException e) {
                log(e);
            }
        }
        queued = 0;
    }

    /**
     * The values bind positionally and must match the number of ? marks in sql. A row whose
     * binding fails is logged and skipped.
     */
    private void queue(String sql, Object... values) {
        if (con == null) {
            return;
        }
        try {
            PreparedStatement ps = batches.get(sql);
            if (ps == null) {
                ps = con.prepareStatement(sql);
                batches.put(sql, ps);
            }
            for (int i = 0; i < values.length; i++) {
                // setObject derives the SQL type from the Java type: Integer, String or Double
                // here.
                ps.setObject(i + 1, values[i]);
            }
            ps.addBatch();
        } catch (SQLException e) {
            log(e);
        }
        // The counter also advances when binding failed, so such rows bring the next flush
        // forward.
        if (++queued >= BATCHSIZE) {
            flush();
        }
    }

    private void update(String sql, Object... values) {
        if (con == null) {
            return;
        }
        // Without this flush, an INSERT ... SELECT could miss rows still waiting in a batch, such
        // as the last addDataSet rows before termcount().
        flush();
        try (PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            log(e);
        }
    }

    /**
     * The message goes to Logger and the stack trace to standard error. The caller continues.
     */
    private void log(SQLException e) {
        Logger.log("ERROR: " + e.getMessage());
        e.printStackTrace();
    }

    /**
     * meta is "title\tauthor\tdate".
     */
    public void addDoc(String urn, String meta) {
        // Two extra tabs guarantee at least three fields, and the -1 limit keeps trailing empty
        // strings. "T" becomes "T\t\t", giving title T with empty author and date; "T\tA\tD"
        // yields five fields, of which the first three are used.
        String[] m = (meta + "\t\t").split("\t", -1);
        // IXBENOImport.docid is read at each call, so it must already hold the current document's
        // id before its rows are added.
        queue("INSERT INTO documents (docid, urn, title, author, date) VALUES (?,?,?,?,?)",
                IXBENOImport.docid, urn, m[0], m[1], m[2]);
    }

    public void addDataSet(String term, int count) {
        queue("INSERT INTO termdocmatrix (docid, term, number) VALUES (?,?,?)", IXBENOImport.docid, term, count);
    }

    public void addNeighbour(String left, String right) {
        queue("INSERT INTO neighbour (docid, lefttoken, righttoken) VALUES (?,?,?)", IXBENOImport.docid, left, right);
    }

    public void addNGram(String gram, int n) {
        queue("INSERT INTO ngram (docid, gram, n) VALUES (?,?,?)", IXBENOImport.docid, gram, n);
    }

    /**
     * Keyed by urn, not by the current docid.
     */
    public void addTokenLengthPassage(String urn, String signature) {
        queue("INSERT INTO tokenlengthpassage (urn, passage) VALUES (?,?)", urn, signature);
    }

    public void addFulltextMySQL(String urn, String text) {
        queue("INSERT INTO fulltextindexmysql (urn, passage) VALUES (?,?)", urn, text);
    }

    /**
     * Topic rows are independent of IXBENOImport.docid.
     */
    public void insertTopicWordWeight(int topic, String term, double weight) {
        queue("INSERT INTO topicwordweight (topic, term, weight) VALUES (?,?,?)", topic, term, weight);
    }

    public void insertTopicDocProp(int topic, String urn, double prop) {
        queue("INSERT INTO topicdocprop (topic, urn, prop) VALUES (?,?,?)", topic, urn, prop);
    }

    /**
     * One row per target.
     */
    public void addTextReuse(String source, ArrayList<String> targets, String passage) {
        for (String target : targets) {
            queue("INSERT INTO textreuse (source, target, passage) VALUES (?,?,?)", source, target, passage);
        }
        // This flush writes every pending batch, not only textreuse. With an empty targets list it
        // still runs.
        flush();
    }

    /**
     * Indexes of the basic tables, made once they are filled.
     */
    public void indexes() {
        // Each update() flushes and then creates one index. A failure such as an existing index
        // name on a second call is logged, and the remaining indexes are still created.
        update("CREATE INDEX documents_urn ON documents (urn)");
        update("CREATE INDEX termdocmatrix_docid ON termdocmatrix (docid)");
        update("CREATE INDEX termdocmatrix_term ON termdocmatrix (term)");
        update("CREATE INDEX neighbour_docid ON neighbour (docid)");
        update("CREATE INDEX neighbour_lefttoken ON neighbour (lefttoken)");
        update("CREATE INDEX neighbour_righttoken ON neighbour (righttoken)");
        update("CREATE INDEX ngram_docid ON ngram (docid)");
        update("CREATE INDEX ngram_gram ON ngram (gram)");
        update("CREATE INDEX tokenlengthpassage_urn ON tokenlengthpassage (urn)");
    }

    public void topicmodelindexes() {
        update("CREATE INDEX topicwordweight_topic ON topicwordweight (topic)");
        update("CREATE INDEX topicwordweight_term ON topicwordweight (term)");
        update("CREATE INDEX topicdocprop_topic ON topicdocprop (topic)");
        update("CREATE INDEX topicdocprop_urn ON topicdocprop (urn)");
    }

    public void termcount() {
        // A term with number 3 in document 1 and 2 in document 2 gets c 5 and doccount 2.
        // zipfRank() reads this table, so this must run first.
        update("INSERT INTO termcount (term, c, doccount) SELECT term, SUM(number), COUNT(DISTINCT docid) FROM termdocmatrix GROUP BY term");
    }

    /*
     * term pruning rule: a term is pruned when its corpus count c * 20 >= the total of all counts
     * (>= 5 % of all tokens)
     */
    private String termPruned() {
        // With 1000 tokens in total, a term counted 50 times gives 50 * 20 = 1000 >= 1000 and is
        // pruned; at 49 times it is kept.
        return "SELECT term FROM termdocmatrix GROUP BY term HAVING SUM(number) * 20 >= (SELECT SUM(number) FROM termdocmatrix)";
    }

    /*
     * document pruning rule: a term is pruned when its doccount * 2 > the number of documents
     * (in more than half the documents)
     */
    private String docPruned() {
        // With 10 documents, a term in 6 gives 12 > 10 and is pruned; a term in 5 gives 10, which
        // is not greater, so it is kept.
        return "SELECT term FROM termdocmatrix GROUP BY term HAVING COUNT(DISTINCT docid) * 2 > (SELECT COUNT(*) FROM documents)";
    }

    /**
     * termdocmatrix less the term-pruned terms.
     */
    public void termPruning() {
        update("INSERT INTO termpruned (docid, term, number) SELECT docid, term, number FROM termdocmatrix WHERE term NOT IN (" + termPruned() + ")");
    }

    /**
     * termdocmatrix less the doc-pruned terms.
     */
    public void docPruning() {
        update("INSERT INTO docpruned (docid, term, number) SELECT docid, term, number FROM termdocmatrix WHERE term NOT IN (" + docPruned() + ")");
    }

    /**
     * The termdocmatrix rows that term pruning removes.
     */
    public void termPruningStopwords() {
        // Same subquery as termPruning() with IN instead of NOT IN, so the two tables split
        // termdocmatrix by the same rule.
        update("INSERT INTO termprunedstopwords (docid, term, number) SELECT docid, term, number FROM termdocmatrix WHERE term IN (" + termPruned() + ")");
    }

    /**
     * The termdocmatrix rows that document pruning removes.
     */
    public void docPruningStopwords() {
        update("INSERT INTO docprunedstopwords (docid, term, number) SELECT docid, term, number FROM termdocmatrix WHERE term IN (" + docPruned() + ")");
    }

    /**
     * target(term, c) = source grouped per term with c = SUM(number).
     */
    public void stopwordsReduce(String target, String source) {
        // Both names are put into the SQL as table names, for example target
        // termprunedstopwordsreduced and source termprunedstopwords. The target needs columns term
        // and c.
        update("INSERT INTO " + target + " (term, c) SELECT term, SUM(number) FROM " + source + " GROUP BY term");
    }

    /**
     * Ranks termcount by c descending, ties by term, from rank 1.
     */
    public void zipfRank() {
        // ROW_NUMBER gives every term its own rank even when counts tie. Counts a 7, b 7, c 3 give
        // a rank 1, b rank 2, c rank 3.
        update("INSERT INTO zipfrank (rank, term, c) SELECT ROW_NUMBER() OVER (ORDER BY c DESC, term ASC), term, c FROM termcount");
    }

    /**
     * The n top-ranked terms of zipfrank.
     */
    public ArrayList<String> getZipfStopwords(int n) {
        ArrayList<String> terms = new ArrayList<>();
        if (con == null) {
            return terms;
        }
        try (PreparedStatement ps = con.prepareStatement("SELECT term FROM zipfrank ORDER BY rank LIMIT ?")) {
            // A negative n is clamped to 0, which returns an empty list rather than a SQL error.
            ps.setInt(1, Math.max(n, 0));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                terms.add(rs.getString(1));
            }
        } catch (SQLException e) {
            log(e);
        }
        return terms;
    }

    /**
     * target = source grouped per (docid, lefttoken, righttoken), c = number of pairs.
     */
    public void neighbourReduce(String target, String source) {
        // If the pair (a, b) occurs twice in document 1, it becomes one row with c = 2. Pairs are
        // never merged across documents.
        update("INSERT INTO " + target + " (docid, lefttoken, righttoken, c) SELECT docid, lefttoken, righttoken, COUNT(*) FROM "
                + source + " GROUP BY docid, lefttoken, righttoken");
    }

    /**
     * The neighbour rows where neither token is a term of stopwordTable.
     */
    public void neighbourPruning(String stopwordTable, String target) {
        // A row is dropped when either token appears in the stopword table's term column.
        update("INSERT INTO " + target + " (docid, lefttoken, righttoken) SELECT docid, lefttoken, righttoken FROM neighbour"
                + " WHERE lefttoken NOT IN (SELECT term FROM " + stopwordTable + ")"
                + " AND righttoken NOT IN (SELECT term FROM " + stopwordTable + ")");
    }

    /**
     * The n-grams of degree n grouped per (docid, gram), c = occurrences.
     */
    public void ngramreduce(int n) {
        // Rows are only added, never replaced, so calling this twice with the same n duplicates
        // that degree in ngramreduced.
        update("INSERT INTO ngramreduced (docid, gram, n, c) SELECT docid, gram, n, COUNT(*) FROM ngram WHERE n = ? GROUP BY docid, gram, n", n);
    }

    /**
     * Writes the first columns of each row of query tab-separated, one row a line, into file.
     */
    public void cache(String query, String file, int columns) {
        if (con == null) {
            return;
        }
        // FileWriter replaces any existing file. Both resources are closed when the block ends,
        // whether or not an error occurred.
        try (Statement s = con.createStatement(); BufferedWriter w = new BufferedWriter(new FileWriter(file))) {
            ResultSet rs = s.executeQuery(query);
            while (rs.next()) {
                for (int i = 1; i <= columns; i++) {
                    // An SQL NULL is written as the text "null" through string concatenation. A
                    // columns value larger than the result's column count throws, and the file
                    // keeps the lines written so far.
                    w.write((i > 1 ? "\t" : "") + rs.getString(i));
                }
                w.write(System.lineSeparator());
            }
        } catch (SQLException e) {
            log(e);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores each row's first column of query as a value of stat name.
     */
    public void addStat(String name, String query) {
        if (con == null) {
            return;
        }
        try (Statement s = con.createStatement()) {
            ResultSet rs = s.executeQuery(query);
            while (rs.next()) {
                // getDouble gives 0 for SQL NULL. A query returning three rows stores three values
                // under the same name.
                queue("INSERT INTO stats (name, value) VALUES (?,?)", name, rs.getDouble(1));
            }
        } catch (SQLException e) {
            log(e);
        }
        // Writes the stats rows before returning, so callers can read them at once.
        flush();
    }

    /**
     * The data and index size of each table of the database and their total.
     */
    public String filesize() {
        if (con == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        long total = 0;
        // data_length + index_length is the storage size information_schema reports for each table
        // of this schema.
        try (PreparedStatement ps = con.prepareStatement("SELECT table_name, data_length + index_length FROM information_schema.tables"
                + " WHERE table_schema = ? ORDER BY table_name")) {
            ps.setString(1, Options.getParam("instance_name"));
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                total += rs.getLong(2);
                sb.append(rs.getString(1)).append(": ").append(rs.getLong(2)).append(" bytes").append(System.lineSeparator());
            }
        } catch (SQLException e) {
            log(e);
        }
        // The total line is appended even when the query failed, and then reads 0 bytes.
        return sb.append("Size of database ").append(Options.getParam("instance_name")).append(": ").append(total).append(" bytes").toString();
    }

    public void optimise() {
        if (con == null) {
            return;
        }
        // Pending rows are written before the tables are rebuilt. OPTIMIZE TABLE returns a result
        // set, hence execute() instead of executeUpdate(); the first failure stops the loop.
        flush();
        try (Statement s = con.createStatement()) {
            for (String[] t : TABLES) {
                s.execute("OPTIMIZE TABLE " + t[0]);
            }
        } catch (SQLException e) {
            log(e);
        }
    }
}
