/*
 * Downloads trust status lists, checks their XML signatures, and stores every service certificate
 * with its status periods through IDBService and the hash cache. processEUTSL starts from the EU
 * list and returns the pointers it holds, which can be passed to processNationalTSL. evaluate
 * looks up each certificate by hash at one check time. For an unlisted end entity, it falls back
 * to services named as issuers in the chain, then applies that service's qualification criteria to
 * the end entity. The static JAXB context is also used by the database service for extensions.
 */
package at.gv.egovernment.moa.sig.tsl.engine;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.database.dao.TSLCertificate;
import at.gv.egovernment.moa.sig.tsl.engine.data.*;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult.TSLResultRow;
import at.gv.egovernment.moa.sig.tsl.exception.*;
import at.gv.egovernment.moa.sig.tsl.gen.*;
import at.gv.egovernment.moa.sig.tsl.sie.gen.*;

import iaik.x509.X509Certificate;

import java.io.*;
import java.net.URL;
import java.util.*;

import javax.security.auth.x500.X500Principal;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;

import jakarta.xml.bind.*;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.*;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class TslEngine {

	private static Logger log = Logger.getLogger(TslEngine.class);

	// shared with the database service
	public static final JAXBContext JAXB_CONTEXT;

	// in the order of the X.509 KeyUsage bits
	private static final List<String> KEY_USAGE_BITS = Arrays.asList("digitalSignature", "nonRepudiation",
			"keyEncipherment", "dataEncipherment", "keyAgreement", "keyCertSign", "crlSign", "encipherOnly", "decipherOnly");

	static {
		try {
			// The context path joins the two generated packages with a colon; a failure here stops
			// class loading with ExceptionInInitializerError.
			JAXB_CONTEXT = JAXBContext.newInstance("at.gv.egovernment.moa.sig.tsl.gen:at.gv.egovernment.moa.sig.tsl.sie.gen");
		} catch (JAXBException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	private final ITslConfiguration config;
	private final IDBService dbService;

	public TslEngine(ITslConfiguration config, IDBService dbService) {
		this.config = config;
		this.dbService = dbService;
	}

	public List<PointerToNationalTsl> processEUTSL() throws TslException {
		// Pointer cleanup runs first; then the EU list is processed under country code "EU" with
		// the configured signer certificates.
		dbService.cleanUPTSLPointers();
		return processNationalTSL(new PointerToNationalTsl("EU", config.getEuTSLUrl(), null, null, config.getEuTSLSignerCertificates()));
	}

	// an end entity not listed itself gets the first service found for the issuers of the chain in turn
	public LinkedHashMap<X509Certificate, ITslEvaluationResult> evaluate(TslConstants.X509Model chainModel,
			List<X509Certificate> certs, Date signingTime, Date now) throws TslException {
		// Under the chaining model, every lookup uses the end entity's notBefore instead of the
		// signing time.
		Date checkAt = chainModel == TslConstants.X509Model.CHAINING ? certs.get(0).getNotBefore() : signingTime;
		LinkedHashMap<X509Certificate, ITslEvaluationResult> result = new LinkedHashMap<X509Certificate, ITslEvaluationResult>();
		try {
			for (X509Certificate cert : certs) {
				// Each certificate is looked up by its SHA-256 fingerprint, the same hex value
				// that storeService writes as certHash; a certificate with no matching row maps to
				// null.
				TSLEvaluationResult certResult = new TSLEvaluationResult(cert, BinaryHashCache.sha256Hex(cert.getEncoded()), checkAt, now);
				dbService.addTSLResults(certResult, TSLCertificate.COLS.certHash, certResult.getFingerprint());
				result.put(cert, certResult.getTslResults().isEmpty() ? null : certResult);
			}
			X509Certificate endEntity = certs.get(0);
			// The fallback walks the chain from the first certificate: with certs [ee, sub, root],
			// it looks for services whose subject equals ee's issuer, then sub's issuer, then
			// root's, stopping once the end entity has a result.
			for (int i = 0; i < certs.size() && result.get(endEntity) == null; i++) {
				TSLEvaluationResult issuer = new TSLEvaluationResult(endEntity, BinaryHashCache.sha256Hex(endEntity.getEncoded()), checkAt, now);
				// Both sides use RFC 2253 names, so stored subject names compare with issuer names
				// here as plain strings.
				dbService.addTSLResults(issuer, TSLCertificate.COLS.certSubjectName,
						certs.get(i).getIssuerX500Principal().getName(X500Principal.RFC2253));
				// Only the first matching row is used; evaluateEndEntity never returns null, so
				// one hit ends the loop.
				if (!issuer.getTslResults().isEmpty())
					result.put(endEntity, evaluateEndEntity(issuer.getTslResults().get(0), endEntity));
			}
		} catch (java.security.cert.CertificateEncodingException e) {
			throw new TslException("Certificate can not be encoded");
		}
		return result;
	}

	public List<TSLProcessingResultElement> getCurrentTSLClientStatus() {
		try {
			// Read errors are logged and yield an empty list instead of an exception.
			return dbService.getTSLPointers();
		} catch (TslDatabaseException e) {
			log.warn("TSL client status can not be read", e);
			return new ArrayList<TSLProcessingResultElement>();
		}
	}

	/**
	 * Each AdditionalServiceInformation URI is added to the result. Each qualification whose
	 * criteria the end entity meets replaces the result with a new one holding that
	 * qualification's qualifiers, so the last match wins and URIs added before it are not carried
	 * over.
	 */
	private ITslEvaluationResult evaluateEndEntity(TSLResultRow row, X509Certificate endEntity) throws TslException {
		TSLResultRow.TSLEndEntityResult endEntityResult = row.new TSLEndEntityResult();
		if (row.getTspExtensions() != null)
			for (ExtensionType extension : row.getTspExtensions().getExtension())
				for (Object el : extension.getContent()) {
					// Extension content arrives either wrapped in JAXBElement or as the bound
					// object, so it is unwrapped first.
					Object value = el instanceof JAXBElement ? ((JAXBElement<?>) el).getValue() : el;
					if (value instanceof AdditionalServiceInformationType)
						endEntityResult.addAdditionalServiceInformation(((AdditionalServiceInformationType) value).getURI().getValue());
					if (value instanceof QualificationsType)
						for (QualificationElementType qualification : ((QualificationsType) value).getQualificationElement())
							if (meetsCriteria(qualification.getCriteriaList(), endEntity))
								endEntityResult = row.new TSLEndEntityResult(
										new ArrayList<QualifierType>(qualification.getQualifiers().getQualifier()));
				}
		return endEntityResult;
	}

	/**
	 * Collects one boolean per key-usage group, policy set and nested list, then combines them by
	 * the assert value: "atLeastOne" needs a true, "none" needs no true, and anything else, null
	 * included, needs no false. With no checks at all, these give false, true and true.
	 */
	private boolean meetsCriteria(CriteriaListType criteria, X509Certificate cert) {
		List<Boolean> checks = new ArrayList<Boolean>();
		for (KeyUsageType keyUsage : criteria.getKeyUsage()) {
			boolean match = true;
			for (KeyUsageBitType bit : keyUsage.getKeyUsageBit()) {
				int index = KEY_USAGE_BITS.indexOf(bit.getName());
				// Each listed bit must equal the certificate's bit. An unknown bit name or a
				// certificate without KeyUsage reads as false, so in that case nonRepudiation=true
				// fails while nonRepudiation=false passes.
				match &= bit.isValue() == (cert.getKeyUsage() != null && index >= 0 && cert.getKeyUsage()[index]);
			}
			checks.add(match);
		}
		List<String> certPolicies = new ArrayList<String>();
		byte[] extension = cert.getExtensionValue("2.5.29.32");
		if (extension != null)
			for (PolicyInformation el : CertificatePolicies.getInstance(ASN1OctetString.getInstance(extension).getOctets()).getPolicyInformation())
				certPolicies.add(el.getPolicyIdentifier().getId());
		for (PoliciesListType policies : criteria.getPolicySet()) {
			boolean match = true;
			// Every identifier in a set must be among the certificate's policies; surrounding
			// spaces and a leading urn:oid: are dropped, so " urn:oid:1.2.3" matches 1.2.3.
			for (org.etsi.uri._01903.v1_3.ObjectIdentifierType policy : policies.getPolicyIdentifier())
				match &= certPolicies.contains(policy.getIdentifier().getValue().trim().replaceFirst("^urn:oid:", ""));
			checks.add(match);
		}
		for (CriteriaListType nested : criteria.getCriteriaList())
			checks.add(meetsCriteria(nested, cert));

		if ("atLeastOne".equals(criteria.getAssert()))
			return checks.contains(true);
		if ("none".equals(criteria.getAssert()))
			return !checks.contains(true);
		return !checks.contains(false);
	}

	// also for the EU TSL; returns the new pointers that the TSL holds
	public List<PointerToNationalTsl> processNationalTSL(PointerToNationalTsl pointer) throws TslProcessingException {
		String url = pointer.getUrl();
		try {
			// A new URL gets a pointer row with both flags 0; an existing URL keeps its row.
			dbService.addTSLPointer(pointer);
			byte[] data;
			try (InputStream in = new URL(url).openStream()) {
				data = in.readAllBytes();
			}
			// Nothing is stored unless a listed signer's key validates the signature; on failure
			// the pointer's flags stay as they were.
			verifySignature(data, pointer.signerCertificates());
			dbService.setTSLPointerStatus(url, true, false);

			TrustStatusListType tsl = JAXB_CONTEXT.createUnmarshaller()
					.unmarshal(new StreamSource(new ByteArrayInputStream(data)), TrustStatusListType.class).getValue();
			String territory = tsl.getSchemeInformation().getSchemeTerritory();
			// The URL's old rows are removed only after the new list has parsed, and before its
			// services are written again.
			dbService.removeTSLCertificates(url);
			if (tsl.getTrustServiceProviderList() != null)
				for (TSPType tsp : tsl.getTrustServiceProviderList().getTrustServiceProvider())
					for (TSPServiceType service : tsp.getTSPServices().getTSPService()) {
						TSPServiceInformationType info = service.getServiceInformation();
						// The current status has no end; its starting time seeds end for the
						// history loop.
						Date end = info.getStatusStartingTime().toGregorianCalendar().getTime();
						storeService(territory, url, info.getServiceTypeIdentifier(), info.getServiceStatus(), end, null,
								info.getServiceDigitalIdentity(), info.getServiceInformationExtensions());
						// history instances come newest first: each ends where the next newer one starts
						if (service.getServiceHistory() != null)
							for (ServiceHistoryInstanceType el : service.getServiceHistory().getServiceHistoryInstance()) {
								// Trace: a current status from T3 with history instances at T2 and
								// then T1 gives the periods [T3, open), [T2, T3) and [T1, T2).
								Date start = el.getStatusStartingTime().toGregorianCalendar().getTime();
								storeService(territory, url, el.getServiceTypeIdentifier(), el.getServiceStatus(), start, end,
										el.getServiceDigitalIdentity(), el.getServiceInformationExtensions());
								end = start;
							}
					}
			// Processed is set only after every service is stored; an exception before this point
			// leaves verified 1 and processed 0.
			dbService.setTSLPointerStatus(url, true, true);

			List<PointerToNationalTsl> result = new ArrayList<PointerToNationalTsl>();
			if (tsl.getSchemeInformation().getPointersToOtherTSL() != null)
				for (OtherTSLPointerType el : tsl.getSchemeInformation().getPointersToOtherTSL().getOtherTSLPointer()) {
					List<X509Certificate> signers = new ArrayList<X509Certificate>();
					for (DigitalIdentityListType ids : el.getServiceDigitalIdentities().getServiceDigitalIdentity())
						signers.addAll(certificates(ids));
					Map<String, String> info = new HashMap<String, String>();
					// Pointer details come from the children of AnyType entries, keyed by local
					// name, whether JAXB bound them or left them as DOM elements.
					for (Object other : el.getAdditionalInformation().getTextualInformationOrOtherInformation())
						for (Object content : other instanceof AnyType ? ((AnyType) other).getContent() : new ArrayList<Object>())
							if (content instanceof JAXBElement)
								info.put(((JAXBElement<?>) content).getName().getLocalPart(), String.valueOf(((JAXBElement<?>) content).getValue()));
							else if (content instanceof Element)
								info.put(((Element) content).getLocalName(), ((Element) content).getTextContent().trim());
					PointerToNationalTsl next = new PointerToNationalTsl(info.get("SchemeTerritory"), el.getTSLLocation(),
							info.get("TSLType"), info.get("MimeType"), signers);
					// Only pointers not stored before and with the TSL XML MIME type are returned,
					// so a URL that is already known is not returned again.
					if (dbService.addTSLPointer(next) && "application/vnd.etsi.tsl+xml".equals(next.mimeType()))
						result.add(next);
				}
			return result;

		} catch (Exception e) {
			// Every failure, whether in download, signature, parsing or database, is reported as
			// TslProcessingException naming the URL.
			throw new TslProcessingException("TSL from " + url + " can not be used: " + e.getMessage(), e);
		}
	}

	private void storeService(String territory, String url, String serviceType, String status, Date start, Date end,
			DigitalIdentityListType ids, ExtensionsListType extensions) throws Exception {
		for (X509Certificate cert : certificates(ids)) {
			TSLEvaluationResult entry = new TSLEvaluationResult(cert, BinaryHashCache.sha256Hex(cert.getEncoded()), start, null);
			TSLResultRow row = entry.new TSLResultRow();
			row.setTerritory(territory);
			row.setTslURL(url);
			row.setTspStartDate(start);
			row.setTspEndDate(end);
			row.setTspStatus(status);
			row.setTspStatusType(serviceType);
			row.setTspExtensions(extensions);
			row.setCertHash(entry.getFingerprint());
			// The SKI is stored as the hex of the key identifier, or stays null when the
			// certificate has no such extension.
			byte[] ski = cert.getExtensionValue("2.5.29.14");
			if (ski != null)
				row.setCertSKI(HexFormat.of().formatHex(
						SubjectKeyIdentifier.getInstance(ASN1OctetString.getInstance(ski).getOctets()).getKeyIdentifier()));
			row.setCertSubjectName(cert.getSubjectX500Principal().getName(X500Principal.RFC2253));
			row.setCertNotBefore(cert.getNotBefore());
			row.setCertNotAfter(cert.getNotAfter());
			entry.addTslResult(row);
			dbService.addTSLCertificate(entry);
			// The DER is also written to the hash cache so that TslTrustStoreHandler can load the
			// certificate by certHash.
			BinaryHashCache.getInstance().add(cert);
		}
	}

	private static List<X509Certificate> certificates(DigitalIdentityListType ids) throws Exception {
		List<X509Certificate> result = new ArrayList<X509Certificate>();
		// Only entries that carry an X509Certificate count; other identity forms are skipped.
		for (DigitalIdentityType id : ids.getDigitalId())
			if (id.getX509Certificate() != null)
				result.add(new X509Certificate(id.getX509Certificate()));
		return result;
	}

	private void verifySignature(byte[] data, List<X509Certificate> signers) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(data));
		// Every Id attribute is registered as an XML ID so that same-document references such as
		// #id resolve during validation.
		NodeList elements = doc.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++)
			if (((Element) elements.item(i)).hasAttribute("Id"))
				((Element) elements.item(i)).setIdAttribute("Id", true);
		// Each signer key is tried on the first Signature element, returning at the first valid
		// one; an empty signer list goes straight to the exception.
		for (X509Certificate signer : signers) {
			DOMValidateContext context = new DOMValidateContext(signer.getPublicKey(),
					doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
			if (XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context))
				return;
		}
		throw new TslProcessingException("TSL is not signed by one of its signer certificates");
	}
}
