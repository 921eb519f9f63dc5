/*
 * Settings the TSL client reads: service ID, cache and database paths, EU TSL location and its
 * signer certificates.
 */
package at.gv.egovernment.moa.sig.tsl.api;

import iaik.x509.X509Certificate;

import java.util.List;

// implemented by the caller
public interface ITslConfiguration {

	String getServiceID();

	String getPathToTslHashCacheDirectory();

	String getPathToSQLiteDatabaseFile();

	String getEuTSLUrl();

	List<X509Certificate> getEuTSLSignerCertificates();
}
