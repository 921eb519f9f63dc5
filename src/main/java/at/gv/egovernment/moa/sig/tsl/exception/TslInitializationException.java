/*
 * Raised when setting up the TSL service fails, optionally with a cause.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslInitializationException extends TslException {

	public TslInitializationException(String message) {
		super(message);
	}

	public TslInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
