/*
 * Exercises the CTS client CTSAccess, and the Edition and UrnIterator objects it hands out,
 * against a server holding a six-edition sample corpus. JUnit builds a new test instance, and so a
 * new CTSAccess, for each test, so filters and configuration set in one test do not carry over to
 * the next. edition walks the edition iterator to find an edition by URN and returns null when
 * none matches.
 */
package mibedor;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/**
 * The CTS client against the stand-in (stubs/CtsServer.java) running on port 8090 with the sample
 * corpus of stubs/corpus.
 */
public class CTSAccessTest {

	static final String BASE = "http://localhost:8090/cts/";
	static final String D = "urn:cts:dta:dahlmann.politik1835.de.norm:";
	static final String B = "urn:cts:dta:brenner.verfassung1835.de.norm:";
	static final String NL = System.lineSeparator();

	private final CTSAccess cts = new CTSAccess(BASE);

	private Edition edition(String urn) {
		EditionIterator it = cts.getEditionIterator();
		while (it.hasNext()) {
			Edition e = it.next();
			if (e.getUrn().equals(urn))
				return e;
		}
		return null;
	}

	@Test
	public void capabilitiesAndEditionIterator() {
		String cap = cts.getCapabilities();
		// Splitting on <edition leaves one leading piece, so 7 pieces mean six editions, with D
		// listed before B.
		assertEquals(7, cap.split("<edition").length);
		assertTrue(cap.indexOf(D) < cap.indexOf(B));
		EditionIterator it = cts.getEditionIterator();
		assertEquals(6, it.getEditionCount());
		assertEquals(D, it.next().getUrn());
		cts.setFilter(".en.");
		assertEquals(3, cts.getEditionIterator().getEditionCount());
		cts.setFilter("dta&1848");
		assertEquals(2, cts.getEditionIterator().getEditionCount());
	}

	@Test
	public void passages() {
		cts.setConfiguration("divs=false_escapepassage=false_deletexml=true");
		String all = cts.getPassage(D);
		assertTrue(all.startsWith("The law of the state is older"));
		assertTrue(all.endsWith("from one age to the next."));
		assertEquals(all, edition(D).getPassage());
		String p12 = "A constitution gives the state a settled form. The law of the land binds the prince and the people alike, and no one stands above it.";
		assertEquals(p12, cts.getPassage(D + "1.2"));
		assertEquals(p12, cts.getPassage_Formatted(D + "1.2"));
		// A context of 1 adds the passage on each side, 1.1 and 1.3, but nothing from section 2,
		// where estates appears.
		String ctx = cts.getPassage(D + "1.2", 1);
		assertTrue(ctx.startsWith("The law of the state") && ctx.contains(p12) && ctx.endsWith("the old courts."));
		assertFalse(ctx.contains("estates"));
		String plus = cts.getPassagePlus(D + "2");
		assertTrue(plus.startsWith("<urn>" + D + "2.1</urn>The estates meet"));
		assertTrue(plus.contains("<urn>" + D + "2.2</urn>A good constitution"));
		// Four pieces mean three URNs around 2.1.
		assertEquals(4, cts.getPassagePlus(D + "2.1", 1).split("<urn>").length);
		// an error answer holds no passage
		Edition none = new Edition();
		none.setBaseUrl(BASE);
		none.setUrn("urn:cts:dta:unknown:");
		assertEquals("", none.getPassage());
	}

	@Test
	public void validReffAndUrnIterator() {
		String reffs = cts.getValidReff(D, 2);
		// Eight pieces are seven URNs down to level 2: 1, its three children, 2 and its two
		// children; level 1 alone lists no child.
		assertEquals(8, reffs.split("<urn>").length);
		assertTrue(reffs.contains("<urn>" + D + "1.3</urn>"));
		assertFalse(cts.getValidReff(D, 1).contains(D + "1.1"));
		UrnIterator it = edition(D).getUrnIterator();
		// The counts per level add up: 2 on level 1 and 5 on level 2 make 7; levels 0 and 3 have
		// nothing to iterate.
		assertEquals(7, it.getURNcount());
		assertEquals(2, it.getURNcount(1));
		assertEquals(5, it.getURNcount(2));
		assertEquals(D + "1", it.next());
		assertEquals(D + "1.1", it.next(2));
		assertFalse(it.hasNext(3));
		assertFalse(it.hasNext(0));
		UrnIterator flat = edition(B).getUrnIterator();
		// B is divided on one level only, so level 2 is empty.
		assertEquals(5, flat.getURNcount(1));
		assertEquals(0, flat.getURNcount(2));
	}

