package ixbeno.store;

import ixbeno.tools.Normalizer;
import ixbeno.tools.Options;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
* The IXBENO SQL Store
*
*/
public class IXBENOStore_SQL extends IXBENOStore
{

	/**
	* The database connection and query object
	*/
	DBAccess db;



	/**
	* The Method for Stopwords/Pruning factors<br>
	* 0 - do not use pruning<br>
	* 1 - use document pruning<br>
	* 2 - use term Pruning<br>
	*/
	private int pruningmethod = NOPRUNING;










	public void setPruningMethod(int pruningmethod) {
		this.pruningmethod = pruningmethod;
	}

	/**
	* Set parameters for db connection
	*/
	public void setuseMySQLFulltext(boolean val) {
		useMySQLFulltext = val;
	}

	/**
	* Set parameters for db connection
	*/
	public void setFilter(String val) {
		db.filter = val;
	}

	/**
	* Set parameters for db connection
	*/
	public void setExact(boolean val) {
		db.exact = val;
	}

	public boolean useMySQLFulltext = false;

	public IXBENOStore_SQL()
	{
		// Options are initialised before the database access object is created.
		Options.init();
		// Connect to database
		try {
			// If construction fails, the stack trace is printed and db stays null. Every later
			// call depends on db.
			db = new DBAccess();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getAnyURN()
	{
		return db.getAnyURN();
	}

	/**
	 * Returns all Documents for a given bottom Propability<br>
	 *
	 *
	 * @param prop
	 * @return an array list of document urns
	 */
	public ArrayList<String> getDocumentsForPopability(double prop)
	{
		return db.getDocumentsForPropability(prop);
	}

	/**
	 * Returns the List of documents that contains a given ngram
	 * {@link #getNGrams(int, boolean, int, int)}:{@link #getNGramsByDocument(int, String, boolean, int, int)}
	 *
	 * @param degree
	 * @param ngram
	 * @param addcount
	 * @param count
	 * @return an array list of "urn tab (count)"
	 */
	public ArrayList<String> getDocByNGrams(int degree, String ngram, boolean addcount, boolean addlayer, int count, int layer)
	{
		// _ are needed by ngrams which are split at " "
		ngram = ngram.replace(" ", "_");

		if (Options.bool("caching")) {
			IXBENOStore_Files tm = new IXBENOStore_Files();
			// The cached path does not receive addcount or addlayer.
			return tm.getDocByNGrams(degree, ngram, count, layer);
		}
		return db.getDocByNGrams(degree, addcount, addlayer, ngram, count, layer);
	}

	/**
	 * Returns a list of n-grams of a given document.
	 *
	 * @param degree
	 * @param urn
	 * @param addcount
	 * @param count
	 * @return an array list of n-grams "(count) value"
	 */
	public ArrayList<String> getNGramsByDocument(int degree, String urn, boolean addcount, int count, int layer)
	{
		updateUrn(urn);
		// -1 means the urn was not found. It also means "all documents" in the query below, so
		// without this check an unknown urn would return n-grams from the whole corpus.
		if (docid == -1) return new ArrayList<String>();
		return getNGrams(degree, docid, "", addcount, count, layer);
	}

	/**
	 * Returns a list of n-grams over all documents started with a given token
	 *
	 * @param degree
	 * @param token
	 * @param addcount
	 * @param count
	 * @return an array list of n-grams "(count) value"
	 */
	public ArrayList<String> getNGramsByToken(int degree, String token, boolean addcount, int count, int layer)
	{
		// An empty token means "no token filter" below, so it would return every n-gram instead of
		// an empty list.
		if (token.length() < 1) return new ArrayList<String>();
		return getNGrams(degree, -1, token, addcount, count, layer);
	}

	/**
	 * Returns a list of n-grams over all documents
	 *
	 * @param degree
	 * @param addcount
	 * @param count
	 * @return an array list of n-grams "(count) value"
	 */
	public ArrayList<String> getNGrams(int degree, boolean addcount, int count, int layer)
	{
		if (Options.bool("caching")) {
			IXBENOStore_Files tm = new IXBENOStore_Files();
			return tm.getNGrams(degree, addcount, count, layer);
		}
		return getNGrams(degree, -1, "", addcount, count, layer);
	}

	/**
	 * Returns a list of n-grams of a given document/given token
	 *
	 * @param degree
	 * @param docid
	 * @param token
	 * @param addcount
	 * @param count
	 * @return an array list of n-grams "(count) value"
	 */
	private ArrayList<String> getNGrams(int degree, int docid, String token, boolean addcount, int count, int layer)
	{
		return db.getNGrams(degree, docid, token, addcount, count, layer);
	}

	/**
	 * @see #getTopicsForUrnAndPropability(String urn, double sign)
	 */
	public ArrayList<String> getTopics()
	{
		// An empty urn and a significance of 0 select all topics.
		return getTopicsForUrnAndPropability("", 0);
	}

	/**
	 * @see #getTopicsForUrnAndPropability(String urn, double sign)
	 */
	public ArrayList<String> getTopicsForUrn(String urn)
	{
		return getTopicsForUrnAndPropability(urn, 0);
	}

	/**
	 * @see #getTopicsForUrnAndPropability(String urn, double sign)
	 */
	public ArrayList<String> getTopicsForPropability(double sign)
	{
		return getTopicsForUrnAndPropability("", sign);
	}


	/**
	 * Reads all topics for a given urn and a propability / significanz level

	 * @param urn = "" returns all topics
	 * @return an array list of topic ids
	 */
	public ArrayList<String> getTopicsForUrnAndPropability(String urn, double sign)
	{
		return db.getTopics(urn, sign);
	}

	/**
	 * Returns all tokens for a given Topic and the default rank
	 *
	 * @param topic
	 * @param propability include the propability of the token
	 * @return an array list of strings like "token (propability)"
	 */
	public ArrayList<String> getTokensForTopic(int topic, boolean propability) {
		// A rank of 100 is the default for this overload.
		return getTokensForTopicWithRank(topic, 100, propability);
	}


	/**
	 * sets this.urn & this.docid and only change when difference<br>
	 *
	 * @param urn
	 */
	 @Override
	 protected void updateUrn(String urn) {
		// A query runs only when the urn changes. A failed lookup (-1) is cached as well, so
		// repeated calls with the same unknown urn do not query again. this.urn must be non-null.
		if (!this.urn.equals(urn)) {
			this.urn = urn;
			this.docid = db.getDocid(urn);
		}
	}

	/**
	 * returns Meta data rows as a Hash
	 *
	 * @param needed "creator,title,subject"
	 * @param order (title) sort results
	 * @param defval
	 * @return LinkedHashMap<String, String> (urn, Meta-data[tab separated])
	 */
	public LinkedHashMap<String, String> getMeta(String needed, String order, String defval)
	{
		return db.getMeta(needed, order, defval);
	}

	/**
	 * Reads the documents for a given topic<br>
	 *
	 * @param topic
	 * @param propability include the propability of the document/topic
	 * @return an ArrayList of urns
	 */
	public ArrayList<String> getDocumentsForTopic(int topic, boolean propability)
	{
		// A significance of 0.0 returns the documents for the topic without a significance cut.
		return getDocumentsForTopicAndPropability(topic, 0.0, propability);
	}


	/**
	 * Reads the term counts of a given document<br>
	 *
	 * @param urn
	 * @param rank sort the list by count
	 * @return an ArrayList of terms and counts
	 */
	public ArrayList<String> getTermCountList(String urn, boolean rank)
	{
		updateUrn(urn);

		if (docid == -1) return new ArrayList<String>();

		return db.getTermCountList(docid, rank);
	}

	/**
	 * gibt die Topics mit ihren Token zurück, nach Topic-ID sortiert
	 * @param limit
	 * @param propability wenn true, wird hinter jedem Token der Grad der Zugehörigkeit zum Topic aufgeführt.
	 * @return
	 */
	public TreeMap<Integer, ArrayList<String>> getTopicsAndTokens(int limit, boolean propability)
	{
		return db.getTopicsAndTokens(limit, propability);
	}

	/**
	 * Reads all tokens for a given Topic
	 *
	 * @param topic
	 * @param rank
	 * @param propability include the propability of the token
	 * @return an array list of strings
	 */
	public ArrayList<String> getTokensForTopicWithRank(int topic, int rank, boolean propability)
	{
		return db.getTokensForTopic(topic, rank, propability);
	}


	/**
	 * Reads the documents for a given topic with given significance<br>
	 *
	 * @param topic
	 * @param significance
	 * @param propability include the propability of the document/topic
	 * @return an ArrayList of urns
	 */
	public ArrayList<String> getDocumentsForTopicAndPropability(int topic, double significance, boolean propability)
	{
		return db.getDocumentsForTopic(topic, significance, propability);
	}







	/**
	 * @param urn is the unique Document Identifier
	 * @param addrank specifies if @rank should be added to the result set
	 * @param addcount specifies if @count should be added to the result set
	 * @param minrank defines the rank to start (including)
	 * @param maxrank defines the rank to finish (excluding)
	 * @return an ArrayList with the zipf distribution of the document
	 */
	public ArrayList<String> getZipf(String urn, boolean addrank, boolean addcount, int minrank, int maxrank) {
		updateUrn(urn);
		// An unknown urn gives an empty list, not a distribution over every document.
		if (docid == -1) return new ArrayList<String>();

		return getZipf(docid, addrank, addcount, minrank, maxrank);
	}








	/**
	* returns the zipf distribution of a given document
	*
	* @param docid
	* @param addrank adds the rank as first element
	* @param addcount adds the count of a term as first element
	* @param minrank first rank to fetch
	* @param maxrank last rank to fetch
	* @return ArrayList
	*/
	public ArrayList<String> getZipf(int docid, boolean addrank, boolean addcount, int minrank, int maxrank)
	{

		return db.getZipf(docid, addrank, addcount, minrank, maxrank);

	}




	/**
	* returns the zipf distribution of all terms
	*
	* @param addrank adds the rank as first element
	* @param addcount adds the count of a term as first element
	* @param minrank first rank to fetch
	* @param maxrank last rank to fetch
	* @return ArrayList
	*/
	public ArrayList<String> getZipf(boolean addrank, boolean addcount, int minrank, int maxrank)
	{
		// The cached path receives the ranks without the clamping below.
		if (Options.bool("caching")) {
			IXBENOStore_Files tm = new IXBENOStore_Files();
			return tm.getZipf(addrank, addcount, minrank, maxrank);
		}

		// Ranks start at 1, so smaller values are raised to 1 before the span is computed.
		if (minrank<1) minrank = 1;

		// maxrank becomes the number of ranks to fetch. For example, minrank 0 and maxrank 10
		// become start 1 and length 9.
		maxrank -= minrank;
		if (maxrank < 0) maxrank = 0;

		return db.getZipf(addrank, addcount, minrank, maxrank);
	}






	/**
	* Searches candidates with cutoff list
	*/
	public ArrayList<String> searchCandidatesTable(String text, int matches) {

		String dbName = "termdocmatrix";
		// Pruning method 1 reads docpruned and method 2 reads termpruned. Any other value reads
		// termdocmatrix.
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docpruned";
					break;
			case TERMPRUNING: dbName = "termpruned";
					break;
			default:;
		}

		return db.searchDocumentCandidates(text, dbName, matches);
	}

	/**
	* Searches candidates with MySQL FullText Index
	*/
	public ArrayList<String> searchCandidatesMySQL(String text) {

		return db.searchMySQL(text);
	}

	/**
	 * Searches candidates by the token length passage of a text
	 */
	public ArrayList<String> searchCandidatesMySQLTokenLengthPassage(String text) {
		// Normalization is optional and joins the parts with " . " before the passage is built
		// from token lengths.
		if (Options.bool("normalizepassage"))
			text = Normalizer.normalizeString(text, " . ");
		text = Normalizer.tokenlengthPassage(text);
		return db.tokenLengthPassageCandidates(text);

	}

	/**
	 * returns the passage of a given urn indicates with method
	 *
	 * @param urn
	 * @param method "tokenlength" or "mysqlfulltext"
	 * @return the passage or an empty string
	 */
	public String getPassage(String urn, String method) {
		String text = "";
		// An unknown method, or a method whose option is off, returns an empty string.
		switch (method) {
			case "tokenlength":
				if (Options.bool("tokenlengthpassage"))
					text = db.getPassage(urn, "tokenlengthpassage");
				break;
			case "mysqlfulltext":
				if (Options.bool("fulltextindexmysql"))
					text = db.getPassage(urn, "fulltextindexmysql");
				break;
		}
		return text;
	}

	/**
	* gets all tokens of all documents up to the given limit
	* @param limit
	* @return
	*/
	public ArrayList<String> getTokens(int limit)
	{
		if (Options.bool("caching")) {
			IXBENOStore_Files tm = new IXBENOStore_Files();
			return tm.getTokens(limit);
		}

		return db.getTokensOrTypes(-1, false, limit);
	}


	/**
	 * returns the all tokens of a given document
	 *
	 * @param urn identifier
	 * @param limit
	 * @return
	 */
	public ArrayList<String> getTokens(String urn, int limit)
	{
		updateUrn(urn);
		// A docid of -1 would read the tokens of all documents, so an unknown urn returns an empty
		// list instead.
		if (docid == -1) return new ArrayList<String>();

		return getTokensByDocID(docid, limit);
	}


	/**
	 * returns the all tokens of a given document
	 *
	 * @param docid
	 * @param limit
	 * @return
	 */
	 private ArrayList<String> getTokensByDocID(int docid, int limit)
	{
		return db.getTokensOrTypes(docid, false, limit);
	}

	/**
	 * returns the all Types of a given document
	 *
	 * @param urn identifier
	 * @param limit
	 * @return
	 */
	public ArrayList<String> getTypes(String urn, int limit)
	{
		updateUrn(urn);
		if (docid == -1) return new ArrayList<String>();

		return getTypesByDocID(docid, limit);
	}

	/**
	 * returns all types of all Documents
	 *
	 * @return
	 */
	public ArrayList<String> getTypes(int limit)
	{
		if (Options.bool("caching")) {
			IXBENOStore_Files tm = new IXBENOStore_Files();
			// The cached path ignores limit.
			return tm.getTypes();
		}

		return db.getTokensOrTypes(-1, true, limit);
	}


	/**
	 * returns the all types of a given document
	 *
	 * @param docid
	 * @param limit
	 * @return
	 */
	 private ArrayList<String> getTypesByDocID(int docid, int limit)
	{
		return db.getTokensOrTypes(docid, true, limit);
	}



	/**
	* Checks the tokens of a text sample against the stopword table
	*/
	public HashSet<String> removeStopwords(String text) {
		text = Normalizer.normalize(text).toString();
		// remove first and last charakters
		// remove whitespaces after ,
		text = text.substring(1, text.length()-1).replace(", ", ",");


		// Pruning method 1 uses the document-pruned table. Methods 0 and 2 both use the
		// term-pruned table.
		String dbName = "termprunedstopwordsreduced";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwordsreduced";
					break;
			default:;
		}

		// This differs from getStopwords only in the final flag passed to stopwordsInTextSample.
		return db.stopwordsInTextSample(text, dbName, true);
	}

