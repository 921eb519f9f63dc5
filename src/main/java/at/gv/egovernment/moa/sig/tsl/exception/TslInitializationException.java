package at.gv.egovernment.moa.sig.tsl.exception;

public class TslInitializationException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslInitializationException(String message) {
		super(message);
	}

	public TslInitializationException(String message, Throwable cause) {
		super(message, cause);
	}
}
