/*
 * Drives each action of TMServlet through doGet, with no servlet container, after one import of
 * the sample corpus into the database. get splits a link into path and query, decodes the
 * parameters, and hands doGet proxy request and response objects that answer only the few methods
 * listed, so the servlet's printed output comes back as a string. lines, set and setOf shape the
 * expected answers: ordered answers are compared line by line, unordered ones as sets. One servlet
 * instance is shared by all tests and, in the concurrency test, by four threads at once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ixbeno.importer.IXBENOImport;
import ixbeno.importer.ImporterMain;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each action of TMServlet on an import of the sample corpus (stubs/corpus, served by stubs/CtsServer.java on port 8090).
 */
public class TMServletTest {
	/**
	 * Links are built on BASE, and help lines starting with it are taken as links to follow.
	 */
	static final String BASE = "http://localhost:8080/part/TMServlet/";
	static final String D = "urn:cts:dta:dahlmann.politik1835.de.norm:";
	static final String W = "urn:cts:dta:ward.markets1851.en.norm:";
	static final String F = "urn:cts:dta:fenwick.trade1851.en.norm:";
	static final String B = "urn:cts:dta:brenner.verfassung1835.de.norm:";
	static final String nl = System.lineSeparator();
	static final TMServlet servlet = new TMServlet();

	@BeforeClass
	public static void importCorpus() {
		IXBENOImport.docid = -1;
		IXBENOImport.usemysql = true;
		ImporterMain.main(new String[0]);
	}

