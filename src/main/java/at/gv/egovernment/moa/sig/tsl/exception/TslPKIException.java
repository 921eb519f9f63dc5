/*
 * Raised when building a trust-store profile fails, carrying only a message.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslPKIException extends TslException {

	public TslPKIException(String message) {
		super(message);
	}
}
