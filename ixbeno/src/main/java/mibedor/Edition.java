package mibedor;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * One edition on a CTS server. EditionIterator creates it and sets its base URL, URN and
 * configuration.
 */
public class Edition {

	private String urn;

	private String baseUrl;

	private String configuration = "";
	
	private String passage = null;
	
	private  String label = null;

	/**
	 * Direct access to the passage of this edition in the defined
	 * configuration, retrieved by the edition URN.
	 * 
	 * @return The text that is represented by the URN.
	 */
	public String getPassage(){
		if(passage == null){
			String url = baseUrl + "?request=GetPassage&urn=" + urn + configuration;
			Website w = new Website(url);
			ArrayList<Element> hits;
			// An unparsable response, or one without a passage element such as an error, returns "".
			try {
				hits = w.findOneTag(new ArrayList<Element>(), w
					.getJDomDoc().getRootElement(), "passage");
			} catch (Exception e) {
				e.printStackTrace();
				return "";
			}
			return hits.isEmpty() ? "" : getTextFromElement(hits.get(0));
		}
		return passage;
	}

	/**
	 * Retrieves the label of the edition if available. <br>
	 * Else return "".
	 * 
	 * @return The label of the edition.
	 */
	public String getLabel() {
		if(label == null){
			try {
				// Any failure returns "". The label comes back as serialised XML content, not
				// plain text.
				Website w = new Website(baseUrl + "?request=GetLabel&urn=" + urn
						+ configuration);

				ArrayList<Element> hits = w.findOneTag(new ArrayList<Element>(), w
						.getJDomDoc().getRootElement(), "label");

				return getTextFromElement(hits.get(0));
			} catch (Exception e) {
				return "";
			}
		}
		return label;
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
		baseUrl = url;
	}

	public String getMetainformation() {
		// replace changes every "cts/" in baseUrl, not only the last one. Responses shorter than
		// two characters become two tabs, which is three empty fields.
		Website w = new Website(baseUrl.replace("cts/",
				"plain/metainformation?urn=" + urn));
		String text = w.getText();
		if (text == null)
			return "\t\t";
		if (text.length() < 2)
			return "\t\t";

		return text;
	}

	public String getUrn() {
		return urn;
	}

	public void setUrn(String urn) {
		this.urn = urn;
	}

	/**
	 * Same rule as CTSAccess.setConfiguration.
	 */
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

	private String getTextFromElement(Element el) {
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
	 * Creates an UrnIterator that iterates over all valid urns of the
	 * edition.
	 * 
	 * @return An Urniterator
	 */
	public UrnIterator getUrnIterator() {
		UrnIterator it = new UrnIterator();
		// Must be set before init(), which sends the GetValidReff request immediately.
		it.setConfiguration(configuration);
		it.setBaseUrl(this.baseUrl);
		it.setUrn(urn);
		System.out.println(it.getUrn());
		it.init();
		return it;
	}
}
