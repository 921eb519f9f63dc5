/*
 * Outcome of looking up one certificate in the stored TSL rows at a check time.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

public interface ITslEvaluationResult {

	X509Certificate getCert();

	String getFingerprint();

	Date getCheckAt();

	Date getNow();

	List<TSLEvaluationResult.TSLResultRow> getTslResults();
}
