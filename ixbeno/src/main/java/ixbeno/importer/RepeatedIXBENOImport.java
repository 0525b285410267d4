package ixbeno.importer;

import ixbeno.tools.Options;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Runs a full import once per chunk listed in ctstmlist.txt. Each run gets its own instance name,
 * Lucene folder and cache folder, and only takes URNs containing the chunk.
 */
public class RepeatedIXBENOImport
{
   
    public String cts = "";

    public RepeatedIXBENOImport(String cts)
    {
        this.cts = cts;
    }
    
    public void doit()
    {
        // read chunks from file
        HashSet<String> chunks = new HashSet<String>();
        try
        {
            BufferedReader r = new BufferedReader(new FileReader(new File("ctstmlist.txt")));
            String line = "";
            String lmr = "#middle#";
            boolean first = true;
            while((line = r.readLine()) != null)
            {
                // Until a mode marker is seen, lines are wrapped as #middle#. The first marker
                // sets the mode for the lines after it, and any later marker line is read as a
                // plain chunk.
                if(first && (line.equals("#right#") || line.equals("#left#") || line.equals("#middle#") || line.equals("#anywhere#")))
                {
                    if(line.equals("#right#")) lmr = line;
                    if(line.equals("#left#")) lmr = line;
                    if(line.equals("#anywhere#")) lmr = line;
                    first = false;
                    // the marker itself is no chunk; the loop reads the next line
                    continue;
                }
                // Wrapping by mode: #middle# turns "abc" into ".abc.", #right# into ".abc:",
                // #left# into ":abc.", and #anywhere# leaves it unwrapped.
                String chunk =  line;
                if(lmr.equals("#right#")) chunk = "." + chunk+":";
                if(lmr.equals("#middle#")) chunk = "." + chunk+".";
                if(lmr.equals("#left#")) chunk = ":" + chunk+".";
                // Duplicate lines collapse into one run, and chunks run in set order, not file
                // order.
                chunks.add(chunk);
            }
            r.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // no run on a missing or partly read chunk list
            return;
        }
        // do everything for each chunk
        Iterator<String> it = chunks.iterator();
        // The base values are saved once so each chunk's names derive from them rather than
        // stacking on the previous chunk.
        String origName = Options.getParam("instance_name");
        String origLuceneFolder = Options.luceneFolder;
        String origCacheFolder = Options.cacheFolder;
        while(it.hasNext())
        {
            // The wrapping characters are dropped for the names, so ".abc." with instance
            // "x" gives "x_abc" and folder ".../abc"; an unwrapped #anywhere# chunk keeps its name.
            String chunk = it.next();
            String name = chunk.replaceAll("^[.:](.*)[.:]$", "$1");
            // set new param for DB and lucene index name
            Options.set("instance_name", origName + "_" + name);
            Options.luceneFolder = origLuceneFolder + "/" + name;
            Options.cacheFolder = origCacheFolder + "/" + name;
            // set chunk as filter
            Options.set("includeURNsWith",chunk);
            // exec doit with the new settings
            new IXBENOImport(cts).doit();
            // reset the document id for the next chunk
            IXBENOImport.docid = -1;
        }
    }
    
}
