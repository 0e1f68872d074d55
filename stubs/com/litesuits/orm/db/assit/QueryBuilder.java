// Stand-in for the LiteOrm library (local SQLite ORM): chainable SELECT over one model's table.
package com.litesuits.orm.db.assit;

public class QueryBuilder {
	private final Class<?> clazz;
	private boolean distinct;
	private String where, order, limit;
	private String[] args, columns;

	public QueryBuilder(Class<?> clazz) {
		this.clazz = clazz;
	}

	public Class<?> getQueryClass() {
		return clazz;
	}

	/** Only these columns are read (null: all); the result's other fields keep their defaults (id 0). */
	public QueryBuilder columns(String[] columns) {
		this.columns = columns;
		return this;
	}

	/** DISTINCT applies to the whole row. */
	public QueryBuilder distinct(boolean distinct) {
		this.distinct = distinct;
		return this;
	}

	/** Each argument is bound as String.valueOf(arg), so Boolean true matches the stored 'true'. */
	public QueryBuilder where(String where, Object[] whereArgs) {
		this.where = where;
		args = null;
		if (whereArgs != null) {
			args = new String[whereArgs.length];
			for (int i = 0; i < args.length; i++)
				args[i] = String.valueOf(whereArgs[i]);
		}
		return this;
	}

	public QueryBuilder orderBy(String column) {
		order = column;
		return this;
	}

	public QueryBuilder appendOrderDescBy(String column) {
		order = (order == null ? "" : order + ", ") + column + " DESC";
		return this;
	}

	public QueryBuilder limit(String limit) {
		this.limit = limit;
		return this;
	}

	public String[] getArgs() {
		return args;
	}

	public String toSql(String table) {
		return "SELECT " + (distinct ? "DISTINCT " : "")
				+ (columns == null ? "*" : String.join(", ", columns)) + " FROM " + table
				+ (where == null ? "" : " WHERE " + where)
				+ (order == null ? "" : " ORDER BY " + order)
				+ (limit == null ? "" : " LIMIT " + limit);
	}
}
