// Stand-in for IAIK's X509Certificate: a certificate parsed from its DER bytes by BouncyCastle.
package iaik.x509;

import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class X509Certificate extends X509CertificateObject {

	static {
		// loads the key converters that getPublicKey() uses
		new BouncyCastleProvider();
	}

	public X509Certificate(byte[] der) throws CertificateParsingException {
		super(Certificate.getInstance(der));
	}
}
