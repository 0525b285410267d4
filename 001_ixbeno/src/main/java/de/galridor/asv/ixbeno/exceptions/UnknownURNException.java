package de.galridor.asv.ixbeno.exceptions;

public class UnknownURNException extends Exception {

	private static final long serialVersionUID = -1464643848128822312L;

	public String urn;
	public UnknownURNException(String urn) {
		this.urn=urn;
	}

	/**
	 * The message is fixed text and does not include urn, which is kept only in the field.
	 */
	public String getMessage() {
		return "Datenbank muss angelegt sein oder Adminaccount angegeben.";
	}

}
