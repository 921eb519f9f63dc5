/*
 * Builds SQL column fragments from an ordered list of name and type pairs, shared by the table
 * classes.
 */
package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.List;
import java.util.stream.Collectors;

public abstract class SQLTableBasics {

	// toString() gives the SQL type; dates are epoch milliseconds
	public enum T {
		ID, Int, URI, CC, Text, Date;

		@Override
		public String toString() {
			return this == URI || this == CC || this == Text ? "TEXT" : "INTEGER";
		}
	}

	public static class Pair {
		private final String key;
		private final T type;

		private Pair(String key, T type) {
			this.key = key;
			this.type = type;
		}

		public static Pair newInstance(String key, T type) {
			return new Pair(key, type);
		}
	}

	/**
	 * The three builders walk the same list in order, so for columns a (Text) and b (Date) they
	 * give "a, b", "?, ?" and "a TEXT, b INTEGER", which keeps the placeholders aligned with the
	 * keys.
	 */
	protected static String buildInsertQueryKeys(List<Pair> cols) {
		return cols.stream().map(el -> el.key).collect(Collectors.joining(", "));
	}

	protected static String buildInsertQueryValues(List<Pair> cols) {
		return cols.stream().map(el -> "?").collect(Collectors.joining(", "));
	}

	protected static String buildCreateTableQuery(List<Pair> cols) {
		return cols.stream().map(el -> el.key + " " + el.type).collect(Collectors.joining(", "));
	}
}
