/*
 * Builds signed TSL files in a temporary folder with one RSA key, and a single shared service
 * loads them once in setUp. Each test only reads that state: the database and cache made by
 * initialize, which lists were verified, the stored certificates, evaluation of status, qualifiers
 * and type, and trust store filtering. The helpers fill XML format templates and sign them with an
 * enveloped XMLDSig signature before writing.
 */
package at.gv.egovernment.moa.sig.tsl.impl;

import static org.junit.Assert.*;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.engine.data.*;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.x509.X509Certificate;
import java.io.*;
import java.math.BigInteger;
import java.net.URI;
import java.nio.file.Files;
import java.security.*;
import java.sql.DriverManager;
import java.text.SimpleDateFormat;
import java.util.*;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.*;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.*;
import org.xml.sax.InputSource;

// an EU TSL points to a national TSL (AT) and to one with a broken signature (BE)
public class TslServiceImplTest {

	private static final String STATUS = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";
	private static final String CA_QC = "http://uri.etsi.org/TrstSvc/Svctype/CA/QC";
	private static File folder;
	/**
	 * The one key pair is the public key of every certificate and signs every certificate and
	 * list, so each certificate's signature verifies under any other certificate's key.
	 */
	private static KeyPair key;
	private static X509Certificate signer, ca, endEntity;
	/**
	 * Shared by all tests; setUp initializes and updates it once.
	 */
	private static TslServiceImpl service = new TslServiceImpl();

	@BeforeClass
	public static void setUp() throws Exception {
		folder = Files.createTempDirectory("tsl").toFile();
		key = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		signer = cert("CN=Signer", "CN=Signer", "2025");
		ca = cert("CN=CA,C=AT", "CN=CA,C=AT", "2025");
		endEntity = cert("CN=Person,C=AT", "CN=CA,C=AT", "2025");
		// The BE list names the EU signer as its only service.
		File be = write("be", tsl("BE", "", service(signer)));
		// Editing the text after signing changes signed content, so BE's signature no longer
		// verifies and the status test expects BE unverified.
		Files.writeString(be.toPath(), Files.readString(be.toPath()).replace("granted", "withdrawn"));
		// AT is written first because its pointer needs the file URI; the EU list itself has no
		// services.
		File eu = write("eu", tsl("EU", pointer(write("at", tsl("AT", "", service(ca))), "AT") + pointer(be, "BE"), ""));
		service.initialize(new ITslConfiguration() {
			public String getServiceID() { return "test"; }
			public String getPathToTslHashCacheDirectory() { return folder + "/cache"; }
			public String getPathToSQLiteDatabaseFile() { return folder + "/db"; }
			public String getEuTSLUrl() { return eu.toURI().toString(); }
			// Only this certificate is trusted for the EU list, and every pointer also names it as
			// the identity of the pointed list.
			public List<X509Certificate> getEuTSLSignerCertificates() { return List.of(signer); }
		});
		service.updateTSLInformation();
	}

	@Test
	public void initializeCreatesDatabaseAndCache() throws Exception {
		// Selecting from both tables throws if either is missing, so the query alone checks the
		// schema.
		DriverManager.getConnection("jdbc:sqlite:" + folder + "/db").createStatement()
				.executeQuery("SELECT * FROM OtherTSLPointer, TSLCertificate");
		assertTrue(new File(folder, "cache").isDirectory());
	}

	@Test
	public void updateStoresVerifiedListsOnly() throws Exception {
		List<String> status = new ArrayList<String>();
		// Each entry reads as country, verified, processed; the expected order is EU, then the
		// pointed lists in pointer order.
		for (TSLProcessingResultElement el : service.getCurrentTSLClientStatus())
			status.add(el.countryCode() + " " + el.verified() + " " + el.processed());
		assertEquals(List.of("EU true true", "AT true true", "BE false false"), status);
		String store = ((DefaultDirectoryCertStoreParameters) service.getCertStoreWithTSLCertificates()).rootDirectory();
		// Files are named by the SHA-256 hex of the DER: the AT service certificate must be
		// stored, while the signer, listed only in the unverified BE list and as pointer identity,
		// must not.
		assertTrue(new File(store, BinaryHashCache.sha256Hex(ca.getEncoded())).isFile());
		assertFalse(new File(store, BinaryHashCache.sha256Hex(signer.getEncoded())).exists());
	}

