package de.galridor.asv.ixbeno.exceptions;

public class UnknownURNException extends Exception {

	private static final long serialVersionUID = -1464643848128822312L;

	public String urn;
	public UnknownURNException(String urn) {
		this.urn=urn;
	}

	/**
	 * The message includes the urn, e.g. "Unknown URN x".
	 */
	public String getMessage() {
		return "Unknown URN "+urn;
	}

}
