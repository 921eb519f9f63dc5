/*
 * Holds the chain-model choice and three fixed lookup tables that turn ETSI trust-list URIs into
 * short names, each built by joining a common URI prefix with a space-separated list of names.
 */
package at.gv.egovernment.moa.sig.tsl;

import java.net.URI;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class TslConstants {

	public enum X509Model {
		PKIX, CHAINING
	}

	public static final X509Model PKIX_MODEL = X509Model.PKIX;

	public static final Map<URI, String> SERVICE_STATUS_URI_TO_SHORT = buildMap("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/",
			"granted withdrawn recognisedatnationallevel deprecatedatnationallevel undersupervision supervisionincessation "
			+ "supervisionceased supervisionrevoked accredited accreditationceased accreditationrevoked setbynationallaw "
			+ "deprecatedbynationallaw");

	public static final Map<URI, String> SERVICE_TYPE_URI_TO_SHORT = buildMap("http://uri.etsi.org/TrstSvc/Svctype/",
			"CA/QC CA/PKC Certstatus/OCSP/QC Certstatus/OCSP Certstatus/CRL/QC Certstatus/CRL TSA/QTST TSA TSA/TSS-QC "
			+ "TSA/TSS-AdESQCandQES NationalRootCA-QC");

	public static final Map<URI, String> SSCD_QUALIFIER_URI_TO_SHORT = buildMap("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/",
			"QCWithSSCD QCNoSSCD QCSSCDStatusAsInCert QCWithQSCD QCNoQSCD QCQSCDStatusAsInCert QCQSCDManagedOnBehalf "
			+ "QCForLegalPerson QCForESig QCForESeal QCForWSA NotQualified QCStatement");

	/**
	 * Splits the names on single spaces and maps prefix + name to name, so with prefix P the entry
	 * "CA/QC" gets key URI P + "CA/QC" and value "CA/QC"; the LinkedHashMap keeps the listed order
	 * and the unmodifiable wrapper makes the table read-only.
	 */
	private static Map<URI, String> buildMap(String prefix, String shortNames) {
		Map<URI, String> map = new LinkedHashMap<URI, String>();
		for (String el : shortNames.split(" "))
			map.put(URI.create(prefix + el), el);
		return Collections.unmodifiableMap(map);
	}
}
