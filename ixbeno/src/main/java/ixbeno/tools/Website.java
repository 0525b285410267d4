package ixbeno.tools;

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

	public URL url=null;
	public String link="";

	/**
	 * Collects every descendant of root named tag into hits, depth first, and returns the same
	 * list. Root itself is not tested.
	 */
	public ArrayList<Element> findTag(ArrayList<Element> hits,Element root,String tag) throws IllegalArgumentException{

		if (root==null) throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds=root.getChildren();
		Iterator<Element> iter=enumChilds.iterator();

		while (iter.hasNext()) {

			Element childElement=iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);

			try{
				hits = findTag(hits,childElement,tag);

			}catch(IllegalArgumentException e){
				//Falls kein Elternelement mehr vorhanden ist
			}

		}
		return hits;
	}

	public void downloadFile(String fn) {


		try (ReadableByteChannel rbc = Channels.newChannel(url.openStream());
				FileOutputStream fos = new FileOutputStream(fn)) {

			// Writes from position 0 of the file, taking bytes until the stream ends.
			fos.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * With recursive false, only children that don't match are descended into, so matches nested
	 * inside a match are not collected. With recursive true, every child is searched.
	 */
	public ArrayList<Element> findTag(ArrayList<Element> hits,Element root,String tag,boolean recursive) throws IllegalArgumentException{

		if (root==null) throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds=root.getChildren();
		Iterator<Element> iter=enumChilds.iterator();

		while (iter.hasNext()) {

			Element childElement=iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);

			else if(!recursive){
				try{
					// The call returns the same list it was given, so every element is already
					// contained and nothing is added twice.
					Iterator<Element> it = findTag(hits,childElement,tag,false).iterator();

					while(it.hasNext()) {
						Element next = it.next();
						if (!hits.contains(next))
							hits.add(next);
					}

				} catch(IllegalArgumentException e){
					//Falls kein Elternelement mehr vorhanden ist
				}}

			if(recursive){
				try{
					Iterator<Element> it = findTag(hits,childElement,tag,true).iterator();

					while(it.hasNext()) {
						Element next = it.next();
						if (!hits.contains(next))
							hits.add(next);
					}

				}catch(IllegalArgumentException e){
					//Falls kein Elternelement mehr vorhanden ist
				}

			}
		}
		return hits;
	}

	/**
	 * Stops looking at further children once hits is non-empty, and returns it unchanged if it was
	 * already non-empty. findTag gathers all matches below the child being searched, so the result
	 * can hold more than one element.
	 */
	public ArrayList<Element> findOneTag(ArrayList<Element> hits,Element root,String tag) throws IllegalArgumentException{

		if (root==null) throw new IllegalArgumentException("Element is null.");

		List<Element> enumChilds=root.getChildren();
		Iterator<Element> iter=enumChilds.iterator();

		while (iter.hasNext() && hits.isEmpty()) {

			Element childElement=iter.next();

			if (childElement.getName().equals(tag))
				hits.add(childElement);


			try{
				hits = findTag(hits,childElement,tag);

			}catch(IllegalArgumentException e){
				//Falls kein Elternelement mehr vorhanden ist
			}
		}
		return hits;
	}

	/**
	 * If the URL is malformed, url stays null while link keeps the given string.
	 */
	public Website(String url){
		link = url;
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}


	public String getUrl(){
		return link;
	}


	/**
	 * Liefert das JDOMDOcument zurück
	 * @return Das JDOMDocument der Seite
	 */
	public Document getJDomDoc(){
		Document doc = null;
		SAXBuilder builder = new SAXBuilder();
		// keine externen Entitäten oder DTDs nachladen
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// Parse and IO errors are printed, and both return null.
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
	 * Funktion, um den Inhalt einer Seite als String zurückzugeben
	 * @return Der Inhalt als String
	 */

	public String getText() {

		String nl = System.getProperty("line.separator");
		String line;
		StringBuilder text=new StringBuilder();
		// Decodes UTF-8 and rejoins the lines with the system line separator.
		try (BufferedReader br1=new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {

			while ((line = br1.readLine()) != null)
				text.append(line+nl);

		} catch (IOException e) {

			e.printStackTrace();
			// a read broken off part way gives no text rather than a part of it
			text.setLength(0);
		}
		return text.toString();
	}



}
