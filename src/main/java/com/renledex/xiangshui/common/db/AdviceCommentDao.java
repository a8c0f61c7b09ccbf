/*
 * Keeps a single comment JSON and its version in one row with the fixed id 1, so each setComment
 * replaces the previous row. Readers take the first row of the table and fall back to version 0 or
 * a null comment when it is empty.
 */
package com.renledex.xiangshui.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 报告评语和建议的JSON及其版本，只存一条
 */
public class AdviceCommentDao {

	public int getVersion() {
		Cursor c = query("version");
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	public String getComment() {
		Cursor c = query("comment");
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public void setComment(String json, int version) {
		ContentValues values = new ContentValues();
		values.put("id", 1);
		values.put("version", version);
		values.put("comment", json);
		SleepDBHelper.getDb().insertWithOnConflict(SleepDBHelper.TABLE_ADVICE_COMMENT, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	private Cursor query(String column) {
		return SleepDBHelper.getDb().query(SleepDBHelper.TABLE_ADVICE_COMMENT, new String[] { column }, null, null, null, null, null);
	}
}
