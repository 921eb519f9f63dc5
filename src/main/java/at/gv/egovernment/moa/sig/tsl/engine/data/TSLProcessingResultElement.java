/*
 * Status of one stored TSL pointer: signature verified, content stored.
 */
package at.gv.egovernment.moa.sig.tsl.engine.data;

public record TSLProcessingResultElement(String countryCode, String tslURL, boolean verified, boolean processed) {
}
