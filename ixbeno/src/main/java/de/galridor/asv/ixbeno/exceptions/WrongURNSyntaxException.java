/*
 * Checked exception keeping the rejected URN string and appending it to its syntax-error message.
 */
package de.galridor.asv.ixbeno.exceptions;

public class WrongURNSyntaxException extends Exception {

	private static final long serialVersionUID = -1464643848128822312L;

	public String urn;
	
	public WrongURNSyntaxException(String urn) {
		this.urn=urn;
	}

	public String getMessage() {
		return "URN Syntax error "+urn;
	}

}
