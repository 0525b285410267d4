/*
 * Answers GET requests under /TMServlet/ by treating the last path segment as an action name and
 * dispatching on it. Query parameters are first read into local variables that have defaults.
 * Search actions use a new IXBENOStore, and the other actions use an SQL store that initSQL builds
 * fresh for each request. Results are written as plain text, and any action name not listed falls
 * through to a help page of example URLs. The SQL store is closed in a finally block before the
 * writer is closed.
 */
import ixbeno.store.IXBENOStore;
import ixbeno.store.IXBENOStore_Lucene;
import ixbeno.store.IXBENOStore_SQL;
import ixbeno.tools.Normalizer;
import ixbeno.tools.Options;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class TMServlet
 */
@WebServlet("/TMServlet/*")
public class TMServlet extends HttpServlet {
	/**
	 * HttpServlet is Serializable, so a fixed serial version is declared.
	 */
	private static final long serialVersionUID = 1L;

	IXBENOStore_Lucene tm_lucene = null;

	/**
	 * Builds a fresh SQL store from the request's exact, filter and pruning parameters. doGet
	 * closes it after writing.
	 */
	private IXBENOStore_SQL initSQL(HttpServletRequest httpRequest) {
		IXBENOStore_SQL ts = new IXBENOStore_SQL();
		// A parameter is handled when its name is present, so "exact" turns exact mode on whatever
		// its value is, even for a bare ?exact or exact=false.
		Enumeration<String> attNames = httpRequest.getParameterNames();
		String pruning = "";
		while (attNames.hasMoreElements()) {
			String key = attNames.nextElement();
			switch (key) {
			case "exact":
				ts.exact(true);
				break;
			case "filter":
				// getParameter returns only the first value when a name is repeated, so
				// filter=a&filter=b sets the filter to "a".
				ts.setFilter(httpRequest.getParameter("filter").toString());
				break;
			case "pruning":
				pruning = httpRequest.getParameter("pruning").toString();
				break;
			}
		}
		// pruning method: 0 = none, 1 = document pruning, 2 = term pruning
		int method = ts.NOPRUNING;
		// Only "term" and "doc" select a pruning method. Anything else, including an absent
		// parameter, leaves NOPRUNING.
		if (pruning.equals("term"))
			method = ts.TERMPRUNING;
		// The two tests exclude each other, so at most one changes the method. For example,
		// pruning=doc gives DOCPRUNING and pruning=Doc gives NOPRUNING, because the comparison is
		// case-sensitive.
		if (pruning.equals("doc"))
			method = ts.DOCPRUNING;
		// The pruning method is set on every store, including NOPRUNING when no pruning parameter
		// was sent.
		ts.setPruningMethod(method);
		return ts;
	}

