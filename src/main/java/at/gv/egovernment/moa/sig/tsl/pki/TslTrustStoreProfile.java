package at.gv.egovernment.moa.sig.tsl.pki;

import iaik.pki.store.truststore.TrustStoreProfile;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

public class TslTrustStoreProfile implements TrustStoreProfile {

	private final List<String> countryCodes;
	private final List<URI> serviceStatus;
	private final List<Pattern> serviceType;
	private final String trustStoreId;

	public TslTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType, String trustStoreId) {
		this.countryCodes = countryCodes;
		this.serviceStatus = serviceStatus;
		this.serviceType = serviceType;
		this.trustStoreId = trustStoreId;
	}

	public List<String> getCountryCodes() {
		return countryCodes;
	}

	public List<URI> getServiceStatus() {
		return serviceStatus;
	}

	public List<Pattern> getServiceType() {
		return serviceType;
	}

	@Override
	public String getId() {
		return trustStoreId;
	}
}
