/*
 * Creates the schema on first open and hands the application's writable database to the DAO
 * classes through getDb. Four tables use the pair of memberId and startTime as primary key, so
 * replace-mode inserts keep one row per member and night; the advice table keys on a plain id.
 * getDb calls getWritableDatabase each time, which opens the database on first use and runs
 * onCreate when it does not yet exist.
 */
package com.renledex.xiangshui.common.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renledex.xiangshui.SleepaceApplication;

/**
 * 睡眠数据库：综合报告(summary)、体征数据(detail)、分析报告(analysis)、备注(remark)和报告建议(advice_comment)。
 * 每晚的数据以(memberId, startTime)为键，内容以JSON存放
 */
public class SleepDBHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	public static final String TABLE_SUMMARY = "summary";
	public static final String TABLE_DETAIL = "detail";
	public static final String TABLE_ANALYSIS = "analysis";
	public static final String TABLE_REMARK = "remark";
	public static final String TABLE_ADVICE_COMMENT = "advice_comment";

	public SleepDBHelper(Context context) {
		// 数据库名为去掉点的包名，如 comrenledexxiangshui.db
		super(context, context.getPackageName().replace(".", "") + ".db", null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The night column holds the 1 or 0 written by SummaryDao, so queries can filter on it
		// without parsing the JSON.
		db.execSQL("CREATE TABLE " + TABLE_SUMMARY + " (memberId INTEGER, startTime INTEGER, night INTEGER,"
				+ " timezone REAL, json TEXT, PRIMARY KEY(memberId, startTime))");
		db.execSQL("CREATE TABLE " + TABLE_DETAIL + " (memberId INTEGER, startTime INTEGER, timezone REAL,"
				+ " json TEXT, PRIMARY KEY(memberId, startTime))");
		db.execSQL("CREATE TABLE " + TABLE_ANALYSIS + " (memberId INTEGER, startTime INTEGER, timezone REAL,"
				+ " json TEXT, PRIMARY KEY(memberId, startTime))");
		db.execSQL("CREATE TABLE " + TABLE_REMARK + " (memberId INTEGER, startTime INTEGER, remark TEXT,"
				+ " PRIMARY KEY(memberId, startTime))");
		db.execSQL("CREATE TABLE " + TABLE_ADVICE_COMMENT + " (id INTEGER PRIMARY KEY, version INTEGER, comment TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	static SQLiteDatabase getDb() {
		return SleepaceApplication.getInstance().getDBHelper().getWritableDatabase();
	}
}
