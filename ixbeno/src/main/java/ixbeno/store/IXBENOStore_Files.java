/*
 * Serves term lists and Zipf rankings from text files in Options.cacheFolder, reading them line by
 * line. getZipf picks one of four files from its two flags and turns a rank range into a 1-based
 * offset and a line count for getCache; getTokens reads term_c.txt the same way. On a read error
 * the stack trace is printed and the lines read so far are returned. The n-gram methods return an
 * empty list.
 */
package ixbeno.store;

import ixbeno.tools.Options;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class IXBENOStore_Files extends IXBENOStore
{
	public ArrayList<String> getZipf(boolean addRank, boolean addCount, int minimumrank, int maximumrank)
	{
		ArrayList<String> arr = null;
    	if(minimumrank<1)
    	{
    		minimumrank = 1;
    	}
    	// Turns the upper rank into a line count minus one. Ranks 3 to 7 give offset 3 and 4, so
    	// five lines are read. An upper rank below the lower one is clamped to a single line.
    	maximumrank -= minimumrank;
    	if(maximumrank < 0) maximumrank = 0;
		if(addRank)
		{
			if(addCount)
			{
				arr = getCache(Options.cacheFolder + "/zipf_rank_term_c.txt",minimumrank,maximumrank);
			}
			else
			{
				arr = getCache(Options.cacheFolder + "/zipf_rank_term.txt",minimumrank,maximumrank);
			}
		}
		else
		{
			if(addCount)
			{
				arr = getCache(Options.cacheFolder + "/zipf_term_c.txt",minimumrank,maximumrank);
			}
			else
			{
				arr = getCache(Options.cacheFolder + "/zipf_term.txt",minimumrank,maximumrank);
			}
		}
		return arr;
	}
	
	public ArrayList<String> getTypes()
	{
		return getCache(Options.cacheFolder + "/term.txt");
	}
	
	public ArrayList<String> getTokens(int max)
	{
		// the first max lines; max 0 or less gives the whole file
		return getCache(Options.cacheFolder + "/term_c.txt", 1, max - 1);
	}

    private ArrayList<String> getCache(String fn)
    {
        ArrayList<String> arr = new ArrayList<String>();
        try
		{
			BufferedReader br = new BufferedReader(new FileReader(fn));
			String line="";
			while((line=br.readLine())!=null)
			{
				arr.add(line);
			}
			br.close();
			return arr;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        return arr;
    }
    
    private ArrayList<String> getCache(String fn, int offset, int lines)
    {
        ArrayList<String> arr = new ArrayList<String>();
        try
		{
			BufferedReader br = new BufferedReader(new FileReader(fn));
			// skip the lines before the offset (offset is 1-based)
			while(offset-->1) br.readLine();
			String line="";
			if(lines<0)
			{
				while((line=br.readLine())!=null)
				{
					arr.add(line);	
				}
			}
			else
			{
				lines++;
				int linecount = 0;
				while((line=br.readLine())!=null && linecount++!=lines)
				{
					arr.add(line);
				}
			}
			br.close();
			return arr;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        return arr;
    }

    public ArrayList<String> getNGrams(int n, boolean addCount, int limit, int offset)
    {
        return new ArrayList<String>();
    }

    public ArrayList<String> getDocByNGrams(int n, String ngram, int limit, int offset)
    {
        return new ArrayList<String>();
    }
	

}
