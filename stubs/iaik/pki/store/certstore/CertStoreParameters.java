// Stand-in for IAIK's CertStoreParameters: the parameters that a certificate store is built from.
package iaik.pki.store.certstore;

public interface CertStoreParameters {
}
