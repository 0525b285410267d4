/*
 * Finds which CTS documents (URNs) may contain a text, then fetches the matching passages from a
 * CTS server. searchCandidates runs up to five filters in a fixed order: MySQL full text, Lucene,
 * token-length passage, document pruning and term pruning. Each runs only when the method string
 * names it and its Options flag is set, and each narrows the result of the ones before it. The
 * fulltextSearch variants pass each remaining URN to textPassageSearch. All settings are read from
 * the static Options, which setSubInstance rewrites for every later caller.
 */
package ixbeno.store;

import mibedor.CTSAccess;

import ixbeno.tools.Normalizer;
import ixbeno.tools.Options;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class IXBENOStore
{
	// keep track of the last used urn
    protected String urn = "";
    protected int docid = -1;
	/**
	 * Pruning modes handed to IXBENOStore_SQL.setPruningMethod; searchCandidates uses DOCPRUNING
	 * and TERMPRUNING.
	 */
	public final int NOPRUNING = 0;
	public final int DOCPRUNING = 1;
	public final int TERMPRUNING = 2;

	/**
	 * Passed as the last argument of CTSAccess.search in textPassageSearch.
	 */
	public boolean tokenSearch = false;
	/**
	 * Line separator used by fulltextSearchWithURN to join the selected lines.
	 */
	String nl = System.getProperty("line.separator");
	// deviation passed to the pruning searches
	int abweichung = 0;
    
    public IXBENOStore()
    {
    	Options.init();
    }
    
    public String getCTSAddress()
    {
        return Options.getParam("cts");
    }
     
    protected void updateUrn(String urn)
    {
        if(!this.urn.equals(urn))
        {
        	this.urn = urn;
        }
    }
    
    /**
     * Appends to the current values, so repeated calls nest: instance "x" with "a" and then "b"
     * gives "x_a_b" and folders ending in "/a/b".
     */
    public void setSubInstance(String subby)
    {
    	Options.cacheFolder = Options.cacheFolder + "/" + subby;
    	Options.luceneFolder = Options.luceneFolder + "/" + subby;
    	Options.set("instance_name", Options.getParam("instance_name") + "_" + subby);
    }
    
    /**
     * Counts the comma-separated items in each bracketed list and subtracts the two counts. For
     * "[a, b, c]" and "[a, c]", assuming normalising leaves them unchanged, the result is 3 - 2 =
     * 1. An empty "[]" still counts as one item, because splitting "" yields one element. Each
     * input must be at least two characters long after normalising, or substring throws.
     */
    public int calculateDifference(String original, String filtered)
    {
        // if the text was normalised use:
        original = Normalizer.normalize(original).toString().replace(", ", ",");
        filtered = Normalizer.normalize(filtered).toString().replace(", ", ",");
        // remove the enclosing [ and ] (first and last character)
        original = original.substring(1,original.length()-1);
        filtered = filtered.substring(1,filtered.length()-1);
        // split by ,
        String[] aarr=original.split(",");
        String[] barr=filtered.split(",");
        // calculate the difference
        return aarr.length - barr.length;
    }
	
    public HashSet<String> searchCandidates(String text, String method, float similiarity)
    {	
    	// Starts empty, so the first filter that returns anything takes its whole result. Once
    	// exactly one URN is left, the size != 1 checks skip every later filter.
    	HashSet<String> candidates = new HashSet<String>();
    	text = Normalizer.normalizeString(text, ".");
    	if(candidates.size()!=1 && method.contains("fulltextindexmysql") && Options.bool("fulltextindexmysql"))
        {
    		IXBENOStore_SQL tm = new IXBENOStore_SQL();
        	ArrayList<String> set = tm.searchCandidatesMySQL(text);
    		if(!set.isEmpty())
    		{
	        	// The previous set is kept so that the new set holds only URNs found by both. If
	        	// the previous set is empty, every URN is taken. For example, {a,b,c} followed by
	        	// Lucene's [b,c,d] gives {b,c}. An empty filter result leaves candidates
	        	// untouched, but a non-empty result with no overlap empties it.
	        	HashSet<String> clone = (HashSet<String>)candidates.clone();
				candidates = new HashSet<String>();
				Iterator<String> it = set.iterator();
	        	while(it.hasNext())
	        	{
	        		String urn = it.next();
	        		if(clone.isEmpty() || clone.contains(urn)) candidates.add(urn);
	        	}
    		}
	        // Each SQL-based filter opens its own IXBENOStore_SQL and closes it after its search.
	        tm.close();
        }
        if(candidates.size()!=1 && method.contains("fulltextindexlucene") && Options.bool("fulltextindexlucene"))
        {
        	// The similarity value is used only by this Lucene filter.
        	ArrayList<String> set = new IXBENOStore_Lucene().searchCandidates(text, similiarity);
        	if(!set.isEmpty())
    		{
	        	HashSet<String> clone = (HashSet<String>)candidates.clone();
				candidates = new HashSet<String>();
				Iterator<String> it = set.iterator();
	        	while(it.hasNext())
	        	{
	        		String urn = it.next();
	        		if(clone.isEmpty() || clone.contains(urn)) candidates.add(urn);
	        	}
    		}
        }
        if(candidates.size()!=1 && method.contains("tokenlengthpassage") && Options.bool("tokenlengthpassage"))
        {
            IXBENOStore_SQL tm = new IXBENOStore_SQL();
            ArrayList<String> set = tm.searchCandidatesMySQLTokenLengthPassage(text);
        	if(!set.isEmpty())
    		{
	            HashSet<String> clone = (HashSet<String>)candidates.clone();
				candidates = new HashSet<String>();
				Iterator<String> it = set.iterator();
	        	while(it.hasNext())
	        	{
	        		String urn = it.next();
	        		if(clone.isEmpty() || clone.contains(urn)) candidates.add(urn);
	        	}
    		}
            tm.close();
        }
        if(candidates.size()!=1 && method.contains("docpruning") && Options.bool("documentpruning"))
        {
            IXBENOStore_SQL tm = new IXBENOStore_SQL();
            tm.setPruningMethod(DOCPRUNING);
            // abweichung is 0 unless changed elsewhere in the package.
            ArrayList<String> set = tm.searchCandidatesPruning(text, abweichung);
        	if(!set.isEmpty())
    		{
	            HashSet<String> clone = (HashSet<String>)candidates.clone();
				candidates = new HashSet<String>();
				Iterator<String> it = set.iterator();
	        	while(it.hasNext())
	        	{
	        		String urn = it.next();
	        		if(clone.isEmpty() || clone.contains(urn)) candidates.add(urn);
	        	}
    		}
            tm.close();
        }
        if(candidates.size()!=1 && method.contains("termpruning") && Options.bool("termpruning"))
        {
            IXBENOStore_SQL tm = new IXBENOStore_SQL();
            tm.setPruningMethod(TERMPRUNING);
            ArrayList<String> set = tm.searchCandidatesPruning(text, abweichung);
        	if(!set.isEmpty())
    		{
	            HashSet<String> clone = (HashSet<String>)candidates.clone();
				candidates = new HashSet<String>();
				Iterator<String> it = set.iterator();
	        	while(it.hasNext())
	        	{
	        		String urn = it.next();
	        		if(clone.isEmpty() || clone.contains(urn)) candidates.add(urn);
	        	}
    		}
            tm.close();
        }
        
        return candidates;
    }
    
    public HashSet<String> searchCandidates(String text, float similiarity)
    {
    	// The filters to run come from the "candidatesearch" parameter.
    	return searchCandidates(text, Options.getParam("candidatesearch"), similiarity);
    }
    
    public HashSet<String> fulltextSearch(String text, String stopwords)
    {
        // Uses a fixed similarity of 0.1 for the Lucene filter.
        return fulltextSearch(text, Options.getParam("candidatesearch"), stopwords, 0.1f);
    }
    
    public String fulltextSearchWithURN(String text, String urn, String stopwords)
    {
        // Searches one given document directly, without any candidate search.
        return textPassageSearch(urn, text, stopwords);
    }
    
    public String fulltextSearchWithURN(String text, String urn, String stopwords, int min, int max)
    {
        // Splits on "\n" but joins with the platform separator. Indices min to max are inclusive,
        // so min 0 and max 2 return the first three lines. A max past the last line throws
        // ArrayIndexOutOfBoundsException.
        String[] results = textPassageSearch(urn, text, stopwords).split("\n");
        StringBuilder b = new StringBuilder();
        for(int i = min;i<=max;i++)
        {
            b.append(results[i]).append(nl);
        }
        return b.toString();
    }
    
    public HashSet<String> fulltextSearch(String text, String method, String stopwords, float similiarity)
    {
        HashSet<String> results = new HashSet<String>();
        Iterator<String> candidates = searchCandidates(text, method, similiarity).iterator();
        while(candidates.hasNext())
        {
            String urn = candidates.next();
            // results is a set, so identical passage strings from different URNs collapse into one
            // entry.
            results.add(textPassageSearch(urn, text, stopwords));
        }
        return results;
    }
    
    // only candidates with an index between min and max (inclusive) are searched
    public HashSet<String> fulltextSearch(String text, String method, String stopwords, int min, int max, float similiarity)
    {
        HashSet<String> results = new HashSet<String>();
        Iterator<String> candidates = searchCandidates(text, method, similiarity).iterator();
        // Positions follow HashSet iteration order, not the order in which the filters found the
        // URNs. With min 2 and max 4, at most three candidates are searched.
        for(int i=0;candidates.hasNext() && i<=max; i++)
        {
            String urn = candidates.next();
            if(i >= min) results.add(textPassageSearch(urn, text, stopwords));
        }
        return results;
    }
    
    private String textPassageSearch(String urn, String text, String stopwords)
    {
        // A new CTSAccess is built per call, with "&addtext=true" appended to the configured
        // parameters.
        CTSAccess cts = new CTSAccess(Options.getParam("cts"));
        cts.setConfiguration(Options.getParam("cts_configuration")+"&addtext=true");
        return cts.search(text, urn, 1, stopwords, tokenSearch);
    }
    
}
