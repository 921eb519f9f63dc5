package at.gv.egovernment.moa.sig.tsl.exception;

public class TslEvaluationException extends TslException {

	private static final long serialVersionUID = 1L;

	public TslEvaluationException(String message) {
		super(message);
	}
}
