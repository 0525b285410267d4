/*
 * Checked exception holding the allowed maximum, reported as e.g. "Maximum level is 3" for max 3.
 */
package de.galridor.asv.ixbeno.exceptions;

public class TooManyLevelsException extends Exception {

	private static final long serialVersionUID = 3748085603534064790L;

	public int max;

	public TooManyLevelsException(int max) {
		this.max=max;
	}

	public String getMessage(){
		return "Maximum level is "+max;
	}

}
