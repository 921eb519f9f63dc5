/*
 * Raised when a trust list cannot be downloaded, verified, parsed or stored.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslProcessingException extends TslException {

	public TslProcessingException(String message) {
		super(message);
	}

	public TslProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
