package at.gv.egovernment.moa.sig.tsl.exception;

public class TslException extends Exception {

	private static final long serialVersionUID = 1L;

	public TslException(String message) {
		super(message);
	}

	public TslException(String message, Throwable cause) {
		super(message, cause);
	}
}
