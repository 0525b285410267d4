/*
 * Static helpers that append one line per call to a text log file, opening and closing the file
 * anew each time; log adds a formatted timestamp and logWithoutTime does not.
 */
package ixbeno.tools;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	
	public static String log;
	private static SimpleDateFormat formatter = new SimpleDateFormat ( "yyyy.MM.dd 'at' HH:mm:ss ");
	private static String nl = System.getProperty("line.separator");
	/**
	 * A relative path resolves against the process's current directory; reassigning this changes
	 * the target for later calls.
	 */
	public static String fileName="./Log.txt";
	
	public static void logWithoutTime(String text) {
		try {
			FileWriter fstream=new FileWriter(new File(fileName),true);
			
			fstream.write(text+nl);
			
			fstream.flush();
			fstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static void log(String text) {
		Date currentTime = new Date ();
		
		try {
			FileWriter fstream=new FileWriter(new File(fileName),true);
	
			// The text comes first, then a space and the timestamp.
			fstream.write(text+" "+formatter.format(currentTime)+nl);
			
			fstream.flush();
			fstream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}

}
