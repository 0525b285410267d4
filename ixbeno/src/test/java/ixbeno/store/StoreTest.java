/*
 * Checks the query methods of the SQL store tm, and of the plain, file and Lucene stores, against
 * a single import of the sample corpus made before any test runs. reset runs before and after each
 * test and restores the options, exact matching, the empty filter and no pruning, so settings one
 * test changes do not reach the next. Expected values are counts in that corpus: six documents,
 * 631 tokens and three topics.
 */
package ixbeno.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixbeno.importer.IXBENOImport;
import ixbeno.importer.ImporterMain;
import ixbeno.tools.Options;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stores on an import of the sample corpus (stubs/corpus, served by stubs/CtsServer.java on port 8090).
 */
public class StoreTest
{
	static final String D = "urn:cts:dta:dahlmann.politik1835.de.norm:";
	static final String W = "urn:cts:dta:ward.markets1851.en.norm:";
	static final String F = "urn:cts:dta:fenwick.trade1851.en.norm:";
	/**
	 * A URN that names no imported document; queries on it must give empty lists or zero rather
	 * than errors.
	 */
	static final String NONE = "urn:cts:dta:unknown:";
	static IXBENOStore_SQL tm;

	@BeforeClass
	public static void importCorpus()
	{
		// Set before the import; the tests below expect D to be stored with docid 0, and W and F
		// with docids 4 and 5.
		IXBENOImport.docid = -1;
		IXBENOImport.usemysql = true;
		ImporterMain.main(new String[0]);
		tm = new IXBENOStore_SQL();
	}

	@AfterClass
	public static void close()
	{
		tm.close();
		tm.close();
	}

	@Before
	@After
	public void reset()
	{
		Options.init();
		tm.exact(true);
		tm.setFilter("");
		tm.setPruningMethod(tm.NOPRUNING);
	}

	private static List<String> list(String... s)
	{
		return Arrays.asList(s);
	}

