/*
 * Public face of the TSL client: it is set up from an ITslConfiguration, refreshes trust-list data
 * on request, and, for a certificate list, reports which TSL service covers it, its qualifier URIs
 * and its service type, under a PKIX or chaining model and with or without a signing time.
 */
package at.gv.egovernment.moa.sig.tsl.api;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.*;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreProfile;

import iaik.pki.store.certstore.CertStoreParameters;
import iaik.x509.X509Certificate;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

public interface ITslService {

	void initialize(ITslConfiguration config) throws TslInitializationException;

	void updateTSLInformation() throws TslException;

	ITslEndEntityResult evaluate(List<X509Certificate> certificate, TslConstants.X509Model chainModel) throws TslException;

	ITslEndEntityResult evaluate(List<X509Certificate> certificate, Date signingTime, TslConstants.X509Model chainModel) throws TslException;

	CertStoreParameters getCertStoreWithTSLCertificates() throws TslException;

	/**
	 * TslTrustStoreHandler filters rows by the profile's lists: service-type patterns must match
	 * whole, and a null or empty country list or a null status list lets every row through.
	 */
	TslTrustStoreProfile buildTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType, String trustStoreId) throws TslPKIException;

	List<TSLProcessingResultElement> getCurrentTSLClientStatus();

	List<URI> evaluateQualifier(List<X509Certificate> certificate, Date signingTime) throws TslException;

	List<URI> evaluateQualifier(List<X509Certificate> certificate) throws TslException;

	URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate, Date signingTime) throws TslException;

	URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate) throws TslException;
}
