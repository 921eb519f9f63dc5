/*
 * Storage used by the TSL engine and the trust store handler: TSL pointers with verified and
 * processed flags, and per-certificate TSL rows queried by check time.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.database.dao.TSLCertificate;
import at.gv.egovernment.moa.sig.tsl.engine.data.PointerToNationalTsl;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLEvaluationResult;
import at.gv.egovernment.moa.sig.tsl.engine.data.TSLProcessingResultElement;
import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.util.List;

public interface IDBService {

	void cleanUPTSLPointers() throws TslDatabaseException;

	/**
	 * DBServiceImpl returns false and changes nothing when a pointer with the same URL is already
	 * stored.
	 */
	boolean addTSLPointer(PointerToNationalTsl pointer) throws TslDatabaseException;

	void setTSLPointerStatus(String tslURL, boolean verified, boolean processed) throws TslDatabaseException;

	List<TSLProcessingResultElement> getTSLPointers() throws TslDatabaseException;

	void removeTSLCertificates(String tslURL) throws TslDatabaseException;

	void addTSLCertificate(TSLEvaluationResult entry) throws TslDatabaseException;

	// column null: every row whose status period holds the check time
	void addTSLResults(TSLEvaluationResult result, TSLCertificate.COLS column, String value) throws TslDatabaseException;

	/**
	 * In DBServiceImpl, this drops rows whose TSL URL has no processed pointer.
	 */
	void cleanUPCertificatesWhichNotOnTSLAnyMore() throws TslDatabaseException;
}