	@Test
	public void labelsAndMetadata() {
		assertEquals("Die Politik", cts.getLabel(D));
		assertEquals("Von der Verfassung", edition(B).getLabel());
		assertEquals("Die Politik\tDahlmann, Friedrich Christoph\t1835-03-14", edition(D).getMetainformation());
		HashMap<String, String> meta = cts.getUrnMeta();
		assertEquals(6, meta.size());
		// Values are four tab-separated fields keyed by edition URN; the filter restricts this map
		// just as it restricts the iterator.
		assertEquals("dta\tDahlmann, Friedrich Christoph\tde\tDie Politik", meta.get(D));
		cts.setFilter(".en.");
		assertEquals(3, cts.getUrnMeta().size());
	}

	@Test
	public void urnPartsOnLevel() {
		// Distinct level parts are gathered across editions; the .de. filter narrows level 2 to
		// the sections of those editions.
		assertEquals(Arrays.asList("1", "2", "3", "4", "5"), cts.getUrnPartsOnLevel(1));
		cts.setFilter(".de.");
		assertEquals(Arrays.asList("1.1", "1.2", "1.3", "2.1", "2.2", "2.3"), cts.getUrnPartsOnLevel(2));
	}

	@Test
	public void urnTextPuffer() {
		cts.createUrnTextPuffer(B);
		assertTrue(cts.getTextFromPuffer(B + "3").startsWith("When the people elect their deputies"));
		// Only B was buffered, so a URN of D finds nothing, and clearing empties the buffer.
		assertNull(cts.getTextFromPuffer(D + "1.1"));
		cts.clearUrnTextPuffer();
		assertNull(cts.getTextFromPuffer(B + "3"));
	}

	@Test
	public void childList() {
		assertEquals(Arrays.asList(D + "1", D + "1.1", D + "1.2", D + "1.3", D + "2", D + "2.1", D + "2.2"),
				cts.getUrnsForEdition(D));
	}

	@Test
	public void searchAndTokenSearch() {
		String[] hits = cts.search("law state", "", 2, "the", false).split(NL);
		// An empty URN searches every edition; each hit is a line of URN, tab and passage text.
		assertEquals(13, hits.length);
		assertTrue(hits[0].startsWith(D + "1.1\tThe law of the state"));
		String ward = "urn:cts:dta:ward.markets1851.en.norm:";
		assertEquals(2, cts.search("Grain, harvest", ward, 2, "", false).split(NL).length);
		assertEquals(ward + "2.2" + NL + "urn:cts:dta:fenwick.trade1851.en.norm:4",
				cts.search("free trade", "", 1, "", true).replaceAll("\t[^\n\r]*", ""));
		assertEquals("", cts.search("constitution", ward, 1, "", false));
		// the stopword "über" reaches the server whole, so "law" alone is searched for
		String law = cts.search("law", D, 1, "", true);
		assertEquals(4, law.split(NL).length);
		assertEquals(law, cts.search("law über", D, 1, "über", true));
	}

	@Test
	public void namespaceResolution() {
		System.setProperty("nsresolver", "http://localhost:8090/nsresolver/");
		cts.setBaseUrl("urn:cts:dta:");
		// With the nsresolver property set, a namespace URN resolves to a base URL both through
		// setBaseUrl and in the constructor; an unknown namespace resolves to the empty string.
		assertEquals(BASE, cts.getBaseUrl());
		assertEquals(BASE, new CTSAccess("urn:cts:dta:").getBaseUrl());
		assertEquals("", new CTSAccess("urn:cts:nowhere:").getBaseUrl());
	}
}
