/*
 * Shared helpers for the tables whose rows are a member id, a start time, a timezone and a Gson
 * JSON copy of a bean.
 */
package com.renledex.xiangshui.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;

import java.sql.SQLException;

/**
 * 按(memberId, startTime)存取一条JSON记录
 */
class DaoUtil {
	private static final Gson GSON = new Gson();

	static String[] toArgs(Object... args) {
		String[] res = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			// String.valueOf turns a null argument into the text "null" rather than a null entry.
			res[i] = String.valueOf(args[i]);
		}
		return res;
	}

	static void save(String table, int memberId, int startTime, double timezone, Object bean) throws SQLException {
		ContentValues values = new ContentValues();
		values.put("memberId", memberId);
		values.put("startTime", startTime);
		values.put("timezone", timezone);
		values.put("json", GSON.toJson(bean));
		// Replace mode overwrites an existing row with the same key; insertWithOnConflict returns
		// -1 on failure, which becomes a checked exception here.
		if (SleepDBHelper.getDb().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
			throw new SQLException("insert into " + table + " failed");
		}
	}

	static <T> T query(String table, int memberId, int startTime, Class<T> clazz) {
		Cursor c = SleepDBHelper.getDb().query(table, new String[] { "json" }, "memberId=? AND startTime=?",
				toArgs(memberId, startTime), null, null, null);
		try {
			// Only the first matching row is read; no row gives null.
			return c.moveToFirst() ? GSON.fromJson(c.getString(0), clazz) : null;
		} finally {
			c.close();
		}
	}
}
