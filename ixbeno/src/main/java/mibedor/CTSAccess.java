package mibedor;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Client for a CTS server. Each call fetches over HTTP through Website, and the plain endpoints
 * are reached by cutting baseUrl at its last "/cts/".
 */
public class CTSAccess {

	private String baseUrl;

	private String configuration = "";

	private String filter = "";

	private HashMap<String, String> urn_meta = null;

	public CTSAccess(String url) {
		setBaseUrl(url);
	}

	/**
	 * Strips the "urn:cts:" prefix and asks the resolver for a base URL. The reply is trimmed so
	 * that a trailing blank or line break does not enter every request URL built from it.
	 */
	private String resolveNamespace(String urn) {
		Website nsw = new Website(
				System.getProperty("nsresolver", "http://cts.informatik.uni-leipzig.de/nsresolver/") + "?ns="
						+ urn.replace("urn:cts:", ""));
		return nsw.getText().trim();
	}

	/**
	 * Retrieves all URNs on a specified level e.g.
	 * urn:cts:dta:dahlmann.politik1835.de.norm: <br>
	 * on level 1 will result in <br>
	 * 1 <br>
	 * on level 2 will result in <br>
	 * 1.1 <br>
	 * 1.2.
	 * 
	 * 
	 * @param lvl
	 *            The level
	 * @return ArrayList with all URNs
	 */
	public ArrayList<String> getUrnPartsOnLevel(int lvl) {
		ArrayList<String> res = new ArrayList<String>();
		// baseUrl must contain "/cts/". Otherwise lastIndexOf gives -1 and substring throws.
		// Example: a base ending in ".../dta/cts/" gives
		// ".../dta/plain/urnpartsonlevel?level=1&filter=".
		String url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
				+ "/plain/urnpartsonlevel?level=" + lvl + "&filter=" + filter;
		Website w = new Website(url);
		// getText joined the lines with the same local separator. An empty response still yields a
		// list holding one empty string.
		String arr[] = w.getText().split(System.getProperty("line.separator"));
		for (int i = 0; i < arr.length; i++)
			res.add(arr[i]);
		return res;
	}

	/**
	 * Retrieves a HashMap with keys that represent URNs and values that
	 * represent the tabulator (\t) separated list of Repository, editor,
	 * language, title. <br>
	 * Keys and values can be used as follows to create a URN Citation: <br>
	 * urn:cts:Repository:groupname.title.language:work:Text-URN
	 * 
	 * 
	 * @return HashMap with URNs as keys and "\t" separated metadata as values
	 */
	public HashMap<String, String> getUrnMeta() {
		// Each line needs at least five tab-separated fields, or an ArrayIndexOutOfBoundsException
		// is thrown. An empty response also throws. Field 4 is the key and fields 0 to 3 are
		// rejoined with tabs. A repeated key keeps its last line. The map is rebuilt on every
		// call.
		String split = "\t";
		urn_meta = new HashMap<String, String>();
		String url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
				+ "/plain/titlesandmeta" + "?filter=" + filter;
		Website w = new Website(url);
		String arr[] = w.getText().split(System.getProperty("line.separator"));
		for (int i = 0; i < arr.length; i++) {
			String urn_title[] = arr[i].split(split);
			urn_meta.put(
					urn_title[4],
					urn_title[0] + split + urn_title[1] + split + urn_title[2]
							+ split + urn_title[3]);
		}
		return urn_meta;
	}


	/**
	 * Retrieves a passage as specified by an URN that represents just one
	 * passage. The content of the passage element is returned as raw XML.
	 * 
	 * 
	 * @param urn
	 *            (single passage URN)
	 * @return String (XML) of the passage content.
	 */
	public String getPassage_Formatted(String urn) {

		// urn and configuration are appended without URL encoding. configuration is either empty
		// or starts with "&configuration=".
		String url = baseUrl + "?request=GetPassage&urn=" + urn + configuration;
		Website w = new Website(url);
		// get tags
		ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
				.getJDomDoc().getRootElement(), "passage");

