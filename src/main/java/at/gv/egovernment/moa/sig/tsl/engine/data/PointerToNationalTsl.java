/*
 * Where a trust list is fetched from, its country, type and MIME type, and the certificates
 * allowed to sign it.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import iaik.x509.X509Certificate;

import java.util.List;

public record PointerToNationalTsl(String countryCode, String url, String tslType, String mimeType,
		List<X509Certificate> signerCertificates) {

	public String getCountryCode() {
		return countryCode;
	}

	public String getUrl() {
		return url;
	}
}