	/** Calls doGet for a link such as "doccount?token=state", the way a browser reaches it. */
	static String get(String link) throws Exception {
		// Help lines are full URLs and test links are relative; only the first ? splits the path
		// from the query.
		String[] path_query = (link.startsWith("http") ? link : BASE + link).split("\\?", 2);
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (path_query.length > 1) {
			for (String p : path_query[1].split("&")) {
				String[] kv = p.split("=", 2);
				// A bare flag such as count is stored with an empty value, so getParameter sees it
				// as present; values are URL-decoded as UTF-8 and keys are not.
				params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
			}
		}
		// The URI keeps the path from /part/ on: doccount?token=state becomes
		// /part/TMServlet/doccount.
		String uri = path_query[0].substring(path_query[0].indexOf("/part/"));
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(TMServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, m, a) -> {
					switch (m.getName()) {
					case "getRequestURI": return uri;
					case "getRequestURL": return new StringBuffer(path_query[0]);
					case "getParameterNames": return Collections.enumeration(params.keySet());
					case "getParameter": return params.get(a[0]);
					// Every other request method answers null.
					default: return null;
					}
				});
		StringWriter out = new StringWriter();
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(TMServletTest.class.getClassLoader(),
				new Class<?>[] { HttpServletResponse.class },
				(proxy, m, a) -> m.getName().equals("getWriter") ? new PrintWriter(out) : null);
		servlet.doGet(req, res);
		return out.toString();
	}

	static String lines(String... l) {
		// Each answer line, the last one included, ends with the line separator.
		return String.join(nl, l) + nl;
	}

	static Set<String> set(String... l) {
		return new HashSet<String>(Arrays.asList(l));
	}

	static Set<String> setOf(String answer) {
		// An empty answer would split into one empty string, so it maps to the empty set instead.
		return answer.isEmpty() ? set() : set(answer.split(nl));
	}

	@Test
	public void helpListsLinksThatAllAnswer() throws Exception {
		String help = get("");
		assertTrue(get("unknownaction").startsWith("possible parameters are:"));
		int links = 0;
		for (String line : help.split(nl)) {
			if (line.startsWith(BASE)) {
				links++;
				// Every link in the help text must give a non-empty answer, and more than 50 links
				// must be listed.
				assertFalse(line, get(line).isEmpty());
			}
		}
		assertTrue(links > 50);
	}

	@Test
	public void concurrentRequestsKeepTheirOwnStore() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		try {
			List<Future<String>> counts = new ArrayList<Future<String>>(), lists = new ArrayList<Future<String>>();
			// Eighty requests on four threads interleave two actions on the same term; each of the
			// 80 answers must equal the single-threaded one.
			for (int i = 0; i < 40; i++) {
				counts.add(pool.submit(() -> get("doccount?token=grain")));
				lists.add(pool.submit(() -> get("doclist?token=grain")));
			}
			for (int i = 0; i < 40; i++) {
				assertEquals("2", counts.get(i).get());
				assertEquals(set(W, F), setOf(lists.get(i).get()));
			}
		} finally {
			pool.shutdown();
		}
	}

	@Test
	public void doccount() throws Exception {
		assertEquals("6", get("doccount"));
		assertEquals("2", get("doccount?token=grain"));
	}

	@Test
	public void doclist() throws Exception {
		assertEquals(6, get("doclist").split(nl).length);
		assertEquals(set(W, F), setOf(get("doclist?token=grain")));
	}

	@Test
	public void termcount() throws Exception {
		assertEquals("631", get("termcount"));
		// Corpus-wide count of state; the urn narrows it to D.
		assertEquals("20", get("termcount?token=state"));
		assertEquals("6", get("termcount?urn=" + D + "&token=state"));
	}

	@Test
	public void types() throws Exception {
		assertEquals(lines("the", "of", "and", "state", "law"), get("types?urn=" + D + "&max=5"));
		assertEquals(lines("the", "of"), get("types?max=2"));
	}

	@Test
	public void tokens() throws Exception {
		assertEquals(lines("the\t129", "of\t50", "and\t39"), get("tokens?max=3"));
		assertEquals(lines("the\t27"), get("tokens?urn=" + D + "&max=1"));
	}

	@Test
	public void neighbour() throws Exception {
		assertEquals(lines("of\t4", "is\t1"), get("neighbour?token=law&right&count&exact&urn=" + D));
		assertEquals(lines("the"), get("neighbour?token=law&left&exact&max=1"));
		// The filter keeps neighbours containing e; their order is not fixed, so sets are
		// compared.
		assertEquals(set("endures\t1", "taxes\t1"), setOf(get("neighbour?token=state&right&count&exact&filter=e")));
	}

	@Test
	public void trendtoken() throws Exception {
		assertTrue(get("trendtoken?token=grain").contains("1851-06-30\t4\t4" + nl));
		// Keys are the last docid of each year group, and values are the year, that docid and the
		// summed count, as in 6 + 6 = 12 for 1835.
		assertEquals(lines("1=1835\t1\t12.0", "3=1848\t3\t5.0", "5=1851\t5\t3.0"), get("trendtoken?token=state&scale=yyyy"));
		assertEquals(6, get("trendtoken?token=state&scale=yyyy-MM").split(nl).length);
	}

	@Test
	public void trendtopicSumsTheDocumentsOfEachYear() throws Exception {
		double docs = 0, years = 0;
		for (String l : get("urnbytopic?topic=1&weight").split(nl))
			docs += Double.parseDouble(l.split("\t")[1]);
		String scaled = get("trendtopic?topic=1&scale=yyyy");
		for (String l : scaled.split(nl))
			years += Double.parseDouble(l.split("\t")[2]);
		// The per-document topic weights must add up to the per-year sums, within rounding, across
		// the three years.
		assertEquals(docs, years, 1e-9);
		assertEquals(3, scaled.split(nl).length);
		assertEquals(6, get("trendtopic?topic=1").split(nl + "urn:cts:").length);
	}

	@Test
	public void stopwordlist() throws Exception {
		assertEquals(set("the", "of", "and"), setOf(get("stopwordlist?pruning=term")));
		// Document pruning limited to the terms of D gives eleven words, law and people among
		// them.
		assertEquals(set("and", "in", "is", "it", "law", "no", "of", "people", "state", "the", "their"),
				setOf(get("stopwordlist?pruning=doc&urn=" + D)));
	}

	@Test
	public void stopwords() throws Exception {
		assertEquals(set("the", "of"), setOf(get("stopwords?text=The law of the market&pruning=term")));
		assertEquals("", get("stopwords?text="));
	}

	@Test
	public void removestopwords() throws Exception {
		// Under document pruning law is a stopword too, which leaves only market; term pruning
		// keeps law.
		assertEquals(lines("market"), get("removestopwords?text=The law of the market&pruning=doc"));
		assertEquals(set("law", "market"), setOf(get("removestopwords?text=The law of the market&pruning=term")));
	}

	@Test
	public void zipfrank() throws Exception {
		// A trailing slash on the action is accepted; max is exclusive, so ranks 1 to 3 are
		// returned, and min=2&max=4 gives ranks 2 and 3.
		assertEquals(lines("1\tthe\t129", "2\tof\t50", "3\tand\t39"), get("zipfrank/?count&showrank&max=4"));
		assertEquals(lines("of", "and"), get("zipfrank?min=2&max=4"));
		assertEquals(lines("1\tthe\t27", "2\tof\t9"), get("zipfrank/?urn=" + D + "&count&showrank&max=3"));
	}

	@Test
	public void topics() throws Exception {
		assertEquals(lines("0", "1", "2"), get("topics"));
	}

	@Test
	public void topicsandtokens() throws Exception {
		String t = get("topicsandtokens?max=3&weight");
		// Three topic lines, each with three tokens carrying weights in brackets.
		assertTrue(t, t.matches("(\\d=\\[\\w+ \\([0-9.]+\\), \\w+ \\([0-9.]+\\), \\w+ \\([0-9.]+\\)\\]" + nl + "){3}"));
	}

	@Test
	public void topicbyurn() throws Exception {
		Set<String> all = setOf(get("topicbyurn?urn=" + D));
		assertFalse(all.isEmpty());
		// A probability threshold only narrows the topics of a URN.
		assertTrue(all.containsAll(setOf(get("topicbyurn?urn=" + D + "&propability=0.5"))));
		assertEquals("", get("topicbyurn?urn=urn:cts:dta:unknown:"));
	}

	@Test
	public void topicsbypropability() throws Exception {
		Set<String> strong = setOf(get("topicsbypropability?propability=0.5"));
		assertFalse(strong.isEmpty());
		assertTrue(set("0", "1", "2").containsAll(strong));
	}

	@Test
	public void tokenbytopic() throws Exception {
		assertTrue(get("tokenbytopic?topic=1&max=3&weight").matches("(\\w+ \\([0-9.]+\\)" + nl + "){3}"));
	}

	@Test
	public void urnbytopic() throws Exception {
		double last = 1;
		// Rows are URN and weight, none below the 0.05 threshold, in falling order.
		for (String l : get("urnbytopic?topic=1&propability=0.05&weight").split(nl)) {
			assertTrue(l.startsWith("urn:cts:dta:"));
			double p = Double.parseDouble(l.split("\t")[1]);
			assertTrue(p >= 0.05 && p <= last);
			last = p;
		}
	}

	@Test
	public void ngrams() throws Exception {
		assertEquals(lines("of_the\t37", "the_state\t19", "and_the\t18"), get("ngrams?n=2&count&max=3"));
	}

	@Test
	public void ngrambyurn() throws Exception {
		assertEquals(lines("the_law_of\t4"), get("ngrambyurn?n=3&urn=" + D + "&count&max=1"));
		assertEquals("", get("ngrambyurn?n=3&urn=urn:cts:dta:unknown:"));
	}

	@Test
	public void docbyngram() throws Exception {
		assertTrue(get("docbyngram?n=3&token=the_law_of&count").startsWith(D + "\tthe_law_of\t4" + nl));
	}

	@Test
	public void ngrambyngram() throws Exception {
		assertEquals(lines("the_state\t19", "the_people\t16", "the_law\t14"), get("ngrambyngram?n=2&ngram=the&count&max=3"));
		assertEquals("", get("ngrambyngram?n=2&ngram="));
	}

	@Test
	public void searchcandidates() throws Exception {
		String q = "searchcandidates?text=The price of grain&searchmethod=";
		// Each method, including three joined by underscores, must find exactly W and F;
		// tokenlengthpassage may find more, so only containment is checked.
		for (String m : new String[] { "termpruning", "docpruning", "fulltextindexmysql", "fulltextindexlucene&similiarity=1",
				"fulltextindexmysql_fulltextindexlucene_tokenlengthpassage" })
			assertEquals(m, set(W, F), setOf(get(q + m)));
		assertTrue(setOf(get(q + "tokenlengthpassage")).containsAll(set(W, F)));
		// each pruning search leaves out its own stopwords: "every" is one of document pruning only
		assertEquals(set(D, B), setOf(get("searchcandidates?text=Every crown&searchmethod=docpruning")));
		// Term pruning keeps every in the query, which leaves only B.
		assertEquals(set(B), setOf(get("searchcandidates?text=Every crown&searchmethod=termpruning")));
		assertEquals("", get("searchcandidates?text=&searchmethod=termpruning"));
	}

	@Test
	public void fulltextsearch() throws Exception {
		String all = get("fulltextsearch?text=price of grain&searchmethod=termpruning");
		assertTrue(all.contains(W + "1.2\t") && all.contains(F + "3\t"));
		assertEquals(5, get("fulltextsearch?text=price of grain&urn=" + W).split("\n").length);
		assertEquals(lines(W + "1.1\tThe market is the meeting place of the farmer and the merchant. Grain, wool and salt change hands there every week."),
				get("fulltextsearch?text=price grain&urn=" + W + "&min=0&max=0"));
		assertEquals("", get("fulltextsearch?text="));
	}

	@Test
	public void tokensearch() throws Exception {
		String found = get("tokensearch?text=price&urn=" + W);
		assertTrue(found.startsWith(W + "1.2\t") && found.contains(W + "1.3\t") && found.contains(W + "2.2\t"));
		// W 1.1 lacks price, so it is not listed.
		assertFalse(found.contains(W + "1.1\t"));
		assertTrue(get("tokensearch?text=harbour").startsWith(F + "1\t"));
		assertEquals("", get("tokensearch?text="));
	}

	@Test
	public void getpassage() throws Exception {
		// The signature follows the word lengths of the opening of D, The law of the state is
		// older: 3,3,2,3,5,2,5.
		assertTrue(get("getpassage?urn=" + D + "&searchmethod=tokenlength").startsWith(",3,3,2,3,5,2,5,4,3,7,4,1,"));
		assertTrue(get("getpassage?urn=" + D + "&searchmethod=mysqlfulltext").startsWith("the law of the state is older"));
		assertEquals("", get("getpassage?urn=" + D + "&searchmethod=fulltextindexlucene"));
	}
}
