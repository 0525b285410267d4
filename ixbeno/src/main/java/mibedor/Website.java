/*
 * Wraps one URL and reads it in three ways: as UTF-8 text through getText, as a parsed JDOM
 * document through getJDomDoc, or copied to a file through downloadFile. The findTag and
 * findOneTag methods then search a parsed tree for elements by name. link keeps the string given,
 * while url is its parsed form and stays null if the string is malformed or the no-argument
 * constructor is used.
 */
package mibedor;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class Website {

	public URL url = null;

	public String link = "";

	/**
	 * Depth-first, in document order: each matching child is added before its own subtree is
	 * searched, so same-named elements nested inside a match are found too.
	 */
	public ArrayList<Element> findTag(ArrayList<Element> hits, Element root,
			String tag) throws IllegalArgumentException {
		if (root == null)
			throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds = root.getChildren();

		Iterator<Element> iter = enumChilds.iterator();
		while (iter.hasNext()) {
			Element childElement = iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);
			try {
				hits = findTag(hits,childElement,tag);
			} catch (IllegalArgumentException e) {

			}
		}
		return hits;
	}

	public void downloadFile(String fn) {

		// Both channels are closed by try-with-resources; transferFrom with Long.MAX_VALUE copies
		// until the stream ends.
		try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
				FileOutputStream fos = new FileOutputStream(fn)) {
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With recursive true, every subtree is searched and nested matches are kept; with false, the
	 * search stops descending at a match, so only the outermost matches are returned.
	 */
	public ArrayList<Element> findTag(ArrayList<Element> hits, Element root,
			String tag, boolean recursive) throws IllegalArgumentException {
		if (root == null)
			throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds = root.getChildren();

		Iterator<Element> iter = enumChilds.iterator();
		while (iter.hasNext()) {
			Element childElement = iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);
			else {
				if(!recursive){
					try {
						hits.addAll(findTag(new ArrayList<Element>(),childElement,tag,false));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}		
				}
			}
			if(recursive){
				try {
					hits.addAll(findTag(new ArrayList<Element>(),childElement,tag,true));
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}		
			}
		}
		return hits;
	}

	/**
	 * The loop stops once hits is non-empty, but the findTag call for that child adds every match
	 * beneath it, so the list can hold several elements. Its first entry is the first match in
	 * document order. The result is empty when nothing matches, or returned unchanged when hits
	 * already held entries.
	 */
	public ArrayList<Element> findOneTag(ArrayList<Element> hits, Element root,
			String tag) throws IllegalArgumentException {
		if (root == null)
			throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds = root.getChildren();

		Iterator<Element> iter = enumChilds.iterator();
		while (iter.hasNext() && hits.isEmpty()) {
			Element childElement = iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);
			try {
				hits = findTag(hits, childElement,tag);
			} catch (IllegalArgumentException e) {

			}
		}
		return hits;
	}

	public Website() {

	}

	public Website(String url) {

		link = url;
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

	}

	public String getUrl() {
		return this.link;
	}

	public Website(URL url) {
		this.url = url;
	}

	/**
	 * A parse or I/O failure is printed and returns null. Callers that chain getRootElement then
	 * throw a NullPointerException.
	 */
	public Document getJDomDoc() {
		Document doc = null;
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities or DTDs of the remote document
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			doc = builder.build(url);

		} catch (JDOMException e) {

			e.printStackTrace();

		} catch (IOException e) {

			e.printStackTrace();
		}

		return doc;

	}

	

	/**
	 * Reads the text of the URL; if opening the stream fails, it is retried
	 * once after two seconds.
	 * 
	 * @return The text, lines joined by the line separator.
	 */
	public String getText() {

		String nl = System.getProperty("line.separator");
		StringBuilder text = new StringBuilder();
		BufferedReader br1 = null;
		try {
			try {
				// Decodes UTF-8. If the retry fails or a read fails, the outer catch returns "",
				// not the text read before the failure.
				br1 = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
			} catch (IOException e) {
				
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				br1 = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8));
			}
			String line;
			// The first line is added without a separator and later lines with one before them, so
			// "a\nb\n" reads as "a", the separator and "b", with no trailing separator.
			if ((line = br1.readLine()) != null) {
				text.append(line);
			}

			while ((line = br1.readLine()) != null) {

				text.append(nl + line);

			}
		} catch (IOException e) {

			e.printStackTrace();
			text.setLength(0);
		} finally {
			// closed on a failed read too
			try {
				if (br1 != null)
					br1.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return text.toString();
	}
}
