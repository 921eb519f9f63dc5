// Stand-in for IAIK's TrustStore: a set of trusted certificates.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;
import iaik.x509.X509Certificate;

import java.util.Set;

public interface TrustStore {

	Set<X509Certificate> getTrustedCertificates(TransactionId transactionId) throws TrustStoreException;
}
