/*
 * Raised when the SQLite storage cannot be opened, read or written.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslDatabaseException extends TslException {

	public TslDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
