package at.gv.egovernment.moa.sig.tsl.database.dao;

import java.util.List;

public abstract class SQLTableBasics {

	/**
	 * Column type; toString() gives its SQL type. Dates are epoch milliseconds.
	 */
	public enum T {
		ID("INTEGER"), Int("INTEGER"), URI("TEXT"), CC("TEXT"), Text("TEXT"), Date("INTEGER");

		private final String sqlType;

		T(String sqlType) {
			this.sqlType = sqlType;
		}

		@Override
		public String toString() {
			return sqlType;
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

	protected static String buildInsertQueryKeys(List<Pair> cols) {
		StringBuilder sb = new StringBuilder();
		for (Pair el : cols)
			sb.append(sb.length() == 0 ? "" : ", ").append(el.key);
		return sb.toString();
	}

	protected static String buildInsertQueryValues(List<Pair> cols) {
		return "?" + ", ?".repeat(cols.size() - 1);
	}

	protected static String buildCreateTableQuery(List<Pair> cols) {
		StringBuilder sb = new StringBuilder();
		for (Pair el : cols)
			sb.append(sb.length() == 0 ? "" : ", ").append(el.key).append(" ").append(el.type);
		return sb.toString();
	}
}
