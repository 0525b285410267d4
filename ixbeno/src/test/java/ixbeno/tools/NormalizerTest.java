/*
 * Checks Normalizer's static helpers: case handling under the casesensitive option, punctuation as
 * tokens, token-length signatures, and turning printed collections into one entry per line. reset
 * reinitialises Options after each test so that the changed option does not leak into other tests.
 */
package ixbeno.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class NormalizerTest {

	@After
	public void reset() {
		Options.init();
	}

	@Test
	public void punctuationBecomesATokenAndCaseFollowsTheOption() {
		Options.init();
		Options.set("casesensitive", "false");
		// Comma and full stop both become the given separator, and runs of blanks and tabs
		// collapse; normalize instead drops the punctuation, the number and the repeated the.
		assertEquals("the law . of the state .", Normalizer.normalizeString("The  Law, of\tthe State.", " . "));
		assertEquals("[the, law, state]", Normalizer.normalize("The law, the state 1835").toString());
		Options.set("casesensitive", "true");
		assertEquals("The Law", Normalizer.normalizeString("The Law!", " "));
	}

	@Test
	public void signatureOfARunIsFoundOnlyInItsPassage() {
		String passage = Normalizer.tokenlengthPassage("the law of the state is old");
		assertTrue(passage.contains(Normalizer.tokenlengthPassage("of the state")));
		assertFalse(passage.contains(Normalizer.tokenlengthPassage("a law")));
		// Each length is bounded by commas, so the 5 of state is not found inside the 6 of states.
		assertFalse(Normalizer.tokenlengthPassage("states").contains(Normalizer.tokenlengthPassage("state")));
	}

	@Test
	public void bracketsGiveOneEntryALine() {
		String nl = System.lineSeparator();
		assertEquals("a" + nl + "b" + nl, Normalizer.hashSet2NewLines("[a, b]"));
		assertEquals("k=v" + nl + "l=w" + nl, Normalizer.hashSet2NewLines("{k=v, l=w}"));
		assertEquals("", Normalizer.hashSet2NewLines("[]"));
		assertEquals("a passage, whole", Normalizer.hashSet2NewLines("a passage, whole"));
		assertEquals("0=[a, b]" + nl + "1=[c]" + nl, Normalizer.treeSet2NewLines("{0=[a, b], 1=[c]}"));
	}
}
