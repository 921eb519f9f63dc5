// Stand-in for IAIK's DefaultDirectoryCertStoreParameters: names a certificate store kept as files in one folder.
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

public record DefaultDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew, boolean readOnly)
		implements CertStoreParameters {
}
