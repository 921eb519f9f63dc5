/*
 * Collects the trust-list evaluation of one certificate. The outer object keeps the certificate,
 * its fingerprint, the two evaluation dates and a list of per-list rows. Each TSLResultRow is an
 * inner instance holding the trust-service and certificate data found on one list, and each row
 * can carry one TSLEndEntityResult, which reads that data back from the row and the outer result
 * rather than copying it. Building a TSLEndEntityResult merges in the qualifiers and extra service
 * information of the row's previous one and then takes its place, so a row gathers them across
 * calls. The end-entity result also turns the stored qualifier and status-type strings into URIs.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

import at.gv.egovernment.moa.sig.tsl.TslConstants;
import at.gv.egovernment.moa.sig.tsl.exception.TslEvaluationException;
import at.gv.egovernment.moa.sig.tsl.gen.ExtensionsListType;
import at.gv.egovernment.moa.sig.tsl.sie.gen.QualifierType;
import at.gv.egovernment.moa.sig.tsl.utils.MiscUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class TSLEvaluationResult implements ITslEvaluationResult {

	private static Logger log = Logger.getLogger(TSLEvaluationResult.class);

	protected X509Certificate cert;
	protected String fingerprint;
	protected Date checkAt;
	protected Date now;
	/**
	 * Starts empty and is handed out live by getTslResults, so callers see later additions and can
	 * change the list themselves.
	 */
	private List<TSLResultRow> tslResults = new ArrayList<TSLResultRow>();

	public TSLEvaluationResult(X509Certificate certForEvaluation,
			String certFingerPrint, Date checkAt, Date now) {
		this.cert = certForEvaluation;
		this.fingerprint = certFingerPrint;
		this.checkAt = checkAt;
		this.now = now;
	}

	public X509Certificate getCert() {
		return cert;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	public Date getCheckAt() {
		return checkAt;
	}

	public Date getNow() {
		return now;
	}

	public List<TSLResultRow> getTslResults() {
		return tslResults;
	}

	public void addTslResult(TSLResultRow row) {
		if (tslResults == null)
			tslResults = new ArrayList<TSLResultRow>();
		// Rows are appended in call order, with no duplicate check.
		tslResults.add(row);
	}

	/**
	 * Non-static inner class: a row can only be created through an enclosing TSLEvaluationResult,
	 * whose certificate data its end-entity results read.
	 */
	public class TSLResultRow {

		protected String territory;
		protected String tslURL;
		protected Date tspStartDate;
		protected Date tspEndDate;
		protected String tspStatus;
		protected String tspStatusType;
		protected ExtensionsListType tspExtensions;
		protected String certHash;
		protected String certSKI;
		protected String certSubjectName;
		protected String certSubjectNameHash;
		protected Date certNotBefore;
		protected Date certNotAfter;
		/**
		 * Set by the TSLEndEntityResult constructor to the most recently built instance for this
		 * row; null until one is built.
		 */
		protected TSLEndEntityResult endEntityResultRow = null;

		public String getTerritory() {
			return territory;
		}

		public void setTerritory(String territory) {
			this.territory = territory;
		}

		public String getTslURL() {
			return tslURL;
		}

		public void setTslURL(String tslURL) {
			this.tslURL = tslURL;
		}

		public Date getTspStartDate() {
			return tspStartDate;
		}

		public void setTspStartDate(Date tspStartDate) {
			this.tspStartDate = tspStartDate;
		}

		public Date getTspEndDate() {
			return tspEndDate;
		}

		public void setTspEndDate(Date tspEndDate) {
			this.tspEndDate = tspEndDate;
		}

		public String getTspStatus() {
			return tspStatus;
		}

		public void setTspStatus(String tspStatus) {
			this.tspStatus = tspStatus;
		}

		public String getTspStatusType() {
			return tspStatusType;
		}

		public void setTspStatusType(String tspStatusType) {
			this.tspStatusType = tspStatusType;
		}

		public ExtensionsListType getTspExtensions() {
			return tspExtensions;
		}

		public void setTspExtensions(ExtensionsListType tspExtensions) {
			this.tspExtensions = tspExtensions;
		}

		public String getCertHash() {
			return certHash;
		}

		public void setCertHash(String certHash) {
			this.certHash = certHash;
		}

		public String getCertSKI() {
			return certSKI;
		}

		public void setCertSKI(String certSKI) {
			this.certSKI = certSKI;
		}

		public String getCertSubjectName() {
			return certSubjectName;
		}

		public void setCertSubjectName(String certSubjectName) {
			this.certSubjectName = certSubjectName;
		}

		public String getCertSubjectNameHash() {
			return certSubjectNameHash;
		}

		public void setCertSubjectNameHash(String certSubjectNameHash) {
			this.certSubjectNameHash = certSubjectNameHash;
		}

		public Date getCertNotBefore() {
			return certNotBefore;
		}

		public void setCertNotBefore(Date certNotBefore) {
			this.certNotBefore = certNotBefore;
		}

		public Date getCertNotAfter() {
			return certNotAfter;
		}

		public void setCertNotAfter(Date certNotAfter) {
			this.certNotAfter = certNotAfter;
		}

		/**
		 * Nested in a row, so each instance sees both that row and the outer TSLEvaluationResult;
		 * its data getters delegate to them, so later changes to the row show through.
		 */
		public final class TSLEndEntityResult implements ITslEndEntityResult {

			List<QualifierType> qualifierList;
			List<String> additionalServiceInformation;

			public TSLEndEntityResult() throws TslEvaluationException {
				this(null);
			}

			public TSLEndEntityResult(List<QualifierType> qualifierList)
					throws TslEvaluationException {
				// The given list is stored as is, not copied, so the merge below and addQualifiers
				// add into the caller's list.
				this.qualifierList = qualifierList;

				// check for issues
				if (this.qualifierList == null)
					this.qualifierList = new ArrayList<QualifierType>();
				// No field initializer sets this list, so at this point it is always null and a
				// new list is made.
				if (additionalServiceInformation == null)
					additionalServiceInformation = new ArrayList<String>();

				// If this row already has an end-entity result, its qualifiers and extra
				// information are appended after the new ones. Example: an old result with 2
				// qualifiers and a new one built from 1 give a list of 3, with the new one first.
				if (endEntityResultRow != null) {
					log.trace("TSLResult already contains a EndEntityResult. Start merging process ... ");
					if (!endEntityResultRow.getQualifierList().isEmpty()) {
						log.debug("Add some more 'Qualifier' to TSL EndEntityResult");
						this.qualifierList.addAll(endEntityResultRow
								.getQualifierList());
					}
					if (!endEntityResultRow.getAdditionalServiceInformation()
							.isEmpty()) {
						log.debug("Add some more 'AdditionalServiceInformation' to TSL EndEntityResult");
						additionalServiceInformation
								.addAll(endEntityResultRow
										.getAdditionalServiceInformation());
					}
				}
				// Replaces the row's reference, so the row keeps only the newest, merged result;
				// the old instance itself is left unchanged.
				endEntityResultRow = this;
			}

			/**
			 * Appends without checking for duplicates; a null argument makes addAll throw.
			 */
			public void addQualifiers(List<QualifierType> qualifier) {
				this.qualifierList.addAll(qualifier);
			}

			public void addAdditionalServiceInformation(String info) {
				this.additionalServiceInformation.add(info);
			}

			public List<String> getAdditionalServiceInformation() {
				return additionalServiceInformation;
			}

			public List<QualifierType> getQualifierList() {
				return qualifierList;
			}

			@Override
			public String getTerritory() {
				return TSLResultRow.this.territory;
			}

			@Override
			public String getTslURL() {
				return TSLResultRow.this.tslURL;
			}

			@Override
			public Date getTspStartDate() {
				return TSLResultRow.this.tspStartDate;
			}

			@Override
			public Date getTspEndDate() {
				return TSLResultRow.this.tspEndDate;
			}

			@Override
			public String getTspStatus() {
				return TSLResultRow.this.tspStatus;
			}

			@Override
			public String getTspStatusType() {
				return TSLResultRow.this.tspStatusType;
			}

			@Override
			public ExtensionsListType getTspExtensions() {
				return TSLResultRow.this.tspExtensions;
			}

			@Override
			public String getCertHash() {
				return TSLResultRow.this.certHash;
			}

			@Override
			public String getCertSKI() {
				return TSLResultRow.this.certSKI;
			}

			@Override
			public String getCertSubjectName() {
				return TSLResultRow.this.certSubjectName;
			}

			@Override
			public String getCertSubjectNameHash() {
				return TSLResultRow.this.certSubjectNameHash;
			}

			@Override
			public Date getCertNotBefore() {
				return TSLResultRow.this.certNotBefore;
			}

			@Override
			public Date getCertNotAfter() {
				return TSLResultRow.this.certNotAfter;
			}

			@Override
			public X509Certificate getCert() {
				return TSLEvaluationResult.this.cert;
			}

			@Override
			public String getFingerprint() {
				return TSLEvaluationResult.this.fingerprint;
			}

			@Override
			public Date getCheckAt() {
				return TSLEvaluationResult.this.checkAt;
			}

			@Override
			public Date getNow() {
				return TSLEvaluationResult.this.now;
			}

			@Override
			public List<TSLResultRow> getTslResults() {
				// Rows are not reachable from an end-entity result; a fresh empty list is
				// returned, so callers iterating it do nothing.
				log.error("EndEntity evaluation result does not suport this method any more");
				return new ArrayList<TSLResultRow>();
			}

			/**
			 * Builds a URI for each non-empty qualifier string. Known and unknown URIs are both
			 * kept: the lookup in SSCD_QUALIFIER_URI_TO_SHORT only decides whether a warning is
			 * logged. Strings that fail URI parsing are skipped.
			 */
			@Override
			public List<URI> getEvaluatedQualifier() {
				List<QualifierType> qualifier = getQualifierList();
				if (qualifier != null && !qualifier.isEmpty()) {
					List<URI> result = new ArrayList<URI>();
					for (QualifierType el : qualifier) {
						if (MiscUtil.isNotEmpty(el.getUri())) {
							try {
								URI uriQualifier = new URI(el.getUri());
								if (TslConstants.SSCD_QUALIFIER_URI_TO_SHORT
										.containsKey(uriQualifier)) {
									result.add(uriQualifier);
								} else {
									log.warn("'Qualifier':" + el.getUri()
											+ " is not known by TSL implementation. ");
									result.add(uriQualifier);
								}
							} catch (URISyntaxException e) {
								log.warn("'Qualifier':" + el.getUri()
										+ " is not a valid URI. Reason:"
										+ e.getMessage());
							}
						} else {
							log.warn("TSL contains an empty qualifer");
						}
					}
					// Returns null, not an empty list, when nothing was kept. Example: three
					// qualifiers (one empty, one with invalid URI syntax, one valid) give a
					// one-element list; without the valid one the result would be null.
					if (!result.isEmpty()) {
						log.debug("Certificate: " + getCertSubjectName()
								+ " has " + result.size() + " qualifier(s) on TSL.");
						return result;
					}
				} else {
					log.info("Certificate: "
							+ getCertSubjectName() + " is on the TSL, "
							+ "BUT does not include a 'Qualifier'");
				}
				return null;
			}

			/**
			 * Parses the row's TSP status-type string into a URI. An unknown value is still
			 * returned, with a warning; an empty or malformed value yields null.
			 */
			@Override
			public URI getEvaluatedServiceTypeIdentifier() {
				try {
					if (MiscUtil.isNotEmpty(getTspStatusType())) {
						URI certStatusType = new URI(getTspStatusType());
						if (!TslConstants.SERVICE_TYPE_URI_TO_SHORT
								.containsKey(certStatusType)) {
							log.warn("'Status-Type':" + certStatusType
									+ " is not known by TSL implementation. ");
						}
						log.debug("Certificate: " + getCertSubjectName() + " has sType: " + certStatusType);
						return certStatusType;
					} else {
						log.info("Certificate: "
								+ getCertSubjectName() + " is on the TSL, "
								+ "BUT does not include a 'Status-Type'");
					}

				} catch (URISyntaxException e) {
					log.warn("'Status-Type':" + getTspStatusType()
							+ " is not a valid URI. Reason:" + e.getMessage());
				}
				return null;
			}

			/**
			 * Builds a multi-line summary from the row fields and list sizes. The null checks on
			 * the lists never skip a line after construction, since the constructor always sets
			 * both lists.
			 */
			public String toString() {
				String result = "TLS result: \n";
				result += " Cert. Subject:    " + getCertSubjectName() + "\n";
				result += " Cert. Hash:       " + getCertHash() + "\n";
				result += " Country:          " + getTerritory() + "\n";
				result += " TSP status:       " + getTspStatus() + "\n";
				result += " TSP status-type:  " + getTspStatusType() + "\n";
				if (getQualifierList() != null)
					result += " #Qualifers:       "
							+ String.valueOf(getQualifierList().size()) + "\n";
				if (getAdditionalServiceInformation() != null)
					result += " #AdditionalInfos: "
							+ String.valueOf(getAdditionalServiceInformation()
									.size()) + "\n";
				return result;
			}
		}
	}
}
