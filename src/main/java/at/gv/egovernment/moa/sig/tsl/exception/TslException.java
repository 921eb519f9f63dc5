/*
 * Checked base type for every exception of the TSL client, optionally with a cause.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslException extends Exception {

	public TslException(String message) {
		super(message);
	}

	public TslException(String message, Throwable cause) {
		super(message, cause);
	}
}