	/** Actions: getpassage, ngrambyurn, fulltextsearch, searchcandidates, stopwordlist, topicsandtokens, ngrams, topicsbypropability,... in servlet erklaert */
	protected void doGet(HttpServletRequest httpRequest, HttpServletResponse httpResponse) throws ServletException, IOException {
		// Content type and charset must be set before getWriter is called, because the writer's
		// encoding is fixed once it is obtained.
		httpResponse.setContentType("text/plain");
		httpResponse.setCharacterEncoding("UTF-8");
		// The request encoding only takes effect if it is set before the first parameter is read,
		// so it comes before the parameter loop.
		httpRequest.setCharacterEncoding("UTF-8");
		String path = httpRequest.getRequestURI();
		// String.split drops trailing empty segments, so both /app/TMServlet/zipfrank and
		// /app/TMServlet/zipfrank/ give the action "zipfrank". A bare /app/TMServlet gives
		// "TMServlet", which reaches the help page.
		String[] tmp = path.split("/");
		String request = tmp[tmp.length - 1];
		String urn = "";
		String token = "";
		String text = "";
		String dataset = "";
		String ngram = "";
		String stopwords = "";
		boolean left = false;
		boolean count = false;
		boolean showrank = false;
		boolean weight = false;
		// min = -1 and propability = -1 mean "not given" and pick the method overloads without
		// them. max defaults to 100, topic to 1, n to 10 and similiarity to 0.1.
		int min = -1;
		int max = 100;
		int topic = 1;
		int n = 10;
		double propability = -1;
		float similiarity = 0.1F;
		String searchmethod = "fulltextindexlucene";
		String scale = "";

		// count, weight, left and showrank are set by presence alone. Numeric parameters are
		// parsed directly, so a value such as n=abc throws NumberFormatException before anything
		// is written.
		Enumeration<String> attNames = httpRequest.getParameterNames();
		while (attNames.hasMoreElements()) {
			String key = attNames.nextElement();
			switch (key) {
			case "text":
				text = httpRequest.getParameter("text").toString();
				break;
			case "dataset":
				dataset = httpRequest.getParameter("dataset").toString();
				break;
			case "propability":
				propability = Double.parseDouble(httpRequest.getParameter("propability"));
				break;
			case "n":
				n = Integer.parseInt(httpRequest.getParameter("n").toString());
				break;
			case "topic":
				topic = Integer.parseInt(httpRequest.getParameter("topic"));
				break;
			case "max":
				max = Integer.parseInt(httpRequest.getParameter("max"));
				break;
			case "min":
				min = Integer.parseInt(httpRequest.getParameter("min"));
				break;
			case "token":
				token = httpRequest.getParameter("token").toString();
				break;
			case "urn":
				urn = httpRequest.getParameter("urn").toString();
				break;
			case "ngram":
				ngram = httpRequest.getParameter("ngram").toString();
				break;
			case "count":
				count = true;
				break;
			case "weight":
				weight = true;
				break;
			case "stopwords":
				stopwords = httpRequest.getParameter("stopwords").toString();
				break;
			case "similiarity":
				similiarity = Float.parseFloat(httpRequest.getParameter("similiarity").toString());
				break;
			case "left":
				left = true;
				break;
			case "showrank":
				showrank = true;
				break;
			case "searchmethod":
				searchmethod = httpRequest.getParameter("searchmethod").toString();
				break;
			case "scale":
				scale = httpRequest.getParameter("scale").toString();
				break;
			}// of switch
		}
		// When no ngram is given, the token value is used instead, which lets docbyngram and
		// ngrambyngram be called with token=.
		if (ngram.length() < 1)
			ngram = token;
		// The writer is obtained once and shared by every branch, including the help output.
		PrintWriter writer = httpResponse.getWriter();
		// each request has a store of its own, so concurrent requests neither share nor close it
		IXBENOStore_SQL tm_sql = null;
		try {
		// Actions that need text or token check its length first, and write nothing when it is
		// empty.
		switch (request) {

		case "fulltextsearch":
			if (text.length() > 0) {
				IXBENOStore tm = new IXBENOStore();
				String result = "";
				// A urn longer than 10 characters switches to the URN-restricted search. There min
				// > -1 adds the min/max range, so min=0 with no max searches with the range 0 to
				// 100.
				if (urn.length() > 10) {
					if (min > -1) {
						result = tm.fulltextSearchWithURN(text, urn, stopwords, min, max).toString();
					} else {
						result = tm.fulltextSearchWithURN(text, urn, stopwords).toString();
					}
				} else {
					if (min > -1) {
						// The result's toString form is passed to hashSet2NewLines before being
						// written.
						result = Normalizer.hashSet2NewLines(tm.fulltextSearch(text, searchmethod, stopwords, min, max, similiarity)
								.toString());
					} else {
						result = Normalizer.hashSet2NewLines(tm
								.fulltextSearch(text, searchmethod, stopwords, similiarity).toString());
					}
				}
				writer.write(result);
			}
			break;

		case "tokensearch":
			if (text.length() > 0) {
				IXBENOStore tm = new IXBENOStore();
				// The only difference from fulltextsearch is that tokenSearch is set on the store
				// before any search call; the branches are otherwise the same.
				tm.tokenSearch = true;
				String result = "";
				if (urn.length() > 10) {
					if (min > -1) {
						result = tm.fulltextSearchWithURN(text, urn, stopwords, min, max).toString();
					} else {
						result = tm.fulltextSearchWithURN(text, urn, stopwords).toString();
					}
				} else {
					if (min > -1) {
						result = Normalizer.hashSet2NewLines(tm.fulltextSearch(text, searchmethod, stopwords, min, max, similiarity)
								.toString());
					} else {
						result = Normalizer.hashSet2NewLines(tm
								.fulltextSearch(text, searchmethod, stopwords, similiarity).toString());
					}
				}
				writer.write(result);
			}
			break;

		case "searchcandidates":
			if (text.length() > 0) {
				IXBENOStore tm = new IXBENOStore();
				// searchCandidates takes the search method and similarity threshold and ignores
				// urn, min and max.
				String result = Normalizer.hashSet2NewLines(tm.searchCandidates(text, searchmethod, similiarity).toString());

				writer.write(result);
			}
			break;

		case "doccount":
			tm_sql = initSQL(httpRequest);
			// With a token the overload that takes it is called; otherwise the count comes from
			// the no-argument overload.
			if (token.length() > 0)
				writer.write(tm_sql.getDocCount(token) + "");
			else
				writer.write(tm_sql.getDocCount() + "");
			break;

		case "doclist":
			tm_sql = initSQL(httpRequest);
			// With a token, the document list for that token is passed through getDocUrns before
			// being written, while the untokened list is written as is.
			if (token.length() > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getDocUrns(tm_sql.getDocList(token)).toString()) + "");
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getDocList().toString()) + "");
			break;

