// Stand-in for IAIK's DefaultDirectoryCertStoreParameters: a certificate store kept as files in one
// folder; only its name and folder are read here.
package iaik.pki.store.certstore.directory;

import iaik.pki.store.certstore.CertStoreParameters;

public class DefaultDirectoryCertStoreParameters implements CertStoreParameters {

	private final String id;
	private final String rootDirectory;

	public DefaultDirectoryCertStoreParameters(String id, String rootDirectory, boolean createNew, boolean readOnly) {
		this.id = id;
		this.rootDirectory = rootDirectory;
	}

	public String getId() {
		return id;
	}

	public String getRootDirectory() {
		return rootDirectory;
	}
}