	@Test
	public void storeMainPrintsTheDocumentsWith3GramsStartingWithThe()
	{
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b));
		try {
			StoreMain.main(new String[0]);
		}
		finally {
			System.setOut(out);
		}
		// "The law of" four times in Dahlmann, "the price of" three times in Ward
		assertTrue(b.toString().startsWith("[" + D + "\tthe_law_of\t4, " + W + "\tthe_price_of\t3, "));
		// With both flags set, each row is URN, n-gram and count split by tabs, and the 10 caps
		// the number of rows.
		ArrayList<String> rows = tm.getDocByNGrams(3, "the", true, true, 10, -1);
		assertEquals(10, rows.size());
		for (String r : rows) assertTrue(r, r.split("\t")[1].startsWith("the_"));
		assertEquals(6, tm.getDocByNGrams(3, "the", false, false, 10, -1).size());
		assertEquals(list(W, F), tm.getDocByNGrams(3, "the price", false, false, 10, -1));
	}

	@Test
	public void urnsDocidsAndCounts()
	{
		assertEquals(D, tm.getAnyURN());
		// A tab and count after the docid are ignored, so 0 resolves to D and 5 to F, in input
		// order.
		assertEquals(list(D, F), tm.getDocUrns(new ArrayList<String>(list("0", "5\t2"))));
		assertEquals(6, tm.getDocList().size());
		assertEquals(6, tm.getDocCount());
		assertEquals(2, tm.getDocCount("grain"));
		assertEquals(0, tm.getDocCount("nothing"));
		// the six passages hold 631 tokens; "grain" four times in Ward, twice in Fenwick
		assertEquals(631, tm.getTermCount());
		assertEquals(6, tm.getTermCount("grain"));
		assertEquals(6, tm.getTermCount(D, "state"));
		assertEquals(0, tm.getTermCount(NONE, "state"));
		// With the second argument true, each row is docid, tab, count, and the capitalised Grain
		// still matches: docid 4 holds it four times and docid 5 twice.
		assertEquals(list("4\t4", "5\t2"), tm.getDocList("Grain", true));
		assertEquals(list("4", "5"), tm.getDocList("grain, wool"));
		assertTrue(tm.getDocList("").isEmpty());
		// Sorted by count, highest first; harbour and their tie at 3 and come in alphabetical
		// order.
		assertEquals(list("the\t16", "and\t8", "of\t6", "harbour\t3", "their\t3"), tm.getTermCountList(F, true).subList(0, 5));
		ArrayList<String> byTerm = tm.getTermCountList(F, false);
		ArrayList<String> sorted = new ArrayList<String>(byTerm);
		sorted.sort(null);
		assertEquals(sorted, byTerm);
		assertTrue(tm.getTermCountList(NONE, true).isEmpty());
		assertEquals(list("the\t129", "of\t50"), tm.getTokens(2));
		assertEquals(list("the", "and"), tm.getTypes(F, 2));
	}

	@Test
	public void metaAndTimelineAccumulate() throws Exception
	{
		// The map is keyed by the first listed column; each value is the date column, then the
		// other listed columns in order, as in date, docid, URN.
		assertEquals("1835-03-14\t0\t" + D, tm.getMeta("docid,date,urn", "date", "0").get("0"));
		assertEquals("1851-10-12\t" + F + "\tFenwick, Mary", tm.getMeta("urn,date,author", "date", "0").get(F));
		// "state": 6, 6 (1835), 3, 2 (1848), 1, 2 (1851)
		ArrayList<String> state = tm.getDocList("state", true);
		assertEquals("1835-03-14\t0\t6", tm.getTimeline("docid,date,urn", state).get("0"));
		// Grouped by year, a value is the year, the group's last docid and its summed count as a
		// double: 1835 gives docid 1 and 6 + 6 = 12, 1848 gives docid 3 and 3 + 2 = 5.
		assertEquals("[1835\t1\t12.0, 1848\t3\t5.0, 1851\t5\t3.0]", tm.getTimeline("docid,date,urn", state, "yyyy").values().toString());
		// one document a month: no group takes the next one's row, the last is not counted twice
		assertEquals("{0=1835-03\t0\t6.0, 1=1835-09\t1\t6.0, 2=1848-04\t2\t3.0, 3=1848-11\t3\t2.0, 4=1851-06\t4\t1.0, 5=1851-10\t5\t2.0}",
				tm.getTimeline("docid,date,urn", state, "yyyy-MM").toString());
		// a document without a date forms a group "0" of its own
		try (Connection c = DriverManager.getConnection("jdbc:mariadb://" + Options.getParam("mysqlhost") + ":" + Options.getParam("mysqlport")
				+ "/" + Options.getParam("instance_name"), Options.getParam("mysqluser"), Options.getParam("mysqlpassword"));
				Statement s = c.createStatement()) {
			// Adds an undated row straight into the documents table, which must group under 0 with
			// count 0.0 and come first.
			s.executeUpdate("INSERT INTO documents (docid, urn) VALUES (6, 'urn:cts:x:undated:')");
			try {
				assertEquals("[0\t6\t0.0, 1835\t1\t12.0, 1848\t3\t5.0, 1851\t5\t3.0]", tm.getTimeline("docid,date,urn", state, "yyyy").values().toString());
			}
			finally {
				// Removed in finally so the extra document cannot change the document counts other
				// tests expect, even when the assertion fails.
				s.executeUpdate("DELETE FROM documents WHERE docid = 6");
			}
		}
	}

	@Test
	public void stopwords()
	{
		// term pruning: the 3 terms with at least 5 % of the 631 tokens
		assertEquals(new HashSet<String>(list("the", "of", "and")), tm.stopwordlist());
		assertEquals(3, tm.stopwordlistcount());
		assertEquals(3, tm.stopwordlistcount(D));
		assertEquals(0, tm.stopwordlistcount(NONE));
		// Matching ignores case and the results are sets, so The and the collapse into one removed
		// word; getStopwords returns the other side of the split.
		assertEquals(new HashSet<String>(list("law", "harbour")), tm.removeStopwords("The law of the harbour"));
		assertEquals(new HashSet<String>(list("the", "of")), tm.getStopwords("The law of the harbour"));
		// document pruning: terms of more than three documents
		tm.setPruningMethod(tm.DOCPRUNING);
		assertTrue(tm.stopwordlist().contains("every"));
		assertFalse(tm.stopwordlist().contains("constitution"));
	}

	@Test
	public void neighbours()
	{
		// Right neighbours with counts, highest first, ties in alphabetical order, cut to three.
		assertEquals(list("of\t6", "is\t2", "must\t2"), tm.getKook("state", false, true, 3));
		assertEquals(list("the\t19", "a\t1"), tm.getKook("state", true, true, 5));
		assertEquals(list("the"), tm.getKook("state", D, true, false, 5));
		assertTrue(tm.getKook("state", NONE, true, false, 5).isEmpty());
		assertFalse(tm.getKook("the", true, false, 100).contains(""));
		tm.setFilter("us");
		// The filter keeps only neighbours containing us, so of and is drop out and must remains.
		assertEquals(list("must\t2"), tm.getKook("state", false, true, 5));
		// as a regular expression "state" also finds "the estates" (twice in Dahlmann)
		tm.setFilter("");
		tm.exact(false);
		// With max 2 the rows are cut to two: the 19 exact left neighbours plus the two before
		// estates make 21.
		assertEquals(list("the\t21", "a\t1"), tm.getKook("state", true, true, 2));
		assertEquals(list("the\t19", "a\t1"), tm.getKook("^state$", true, true, 5));
	}

	@Test
	public void zipfRanks()
	{
		// Rank r is returned for min <= r < max, counting from 1: 0 to 4 gives ranks 1 to 3, and 4
		// to 7 on F gives ranks 4 to 6.
		assertEquals(list("1\tthe\t129", "2\tof\t50", "3\tand\t39"), tm.getZipf(true, true, 0, 4));
		assertEquals(list("state", "people"), tm.getZipf(false, false, 4, 6));
		assertEquals(list("4\tharbour\t3", "5\ttheir\t3", "6\ttrade\t3"), tm.getZipf(F, true, true, 4, 7));
		assertTrue(tm.getZipf(NONE, true, true, 0, 7).isEmpty());
	}

	@Test
	public void topics()
	{
		// the model is random: only its shape is known
		assertEquals(list("0", "1", "2"), tm.getTopics());
		assertEquals(6, tm.getDocumentsForPopability(0).size());
		// No probability exceeds 1, so a threshold of 1.01 selects nothing, while 0 selects every
		// document.
		assertTrue(tm.getDocumentsForPopability(1.01).isEmpty());
		assertTrue(tm.getTopicsForUrn(NONE).isEmpty());
		TreeMap<Integer, ArrayList<String>> tokens = tm.getTopicsAndTokens(3, false);
		assertEquals("[0, 1, 2]", tokens.keySet().toString());
		for (int t = 0; t < 3; t++) {
			assertEquals(tokens.get(t), tm.getTokensForTopicWithRank(t, 3, false));
			assertTrue(tm.getTokensForTopicWithRank(t, 1, true).get(0).matches("\\w+ \\(\\d+\\.\\d+\\)"));
			double last = 1;
			for (String row : tm.getDocumentsForTopic(t, true)) {
				String[] f = row.split("\t");
				double p = Double.parseDouble(f[1]);
				// Rows are URN and probability, at or above 0.05 and never rising from one row to
				// the next.
				assertTrue(p >= 0.05 && p <= last);
				last = p;
				assertTrue(tm.getTopicsForUrnAndPropability(f[0], p).contains(t + ""));
				assertEquals(p >= 0.5, tm.getDocumentsForTopicAndPropability(t, 0.5, false).contains(f[0]));
			}
		}
	}

	@Test
	public void nGrams()
	{
		assertEquals(list("of_the\t7", "the_state\t6", "the_law\t5"), tm.getNGramsByDocument(2, D, true, 3, -1));
		// Passing 1 instead of -1 as the last argument leaves out the first row, of_the, and
		// returns the next two.
		assertEquals(list("the_state", "the_law"), tm.getNGramsByDocument(2, D, false, 2, 1));
		assertTrue(tm.getNGramsByDocument(2, NONE, true, 3, -1).isEmpty());
		assertEquals(list("law_of\t12"), tm.getNGramsByToken(2, "law", true, 1, -1));
		assertTrue(tm.getNGramsByToken(2, "", true, 10, -1).isEmpty());
		// Corpus-wide 3-grams; law_of_the and of_the_state tie at 10 and come in alphabetical
		// order.
		assertEquals(list("the_law_of\t11", "law_of_the\t10", "of_the_state\t10"), tm.getNGrams(3, true, 3, -1));
	}

	@Test
	public void candidateSearches()
	{
		// F holds all three terms and W two of them, so a minimum of 2 keeps both and a minimum of
		// 3 keeps only F.
		assertEquals(list(F, W), tm.searchCandidatesTable("grain,harbour,wool", 2));
		assertEquals(list(F), tm.searchCandidatesTable("grain,harbour,wool", 3));
		assertEquals(list(F), tm.searchCandidatesTable("The harbour fills with ships in the spring, and the merchants count their grain"));
		assertEquals(list(F), tm.searchCandidatesMySQL("harbour merchants"));
		assertEquals(list(F), tm.searchCandidatesMySQLTokenLengthPassage("The harbour fills with ships"));
		assertEquals(list(F), tm.searchCandidatesPruning("the harbour fills with ships", 1));
		tm.setPruningMethod(tm.TERMPRUNING);
		assertEquals(list(F, W), tm.searchCandidatesPruning("grain, wool, harbour", 1));
		assertTrue(tm.getPassage(F, "mysqlfulltext").startsWith("the harbour fills with ships"));
		// The tokenlength form lists word lengths between commas: The harbour fills with ships
		// gives 3,7,5,4,5; an unknown URN gives the empty string.
		assertTrue(tm.getPassage(F, "tokenlength").startsWith(",3,7,5,4,5,"));
		assertEquals("", tm.getPassage(NONE, "tokenlength"));
	}

	@Test
	public void baseStore()
	{
		IXBENOStore store = new IXBENOStore();
		assertEquals(2, store.calculateDifference("the state and the law", "state law"));
		assertEquals(new HashSet<String>(list(F)), store.searchCandidates("The harbour fills with ships in the spring", 0.5f));
		String cache = Options.cacheFolder;
		String lucene = Options.luceneFolder;
		String name = Options.getParam("instance_name");
		// Each call appends its name to the cache and Lucene folders and to the instance name, so
		// two calls nest as /a/b and _a_b.
		store.setSubInstance("a");
		store.setSubInstance("b");
		assertEquals(cache + "/a/b", Options.cacheFolder);
		assertEquals(lucene + "/a/b", Options.luceneFolder);
		assertEquals(name + "_a_b", Options.getParam("instance_name"));
	}

	@Test
	public void fileStoreReadsTheCacheOfACachingImport()
	{
		// The caching import runs under its own instance name and folders, apart from the data tm
		// reads.
		String folder = Options.workingDir + "/cache_ixbeno_files";
		Options.set("instance_name", "ixbeno_files");
		Options.cacheFolder = folder;
		Options.luceneFolder = Options.workingDir + "/luceneindex_ixbeno_files";
		Options.set("caching", "true");
		Options.set("topicmodels", "false");
		IXBENOImport.docid = -1;
		new IXBENOImport(Options.getParam("cts")).doit();
		IXBENOStore_Files files = new IXBENOStore_Files();
		Options.cacheFolder = folder;
		// the file store's maximum rank is inclusive, the database's exclusive
		assertEquals(tm.getZipf(true, true, 2, 5), files.getZipf(true, true, 2, 4));
		assertEquals(list("the"), files.getZipf(false, false, 0, 1));
		// 1000 exceeds the number of distinct terms in 631 tokens, so both sides hold the full
		// vocabulary.
		assertEquals(new HashSet<String>(tm.getTypes(1000)), new HashSet<String>(files.getTypes()));
		assertEquals(new HashSet<String>(tm.getTokens(1000)), new HashSet<String>(files.getTokens(0)));
	}

	@Test
	public void luceneThresholds()
	{
		IXBENOStore_Lucene lucene = new IXBENOStore_Lucene();
		// six distinct terms: the, and, of in every document; Ward has grain and market, Fenwick all six
		String text = "The harbour and the market of grain";
		assertEquals(6, lucene.searchCandidates(text, 0.1f).size());
		// Of the six query terms W holds five, 5/6 ≈ 0.83, and the other four documents three,
		// 0.5, so 0.75 keeps F and W, and 1 keeps only F.
		assertEquals(new HashSet<String>(list(F, W)), new HashSet<String>(lucene.searchCandidates(text, 0.75f)));
		assertEquals(list(F), lucene.searchCandidates(text, 1f));
		assertTrue(lucene.searchCandidates("", 0.5f).isEmpty());
		// A search on an index folder that does not exist gives no results and does not create the
		// folder.
		Options.luceneFolder = Options.workingDir + "/luceneindex_none";
		assertTrue(lucene.searchCandidates(text, 0.1f).isEmpty());
		assertFalse(new File(Options.luceneFolder).exists());
	}
}
