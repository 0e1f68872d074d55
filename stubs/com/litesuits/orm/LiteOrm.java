// Stand-in for the LiteOrm library (local SQLite ORM): opens the app's database file.
package com.litesuits.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.DataBase;

public final class LiteOrm extends DataBase {
	private LiteOrm(SQLiteDatabase db) {
		super(db);
	}

	public static DataBase newInstance(Context context, String dbName) {
		return new LiteOrm(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
	}
}
