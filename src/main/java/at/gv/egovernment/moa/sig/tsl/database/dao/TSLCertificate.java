/*
 * Defines the TSLCertificate table and its SQL. The columns come from COLS, and the INSERT and
 * CREATE statements are built from them once in the static block.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.Arrays;
import java.util.List;

// one row per certificate of a TSL service and status period
public class TSLCertificate extends SQLTableBasics {

	public static final String NAME = "TSLCertificate";

	public static final List<Pair> TABLE_COLS;

	/**
	 * Start is inclusive and end exclusive, and a NULL end leaves the period open; both
	 * placeholders take the same check time.
	 */
	public static final String SELECT_BY_CHECKTIME = "SELECT * FROM " + NAME + " WHERE tspStartDate<=? AND (tspEndDate IS NULL OR ?<tspEndDate)";
	public static final String INSERT;
	public static final String CREATE;
	public static final String DELETE_BY_TSLURL = "DELETE FROM " + NAME + " WHERE tslURL=?;";
	/**
	 * Keeps only rows whose TSL URL has a pointer marked processed.
	 */
	public static final String CLEAN_UP = "DELETE FROM " + NAME + " WHERE tslURL NOT IN (SELECT tslLocationURL FROM "
			+ OtherTSLPointer.NAME + " WHERE processed=1);";

	/**
	 * Declaration order is the INSERT parameter order that DBServiceImpl.addTSLCertificate relies
	 * on.
	 */
	public enum COLS {
		territory(T.CC), tslURL(T.URI), tspStartDate(T.Date), tspEndDate(T.Date), tspStatus(T.URI), tspStatusType(T.URI),
		tspExtensions(T.Text), certHash(T.Text), certSKI(T.Text), certSubjectName(T.Text), certSubjectNameHash(T.Text),
		certNotBefore(T.Date), certNotAfter(T.Date);

		private final T type;

		COLS(T type) {
			this.type = type;
		}
	}
	static {
		TABLE_COLS = Arrays.stream(COLS.values()).map(el -> Pair.newInstance(el.name(), el.type)).toList();
		INSERT = "INSERT INTO " + NAME + "(" + buildInsertQueryKeys(TABLE_COLS) + ") VALUES (" + buildInsertQueryValues(TABLE_COLS) + ");";
		CREATE = "CREATE TABLE " + NAME + " (id " + T.ID + " PRIMARY KEY AUTOINCREMENT, " + buildCreateTableQuery(TABLE_COLS) + ")";
	}
}
