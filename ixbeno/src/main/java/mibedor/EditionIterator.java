/*
 * Builds a list of editions from the host's GetCapabilities response and then walks it in response
 * order. The response text is cut at each "<edition" tag, the value of that tag's urn attribute
 * becomes an Edition sharing this base URL and configuration, and it is kept only if its URN
 * contains every "&"-separated filter part. setFilter and setConfiguration must come before init,
 * and init before next or hasNext, since the iterator exists only after init.
 */
package mibedor;

import java.util.ArrayList;
import java.util.Iterator;

public class EditionIterator {

	private String baseUrl;

	private String configuration = "";

	private ArrayList<Edition> editions = new ArrayList<Edition>();

	private Iterator<Edition> it;

	private String filter = "";

	public int getEditionCount() {
		return editions.size();
	}

	public void setFilter(String f) {
		filter = f;
	}

	public EditionIterator(String url) {
		baseUrl = url;
	}

	public void init() {

		String getCapUrl = baseUrl + "?request=GetCapabilities";
		// setConfiguration stores either "" or a value starting with "&configuration=", so this
		// adds any configuration that was set.
		if (configuration.startsWith("&config"))
			getCapUrl += configuration;
		Website w = new Website(getCapUrl);
		String getCapabilities = w.getText();
		String ed_arr[] = getCapabilities.split("<edition");

		// An empty filter splits to one empty string, which every URN contains, so all editions
		// are kept.
		String filters[] = filter.split("&");

		// Index 0 holds the text before the first edition tag, so it is skipped.
		for (int i = 1; i < ed_arr.length; i++) {
			Edition e = new Edition();
			// The offset 5 skips the characters urn=" so that cur starts at the URN, e.g.
			// urn:cts:a:b.c" becomes urn:cts:a:b.c once cut at the next quote.
			String cur = ed_arr[i].substring(ed_arr[i].indexOf("urn=\"") + 5);
			e.setBaseUrl(baseUrl);
			e.setUrn(cur.substring(0, cur.indexOf("\"")));
			e.setConfiguration(configuration);
			boolean hit = true;
			String urn = e.getUrn();
			for (int j = 0; j < filters.length; j++) {
				if (!urn.contains(filters[j]))
					hit = false;
			}
			if (hit)
				editions.add(e);
		}

		it = editions.iterator();
	}

	public Edition next() {
		return it.next();
	}

	public boolean hasNext() {
		return it.hasNext();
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
}
