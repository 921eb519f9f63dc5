package at.gv.egovernment.moa.sig.tsl.exception;

public class TslProcessingException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslProcessingException(String message) {
		super(message);
	}

	public TslProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
