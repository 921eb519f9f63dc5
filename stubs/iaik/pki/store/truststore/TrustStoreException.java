// Stand-in for IAIK's TrustStoreException.
package iaik.pki.store.truststore;

public class TrustStoreException extends Exception {

	public TrustStoreException(String message) {
		super(message);
	}

	public TrustStoreException(String message, Throwable cause) {
		super(message, cause);
	}
}
