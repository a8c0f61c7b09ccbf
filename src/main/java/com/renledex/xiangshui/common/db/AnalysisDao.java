/*
 * Stores and loads one analysis per member and start time through DaoUtil, with the bean's own ids
 * as the key and the timezone passed in separately.
 */
package com.renledex.xiangshui.common.db;

import com.renledex.xiangshui.common.bean.Analysis;

import java.sql.SQLException;

/**
 * 分析报告表
 */
public class AnalysisDao {

	public void create(Analysis analysis, double timezone) throws SQLException {
		DaoUtil.save(SleepDBHelper.TABLE_ANALYSIS, analysis.getMemberId(), analysis.getStartTime(), timezone, analysis);
	}

	public Analysis queryData(int memberId, int startTime) {
		return DaoUtil.query(SleepDBHelper.TABLE_ANALYSIS, memberId, startTime, Analysis.class);
	}
}
