/*
 * Read-only view of the TSL service row that covers an end entity, together with the qualifier
 * URIs and service type evaluated for it; the getters mirror the TSLCertificate columns.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import at.gv.egovernment.moa.sig.tsl.gen.ExtensionsListType;

import java.net.URI;
import java.util.Date;
import java.util.List;

public interface ITslEndEntityResult extends ITslEvaluationResult {

	String getTerritory();

	String getTslURL();

	Date getTspStartDate();

	Date getTspEndDate();

	String getTspStatus();

	String getTspStatusType();

	ExtensionsListType getTspExtensions();

	String getCertHash();

	String getCertSKI();

	String getCertSubjectName();

	String getCertSubjectNameHash();

	Date getCertNotBefore();

	Date getCertNotAfter();

	List<URI> getEvaluatedQualifier();

	URI getEvaluatedServiceTypeIdentifier();
}
