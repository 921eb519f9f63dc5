/*
 * Runs one TSL client: initialize prepares the hash cache directory, recreates the SQLite database
 * file, sets JVM-wide XML parser, name-parser and security-provider registrations, and builds the
 * database service that later calls share. updateTSLInformation loads the EU list and then follows
 * pointers to national lists round by round, and evaluate reports whether a certificate chain's
 * first certificate is listed as an end entity. A fresh TslEngine is built over the stored config
 * and dbService for each update, evaluation and status call. The remaining methods expose the
 * hash-cache directory as cert-store parameters or register a trust-store profile whose handler
 * reads the same database.
 */
package at.gv.egovernment.moa.sig.tsl.impl;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.api.ITslConfiguration;
import at.gv.egovernment.moa.sig.tsl.api.ITslService;
import at.gv.egovernment.moa.sig.tsl.database.DatabaseServiceFactory;
import at.gv.egovernment.moa.sig.tsl.database.IDBService;
import at.gv.egovernment.moa.sig.tsl.engine.SecuredSAXParserFactoryImpl;
import at.gv.egovernment.moa.sig.tsl.engine.TslEngine;
import at.gv.egovernment.moa.sig.tsl.engine.data.BinaryHashCache;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEndEntityResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.ITslEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;
import at.gv.egovernment.moa.sig.tsl.exception.TslException;
import at.gv.egovernment.moa.sig.tsl.exception.TslInitializationException;
import at.gv.egovernment.moa.sig.tsl.exception.TslPKIException;
import at.gv.egovernment.moa.sig.tsl.exception.TslProcessingException;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreHandler;
import at.gv.egovernment.moa.sig.tsl.pki.TslTrustStoreProfile;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;

import iaik.asn1.ObjectID;
import iaik.logging.impl.TransactionIdImpl;
import iaik.pki.store.certstore.CertStoreParameters;
import iaik.pki.store.certstore.directory.DefaultDirectoryCertStoreParameters;
import iaik.pki.store.truststore.TrustStoreException;
import iaik.pki.store.truststore.TrustStoreFactory;
import iaik.utils.RFC2253NameParser;
import iaik.x509.X509Certificate;
import iaik.xml.crypto.XSecProvider;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Implementation of the TSL service interaction. 
 *
 */
public class TslServiceImpl implements ITslService {
	/**
	 * Each call to update, evaluate or status builds a fresh TslEngine over the same
	 * config and dbService.
	 */
	private static Logger log = Logger.getLogger(TslServiceImpl.class);
	
	/**
	 * Set only after every initialization step has succeeded, so a failed initialize leaves it
	 * false and can be called again.
	 */
	private boolean isInitialized = false;
	/**
	 * Both stay null until initialize succeeds; the update and evaluate paths reject calls before
	 * then through checkIfInitialized.
	 */
	private ITslConfiguration config = null;
	private IDBService dbService = null;
	
 
	@Override
	public void initialize(ITslConfiguration config) throws TslInitializationException {
		// A second call does nothing; the config passed to it is not stored, and the log line
		// reports that argument's service ID because the parameter shadows the field.
		if (!isInitialized) {
			this.config = config;
			
			//initialize binary hash cache for TSL certificates
			BinaryHashCache.getInstance().initialize(config.getPathToTslHashCacheDirectory());
			
			//check and create database file
			File dbFile = new File(config.getPathToSQLiteDatabaseFile());
			try {
				log.debug("Create SQLite databaise file ... ");
				// Deleting before creating discards any database left by an earlier run. The
				// tables start empty until updateTSLInformation fills them.
				dbFile.delete();
				dbFile.createNewFile();
			} catch (IOException e) {
				throw new TslInitializationException("Could not create database file", e);
			}
			
			//inject secured SAXParser into TSL processing engine
			System.setProperty("javax.xml.parsers.SAXParserFactory", SecuredSAXParserFactoryImpl.class.getName());			
			
			//add surname as RFC2253 parsable entity to provide SURNAME construct into a distinguished name of a certificate
			log.debug("### SURNAME registered as " + ObjectID.surName + " ###");
			// Lets RFC 2253 names that contain a SURNAME attribute parse to the surname object
			// identifier. The SAX parser factory set just above is a system property and applies
			// to the whole JVM.
			RFC2253NameParser.register("SURNAME", ObjectID.surName);
			
			//register XML signature provider
			XSecProvider.addAsProvider(false);
			
			//build database service
			try {
				dbService = DatabaseServiceFactory.buildDatabaseService(dbFile);
				// A null service is treated like a build failure, so initialization never
				// completes without a database service.
				if (dbService == null) {
					log.error("Can not build database interaction service!");
					throw new TslInitializationException("Can not build database interaction service!");
				}
			} catch (TslDatabaseException e) {
				throw new TslInitializationException("Can not build database interaction service!", e);
			}
			
			isInitialized = true;
		} else {
			log.info("TSL service with ID:" + config.getServiceID() + " is already initialized.");
		}
	}

