/*
 * Creates the SQLite-backed IDBService for a database file; opening the file or creating the
 * tables may throw.
 */
package at.gv.egovernment.moa.sig.tsl.database;

import at.gv.egovernment.moa.sig.tsl.exception.TslDatabaseException;

import java.io.File;

public class DatabaseServiceFactory {

	public static IDBService buildDatabaseService(File dbFile) throws TslDatabaseException {
		return new DBServiceImpl(dbFile);
	}
}
