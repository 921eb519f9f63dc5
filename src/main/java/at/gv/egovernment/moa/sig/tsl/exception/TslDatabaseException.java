package at.gv.egovernment.moa.sig.tsl.exception;

public class TslDatabaseException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslDatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
