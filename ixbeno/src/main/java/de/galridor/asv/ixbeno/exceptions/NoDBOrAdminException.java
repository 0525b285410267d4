/*
 * Checked exception whose fixed German message demands an existing database or a given admin
 * account.
 */
package de.galridor.asv.ixbeno.exceptions;

public class NoDBOrAdminException extends Exception {

	private static final long serialVersionUID = -1464643848128822312L;

	public NoDBOrAdminException() {
	}

	public String getMessage() {
		return "Datenbank muss angelegt sein oder Adminaccount angegeben.";
	}

}