	@Test
	public void evaluateEndEntityUnderListedService() throws Exception {
		assertEquals(STATUS + "granted", service.evaluate(List.of(endEntity, ca), TslConstants.PKIX_MODEL).getTspStatus());
		assertEquals(List.of(URI.create("http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/QCWithQSCD")),
				service.evaluateQualifier(List.of(endEntity)));
		assertEquals(URI.create(CA_QC), service.evaluateServiceTypeIdentifier(List.of(endEntity)));
		// The signer is listed only in the unverified BE list; a chain holding just the service
		// certificate is also expected to give null.
		assertNull(service.evaluate(List.of(signer), TslConstants.PKIX_MODEL));
		assertNull(service.evaluate(List.of(ca), TslConstants.PKIX_MODEL));
	}

	@Test
	public void evaluateUsesStatusPeriodOfCheckTime() throws Exception {
		// Parsed in the default time zone; 2015 falls after the 2010 history start and before the
		// 2020 current start, so the history status applies.
		Date old = new SimpleDateFormat("yyyy").parse("2015");
		assertEquals(STATUS + "undersupervision", service.evaluate(List.of(endEntity), old, TslConstants.PKIX_MODEL).getTspStatus());
		// No date is given, yet a certificate valid from 2015 is expected to get the 2015 status
		// under CHAINING, so that model's check time follows the certificate.
		assertEquals(STATUS + "undersupervision", service.evaluate(List.of(cert("CN=Old", "CN=CA,C=AT", "2015")), TslConstants.X509Model.CHAINING).getTspStatus());
	}

	@Test
	public void trustStoreHoldsMatchingCertificates() throws Exception {
		TransactionIdImpl tid = new TransactionIdImpl("test");
		// Only the AT list's service certificate passes the AT filter; no list has territory DE,
		// so that store is empty.
		assertEquals(Set.of(ca), TrustStoreFactory.getInstance(
				service.buildTrustStoreProfile(List.of("AT"), null, null, "at"), tid).getTrustedCertificates(tid));
		assertEquals(Set.of(), TrustStoreFactory.getInstance(
				service.buildTrustStoreProfile(List.of("DE"), null, null, "de"), tid).getTrustedCertificates(tid));
		try {
			// A status URI outside the known values is expected to make profile building throw.
			service.buildTrustStoreProfile(null, List.of(URI.create(STATUS + "unknown")), null, "x");
			fail();
		} catch (TslPKIException e) {
		}
	}

