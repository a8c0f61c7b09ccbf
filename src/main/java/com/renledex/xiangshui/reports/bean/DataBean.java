/*
 * Mutable holder that groups one night's Summary, Detail and Analysis. Any of the three may be
 * left null, so ReportFragment checks getAnaly and getDetail before using them.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;

/**
 * 一晚的数据：综合报告、体征数据和分析报告
 */
public class DataBean {
	private Summary summ;
	private Detail detail;
	private Analysis analy;

	public Summary getSumm() {
		return summ;
	}

	public void setSumm(Summary summ) {
		this.summ = summ;
	}

	public Detail getDetail() {
		return detail;
	}

	public void setDetail(Detail detail) {
		this.detail = detail;
	}

	public Analysis getAnaly() {
		return analy;
	}

	public void setAnaly(Analysis analy) {
		this.analy = analy;
	}
}
