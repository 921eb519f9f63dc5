// Stand-in for IAIK's TrustStoreFactory: asks the registered handlers, in order, for a profile's trust store.
package iaik.pki.store.truststore;

import iaik.logging.TransactionId;

import java.util.ArrayList;
import java.util.List;

public class TrustStoreFactory {

	private static final List<TrustStoreHandler> HANDLERS = new ArrayList<TrustStoreHandler>();

	public static TrustStore getInstance(TrustStoreProfile profile, TransactionId transactionId) throws TrustStoreException {
		for (TrustStoreHandler handler : HANDLERS) {
			TrustStore store = handler.getTrustStore(profile, transactionId);
			if (store != null)
				return store;
		}
		throw new TrustStoreException("No trust store for profile " + profile.getId());
	}

	public static void addTrustStoreHandler(TrustStoreHandler handler) {
		if (!HANDLERS.contains(handler))
			HANDLERS.add(handler);
	}
}
