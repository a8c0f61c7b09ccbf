/*
 * Writes summaries as JSON rows and reads them back through one query helper that builds the
 * filter, order and limit. The single-record lookups pass a limit of 1 and return null on an empty
 * result, while getLastMonthData reads every matching row. Each night flag is fixed when the row
 * is written.
 */
package com.renledex.xiangshui.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 综合报告表。night为该条记录是否够一晚(SleepUtil.judgeNight)
 */
public class SummaryDao {
	private Gson gson = new Gson();

	public void create(Summary summ) {
		ContentValues values = new ContentValues();
		values.put("memberId", summ.getMemberId());
		values.put("startTime", summ.getStartTime());
		// recordCount is in minutes, so 480 records pass 28800 seconds to judgeNight.
		values.put("night", SleepUtil.judgeNight(summ.getRecordCount() * 60) ? 1 : 0);
		values.put("timezone", summ.getTimezone());
		values.put("json", gson.toJson(summ));
		SleepDBHelper.getDb().insertWithOnConflict(SleepDBHelper.TABLE_SUMMARY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public Summary queryData(int memberId, int startTime) {
		return queryOne("memberId=? AND startTime=?", "startTime", memberId, startTime);
	}

	/** 最后一条记录，night为true时只找够一晚的 */
	public Summary queryLastData(int memberId, boolean night) {
		// Sorting by descending startTime with limit 1 picks the newest row; night adds the
		// night=1 filter.
		return queryOne("memberId=?" + (night ? " AND night=1" : ""), "startTime DESC", memberId);
	}

	/** startTime之前的一条 */
	public Summary queryLastDataByStartTime(int memberId, int startTime, boolean night) {
		return queryOne("memberId=? AND startTime<?" + (night ? " AND night=1" : ""), "startTime DESC", memberId, startTime);
	}

	/** startTime之后的一条 */
	public Summary queryNextDataByStartTime(int memberId, int startTime, boolean night) {
		// Ascending order with limit 1 gives the nearest later record.
		return queryOne("memberId=? AND startTime>?" + (night ? " AND night=1" : ""), "startTime ASC", memberId, startTime);
	}

	/** 最近30天的记录，按时间先后 */
	public List<Summary> getLastMonthData(int memberId) {
		// 30 days is 2,592,000 seconds back from now, measured in epoch seconds like startTime.
		int from = (int) (System.currentTimeMillis() / 1000) - 30 * 24 * 3600;
		return query("memberId=? AND startTime>=?", "startTime ASC", null, memberId, from);
	}

	private Summary queryOne(String where, String order, Object... args) {
		List<Summary> list = query(where, order, "1", args);
		return list.isEmpty() ? null : list.get(0);
	}

	private List<Summary> query(String where, String order, String limit, Object... args) {
		List<Summary> list = new ArrayList<Summary>();
		Cursor c = SleepDBHelper.getDb().query(SleepDBHelper.TABLE_SUMMARY, new String[] { "json" }, where,
				DaoUtil.toArgs(args), null, null, order, limit);
		try {
			// Each row's JSON is turned back into a Summary with Gson; an empty cursor gives an
			// empty list.
			while (c.moveToNext()) {
				list.add(gson.fromJson(c.getString(0), Summary.class));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
