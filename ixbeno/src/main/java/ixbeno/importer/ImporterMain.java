/*
 * Entry point that initialises the shared Options, builds an IXBENOImport for the CTS address in
 * the "cts" parameter and runs its doit. Any exception is logged through Logger three ways and
 * printed. Then "*FINISHED*" is logged, and if the "shutdown" option is set, a Windows shutdown
 * with a 3600-second delay is started.
 */
package ixbeno.importer;

import ixbeno.tools.Logger;
import ixbeno.tools.Options;

import java.io.IOException;
import java.util.Arrays;

public class ImporterMain {

	public static void main(String[] args) {
		Options.init();
		try {
			
			Options.getParam("instance_name");
		
			IXBENOImport c = new IXBENOImport(Options.getParam("cts"));
			c.doit();
		} catch (Exception e) {
			Logger.log(Arrays.toString(e.getStackTrace()));
			Logger.log(e.toString());
			Logger.log(e.getMessage());
			e.printStackTrace();
			// shutdown computer (windows)
			if (Options.bool("shutdown")) {
				String shutdownCmd;
				try {
					shutdownCmd = "shutdown -s -t 3600";
					Runtime.getRuntime().exec(shutdownCmd);
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		Logger.log("*FINISHED*");
		// shutdown computer (windows)
		if (Options.bool("shutdown")) {
			String shutdownCmd = "shutdown -s -t 3600";
			try {
				Runtime.getRuntime().exec(shutdownCmd);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
	}
}