		// Only the first passage element is used. If the response has none, get(0) throws. If it
		// cannot be parsed, getJDomDoc returns null and the call chain throws a
		// NullPointerException.
		return getTextFromElement(hits.get(0));
	}

	/**
	 * Defines a filter. Strings of the filter must be split by an &-sign.
	 * <p>
	 * Example: /plain/.../bsbXYZ.&res=33 <br>
	 * Only URNs that contain the specified substring "bsbXYZ.&res=33" will be
	 * processed.
	 * 
	 * 
	 * @param filter
	 *            A substring of the URNs that will be processed.
	 */
	public void setFilter(String filter) {
		// Stored unencoded. getUrnPartsOnLevel and getUrnMeta append it to their queries.
		// getEditionIterator passes it on, and there every "&"-separated part must occur in an
		// edition URN.
		this.filter = filter;
	}


	/**
	 * URN-to-text cache. It persists across calls until clearUrnTextPuffer.
	 */
	private HashMap<String, String> urn_text_puffer = new HashMap<String, String>();

	/**
	 * Direct access to a passage in the current configuration retrieved by its
	 * URN.
	 * 
	 * 
	 * @param urn
	 *            A textpassage URN
	 * @return The text that is represented by the URN.
	 */
	public String getPassage(String urn) {

		String url = baseUrl + "?request=GetPassage&urn=" + urn + configuration;
		Website w = new Website(url);
		String text = w.getText();
		// Takes the raw text between the first "<passage>" (9 characters long) and the last
		// "</passage>", with no XML parsing. A missing end tag makes substring throw. A missing
		// start tag makes the cut begin at index 8.
		text = text.substring(text.indexOf("<passage>") + 9,
				text.lastIndexOf("</passage>"));
		return text;
	}

	/**
	 * Creates a HashMap with all URNs of the corpus and the corresponding text.
	 * Later on, the method getTextFromPuffer(String urn) tries to find the
	 * information from this HashMap. So not every single text block also their
	 * subblocks have to be downloaded.
	 * 
	 * @param urn
	 *            URN of ? with only the : at the end. Like the Work-URN.
	 */
	public void createUrnTextPuffer(String urn) {

		String url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
				+ "/plain/urnstexts?urn=" + urn + configuration;

		Website w = new Website(url);
		String arr[] = w.getText().split(System.getProperty("line.separator"));

		for (int i = 0; i < arr.length; i++) {
			// split drops trailing empty fields, so "urn\t" and a line without a tab both store ""
			// through the catch. A repeated URN keeps its last text.
			String[] urn_text = arr[i].split("\t");
			try {
				urn_text_puffer.put(urn_text[0], urn_text[1]);
			} catch (Exception e) {
				urn_text_puffer.put(urn_text[0], "");
			}
		}
	}

	/**
	 * Retrieves locally a text passage from a HashMap. If it is not available
	 * the method returns null.
	 * 
	 * @param urn The URN that represents the text passage that has to be
	 * retrieved.
	 * 
	 * @return The text that is represented by the URN
	 * 
	 */
	public String getTextFromPuffer(String urn) {
		// null means the URN was never cached. A cached empty text comes back as "".
		if (urn_text_puffer.containsKey(urn)) {
			return urn_text_puffer.get(urn);
		} else
			return null;
	}

	/**
	 * Retrieves a list of URNs that represent finds for a text-query.
	 * 
	 * @param text
	 *            The query e.g., "ankylosaurus"
	 * @param urn
	 *            A document URN for instance
	 *            urn:cts:english:fitzhugh1694.walbiom:
	 * @param tokensize
	 *            How many words have to be found in one text-block to be valid?
	 * @param stopwords
	 *            Words that are ignored due to query processing.
	 * @param tokenSearch
	 *            If true the text will be searched by word based search.
	 * 
	 * @return The search result as returned by the server.
	 * 
	 */
	public String search(String text, String urn, int tokensize,
			String stopwords, boolean tokenSearch) {
		try {
			// The query text and the stopwords are encoded; urn is appended as it is. UTF-8 is
			// always supported by Java, so the catch branch is not reached.
			text = URLEncoder.encode(text, "UTF-8");
			stopwords = URLEncoder.encode(stopwords, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url;
		if (tokenSearch) {
			url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
					+ "/plain/tokensearch?text=" + text + "&urn=" + urn
					+ configuration;
		} else {
			url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
					+ "/plain/search?text=" + text + "&urn=" + urn
					+ "&initialtokensize=" + tokensize + configuration;
		}
		// stopwords must not be null. An empty string adds no parameter. tokensize is sent only
		// for the non-token search.
		if (stopwords.length() > 0)
			url += "&stopwords=" + stopwords;

		Website w = new Website(url);

		return w.getText();
	}

	/**
	 * Direct access to a passage with its citation in the current configuration
	 * retrieved by its URN.
	 * 
	 * @param urn
	 *            A textpassage URN
	 * @return The text with its citation that is represented by the URN.
	 */
	public String getPassagePlus(String urn) {
		String url = baseUrl + "?request=GetPassagePlus&urn=" + urn
				+ configuration;
		Website w = new Website(url);

		// get tags
		ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
				.getJDomDoc().getRootElement(), "passage");

		return getTextFromElement(hits.get(0));
	}

	/**
	 * Direct access to a passage in any configuration retrieved by its URN.
	 * 
	 * @param urn
	 *            A textpassage URN
	 * @param context
	 *            Context length for neighborhood
	 * @return The text that is represented by the URN.
	 */
	public String getPassage(String urn, int context) {

		String url = baseUrl + "?request=GetPassage&urn=" + urn + "&context="
				+ context + configuration;
		Website w = new Website(url);
		// get tags
		ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
				.getJDomDoc().getRootElement(), "passage");

		return getTextFromElement(hits.get(0));
	}

	/**
	 * Direct access to a passage with its citation in any configuration
	 * retrieved by its URN.
	 * 
	 * @param urn
	 *            A textpassage URN
	 * @param context
	 *            Context length for neighborhood
	 * @return The text with its citation that is represented by the URN.
	 */
	public String getPassagePlus(String urn, int context) {
		String url = baseUrl + "?request=GetPassagePlus&urn=" + urn
				+ "&context=" + context + configuration;
		Website w = new Website(url);

		// get tags
		ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
				.getJDomDoc().getRootElement(), "passage");

		return getTextFromElement(hits.get(0));
	}

	/**
	 * Sends a GetValidReff request and returns the content of the passage
	 * element of the response.
	 * 
	 * @param urn
	 *            A textpassage URN
	 * @param level
	 *            The citation level
	 * @return The content of the passage element (XML).
	 */
	public String getValidReff(String urn, int level) {

		String url = baseUrl + "?request=GetValidReff&urn=" + urn + "&level="
				+ level + configuration;
		Website w = new Website(url);
		// get tags
		ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
				.getJDomDoc().getRootElement(), "passage");

		return getTextFromElement(hits.get(0));
	}

	/**
	 * Retrieves the GetCapabilities output of the host.
	 * 
	 * @return The GetCapabilities output (XML).
	 */
	public String getCapabilities() {
		String url = baseUrl + "?request=GetCapabilities";
		Website w = new Website(url);
		return w.getText();
	}

	/**
	 * Sends a GetLabel request to the server.
	 * 
	 * @param urn
	 *            A textpassage URN.
	 * 
	 * @return If available, the label of a text is returned, else the method
	 * returns "".
	 */
	public String getLabel(String urn) {
		// Sent without the configuration. Any failure, including a response with no label element,
		// returns "".
		Website w = new Website(baseUrl + "?request=GetLabel&urn=" + urn);

		try {
			return w.findOneTag(new ArrayList<Element>(), w.getJDomDoc()
					.getRootElement(), "label").get(0).getValue();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Returns the baseUrl that is referenced to the host URL.
	 * 
	 * @return The baseURL.
	 * 
	 */
	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String url) {

		// A "urn:cts:" value is resolved over the network, including when the constructor runs.
		if (url.startsWith("urn:cts:")) {
			baseUrl = resolveNamespace(url);
		} else {
			baseUrl = url;
		}
	}

	public void setConfiguration(String config) {
		// Values of length 0 or 1 clear the configuration. A prefix that is already present is not
		// added again. Example: "divs=false" becomes "&configuration=divs=false".
		if (config.length() > 1) {

			if (!config.startsWith("&configuration="))
				config = "&configuration=" + config;
			configuration = config;
		} else {
			configuration = "";
		}
	}

	public String getConfiguration() {
		return configuration;
	}

	/**
	 * Retrieves unparsed and non html escaped XML text from an Element.
	 * 
	 * @return String (XML)
	 */
	private String getTextFromElement(Element el) {
		// Serialises the element's children, not the element itself, in raw format, so the
		// element's own tags are dropped and whitespace is kept. A null element yields "".
		String str = "";

		XMLOutputter outp = new XMLOutputter();
		outp.setFormat(Format.getRawFormat());
		try {

			StringWriter sw = new StringWriter();
			outp.output(el.getContent(), sw);
			str += sw.toString();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return str;
	}

	/**
	 * Generates an EditionIterator.
	 * 
	 * @return The EditionIterator.
	 */
	public EditionIterator getEditionIterator() {
		// Filter and configuration are copied before init(), because init fetches and filters
		// editions at once. Later changes to this object do not reach the iterator.
		EditionIterator it = new EditionIterator(baseUrl);
		it.setFilter(filter);
		it.setConfiguration(configuration);
		it.init();
		return it;
	}

	/**
	 * Retrieves all urns from a text edition.
	 * 
	 * @return The list of URNs of the edition.
	 */
	public ArrayList<String> getUrnsForEdition(String urn) {
		ArrayList<String> res = new ArrayList<String>();
		// Filter and configuration are not applied to this request.
		String url = baseUrl.substring(0, baseUrl.lastIndexOf("/cts/"))
				+ "/plain/childList?urn=" + urn + "&level=1000000";
		Website w = new Website(url);
		String arr[] = w.getText().split(System.getProperty("line.separator"));
		for (int i = 0; i < arr.length; i++) {
			res.add(arr[i]);
		}
		return res;
	}

	/**
	 * Empties the local HashMap filled by createUrnTextPuffer(String urn).
	 */
	public void clearUrnTextPuffer() {
		urn_text_puffer.clear();

	}
}
