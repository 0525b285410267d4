package ixbeno.tools;

import java.util.LinkedHashSet;
import java.util.StringTokenizer;

/**
 * Normalizes texts and terms the same way for the importer and the stores.
 */
public class Normalizer {

	/**
	 * Every punctuation mark becomes the replacement, runs of whitespace collapse to one blank,
	 * and the text is lowercased unless the option casesensitive is on.
	 */
	public static String normalizeString(String text, String replacement) {
		text = text.replaceAll("\\p{P}", replacement).replaceAll("\\s+", " ").trim();
		if (!Options.bool("casesensitive")) {
			text = text.toLowerCase();
		}
		return text;
	}

	/**
	 * The distinct terms of a text as the term-document matrix stores them; printed as "[a, b, c]".
	 */
	public static LinkedHashSet<String> normalize(String text) {
		LinkedHashSet<String> terms = new LinkedHashSet<String>();
		StringTokenizer tk = new StringTokenizer(normalizeString(text, " "), " ");
		while (tk.hasMoreTokens()) {
			String term = tk.nextToken();
			if (!term.matches("^[\\s0-9,]*$")) {
				terms.add(term);
			}
		}
		return terms;
	}

	/**
	 * The length of each token in order, e.g. "the law ." gives ",3,3,1,". The enclosing commas
	 * make the signature of a run of words a substring of its passage's signature only.
	 */
	public static String tokenlengthPassage(String text) {
		StringBuilder sb = new StringBuilder(",");
		StringTokenizer tk = new StringTokenizer(text);
		while (tk.hasMoreTokens()) {
			sb.append(tk.nextToken().length()).append(',');
		}
		return sb.toString();
	}

	/**
	 * "[a, b]" or "{k=v, l=w}" gives one entry a line; a string without these brackets stays whole.
	 */
	public static String hashSet2NewLines(String s) {
		if (s.length() > 1 && (s.startsWith("[") && s.endsWith("]") || s.startsWith("{") && s.endsWith("}"))) {
			s = s.substring(1, s.length() - 1);
			return s.length() > 0 ? s.replace(", ", System.lineSeparator()) + System.lineSeparator() : "";
		}
		return s;
	}

	/**
	 * "{1=[a, b], 2=[c]}" gives one topic a line: "1=[a, b]".
	 */
	public static String treeSet2NewLines(String s) {
		if (s.length() < 3) {
			return "";
		}
		return s.substring(1, s.length() - 1).replace("], ", "]" + System.lineSeparator()) + System.lineSeparator();
	}
}
