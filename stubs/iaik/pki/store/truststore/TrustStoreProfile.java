// Stand-in for IAIK's TrustStoreProfile: names a trust store.
package iaik.pki.store.truststore;

public interface TrustStoreProfile {

	String getId();
}