	@Override
	public void updateTSLInformation() throws TslException {
		checkIfInitialized();
		
		log.debug("Starting update process for TSL service with ID:" + config.getServiceID() + " ...");
		// The engine is local to this update, and results persist only through dbService.
		TslEngine engine = new TslEngine(config, dbService);
		List<PointerToNationalTsl> pointersToOtherTSLs;
		try {
			// If the EU list fails, control jumps to the outer catch. National lists are skipped,
			// but the database cleanup after the catch still runs.
			pointersToOtherTSLs = engine.processEUTSL();
			
			Iterator<PointerToNationalTsl> iterator = pointersToOtherTSLs.iterator();
			// Processing goes in rounds: each round handles the current pointers and gathers the
			// pointers those lists return, and the next round works through that set. The loop
			// stops when a round yields no new pointers.
			boolean requireNextIteration = iterator.hasNext();
			while(requireNextIteration) {
				PointerToNationalTsl pointer;
				// Pointers are keyed by URL string, so a duplicate within one round is dropped and
				// the first one seen is kept. The map is rebuilt every round, so URLs from earlier
				// rounds are not remembered.
				Map<String, PointerToNationalTsl> nextRoundProcessing = new HashMap<String, PointerToNationalTsl>();
				while(iterator.hasNext()) {
					pointer = iterator.next();
					try {
						List<PointerToNationalTsl> pointerToNextTSLs = engine.processNationalTSL(pointer);
						if (pointerToNextTSLs!=null && !pointerToNextTSLs.isEmpty()) {
							for(PointerToNationalTsl el : pointerToNextTSLs)
								if (!nextRoundProcessing.containsKey(el.getUrl().toString()))
									nextRoundProcessing.put(el.getUrl().toString(), el);		
						}
					} catch (TslProcessingException e) {
						// Only TslProcessingException is caught here, so one bad national list is
						// logged and skipped. Any other TslException ends the whole update through
						// the outer catch.
						log.warn("National TSL from " + pointer.getCountryCode() + " can NOT be USED. Reason:" + e.getMessage());
					}
				}
				if (!nextRoundProcessing.isEmpty()) {
					iterator = nextRoundProcessing.values().iterator();
				} else {
					requireNextIteration = false;
				}	
			}
		} catch (TslException e) {
			// Every TslException reaches this handler, not only EU-list failures. The update then
			// falls through to removing certificates no longer on any processed list.
			log.info("EU-TSL has an processing error. Clean-up database ... ");
		}
		
		//clean up of outdated certificates
		dbService.cleanUPCertificatesWhichNotOnTSLAnyMore();
	}

		
	@Override
	public ITslEndEntityResult evaluate(List<X509Certificate> certificate, TslConstants.X509Model chainModel) throws TslException {
		// Uses the current time as the signing time.
		return evaluate(certificate, new Date(), chainModel);
	}
	
	@Override
	public ITslEndEntityResult evaluate(List<X509Certificate> certificate, Date signingTime, TslConstants.X509Model chainModel) throws TslException {		
		checkIfInitialized();
		
		log.debug("Starting certificate evaluation by using TSL information ... ");
		TslEngine engine = new TslEngine(config, dbService);
		// The signing time and the current time are passed separately, so status can be judged at
		// the time of signing.
		LinkedHashMap<X509Certificate, ITslEvaluationResult> tslResult = engine.evaluate(chainModel, certificate, signingTime, new Date());
	
		// Only the first entry in the linked map's insertion order is examined. An empty result
		// would make next() throw NoSuchElementException.
		Map.Entry<X509Certificate, ITslEvaluationResult> firstEntityResult = tslResult.entrySet().iterator().next();
		ITslEvaluationResult firstEntityEvaluationResult = firstEntityResult.getValue();
		
	    // A null result means the first certificate matched nothing on the list.
	    if (firstEntityEvaluationResult == null) {
			//certificate is NOT on the TSL
			log.info("Certificate: " + firstEntityResult.getKey().getSubjectDN() + " is NOT on the TSL");
			return null;
	    } else if (firstEntityEvaluationResult instanceof TSLEvaluationResult.TSLResultRow.TSLEndEntityResult) {
	    	//end-user certificate is on the TSL
	    	log.info("Certificate: " + firstEntityResult.getKey().getSubjectDN() + " is on the TSL");
	    	// The end-entity row type is tested before its enclosing TSLEvaluationResult type, so
	    	// an end-entity match is returned rather than being treated as a CA result.
	    	return (ITslEndEntityResult)firstEntityEvaluationResult;
	    } else if (firstEntityEvaluationResult instanceof TSLEvaluationResult) {
	    	//CA/CRL certificate is on the TSL == end-entity is NOT on the TSL
			log.info("Certificate: " + firstEntityResult.getKey().getSubjectDN() + " is NOT on the TSL");
			// A match only as a CA or CRL certificate still counts as the end entity not being
			// listed, so null is returned.
			return null;
	    } else {
	    	log.fatal("TSL evaluation results as an unsupported class type '" + firstEntityEvaluationResult.getClass().getName() + "'");
	    	throw new TslException("TSL evaluation results as an unsupported class type");
	    }
	}

