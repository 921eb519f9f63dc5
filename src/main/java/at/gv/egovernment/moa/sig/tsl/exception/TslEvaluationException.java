/*
 * Checked TslException for evaluation failures, carrying only a message.
 */
package at.gv.egovernment.moa.sig.tsl.exception;

public class TslEvaluationException extends TslException {

	public TslEvaluationException(String message) {
		super(message);
	}
}
