// Stand-in for the LiteOrm library (local SQLite ORM): maps annotated models onto SQLite tables.
// Rules: a table is created on first use from the fields of the class and its superclasses
// (static and @Ignore fields skipped; column = @Column value or the field name). String/Boolean
// TEXT (Boolean as 'true'/'false'), long/int/Integer INTEGER, Date INTEGER millis. A null field with
// @Default is left out of writes. @Mapping(ManyToMany) lists live in the join table named by the two
// table names sorted and joined by '_' (e.g. album_icon), columns <table>_id (album_id, icon_id).
package com.litesuits.orm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.annotation.Check;
import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Default;
import com.litesuits.orm.db.annotation.Ignore;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.NotNull;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.annotation.Unique;
import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.model.ConflictAlgorithm;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public abstract class DataBase {
	private static final int ABORT = SQLiteDatabase.CONFLICT_ABORT;
	private final SQLiteDatabase db;
	private final HashMap<Class<?>, Info> infos = new HashMap<Class<?>, Info>();

	private static class Info {
		String table;
		Field pk;
		final ArrayList<Field> cols = new ArrayList<Field>(), maps = new ArrayList<Field>();
	}

	protected DataBase(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Id 0: INSERT (conflict ABORT: a NOT NULL or UNIQUE violation throws SQLiteConstraintException),
	 * new id set on the object. Otherwise UPDATE of that row (ABORT), INSERT with that id if none.
	 */
	public long save(Object o) {
		Info in = info(o.getClass());
		long id = id(o, in);
		if (id == 0 || db.updateWithOnConflict(in.table, values(o, in), col(in.pk) + "=?", args(id), ABORT) == 0)
			id = insert(o, in, ABORT);
		links(o, in, id);
		return id;
	}

	/** Returns the row id (-1 if ignored), also set on the object. */
	public long insert(Object o, ConflictAlgorithm a) {
		Info in = info(o.getClass());
		long id = insert(o, in, a.algorithm);
		links(o, in, id);
		return id;
	}

	/** Updates the row with the object's id. */
	public int update(Object o, ConflictAlgorithm a) {
		Info in = info(o.getClass());
		long id = id(o, in);
		int n = db.updateWithOnConflict(in.table, values(o, in), col(in.pk) + "=?", args(id), a.algorithm);
		links(o, in, id);
		return n;
	}

	/** Deletes the object's row and its join rows. */
	public int delete(Object o) {
		Info in = info(o.getClass());
		long id = id(o, in);
		for (Field f : in.maps)
			db.delete(join(in.table, tableOf(elem(f))), in.table + "_id=?", args(id));
		return db.delete(in.table, col(in.pk) + "=?", args(id));
	}

	/** New objects with every selected column field filled; mapping lists stay null. */
	@SuppressWarnings("unchecked")
	public <T> ArrayList<T> query(QueryBuilder qb) {
		Info in = info(qb.getQueryClass());
		ArrayList<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery(qb.toSql(in.table), qb.getArgs());
		try {
			while (c.moveToNext()) {
				Object o = qb.getQueryClass().getConstructor().newInstance();
				for (Field f : in.cols) {
					int i = c.getColumnIndex(col(f));
					Class<?> t = f.getType();
					if (i < 0 || (c.isNull(i) && t.isPrimitive()))
						continue;
					set(f, o, c.isNull(i) ? null : t == long.class || t == Long.class ? c.getLong(i)
							: t == int.class || t == Integer.class ? c.getInt(i)
							: t == Date.class ? new Date(c.getLong(i))
							: t == boolean.class || t == Boolean.class ? (Object) Boolean.valueOf(c.getString(i))
							: c.getString(i));
				}
				list.add((T) o);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			c.close();
		}
		return list;
	}

	public <T> ArrayList<T> queryAll(Class<T> c) {
		return query(new QueryBuilder(c));
	}

	/** For every pair linked in the join table, adds each to the other's list (created if null; no duplicate ids). */
	public <A, B> void mapping(Collection<A> as, Collection<B> bs) {
		if (as == null || bs == null || as.isEmpty() || bs.isEmpty())
			return;
		Info ia = info(as.iterator().next().getClass()), ib = info(bs.iterator().next().getClass());
		Field fa = field(ia, ib.table), fb = field(ib, ia.table);
		if (fa == null && fb == null)
			return;
		Cursor c = db.rawQuery("SELECT " + ia.table + "_id, " + ib.table + "_id FROM " + join(ia.table, ib.table), null);
		try {
			while (c.moveToNext())
				for (A a : as)
					if (id(a, ia) == c.getLong(0))
						for (B b : bs)
							if (id(b, ib) == c.getLong(1)) {
								add(a, fa, b, ib);
								add(b, fb, a, ia);
							}
		} finally {
			c.close();
		}
	}

	private synchronized Info info(Class<?> c) {
		Info in = infos.get(c);
		if (in != null)
			return in;
		in = new Info();
		in.table = tableOf(c);
		StringBuilder sb = new StringBuilder();
		for (Class<?> k = c; k != null && k != Object.class; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.isAnnotationPresent(Ignore.class))
					continue;
				f.setAccessible(true);
				if (f.isAnnotationPresent(Mapping.class)) {
					in.maps.add(f);
					String a = in.table + "_id", b = tableOf(elem(f)) + "_id";
					db.execSQL("CREATE TABLE IF NOT EXISTS " + join(in.table, tableOf(elem(f))) + " (" + a
							+ " INTEGER NOT NULL, " + b + " INTEGER NOT NULL, UNIQUE(" + a + ", " + b + "))");
					continue;
				}
				in.cols.add(f);
				Class<?> t = f.getType();
				sb.append(sb.length() == 0 ? "" : ", ").append(col(f)).append(t == long.class || t == Long.class
						|| t == int.class || t == Integer.class || t == Date.class ? " INTEGER" : " TEXT");
				PrimaryKey pk = f.getAnnotation(PrimaryKey.class);
				if (pk != null) {
					in.pk = f;
					sb.append(pk.value() == PrimaryKey.AssignType.AUTO_INCREMENT ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
				if (f.isAnnotationPresent(NotNull.class))
					sb.append(" NOT NULL");
				if (f.isAnnotationPresent(Unique.class))
					sb.append(" UNIQUE");
				Default d = f.getAnnotation(Default.class);
				if (d != null)
					sb.append(" DEFAULT '").append(d.value().replace("'", "''")).append('\'');
				Check ck = f.getAnnotation(Check.class);
				if (ck != null)
					sb.append(" CHECK(").append(ck.value()).append(')');
			}
		db.execSQL("CREATE TABLE IF NOT EXISTS " + in.table + " (" + sb + ")");
		infos.put(c, in);
		return in;
	}

	private long insert(Object o, Info in, int algorithm) {
		long id = db.insertWithOnConflict(in.table, null, values(o, in), algorithm);
		if (id != -1)
			set(in.pk, o, id);
		return id;
	}

	// replaces the object's join rows by its current non-null lists (related objects with id 0 skipped)
	private void links(Object o, Info in, long id) {
		if (id <= 0)
			return;
		for (Field f : in.maps) {
			List<?> l = (List<?>) get(f, o);
			if (l == null)
				continue;
			String other = tableOf(elem(f)), j = join(in.table, other);
			db.delete(j, in.table + "_id=?", args(id));
			for (Object x : l) {
				long xid = x == null ? 0 : id(x, info(x.getClass()));
				if (xid == 0)
					continue;
				ContentValues cv = new ContentValues();
				cv.put(in.table + "_id", id);
				cv.put(other + "_id", xid);
				db.insertWithOnConflict(j, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			}
		}
	}

	private ContentValues values(Object o, Info in) {
		ContentValues cv = new ContentValues();
		for (Field f : in.cols) {
			Object v = get(f, o);
			if (f == in.pk && id(o, in) == 0 || v == null && f.isAnnotationPresent(Default.class))
				continue;
			if (v == null)
				cv.putNull(col(f));
			else if (v instanceof Date)
				cv.put(col(f), ((Date) v).getTime());
			else if (v instanceof Long || v instanceof Integer)
				cv.put(col(f), ((Number) v).longValue());
			else
				cv.put(col(f), String.valueOf(v));
		}
		return cv;
	}

	@SuppressWarnings("unchecked")
	private static void add(Object o, Field f, Object x, Info ix) {
		if (f == null)
			return;
		List<Object> l = (List<Object>) get(f, o);
		if (l == null)
			set(f, o, l = new ArrayList<Object>());
		for (Object e : l)
			if (id(e, ix) == id(x, ix))
				return;
		l.add(x);
	}

	private static Field field(Info in, String table) {
		for (Field f : in.maps)
			if (tableOf(elem(f)).equals(table))
				return f;
		return null;
	}

	private static long id(Object o, Info in) {
		Object v = get(in.pk, o);
		return v == null ? 0 : ((Number) v).longValue();
	}

	private static Object get(Field f, Object o) {
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static void set(Field f, Object o, Object v) {
		try {
			f.set(o, v);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private static String[] args(long id) {
		return new String[] { String.valueOf(id) };
	}

	private static String join(String a, String b) {
		return a.compareTo(b) < 0 ? a + "_" + b : b + "_" + a;
	}

	private static String tableOf(Class<?> c) {
		Table t = c.getAnnotation(Table.class);
		return t != null ? t.value() : c.getSimpleName();
	}

	private static String col(Field f) {
		Column c = f.getAnnotation(Column.class);
		return c != null ? c.value() : f.getName();
	}

	private static Class<?> elem(Field f) {
		return (Class<?>) ((ParameterizedType) f.getGenericType()).getActualTypeArguments()[0];
	}
}