	@Override
	public CertStoreParameters getCertStoreWithTSLCertificates() throws TslException {
		checkIfInitialized();
		
		// Points a directory cert store at the hash-cache directory that initialize set up. The
		// name is "TSL-" plus the service ID, for example "TSL-test" for ID "test".
		DefaultDirectoryCertStoreParameters csParams = new DefaultDirectoryCertStoreParameters(
				"TSL-"+this.config.getServiceID(),
				this.config.getPathToTslHashCacheDirectory(),
				false,
				true);
		log.debug("Build CertStore from TSL certificate hashcache directory");
		
		return csParams;
	}

	@Override
	public TslTrustStoreProfile buildTrustStoreProfile(List<String> countryCodes, List<URI> serviceStatus, List<Pattern> serviceType, String trustStoreId) throws TslPKIException {
		//check input parameter
		if (serviceStatus != null) {
			for(URI el : serviceStatus) {
				// Every status URI must be a key of the known status map; the first unknown one
				// aborts the build. A null list skips the check and allows any status.
				if (!TslConstants.SERVICE_STATUS_URI_TO_SHORT.containsKey(el)) {
					log.warn("TSP Status: " + el + " is unkown.");
					throw new TslPKIException("TSP Status: " + el + " is unkown.");
				}
			}
		} else {
			log.info("TSP status is empty or null --> Allow all TSP status for TrustStore with Id:" + trustStoreId);
		}
		
		// Null or empty country codes are passed through unchanged and only logged.
		if (countryCodes == null || countryCodes.isEmpty())
			log.info("CountryCodes are empty or null --> Allow all TSP countries for TrustStore with Id:" + trustStoreId);
		
		if (serviceType==null || serviceType.isEmpty()) {
			log.info("TSP service-type is null --> Allow all TSP service-types for TrustStore with Id:" + trustStoreId);
			// An empty or missing type filter becomes a single match-everything pattern.
			serviceType = Arrays.asList(Pattern.compile(".*"));
		}
		
		// The ID is checked last, after the other inputs have been validated or defaulted.
		if (MiscUtil.isEmpty(trustStoreId)) {
			throw new TslPKIException("TrustStoreId is empty or null");
		}
		
		//init TrustStore facade to inject PKI access
		TslTrustStoreProfile trustStoreProfile = new TslTrustStoreProfile(countryCodes, serviceStatus, serviceType, trustStoreId);
		try {
			// getInstance serves as a probe. Only when it throws TrustStoreException is the TSL
			// handler registered, and the profile is returned either way.
			TrustStoreFactory.getInstance(trustStoreProfile, new TransactionIdImpl("TSL-TrustStore initialization"));
		} catch (TrustStoreException e) {			
			//register this TrustStore handler
			log.debug("Register TSL TrustStore handler ...");
			// The handler reads the dbService this instance holds at the moment of registration.
			TrustStoreFactory.addTrustStoreHandler(new TslTrustStoreHandler(dbService));			
		}		
		
		return trustStoreProfile;
	}

	@Override
	public List<TSLProcessingResultElement> getCurrentTSLClientStatus() {
		log.debug("Evaluate status for this TSL client ... ");
		TslEngine engine = new TslEngine(config, dbService);
		// Unlike the other engine-based methods, this one does not call checkIfInitialized first.
		return engine.getCurrentTSLClientStatus();
	}

	@Deprecated
	@Override
	public List<URI> evaluateQualifier(List<X509Certificate> certificate, Date signingTime) throws TslException {
		// Always uses the PKIX chain model and returns null when the end entity is not on the
		// list.
		ITslEndEntityResult result = evaluate(certificate, signingTime, TslConstants.PKIX_MODEL);
		
		log.debug("Starting certificate 'Qualifier' evaluation by using TSL information ... ");
		if(result!=null) {
			return result.getEvaluatedQualifier();
		} else {
			return null;
		}
	}

	@Deprecated
	@Override
	public List<URI> evaluateQualifier(List<X509Certificate> certificate) throws TslException {
		// Uses the current time as the signing time.
		return evaluateQualifier(certificate, new Date());
	}

	@Deprecated
	@Override
	public URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate, Date signingTime) throws TslException {		
		// Uses the same PKIX evaluation as evaluateQualifier, but returns the service type URI
		// instead.
		ITslEndEntityResult result = evaluate(certificate, signingTime, TslConstants.PKIX_MODEL);
				
		log.debug("Starting certificate 'ServiceType' evaluation by using TSL information ... ");
		if(result!=null) {
			return result.getEvaluatedServiceTypeIdentifier();
		} else {
			return null;
		}
	}

	@Deprecated
	@Override
	public URI evaluateServiceTypeIdentifier(List<X509Certificate> certificate) throws TslException {		
		// Uses the current time as the signing time.
		return evaluateServiceTypeIdentifier(certificate, new Date());
	}
	
	private void checkIfInitialized() throws TslException {
		// The guard reads the flag, which is set only at the end of a successful initialize.
		if (!isInitialized) {
			log.error("TSL service is not initialized!");
			throw new TslException("TSL service is not initialized!");
		}
	}
}
