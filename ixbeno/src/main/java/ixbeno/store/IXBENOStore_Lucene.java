package ixbeno.store;

import ixbeno.tools.Options;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Candidate search in the Lucene index the importer wrote to Options.luceneFolder. It does not
 * extend IXBENOStore: that class has searchCandidates(String, float) returning a HashSet, and it
 * would reset Options.luceneFolder (set by setSubInstance) on construction.
 */
public class IXBENOStore_Lucene
{
	/**
	 * The URNs of the documents whose contents hold at least the share similiarity (0..1, at
	 * least one term) of the distinct analysed terms of the text, best match first. No terms or
	 * no index give an empty list.
	 */
	public ArrayList<String> searchCandidates(String text, float similiarity)
	{
		ArrayList<String> urns = new ArrayList<String>();
		LinkedHashSet<String> terms = new LinkedHashSet<String>();
		try (Analyzer analyzer = new StandardAnalyzer(); TokenStream ts = analyzer.tokenStream("contents", text))
		{
			CharTermAttribute att = ts.addAttribute(CharTermAttribute.class);
			ts.reset();
			while (ts.incrementToken()) terms.add(att.toString());
			ts.end();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// FSDirectory.open would create a missing folder
		if (terms.isEmpty() || !Files.isDirectory(Paths.get(Options.luceneFolder))) return urns;

		BooleanQuery.Builder query = new BooleanQuery.Builder();
		for (String term : terms) query.add(new TermQuery(new Term("contents", term)), BooleanClause.Occur.SHOULD);
		query.setMinimumNumberShouldMatch(Math.max(1, (int) Math.ceil(similiarity * terms.size())));

		try (Directory dir = FSDirectory.open(Paths.get(Options.luceneFolder)))
		{
			if (!DirectoryReader.indexExists(dir)) return urns;
			try (DirectoryReader reader = DirectoryReader.open(dir))
			{
				IndexSearcher searcher = new IndexSearcher(reader);
				for (ScoreDoc hit : searcher.search(query.build(), Math.max(1, reader.maxDoc())).scoreDocs)
				{
					urns.add(searcher.doc(hit.doc).get("urn"));
				}
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		return urns;
	}
}
