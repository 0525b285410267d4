package de.galridor.asv.ixbeno.exceptions;

public class UnknownSubsectionException extends Exception {

	private static final long serialVersionUID = -1464643848128822312L;

	public String urn;
	public UnknownSubsectionException(String urn) {
		this.urn=urn;
	}

	/**
	 * The message includes the urn, e.g. "Unknown subsection x".
	 */
	public String getMessage() {
		return "Unknown subsection "+urn;
	}

}
