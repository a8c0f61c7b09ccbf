/*
 * Stores and loads one detail record per member and start time through DaoUtil, keyed by the
 * bean's own member id and start time.
 */
package com.renledex.xiangshui.common.db;

import com.renledex.xiangshui.common.bean.Detail;

import java.sql.SQLException;

/**
 * 体征数据表
 */
public class DetailDao {

	public void create(Detail detail, double timezone) throws SQLException {
		DaoUtil.save(SleepDBHelper.TABLE_DETAIL, detail.getMemberId(), detail.getStartTime(), timezone, detail);
	}

	public Detail queryData(int memberId, int startTime) {
		return DaoUtil.query(SleepDBHelper.TABLE_DETAIL, memberId, startTime, Detail.class);
	}
}