		case "termcount":
			tm_sql = initSQL(httpRequest);
			if (token.length() > 0) {
				// Three overloads are selected here: urn plus token, token alone, or neither. A
				// urn without a token is ignored.
				if (urn.length() > 0)
					writer.write(tm_sql.getTermCount(urn, token) + "");
				else
					writer.write(tm_sql.getTermCount(token) + "");
			} else {
				writer.write(tm_sql.getTermCount() + "");
			}
			break;

		case "neighbour":
			tm_sql = initSQL(httpRequest);
			// The token must be at least two characters long or nothing is written. A urn longer
			// than 3 characters restricts the lookup, and left, count and max are passed through.
			if (token.length() > 1) {
				if (urn.length() > 3)
					writer.write(Normalizer.hashSet2NewLines(tm_sql.getKook(token, urn, left, count, max).toString()));
				else
					writer.write(Normalizer.hashSet2NewLines(tm_sql.getKook(token, left, count, max).toString()));
			}
			break;

		case "trendtoken":
			tm_sql = initSQL(httpRequest);
			// The token is used even when empty, and scale (for example yyyy or yyyy-MM in the
			// help) is passed on unchanged, including as an empty string.
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getTimeline("docid,date,urn", tm_sql.getDocList(token, true), scale).toString()) + "");
			break;
		case "trendtopic":
			tm_sql = initSQL(httpRequest);
			// getDocumentsForTopic is called with true here, not with the weight flag as in
			// urnbytopic.
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getTimeline("urn,date,author", tm_sql.getDocumentsForTopic(topic, true), scale).toString()) + "");
			break;

		case "stopwordlist":
			tm_sql = initSQL(httpRequest);
			// A non-empty urn picks the per-document overload.
			if (urn.length() > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.stopwordlist(urn).toString()));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.stopwordlist().toString()));
			break;

		case "stopwords":
			tm_sql = initSQL(httpRequest);
			if (text.length() > 0) {
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getStopwords(text).toString()));
			}
			break;

		case "removestopwords":
			tm_sql = initSQL(httpRequest);
			if (text.length() > 0) {
				writer.write(Normalizer.hashSet2NewLines(tm_sql.removeStopwords(text).toString()));
			}
			break;

		case "zipfrank":
			tm_sql = initSQL(httpRequest);
			// min is passed as is, so its default of -1 reaches getZipf when no min was sent.
			if (urn.length() > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getZipf(urn, showrank, count, min, max).toString()) + "");
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getZipf(showrank, count, min, max).toString()) + "");
			break;

		case "types":
			tm_sql = initSQL(httpRequest);
			// Concatenating with an empty string makes a string even from a null result, which
			// then becomes the text "null" instead of throwing.
			if (urn.length() > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTypes(urn, max) + ""));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTypes(max) + ""));
			break;

		case "tokens":
			tm_sql = initSQL(httpRequest);
			if (urn.length() > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTokens(urn, max) + ""));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTokens(max) + ""));
			break;

		case "topics":
			tm_sql = initSQL(httpRequest);
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getTopics().toString()));
			break;

		case "topicsandtokens":
			tm_sql = initSQL(httpRequest);
			writer.write(Normalizer.treeSet2NewLines(tm_sql.getTopicsAndTokens(max, weight).toString()));
			break;

		case "topicbyurn":
			tm_sql = initSQL(httpRequest);
			// Only a positive propability selects the threshold query, so propability=0 falls back
			// to getTopicsForUrn.
			if (propability > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTopicsForUrnAndPropability(urn, propability).toString()));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTopicsForUrn(urn).toString()));
			break;

		case "topicsbypropability":
			tm_sql = initSQL(httpRequest);
			// This action tests != -1 instead of > 0, so propability=0 is passed to
			// getTopicsForPropability, while an absent parameter writes nothing.
			if (propability != -1)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTopicsForPropability(propability).toString()));
			break;

		case "tokenbytopic":
			tm_sql = initSQL(httpRequest);
			// Because max defaults to 100, the ranked variant is used unless max=0 or a negative
			// max is sent explicitly.
			if (max > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTokensForTopicWithRank(topic, max, weight).toString()));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getTokensForTopic(topic, weight).toString()));
			break;

		case "urnbytopic":
			tm_sql = initSQL(httpRequest);
			if (propability > 0)
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getDocumentsForTopicAndPropability(topic, propability, weight)
						.toString()));
			else
				writer.write(Normalizer.hashSet2NewLines(tm_sql.getDocumentsForTopic(topic, weight).toString()));
			break;

		case "ngrams":
			tm_sql = initSQL(httpRequest);
			// n sets the gram length, and -1 is passed as the last argument in every n-gram call
			// here.
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getNGrams(n, count, max, -1).toString()));

			break;

		case "ngrambyurn":
			tm_sql = initSQL(httpRequest);
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getNGramsByDocument(n, urn, count, max, -1).toString()));
			break;

		case "docbyngram":
			tm_sql = initSQL(httpRequest);
			// ngram may hold the token value because of the fallback applied after parameter
			// parsing.
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getDocByNGrams(n, ngram, count, true, max, -1).toString()));
			break;
		case "ngrambyngram":
			tm_sql = initSQL(httpRequest);
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getNGramsByToken(n, ngram, count, max, -1).toString()));
			break;

		case "getpassage":
			tm_sql = initSQL(httpRequest);
			// searchmethod keeps its default fulltextindexlucene when not given.
			writer.write(Normalizer.hashSet2NewLines(tm_sql.getPassage(urn, searchmethod).toString()));
			break;

		default:
			// Every action name not matched above, including the servlet's own path segment,
			// produces the help text.
			writer.write(help(httpRequest));
		}
		} finally {
			// The SQL store of this request is closed before the writer, after its results have
			// been fully written or a store method has thrown.
			if (tm_sql != null)
				tm_sql.close();
		}
		// The writer is closed only when no exception has left the switch.
		writer.close();
	}

	private String help(HttpServletRequest req) {
		// Options must be initialised before any demo parameter is read.
		Options.init();
		String nl = System.getProperty("line.separator");
		String s = "";
		String url = req.getRequestURL().toString();
		// A trailing slash is added so that each action name appended below becomes its own path
		// segment, for example …/TMServlet/ plus doccount.
		if (!url.endsWith("/"))
			url += "/";
		String urn = "";
		String token = "";
		// If either lookup throws, urn and token keep their empty defaults, so the examples still
		// print, just without those values.
		try {
			urn = Options.getParam("demourn");
			token = Options.getParam("demotoken");
		} catch (Exception e) {
		}
		// demotext is read outside any try block, so a failure here propagates out of help.
		String text = Options.getParam("demotext");
		int n = 0;
		String ngram = "aber";

		try {
			// If ngram_n has no element, next throws, n stays 0 and ngram keeps its initial value.
			// demogram is then never read.
			n = Options.ngram_n.iterator().next();
			ngram = Options.getParam("demogram");
		} catch (Exception e) {
		}

		s += ("possible parameters are:" + nl);
		s += ("exact = true/false" + nl);
		s += ("text = any text" + nl);
		s += ("abweichung = int>0" + nl);
		s += ("max = int>0" + nl);
		s += ("min = int>0" + nl);
		s += ("topic = int>0" + nl);
		s += ("propability = float 1>x>0" + nl);
		s += ("token = any token" + nl);
		s += ("filter = anything" + nl);
		s += ("left,right,count,showrank ->true if mentioned" + nl);
		s += ("searchethod = docpruning/termpruning/fulltextindexlucene/fulltextindexmysql/tokenlengthpassage" + nl);
		// The configured n values are shown with & replaced by commas, so "2&3" is listed as
		// "2,3".
		s += ("n = " + Options.getParam("ngram_n").replace("&", ",") + nl);
		s += ("ngram = any String. Grams can be separated by an underscore like \"this_is_an_example\"" + nl);
		s += nl + "possible requests are:" + nl;

		s += nl + "stats" + nl;
		s += url + "doccount" + nl;
		s += url + "doccount?token=" + token + nl;
		s += url + "doclist" + nl;
		s += url + "doclist?token=" + token + nl;
		s += url + "termcount" + nl;
		s += url + "termcount?token=" + token + nl;
		s += url + "termcount?urn=" + urn + "&token=" + token + nl;

		s += (url + "types") + nl;
		s += (url + "tokens") + nl;
		s += (url + "types?urn=" + urn) + nl;
		s += (url + "tokens?urn=" + urn) + nl;

		s += nl + "Neighbours" + nl;
		s += (url + "neighbour?token=" + token + "&left&urn=" + urn) + nl;
		s += (url + "neighbour?token=" + token + "&right&urn=" + urn) + nl;
		s += (url + "neighbour?token=" + token + "&left&count&urn=" + urn) + nl;
		s += (url + "neighbour?token=" + token + "&right&count&urn=" + urn) + nl;
		s += (url + "neighbour?token=" + token + "&right&count&filter=e&urn=" + urn) + nl;
		s += (url + "neighbour?token=" + token + "&left&count") + nl;
		s += (url + "neighbour?token=" + token + "&right&count") + nl;
		s += (url + "neighbour?token=" + token + "&left") + nl;
		s += (url + "neighbour?token=" + token + "&right") + nl;
		s += (url + "trendtoken?token=" + token) + nl;
		s += (url + "trendtoken?token=" + token+"&scale=yyyy") + nl;
		s += (url + "trendtoken?token=" + token+"&scale=yyyy-MM") + nl;

		s += nl + "stopwords" + nl;
		s += (url + "stopwordlist?pruning=term") + nl;
		s += (url + "stopwordlist?pruning=term&urn=" + urn) + nl;
		s += (url + "stopwords?text=" + text + "&pruning=term") + nl;
		s += (url + "removestopwords?text=" + text + "&pruning=term") + nl;
		s += (url + "removestopwords?text=" + text + "&pruning=term") + nl;

		s += nl + "Zipf" + nl;
		s += (url + "zipfrank/?urn=" + urn + "&count&showrank") + nl;
		s += (url + "zipfrank/?urn=" + urn + "&showrank") + nl;

		s += nl + "TopicModels" + nl;
		s += (url + "topics") + nl;
		s += (url + "topicsandtokens") + nl;
		s += (url + "topicsandtokens?max=3") + nl;
		s += (url + "topicsandtokens?max=3&weight") + nl;
		s += (url + "urnbytopic?topic=1") + nl;
		s += (url + "urnbytopic?topic=1&propability=0.05") + nl;
		s += (url + "tokenbytopic?topic=1") + nl;
		s += (url + "tokenbytopic?topic=1&max=3") + nl;
		s += (url + "tokenbytopic?topic=1&max=3&weight") + nl;
		s += (url + "topicbyurn?urn=" + urn) + nl;
		s += (url + "topicbyurn?urn=" + urn + "&propability=0.05") + nl;
		s += (url + "topicsbypropability?propability=0.05") + nl;

		s += nl + "NGrams" + nl;
		s += (url + "ngrams?n=" + n + "&count=true&max=10") + nl;
		s += (url + "docbyngram?n=" + n + "&token=" + ngram + "&count=true&max=10") + nl;
		s += (url + "ngrambyngram?n=" + n + "&ngram=" + ngram + "&count=true&max=10") + nl;
		s += (url + "ngrambyurn?n=" + n + "&urn=" + urn + "&count=true&max=10") + nl;

		s += nl + "search" + nl;
		s += (url + "searchcandidates?text=" + text + "&searchmethod=termpruning") + nl;
		s += (url + "searchcandidates?text=" + text + "&searchmethod=fulltextindexlucene") + nl;
		s += (url + "searchcandidates?text=" + text + "&searchmethod=fulltextindexmysql") + nl;
		s += (url + "searchcandidates?text=" + text + "&searchmethod=tokenlengthpassage") + nl;
		s += (url + "fulltextsearch?text=" + text + "&searchmethod=termpruning&pruning=term") + nl;
		s += (url + "fulltextsearch?text=" + text + "&searchmethod=fulltextindexlucene_tokenlengthpassage") + nl;
		s += (url + "fulltextsearch?text=" + text + "&searchmethod=fulltextindexmysql_fulltextindexlucene_tokenlengthpassage") + nl;

		s += nl + "Get Passage" + nl;
		s += (url + "getpassage?urn=" + urn + "&searchmethod=tokenlength") + nl;
		s += (url + "getpassage?urn=" + urn + "&searchmethod=mysqlfulltext") + nl;

		// All sections are joined into one string with the platform line separator and written by
		// doGet.
		return s;

	}

	/**
	 * POST requests are not dispatched to any action, and the response carries no content.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

}
