package ixbeno.store;

import ixbeno.tools.Options;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * Read access of the stores to the tables the importer wrote into the database of the instance.
 * Rows come back tab-separated; a failed query prints its stack trace and gives what was read.
 */
public class DBAccess
{
	Connection conn;

	/**
	 * Neighbours are only returned when they contain this string; "" takes all.
	 */
	public String filter = "";

	/**
	 * true: the token of getNeighbour is compared with =, false: it is a regular expression.
	 */
	public boolean exact = false;

	public DBAccess() throws SQLException
	{
		conn = DriverManager.getConnection("jdbc:mariadb://" + Options.getParam("mysqlhost") + ":"
				+ Options.getParam("mysqlport") + "/" + Options.getParam("instance_name"),
				Options.getParam("mysqluser"), Options.getParam("mysqlpassword"));
	}

	public void setExact(boolean exact)
	{
		this.exact = exact;
	}

	/**
	 * Runs the query and gives one line a row, the columns joined by tabs; NULL becomes "".
	 */
	private ArrayList<String> rows(String sql, Object... params)
	{
		ArrayList<String> res = new ArrayList<String>();
		try (PreparedStatement st = conn.prepareStatement(sql))
		{
			for (int i = 0; i < params.length; i++) st.setObject(i + 1, params[i]);
			ResultSet rs = st.executeQuery();
			int cols = rs.getMetaData().getColumnCount();
			while (rs.next())
			{
				StringBuilder b = new StringBuilder();
				for (int i = 1; i <= cols; i++)
				{
					if (i > 1) b.append('\t');
					String v = rs.getString(i);
					b.append(v == null ? "" : v);
				}
				res.add(b.toString());
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * The first column of the first row as a number, defval when there is no row or it is NULL.
	 */
	private int number(int defval, String sql, Object... params)
	{
		ArrayList<String> res = rows(sql, params);
		if (res.isEmpty() || res.get(0).isEmpty()) return defval;
		return Integer.parseInt(res.get(0));
	}

	/**
	 * "?,?,?" for n parameters
	 */
	private String marks(int n)
	{
		return String.join(",", Collections.nCopies(n, "?"));
	}

	/**
	 * The LIKE pattern of the grams that continue the given gram by at least one token.
	 */
	private String continued(String gram)
	{
		return gram.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "\\_%";
	}

	/**
	 * The non-empty terms of a comma-separated text.
	 */
	private ArrayList<String> terms(String text)
	{
		ArrayList<String> res = new ArrayList<String>();
		for (String t : text.split(",")) if (t.length() > 0) res.add(t);
		return res;
	}

	public String getAnyURN()
	{
		ArrayList<String> res = rows("SELECT urn FROM documents ORDER BY docid LIMIT 1");
		return res.isEmpty() ? "" : res.get(0);
	}

	public int getDocid(String urn)
	{
		return number(-1, "SELECT docid FROM documents WHERE urn = ?", urn);
	}

	public ArrayList<String> getDocumentsForPropability(double prop)
	{
		return rows("SELECT DISTINCT urn FROM topicdocprop WHERE prop >= ? ORDER BY urn", prop);
	}

	/**
	 * The documents holding an n-gram of the degree that is the given gram or starts with it;
	 * "urn[\tgram][\tcount]" by count. Without addlayer the counts of a document are summed.
	 */
	public ArrayList<String> getDocByNGrams(int degree, boolean addcount, boolean addlayer, String ngram, int count, int layer)
	{
		String group = addlayer ? "d.urn, g.gram" : "d.urn";
		String sql = "SELECT " + group + (addcount ? ", SUM(g.c) AS s" : "")
				+ " FROM ngramreduced g JOIN documents d ON d.docid = g.docid"
				+ " WHERE g.n = ? AND (g.gram = ? OR g.gram LIKE ?) GROUP BY " + group
				+ " ORDER BY SUM(g.c) DESC, " + group + " LIMIT ? OFFSET ?";
		return rows(sql, degree, ngram, continued(ngram), count, Math.max(layer, 0));
	}

	/**
	 * The n-grams of the degree, of one document (docid -1: all) and starting with the token
	 * ("": all); "gram[\tcount]" by count.
	 */
	public ArrayList<String> getNGrams(int degree, int docid, String token, boolean addcount, int count, int layer)
	{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add(degree);
		String sql = "SELECT gram" + (addcount ? ", SUM(c) AS s" : "") + " FROM ngramreduced WHERE n = ?";
		if (docid != -1)
		{
			sql += " AND docid = ?";
			params.add(docid);
		}
		if (token.length() > 0)
		{
			sql += " AND (gram = ? OR gram LIKE ?)";
			params.add(token);
			params.add(continued(token));
		}
		sql += " GROUP BY gram ORDER BY SUM(c) DESC, gram LIMIT ? OFFSET ?";
		params.add(count);
		params.add(Math.max(layer, 0));
		return rows(sql, params.toArray());
	}

	public ArrayList<String> getTopics(String urn, double sign)
	{
		if (urn.length() == 0)
			return rows("SELECT DISTINCT topic FROM topicdocprop WHERE prop >= ? ORDER BY topic", sign);
		return rows("SELECT DISTINCT topic FROM topicdocprop WHERE urn = ? AND prop >= ? ORDER BY topic", urn, sign);
	}

	/**
	 * The documents keyed by the first column of needed; the value is the order column, then the
	 * other columns of needed, ordered by the order column. NULL or empty fields become defval.
	 */
	public LinkedHashMap<String, String> getMeta(String needed, String order, String defval)
	{
		LinkedHashMap<String, String> res = new LinkedHashMap<String, String>();
		String[] cols = needed.replace(" ", "").split(",");
		String sql = "SELECT " + cols[0] + ", " + order;
		for (String col : cols)
		{
			if (!col.equals(order)) sql += ", " + col;
		}
		for (String row : rows(sql + " FROM documents ORDER BY " + order + ", docid"))
		{
			String[] f = row.split("\t", -1);
			StringBuilder b = new StringBuilder();
			for (int i = 1; i < f.length; i++)
			{
				if (i > 1) b.append('\t');
				b.append(f[i].isEmpty() ? defval : f[i]);
			}
			res.put(f[0], b.toString());
		}
		return res;
	}

	public ArrayList<String> getTermCountList(int docid, boolean rank)
	{
		return rows("SELECT term, number FROM termdocmatrix WHERE docid = ? ORDER BY "
				+ (rank ? "number DESC, term" : "term"), docid);
	}

	public TreeMap<Integer, ArrayList<String>> getTopicsAndTokens(int limit, boolean propability)
	{
		TreeMap<Integer, ArrayList<String>> res = new TreeMap<Integer, ArrayList<String>>();
		for (String topic : rows("SELECT DISTINCT topic FROM topicwordweight"))
		{
			int t = Integer.parseInt(topic);
			res.put(t, getTokensForTopic(t, limit, propability));
		}
		return res;
	}

	/**
	 * The rank tokens of a topic by weight, "token" or "token (weight)".
	 */
	public ArrayList<String> getTokensForTopic(int topic, int rank, boolean propability)
	{
		ArrayList<String> res = new ArrayList<String>();
		for (String row : rows("SELECT term, weight FROM topicwordweight WHERE topic = ? ORDER BY weight DESC, term LIMIT ?", topic, rank))
		{
			String[] f = row.split("\t");
			res.add(propability ? f[0] + " (" + f[1] + ")" : f[0]);
		}
		return res;
	}

	public ArrayList<String> getDocumentsForTopic(int topic, double significance, boolean propability)
	{
		return rows("SELECT urn" + (propability ? ", prop" : "") + " FROM topicdocprop WHERE topic = ? AND prop >= ? ORDER BY prop DESC, urn",
				topic, significance);
	}

	/**
	 * The ranks minrank (inclusive, at least 1) to maxrank (exclusive) of the terms of a document,
	 * ranked by count and then term.
	 */
	public ArrayList<String> getZipf(int docid, boolean addrank, boolean addcount, int minrank, int maxrank)
	{
		if (minrank < 1) minrank = 1;
		return rows("SELECT " + (addrank ? "r, " : "") + "term" + (addcount ? ", number" : "")
				+ " FROM (SELECT ROW_NUMBER() OVER (ORDER BY number DESC, term) AS r, term, number FROM termdocmatrix WHERE docid = ?) z"
				+ " WHERE r >= ? AND r < ? ORDER BY r", docid, minrank, maxrank);
	}

	/**
	 * The length ranks of all terms from rank start on.
	 */
	public ArrayList<String> getZipf(boolean addrank, boolean addcount, int start, int length)
	{
		return rows("SELECT " + (addrank ? "`rank`, " : "") + "term" + (addcount ? ", c" : "")
				+ " FROM zipfrank WHERE `rank` >= ? AND `rank` < ? ORDER BY `rank`", start, start + length);
	}

	/**
	 * The documents holding at least matches of the comma-separated terms in the table, most
	 * matches first.
	 */
	public ArrayList<String> searchDocumentCandidates(String text, String table, int matches)
	{
		ArrayList<String> terms = terms(text);
		if (terms.isEmpty()) return new ArrayList<String>();
		ArrayList<Object> params = new ArrayList<Object>(terms);
		params.add(matches);
		return rows("SELECT d.urn FROM " + table + " t JOIN documents d ON d.docid = t.docid WHERE t.term IN (" + marks(terms.size())
				+ ") GROUP BY d.urn HAVING COUNT(DISTINCT t.term) >= ? ORDER BY COUNT(DISTINCT t.term) DESC, d.urn", params.toArray());
	}

	public ArrayList<String> searchDocumentCandidates_detailed(String text, int abdeckung, String table)
	{
		return searchDocumentCandidates(text, table, abdeckung);
	}

	public ArrayList<String> searchMySQL(String text)
	{
		return rows("SELECT urn FROM fulltextindexmysql WHERE MATCH(passage) AGAINST(? IN BOOLEAN MODE)"
				+ " ORDER BY MATCH(passage) AGAINST(? IN BOOLEAN MODE) DESC, urn", text, text);
	}

	public ArrayList<String> tokenLengthPassageCandidates(String signature)
	{
		return rows("SELECT urn FROM tokenlengthpassage WHERE LOCATE(?, passage) > 0 ORDER BY urn", signature);
	}

	public String getPassage(String urn, String table)
	{
		ArrayList<String> res = rows("SELECT passage FROM " + table + " WHERE urn = ?", urn);
		return res.isEmpty() ? "" : res.get(0);
	}

	/**
	 * The terms of a document (docid -1: all) by count, as types "term" or tokens "term\tcount".
	 */
	public ArrayList<String> getTokensOrTypes(int docid, boolean types, int limit)
	{
		return rows("SELECT term" + (types ? "" : ", SUM(number) AS s") + " FROM termdocmatrix WHERE ? IN (-1, docid)"
				+ " GROUP BY term ORDER BY SUM(number) DESC, term LIMIT ?", docid, limit);
	}

	/**
	 * The comma-separated terms that are not in the term column of the table (notStopwords true)
	 * or those that are (false).
	 */
	public HashSet<String> stopwordsInTextSample(String text, String table, boolean notStopwords)
	{
		HashSet<String> res = new HashSet<String>();
		ArrayList<String> terms = terms(text);
		if (terms.isEmpty()) return res;
		HashSet<String> stop = new HashSet<String>(rows("SELECT term FROM " + table + " WHERE term IN (" + marks(terms.size()) + ")",
				terms.toArray()));
		for (String t : terms)
		{
			if (stop.contains(t) != notStopwords) res.add(t);
		}
		return res;
	}

	/**
	 * The terms of the table for a document, docid -1: of the reduced table without docid.
	 */
	public HashSet<String> stopwordlist(String table, int docid)
	{
		if (docid == -1) return new HashSet<String>(rows("SELECT term FROM " + table));
		return new HashSet<String>(rows("SELECT term FROM " + table + " WHERE docid = ?", docid));
	}

	public int stopwordlistcount(String table, int docid)
	{
		if (docid == -1) return number(0, "SELECT COUNT(DISTINCT term) FROM " + table);
		return number(0, "SELECT COUNT(DISTINCT term) FROM " + table + " WHERE docid = ?", docid);
	}

	public int getDocCount()
	{
		return number(0, "SELECT COUNT(*) FROM documents");
	}

	public int getDocCount(String term)
	{
		return number(0, "SELECT COUNT(DISTINCT docid) FROM termdocmatrix WHERE term = ?", term);
	}

	/**
	 * The ids of the documents holding all non-empty terms, "docid[\tcount]" with the summed
	 * count of those terms; no terms give no documents.
	 */
	public ArrayList<String> getDocList(HashSet<String> terms, boolean addcount)
	{
		ArrayList<String> t = new ArrayList<String>();
		for (String term : terms) if (term.length() > 0) t.add(term);
		if (t.isEmpty()) return new ArrayList<String>();
		ArrayList<Object> params = new ArrayList<Object>(t);
		params.add(t.size());
		return rows("SELECT docid" + (addcount ? ", SUM(number) AS s" : "") + " FROM termdocmatrix WHERE term IN (" + marks(t.size())
				+ ") GROUP BY docid HAVING COUNT(DISTINCT term) = ? ORDER BY docid", params.toArray());
	}

	public ArrayList<String> getDocList()
	{
		return rows("SELECT urn FROM documents ORDER BY docid");
	}

	/**
	 * The URNs of lines starting with a docid, in their order; unknown ids are left out.
	 */
	public ArrayList<String> getDocUrns(ArrayList<String> ids)
	{
		ArrayList<String> res = new ArrayList<String>();
		for (String id : ids)
		{
			res.addAll(rows("SELECT urn FROM documents WHERE docid = ?", Integer.parseInt(id.split("\t")[0].trim())));
		}
		return res;
	}

	public int getTermCount()
	{
		return number(0, "SELECT SUM(number) FROM termdocmatrix");
	}

	public int getTermCount(String term)
	{
		return number(0, "SELECT SUM(number) FROM termdocmatrix WHERE term = ?", term);
	}

	public int getTermCount(int docid, String term)
	{
		return number(0, "SELECT SUM(number) FROM termdocmatrix WHERE docid = ? AND term = ?", docid, term);
	}

	public ArrayList<String> getNeighbour(String token, boolean left, boolean addcount, int size)
	{
		return getNeighbour(token, -1, left, addcount, size);
	}

	/**
	 * The tokens standing left (or right) of the token in a document (docid -1: all), most
	 * frequent first, "neighbour[\tcount]"; the empty left token of a passage start is left out.
	 */
	public ArrayList<String> getNeighbour(String token, int docid, boolean left, boolean addcount, int size)
	{
		String col = left ? "lefttoken" : "righttoken";
		String other = left ? "righttoken" : "lefttoken";
		ArrayList<Object> params = new ArrayList<Object>();
		String sql = "SELECT " + col + (addcount ? ", SUM(c) AS s" : "") + " FROM neighbourreduced WHERE " + other
				+ (exact ? " = ?" : " REGEXP ?") + " AND " + col + " <> ''";
		params.add(token);
		if (docid != -1)
		{
			sql += " AND docid = ?";
			params.add(docid);
		}
		if (filter.length() > 0)
		{
			sql += " AND LOCATE(?, " + col + ") > 0";
			params.add(filter);
		}
		params.add(size);
		return rows(sql + " GROUP BY " + col + " ORDER BY SUM(c) DESC, " + col + " LIMIT ?", params.toArray());
	}

	/**
	 * Closes the connection; a second call does nothing.
	 */
	public void end()
	{
		try
		{
			conn.close();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
	}
}
