// Stand-in for the LiteOrm library (local SQLite ORM): conflict clause of an insert or update.
package com.litesuits.orm.db.model;

import android.database.sqlite.SQLiteDatabase;

public enum ConflictAlgorithm {
	Fail(SQLiteDatabase.CONFLICT_FAIL);

	public final int algorithm;

	ConflictAlgorithm(int algorithm) {
		this.algorithm = algorithm;
	}
}
