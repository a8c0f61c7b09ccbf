/*
 * Reads the newest stored summary start time for a member and writes one remark per member and
 * night.
 */
package com.renledex.xiangshui.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * 睡眠数据的同步记录和备注
 */
public class SleepDataRemarkDao {

	/**
	 * 本地最后一条数据的开始时间(秒)，没有数据时为0
	 */
	public int getSleepData(int memberId) {
		// The maximum comes from the summary table, not the remark table, so remarks do not affect
		// it.
		Cursor c = SleepDBHelper.getDb().rawQuery("SELECT MAX(startTime) FROM " + SleepDBHelper.TABLE_SUMMARY
				+ " WHERE memberId=?", DaoUtil.toArgs(memberId));
		try {
			return c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * 保存某晚数据的备注
	 */
	public void save(int memberId, int startTime, String remark) {
		ContentValues values = new ContentValues();
		values.put("memberId", memberId);
		values.put("startTime", startTime);
		values.put("remark", remark);
		// Replace mode keeps a single remark per night; saving again overwrites it.
		SleepDBHelper.getDb().insertWithOnConflict(SleepDBHelper.TABLE_REMARK, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
