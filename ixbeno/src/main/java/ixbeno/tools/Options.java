/*
 * Configuration is held in static state. The static block fixes the working directory and the
 * conf.properties path, init loads the file and derives per-instance folders and ngram sizes, and
 * the typed getters read values afterwards, so init must run first for them to see file values. A
 * missing key is logged and answered with null, false or -1.
 */
package ixbeno.tools;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.util.HashSet;
import java.util.Properties;

public class Options {

	
	public static String workingDir;
	public static Properties properties = new Properties();
	public static String fileName;

	public static String luceneFolder="";
	public static String solrFolder="";
	public static String cacheFolder="";

	static{
		// The working directory is the parent of the jar or class folder this class was loaded
		// from, so conf.properties is read from beside it. The location is a URL, so a blank or
		// another special character of the path is decoded through URI.
		workingDir= new File(URI.create(Options.class.getProtectionDomain().getCodeSource().getLocation().toString())).getParent();
		fileName=workingDir+"/conf.properties";
	}

	public static String string(){
		return properties.toString();
	}

	public static void init() {
		try (BufferedInputStream stream = new BufferedInputStream(new FileInputStream(fileName))) {
			properties.load(stream);
	
			// Folders sit beside the jar and are suffixed with instance_name, e.g.
			// instance_name=test gives workingDir/luceneindex_test.
			luceneFolder=workingDir+"/luceneindex_"+getParam("instance_name");
			solrFolder=workingDir + "/solr_" + getParam("instance_name");
			cacheFolder=workingDir + "/cache_" + getParam("instance_name");
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// This runs even when loading failed, in which case the missing keys are logged and read
		// as false.
		if (bool("ngram"))initializeNgram_nSet();
		
		// Without a MySQL server, case sensitivity is forced off whatever the file says.
		if(!bool("mysqlserver")){
			set("casesensitive", "false");
		}
	}
	
	public static HashSet<Integer> ngram_n = new HashSet<Integer>();
	
	private static void initializeNgram_nSet() {
		// Sizes are separated by '&': "2&3&x" adds 2 and 3 and logs an error for x.
		String[] tmp=getParam("ngram_n").split("&");
		for(int i=0;i<tmp.length;i++){
			try {
				ngram_n.add(Integer.parseInt(tmp[i]));
			} catch (NumberFormatException e) {
				Logger.log("ERROR: NumberFormatException for ngram_n="+getParam("ngram_n"));
			}
		}
	}

	public static void save(){
		try (BufferedReader r = new BufferedReader(new FileReader (new File(workingDir+"/conf.properties")))) {
			String nl = System.getProperty("line.separator");
			String ln="";
			String text="";
			while((ln=r.readLine())!=null){
				// Lines are dropped by prefix, so any key beginning with one of these names goes
				// too; the three current values are then appended.
				if(!ln.startsWith("wordlength") && !ln.startsWith("textlength") && !ln.startsWith("demotext"))
					text+=ln+nl;
			}
			text+="demotext="+getParam("demotext")+nl;
			text+="textlength="+getParam("textlength")+nl;
			text+="wordlength="+getParam("wordlength")+nl;
			r.close();
			try (BufferedWriter w = new BufferedWriter(new FileWriter(new File(workingDir+"/conf.properties")))) {
				w.write(text);
				w.flush();
			}
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public static String getParam(String key){
		try {
			// A missing key makes toString throw NullPointerException, which becomes a log entry
			// and null.
			return properties.get(key).toString();
		} catch (NullPointerException e) {
			Logger.log("ERROR: parameter "+key+" missing");
			e.printStackTrace();
			return null;
		}
	}
	public static boolean bool(String key){

		try {
			// Only "true", ignoring case, gives true.
			return Boolean.parseBoolean(properties.get(key).toString());
		} catch (NullPointerException e) {
			Logger.log("ERROR: parameter "+key+" missing");
			e.printStackTrace();
			return false;
		}
	}

	public static int integer(String key){

		try {
			// A missing key gives -1, the same as a stored -1; a non-numeric value throws
			// NumberFormatException.
			return Integer.parseInt(properties.get(key).toString());
		} catch (NullPointerException e) {
			Logger.log("ERROR: parameter "+key+" missing");
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * This changes memory only; save writes back just demotext, textlength and wordlength.
	 */
	public static void set(String key,String value){
		properties.setProperty(key, value);
	}

	public static double doubl(String key){
		try {
			return Double.parseDouble(properties.get(key).toString());
		} catch (NullPointerException e) {
			Logger.log("ERROR: parameter "+key+" missing");
			e.printStackTrace();
			return -1;
		}
	}


}
