/*
 * Builds a trust store on each request from the TSL rows valid at the moment of the call, loading
 * each matching certificate from the hash cache by its certHash.
 */
package at.gv.egovernment.moa.sig.tsl.pki;

import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.engine.data.BinaryHashCache;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult.TSLResultRow;

import iaik.logging.TransactionId;
import iaik.pki.store.truststore.*;
import iaik.x509.X509Certificate;

import java.net.URI;
import java.util.*;

// trust stores of the TSL certificates current now that match a TslTrustStoreProfile
public class TslTrustStoreHandler implements TrustStoreHandler {

	private final IDBService dbService;

	public TslTrustStoreHandler(IDBService dbService) {
		this.dbService = dbService;
	}

	@Override
	public TrustStore getTrustStore(TrustStoreProfile profile, TransactionId transactionId) throws TrustStoreException {
		// Profiles of any other type get null.
		if (!(profile instanceof TslTrustStoreProfile))
			return null;
		TslTrustStoreProfile tslProfile = (TslTrustStoreProfile) profile;
		// A certificate listed in several rows is added once, since certificates compare by
		// encoding.
		Set<X509Certificate> certs = new LinkedHashSet<X509Certificate>();
		try {
			// With no column given, the query returns every row whose status period holds the
			// current time.
			TSLEvaluationResult current = new TSLEvaluationResult(null, null, new Date(), null);
			dbService.addTSLResults(current, null, null);
			for (TSLResultRow row : current.getTslResults()) {
				// The service type must match a pattern in full; null or empty country codes and a
				// null status list accept every row, so countries [AT] keep only AT rows.
				if (tslProfile.serviceType().stream().anyMatch(el -> el.matcher(row.getTspStatusType()).matches())
						&& (tslProfile.countryCodes() == null || tslProfile.countryCodes().isEmpty()
						|| tslProfile.countryCodes().contains(row.getTerritory()))
						&& (tslProfile.serviceStatus() == null || tslProfile.serviceStatus().contains(URI.create(row.getTspStatus()))))
					certs.add(BinaryHashCache.getInstance().get(row.getCertHash()));
			}
		} catch (Exception e) {
			throw new TrustStoreException("TSL trust store " + profile.getId() + " can not be built", e);
		}
		// The store returns the set built here, whatever transaction ID it is asked with.
		return tid -> certs;
	}
}
