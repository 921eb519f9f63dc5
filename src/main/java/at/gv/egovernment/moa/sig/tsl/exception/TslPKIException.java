package at.gv.egovernment.moa.sig.tsl.exception;

public class TslPKIException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslPKIException(String message) {
		super(message);
	}
}
