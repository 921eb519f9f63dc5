/*
 * Describes the database table of pointers to other trust-service status lists: its name, its
 * column layout and the SQL for selecting, inserting, updating, creating, dropping and emptying
 * it. The static block fills TABLE_COLS first and then builds INSERT and CREATE from it with
 * inherited helpers, so both statements follow that one column list.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherTSLPointer extends SQLTableBasics {

	public static final String NAME = "OtherTSLPointer";

	public static final List<Pair> TABLE_COLS;

	public static final String SELECT_ALL = "SELECT * FROM " + NAME + ";";
	public static final String SELECT_BY_DOWNLOADURL = "SELECT * FROM " + NAME + " WHERE " + COLS.tslLocationURL.name() + "=?;";
	// binds verified, processed (0/1) and tslLocationURL
	public static final String UPDATE = "UPDATE " + NAME + " SET " + COLS.verified.name() + "=?, " + COLS.processed.name() + "=? WHERE " + COLS.tslLocationURL.name() + "=?;";
	public static final String INSERT;
	public static final String CREATE;
	public static final String DROP = "DROP TABLE IF EXISTS " + NAME + ";";
	public static final String CLEAN_UP = "DELETE FROM " + NAME + ";";

	public enum COLS {
		tslLocationURL, tslType, mimeType, territory, dlLocation, verified, processed
	}
	static {
		//DB table cols
		List<Pair> cols = new ArrayList<Pair>();
		cols.add(Pair.newInstance(COLS.tslLocationURL.name(), T.URI));
		cols.add(Pair.newInstance(COLS.tslType.name(), T.URI));
		cols.add(Pair.newInstance(COLS.mimeType.name(), T.URI));	
		cols.add(Pair.newInstance(COLS.territory.name(), T.CC));
		cols.add(Pair.newInstance(COLS.dlLocation.name(), T.URI));
		cols.add(Pair.newInstance(COLS.verified.name(), T.Int));
		cols.add(Pair.newInstance(COLS.processed.name(), T.Int));

		// Must be set before INSERT and CREATE below read it; wrapping it keeps callers from
		// adding columns that the built SQL does not contain.
		TABLE_COLS = Collections.unmodifiableList(cols);

		//create queries
		INSERT = new StringBuilder()
				.append("INSERT INTO ").append(NAME).append("(").append(buildInsertQueryKeys(TABLE_COLS))
				.append(")")
				.append(" VALUES (").append(buildInsertQueryValues(TABLE_COLS)).append(");")
				.toString();

		CREATE = new StringBuilder()
				.append("CREATE TABLE ").append(NAME)
				.append(" (").append("id").append(" ").append(T.ID.toString()).append(" PRIMARY KEY AUTOINCREMENT, ")
				.append(buildCreateTableQuery(TABLE_COLS))
				.append(")")
				.toString();
	}

}