	/**
	* Checks the tokens of a text sample against the stopword table
	*/
	public HashSet<String> getStopwords(String text) {
		text = Normalizer.normalize(text).toString();
		// remove first and last charakters
		// remove whitespaces after ,
		text = text.substring(1, text.length()-1).replace(", ", ",");


		String dbName = "termprunedstopwordsreduced";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwordsreduced";
					break;
			default:;
		}

		return db.stopwordsInTextSample(text, dbName, false);
	}

	/**
	 * returns the stopwords of a given document
	 *
	 * @param urn identifier
	 * @return
	 */
	public HashSet<String> stopwordlist(String urn)
	{
		updateUrn(urn);
		// A docid of -1 selects the overall stopword list, so an unknown urn returns an empty set
		// instead.
		if (docid == -1) return new HashSet<String>();

		return stopwordlist(docid);
	}

	/**
	 * returns the stopwords of a given document
	 *
	 * @param docid
	 * @return
	 */
	public HashSet<String> stopwordlist(int docid)
	{
		// Pruning method 1 reads docprunedstopwords, and every other value reads
		// termprunedstopwords.
		String dbName = "termprunedstopwords";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwords";
					break;
			default:;
		}

		return db.stopwordlist(dbName, docid);
	}

	/**
	* return the Stopwords with overall frequency
	* @return
	*/
	public HashSet<String> stopwordlist()
	{
		String dbName = "termprunedstopwordsreduced";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwordsreduced";
					break;
			default:;
		}

		return db.stopwordlist(dbName, -1);
	}

	/**
	 * gets the count of pruned stopwords of a document
	 * @param urn
	 */
	public int stopwordlistcount(String urn) {
		updateUrn(urn);
		if (docid == -1) return 0;

		return stopwordlistcount(docid);
	}

	/**
	 * gets the count of pruned stopwords of a document
	 * @param docid
	 */
	public int stopwordlistcount(int docid) {

		String dbName = "termprunedstopwords";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwords";
					break;
			default:;
		}

		return db.stopwordlistcount(dbName, docid);
	}

	/**
	 * gets the count of pruned stopwords over all documents
	 */
	public int stopwordlistcount() {

		String dbName = "termprunedstopwordsreduced";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docprunedstopwordsreduced";
					break;
			default:;
		}

		return db.stopwordlistcount(dbName, -1);
	}




	/**
	* indicates if the search is exact and can be faster or uses regex
	*
	* @param exact
	*/
	public void exact(boolean exact)
	{
		db.setExact(exact);
	}

	/**
	 * returns the number of documents containing a term
	 *
	 * @param term
	 * @return the document count
	 */
	public int getDocCount(String term) {

		return db.getDocCount(term);
	}

	/**
	 * returns the number of documents in the Database
	 *
	 * @return the document count
	 */
	public int getDocCount() {

		return db.getDocCount();
	}

	/**
	 * returns the documents containing the given terms
	 *
	 * @param term terms separated by space or comma
	 * @return an array list of documents
	 */
	public ArrayList<String> getDocList(String term) {
		return getDocList(term, false);
	}

	/**
	 * returns the documents containing the given terms
	 *
	 * @param term terms separated by space or comma
	 * @param addcount add the count to the result
	 * @return an array list of documents
	 */
	public ArrayList<String> getDocList(String term, boolean addcount) {

		// Terms are lowercased unless casesensitive is set.
		if (!Options.bool("casesensitive")) {
			term = term.toLowerCase();
		}
		HashSet<String> doc = new HashSet<String>();


		// Spaces and commas both separate terms, and duplicates collapse in the set. For example,
		// "a, b" becomes "a,,b", which gives the terms "a", "" and "b".
		String[] arr = term.replace(" ", ",").split(",");
		for (int i = 0; i < arr.length; i++) {
			doc.add(arr[i]);
		}


		return db.getDocList(doc, addcount);
	}

	/**
	 * returns all documents in the Database
	 *
	 * @return an array list of documents
	 */
	public ArrayList<String> getDocList() {

		return db.getDocList();
	}






	// Main methods


	/**
	 * returns the number of terms in the Database
	 *
	 * @return the term count
	 */
	public int getTermCount() {

		return db.getTermCount();
	}

	/**
	 * returns the count of a term in the Database
	 *
	 * @param term
	 * @return the term count
	 */
	public int getTermCount(String term) {

		return db.getTermCount(term);
	}

	/**
	 * returns the count of a term in a given document
	 *
	 * @param urn
	 * @param term
	 * @return the term count
	 */
	public int getTermCount(String urn, String term) {
		updateUrn(urn);

		// An unknown urn counts as 0 occurrences.
		if (docid == -1) return 0;

		return db.getTermCount(docid, term);
	}

	/**
	 * returns the neighbours of a token over all documents
	 *
	 * @param token the string which should have a neighbour
	 * @param left look left or right?
	 * @param addcount add the count to the result
	 * @param size return neighbours to matches
	 * @return an array of results
	 */
	public ArrayList<String> getKook(String token, boolean left, boolean addcount, int size)
	{
		return db.getNeighbour(token, left, addcount, size);
	}

	/**
	 * returns the neighbours of a token in a given document
	 *
	 * @param token - the string which should have a neighbour
	 * @param urn - specifies the document to look for
	 * @param left - look left or right?
	 * @param addcount - add the count to the result
	 * @param size - return neighbours to matches
	 * @return an array of results
	 */
	public ArrayList<String> getKook(String token, String urn, boolean left, boolean addcount, int size)
	{
		updateUrn(urn);
		if (docid == -1) return new ArrayList<String>();

		return db.getNeighbour(token, docid, left, addcount, size);
	}

	/**
	 * returns the neighbours of a token in a given document
	 *
	 * @param token - the string which should have a neighbour
	 * @param docid - specifies the document to look for
	 * @param left - look left or right?
	 * @param addcount - add the count to the result
	 * @param size - return neighbours to matches
	 * @return an array of results
	 */
	public ArrayList<String> getKook(String token, int docid, boolean left, boolean addcount, int size)
	{
		return db.getNeighbour(token, docid, left, addcount, size);
	}


	public void close() {
		db.end();
	}

	/**
	* Searches candidates which contain all but the given number of missing tokens
	*/
	public ArrayList<String> searchCandidatesPruning(String text, int missing) {

		// A negative tolerance would demand more matches than there are tokens.
		if (missing < 0) missing = 0;

		// The pruned tables hold no stopwords, so with pruning on those of the text are left out.
		if (pruningmethod != NOPRUNING) text = removeStopwords(text).toString();
		text = Normalizer.normalize(text).toString();
		// remove first and last charakters
		// remove whitespaces after ,
		text = text.substring(1, text.length()-1).replace(", ", ",");

		// This is the number of tokens a candidate must contain. For example, 4 tokens with
		// missing 1 need 3. An empty token string still counts as one entry, because splitting ""
		// gives one element.
		int abdeckung = text.split(",").length - missing;
		if (abdeckung < 0) abdeckung = 0;

		// Pruning method 1 reads docpruned and method 2 reads termpruned. Any other value reads
		// the unpruned termdocmatrix.
		String dbName = "termdocmatrix";
		switch (pruningmethod) {
			case DOCPRUNING: dbName = "docpruned";
					break;
			case TERMPRUNING: dbName = "termpruned";
					break;
			default:;
		}

		return db.searchDocumentCandidates_detailed(text, abdeckung, dbName);
	}

	/**
	 * Set to 1 means we need 3 matches for 4 tokens<br>
	 * In case 0 means if you need 4 matches for 4 tokens
	 *
	 */
	public int searchCandidateTolerance = 5;

	/**
	* Searches candidates with cutoff list
	*/
	public ArrayList<String> searchCandidatesTable(String origtext) {
		// This changes the shared option for every later call, so getDocList lowercases terms from
		// then on.
		Options.set("casesensitive", "false");
		String text = "";
		String normaltext = Normalizer.normalize(origtext).toString();
		// remove first and last charakters
		// remove whitespaces after ,
		normaltext = normaltext.substring(1, normaltext.length()-1).replace(", ", ",");

		int matches = 0;


		// With pruning on, the query uses the stopword-reduced token set. Its size sets the match
		// count, and HashSet order decides the token order.
		if (pruningmethod != NOPRUNING) {
			HashSet<String> hs = removeStopwords(origtext);
			text = hs.toString();
			// HashSet.toString gives "[a, b]", which is turned into "a,b".
			text = text.substring(1, text.length()-1).replace(", ", ",");
			matches = hs.size();
		}
		else {
			text = normaltext;
			matches = normaltext.split(",").length;
		}
		// For example, 8 tokens with tolerance 5 require 3 matches. Fewer tokens than the
		// tolerance give a negative count, which is passed on unchanged.
		matches -= searchCandidateTolerance;


		return searchCandidatesTable(text, matches);
	}

	/**
	 * converts a list of ids to a list of document urns<br>
	 *
	 * @param ids
	 * @return
	 */
	public ArrayList<String> getDocUrns(ArrayList<String> ids) {

		return db.getDocUrns(ids);
	}

	/**
	 * calls getTimeline without accumulation
	 *
	 * @param mapping
	 * @param userSelection
	 * @return
	 */
	public LinkedHashMap<String, String> getTimeline(String mapping, ArrayList<String> userSelection) {
		return this.getTimeline(mapping, userSelection, "");
	}

	/**
	 * returns timeline as hash<br>
	 * normalizes data from List<Urn&Data> order accumulate userSelection along meta-data<br>
	 *
	 * @param mapping
	 * @param userSelection
	 * @param accufomat e.g. "yyyy", empty for no accumulation
	 * @return
	 */
	public LinkedHashMap<String, String> getTimeline(String mapping, ArrayList<String> userSelection, String accufomat) {


		// Rows are sorted by date, and unset meta fields default to "0". accumulate depends on
		// this order, because it only merges consecutive rows.
		LinkedHashMap<String, String> res = getMeta(mapping, "date", "0");
		Iterator<String> it = userSelection.iterator();
		String line, val;
		String[] tmp;
		String tab="\t";
		while (it.hasNext()) {
			line = it.next();
			tmp = line.split(tab);
			// The first column of each selection line is the urn and the second column is the
			// value that goes on the timeline.
			val = res.get(tmp[0]);

			// Drops the last tab-separated field of the meta row so the value from the selection
			// can take its place. The urn must be a key of the meta map, and its row must contain
			// a tab.
			val = val.substring(0, val.lastIndexOf(tab)).trim();

			// Re-putting an existing key keeps its place in a LinkedHashMap, so the rows stay in
			// the date order that getMeta returned.
			res.put(tmp[0], val+tab+tmp[1]);
		}
		// An empty format skips accumulation and returns one row per document.
		if (accufomat.length() > 0) {
			res = accumulate(res, accufomat);
		}
		return res;
	}

	private Date getDate(String str, String format) {
		Date date = null;
		// A new formatter is created on each call because SimpleDateFormat keeps parse state. A
		// string that cannot be parsed gives null.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		try {

			 date = formatter.parse(str);

		} catch (ParseException e1) {
			date = null;
		}

		return date;
	}

	/**
	 * accumulates the dates on the given map<br>
	 *
	 * @param data
	 * @param format
	 * @return
	 */
	private LinkedHashMap<String, String> accumulate(LinkedHashMap<String, String> data, String format) {

		String tab = "\t", dateformat = "yyyy-MM-dd";
		LinkedHashMap<String, String> res = new LinkedHashMap<String, String>();

		Iterator<String> it = data.keySet().iterator();
		String key = "", year = "", lastKey = "", lastMid = "";
		String[] duc = null;
		double c = 0, h = 0;


		SimpleDateFormat df = new SimpleDateFormat(format);
		Date d;

		String oldYear = "";
		boolean first = true;
		while (it.hasNext()) {

			key = it.next();
			duc = data.get(key).split("\t");

			try {
				// A third field that is missing or not numeric counts as 0.
				h = Double.parseDouble(duc[2]);
			}
			catch (Exception e) {
				h = 0;
			}

			// The first field of each row is a yyyy-MM-dd date, or "0" for a document without
			// one. The third field holds the value that is summed.
			d = getDate(duc[0], dateformat);
			// Consecutive rows whose dates give the same string under the format form one group.
			// For example, 2001-01-01 (2) and 2001-06-01 (3) both give "2001" under "yyyy", so c
			// reaches 5 before the next year starts. Rows without a date form a group of their own.
			year = d == null ? duc[0] : df.format(d);
			// The first flag keeps the initial empty oldYear from closing a group before any row
			// has been read.
			if (!oldYear.equals(year) && !first) {
				// The finished group is put under the key of its last row, so the next group's
				// row cannot overwrite it.
				res.put(lastKey, oldYear+tab+lastMid+tab+c);
				// The row that starts a new group also starts its running sum.
				c = h;
				oldYear = year;
			}
			else {
				c += h;
				if (first) {
					first = false;
					oldYear = year;
				}
			}
			lastKey = key;
			lastMid = duc[1];
		}
		// c already holds the last row, so the last group is put as it is.
		res.put(key, year+tab+duc[1]+tab+c);

		return res;
	}
}
