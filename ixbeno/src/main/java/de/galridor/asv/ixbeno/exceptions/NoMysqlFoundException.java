/*
 * Checked exception whose fixed German message asks whether MySQL is installed and named in the
 * configuration.
 */
package de.galridor.asv.ixbeno.exceptions;

public class NoMysqlFoundException extends Exception {

	private static final long serialVersionUID = 3748085603534064790L;


	public NoMysqlFoundException() {
	}

	public String getMessage(){
		return "MySQL nicht gefunden. Ist es installiert und in der Konfigurationsdatei angegeben?";
	}

}
