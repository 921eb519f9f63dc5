/*
 * Takes file paths from the command line and configures the TSL service against a work folder. It
 * updates the lists once, then prints the client status, the chain's evaluation, qualifiers and
 * service type, the subjects in a trust store built without filter lists, and the files of the TSL
 * certificate store.
 */
package at.gv.egovernment.moa.sig.tsl;

import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.impl.TslServiceImpl;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;
import java.io.*;
import java.security.cert.CertificateFactory;
import java.util.*;

// runs every job of the TSL client on the caller's lists and certificates
public class TslExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("Usage: <EU TSL URL> <EU signer cert> <work folder> <end entity cert> [<CA cert>...]");
			return;
		}
		List<X509Certificate> certs = new ArrayList<X509Certificate>();
		// Index 2 is the work folder, so for args url, s.cer, work, ee.cer, ca.cer the list is [s,
		// ee, ca]; each file is reparsed from DER into the IAIK type.
		for (int i = 1; i < args.length; i++)
			if (i != 2)
				certs.add(new X509Certificate(CertificateFactory.getInstance("X.509")
						.generateCertificate(new FileInputStream(args[i])).getEncoded()));
		// View of the list from index 1: end entity first, then any CA certificates.
		List<X509Certificate> chain = certs.subList(1, certs.size());
		TslServiceImpl service = new TslServiceImpl();
		service.initialize(new ITslConfiguration() {
			public String getServiceID() { return "example"; }
			public String getPathToTslHashCacheDirectory() { return args[2] + "/hashcache"; }
			public String getPathToSQLiteDatabaseFile() { return args[2] + "/tsl.sqlite"; }
			public String getEuTSLUrl() { return args[0]; }
			// Only the first certificate, from the second argument, is trusted to sign the EU
			// list.
			public List<X509Certificate> getEuTSLSignerCertificates() { return certs.subList(0, 1); }
		});
		service.updateTSLInformation();
		System.out.println("TSL status: " + service.getCurrentTSLClientStatus());
		// A null evaluation, as the test gets for chains not on a verified list, is printed as the
		// fallback text.
		System.out.println("Evaluation: " + Objects.requireNonNullElse(service.evaluate(chain, TslConstants.PKIX_MODEL), "NOT on the TSL"));
		System.out.println("Qualifiers: " + service.evaluateQualifier(chain));
		System.out.println("Service type: " + service.evaluateServiceTypeIdentifier(chain));
		TransactionIdImpl tid = new TransactionIdImpl("example");
		for (X509Certificate el : TrustStoreFactory.getInstance(service.buildTrustStoreProfile(null, null, null, "all"), tid)
				.getTrustedCertificates(tid))
			System.out.println("Trust store: " + el.getSubjectX500Principal());
		DefaultDirectoryCertStoreParameters store = (DefaultDirectoryCertStoreParameters) service.getCertStoreWithTSLCertificates();
		System.out.println("Cert store " + store.id() + ": " + Arrays.toString(new File(store.rootDirectory()).list()));
	}
}
