// Stand-in for IAIK's TrustStoreHandler: gives the trust store of the profiles that it serves, null for others.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

public interface TrustStoreHandler {

	TrustStore getTrustStore(TrustStoreProfile profile, TransactionId transactionId) throws TrustStoreException;
}
