package mibedor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

/**
 * Iterates the valid references of one URN, either in response order or grouped by citation depth.
 * Call init() after setBaseUrl, setUrn and setConfiguration.
 */
public class UrnIterator {

	private String urn;

	private String baseUrl;

	private String configuration = "";

	private ArrayList<String> validreffs = new ArrayList<String>();

	private Iterator<String> it;
	
	private HashMap<Integer, ArrayList<String>> validReffsCitDepthMaps = new HashMap<Integer, ArrayList<String>>();
	
	private HashMap<Integer, Iterator<String>> validReffsCitDepthIterator = new HashMap<Integer, Iterator<String>>();
	
	private int citationdepth = 0;

	public void init() {

		Website w = new Website(baseUrl + "?request=GetValidReff&level=1000000&urn=" + urn
				+ configuration);
		String reffs = w.getText();

		// Index 0 is the text before the first reference, so the loop starts at 1.
		String reff_arr[] = reffs.split("<urn>");

		for (int i = 1; i < reff_arr.length; i++) {
			String cur = reff_arr[i];
			// A "<urn>" without a following "</urn>" makes substring throw.
			String urn = cur.substring(0, cur.indexOf("</urn>"));
			validreffs.add(urn);
			int level = citationdepth(urn);
			if(!validReffsCitDepthMaps.containsKey(level))
				validReffsCitDepthMaps.put(level, new ArrayList<String>());
			validReffsCitDepthMaps.get(level).add(urn);
			
		}
		Iterator<Integer> ig = validReffsCitDepthMaps.keySet().iterator();
		while(ig.hasNext()){
			Integer i = ig.next();
			validReffsCitDepthIterator.put(i, validReffsCitDepthMaps.get(i).iterator());
		}
		// Holds the largest depth found, e.g. 3 for depths 1 and 3; 0 when there is none.
		citationdepth = validReffsCitDepthIterator.isEmpty() ? 0 : Collections.max(validReffsCitDepthIterator.keySet());
			
		it = validreffs.iterator();
	}

	private int citationdepth(String urn) {
		
		// Counts dot-separated tokens from the last colon on. Example: "...norm:1.2" gives ":1"
		// and "2", which is 2. A URN ending in ":" gives 1. A URN with no colon makes substring
		// throw.
		StringTokenizer tk = new StringTokenizer(urn.substring(urn.lastIndexOf(":")),".");
		return tk.countTokens();
	}

	public String next() {
		return it.next();
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	/**
	 * Iterates over all URNs with the specified citation depth.
	 * 
	 * @param citationdepth
	 *            The citation depth.
	 * @return URN string
	 */
	public String next(int citationdepth) {
		// An unknown depth yields a null iterator and a NullPointerException. Each depth has one
		// shared iterator, and it runs independently of next().
		Iterator<String> it = validReffsCitDepthIterator.get(citationdepth);
		return it.next();
	}
	
	/**
	 * Tests if the iterator for the defined citation depth has more URNs.
	 * Returns false if the citation depth is bigger than the largest
	 * citation depth found.
	 * 
	 * @param citationdepth The citation depth that should be iterated over. 
	 * @return true or false
	 */
	public boolean hasNext(int citationdepth) {
		
		// Depth 0, or any depth that passes this check but was not found, has no URNs.
		if(citationdepth > this.citationdepth)
			return false;
		
		Iterator<String> it = validReffsCitDepthIterator.get(citationdepth);
		return it != null && it.hasNext();
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void setBaseUrl(String url) {
		baseUrl = url;
	}

	public String getUrn() {
		return urn;
	}

	public void setUrn(String urn) {
		this.urn = urn;
	}

	public void setConfiguration(String config) {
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
	 * Counts all valid URNs retrieved for the edition.
	 * 
	 * @return The amount of URNs
	 */
	public int getURNcount() {
		return validreffs.size();
	}

	public int getURNcount(int citationdepth) {
		try{
			// For an unknown depth, get returns null and the catch returns 0.
			return validReffsCitDepthMaps.get(citationdepth).size();
		} catch(Exception e){
			return 0;
		}
	}
}
