/*
 * Trust store profile carrying country, service status and service type filters; getId returns the
 * trustStoreId component.
 */
package at.gv.egovernment.moa.sig.tsl.pki;

import iaik.pki.store.truststore.TrustStoreProfile;

import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

public record TslTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType,
		String trustStoreId) implements TrustStoreProfile {

	@Override
	public String getId() {
		return trustStoreId;
	}
}
