package at.gv.egovernment.moa.sig.tsl.engine.data;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Pointer to a TSL with the certificates that may sign it.
 */
public class PointerToNationalTsl {

	private final String countryCode;
	private final String url;
	private final String tslType;
	private final String mimeType;
	private final List<X509Certificate> signerCertificates;

	public PointerToNationalTsl(String countryCode, String url, String tslType, String mimeType,
			List<X509Certificate> signerCertificates) {
		this.countryCode = countryCode;
		this.url = url;
		this.tslType = tslType;
		this.mimeType = mimeType;
		this.signerCertificates = signerCertificates;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getUrl() {
		return url;
	}

	public String getTslType() {
		return tslType;
	}

	public String getMimeType() {
		return mimeType;
	}

	public List<X509Certificate> getSignerCertificates() {
		return signerCertificates;
	}
}
