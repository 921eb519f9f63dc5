package at.gv.egovernment.moa.sig.tsl.engine.data;

/**
 * Processing state of one known TSL pointer.
 */
public class TSLProcessingResultElement {

	private final String countryCode;
	private final String tslURL;
	private final boolean verified;
	private final boolean processed;

	public TSLProcessingResultElement(String countryCode, String tslURL, boolean verified, boolean processed) {
		this.countryCode = countryCode;
		this.tslURL = tslURL;
		this.verified = verified;
		this.processed = processed;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getTslURL() {
		return tslURL;
	}

	public boolean isVerified() {
		return verified;
	}

	public boolean isProcessed() {
		return processed;
	}

	@Override
	public String toString() {
		return countryCode + " " + tslURL + " verified:" + verified + " processed:" + processed;
	}
}