	private static X509Certificate cert(String subject, String issuer, String year) throws Exception {
		Date from = new SimpleDateFormat("yyyy").parse(year);
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), from, new Date(from.getTime() + (1L << 40)), new X500Name(subject), key.getPublic());
		builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature));
		builder.addExtension(Extension.certificatePolicies, false, new CertificatePolicies(new PolicyInformation(new ASN1ObjectIdentifier("1.2.3.4"))));
		return new X509Certificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(key.getPrivate())).getEncoded());
	}

	/**
	 * Unsigned list XML with territory, pointers and services filled in; an empty string leaves
	 * that section empty.
	 */
	private static String tsl(String territory, String pointers, String services) {
		return """
				<TrustServiceStatusList xmlns="http://uri.etsi.org/02231/v2#" xmlns:x="http://uri.etsi.org/01903/v1.3.2#"
				xmlns:s="http://uri.etsi.org/TrstSvc/SvcInfoExt/eSigDir-1999-93-EC-TrustedList/#"><SchemeInformation>
				<SchemeTerritory>%s</SchemeTerritory><PointersToOtherTSL>%s</PointersToOtherTSL></SchemeInformation>
				<TrustServiceProviderList><TrustServiceProvider><TSPServices>%s</TSPServices></TrustServiceProvider>
				</TrustServiceProviderList></TrustServiceStatusList>""".formatted(territory, pointers, services);
	}

	private static String id(X509Certificate cert) throws Exception {
		return "<DigitalId><X509Certificate>" + Base64.getEncoder().encodeToString(cert.getEncoded()) + "</X509Certificate></DigitalId>";
	}

	/**
	 * Points to a list file by its URI, names the EU signer as its identity and gives territory
	 * and TSL MIME type.
	 */
	private static String pointer(File file, String territory) throws Exception {
		return """
				<OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity>%s</ServiceDigitalIdentity>
				</ServiceDigitalIdentities><TSLLocation>%s</TSLLocation><AdditionalInformation><OtherInformation>
				<SchemeTerritory>%s</SchemeTerritory></OtherInformation><OtherInformation><MimeType
				xmlns="http://uri.etsi.org/02231/v2/additionaltypes#">application/vnd.etsi.tsl+xml</MimeType>
				</OtherInformation></AdditionalInformation></OtherTSLPointer>""".formatted(id(signer), file.toURI(), territory);
	}

	/**
	 * id ends inside an open ServiceStatus with the status prefix, so each template slot appends
	 * its suffix: granted from 2020 for the current entry, undersupervision from 2010 for the one
	 * history entry.
	 */
	private static String service(X509Certificate cert) throws Exception {
		String id = "<ServiceTypeIdentifier>" + CA_QC + "</ServiceTypeIdentifier><ServiceDigitalIdentity>" + id(cert)
				+ "</ServiceDigitalIdentity><ServiceStatus>" + STATUS;
		return """
				<TSPService><ServiceInformation>%sgranted</ServiceStatus><StatusStartingTime>2020-01-01T00:00:00Z
				</StatusStartingTime><ServiceInformationExtensions><Extension Critical="true"><s:Qualifications>%s%s
				</s:Qualifications></Extension></ServiceInformationExtensions></ServiceInformation><ServiceHistory>
				<ServiceHistoryInstance>%sundersupervision</ServiceStatus><StatusStartingTime>2010-01-01T00:00:00Z
				</StatusStartingTime></ServiceHistoryInstance></ServiceHistory></TSPService>""".formatted(id,
				qualification("all", "digitalSignature", "1.2.3.4", "QCWithQSCD"),
				qualification("atLeastOne", "nonRepudiation", "1.2.3.5", "QCForLegalPerson"), id);
	}

	/**
	 * One criteria list with a key usage bit and a policy OID under all or atLeastOne, tied to the
	 * given qualifier URI.
	 */
	private static String qualification(String assertion, String bit, String policy, String qualifier) {
		return """
				<s:QualificationElement><s:Qualifiers><s:Qualifier uri="http://uri.etsi.org/TrstSvc/TrustedList/SvcInfoExt/%s"/>
				</s:Qualifiers><s:CriteriaList assert="%s"><s:KeyUsage><s:KeyUsageBit name="%s">true</s:KeyUsageBit></s:KeyUsage>
				<s:PolicySet><s:PolicyIdentifier><x:Identifier>urn:oid:%s</x:Identifier></s:PolicyIdentifier></s:PolicySet>
				</s:CriteriaList></s:QualificationElement>""".formatted(qualifier, assertion, bit, policy);
	}

	private static File write(String name, String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		org.w3c.dom.Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
		KeyInfoFactory kif = fac.getKeyInfoFactory();
		// The empty reference with the enveloped transform digests the whole document except the
		// signature, which goes under the root with the signer certificate in KeyInfo; any later
		// edit, like BE's, breaks it.
		fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.EXCLUSIVE, (C14NMethodParameterSpec) null),
				fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
						List.of(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null))),
				kif.newKeyInfo(List.of(kif.newX509Data(List.of(signer))))).sign(new DOMSignContext(key.getPrivate(), doc.getDocumentElement()));
		File file = new File(folder, name);
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
		return file;
	}
}
