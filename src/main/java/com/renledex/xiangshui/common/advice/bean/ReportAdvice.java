/*
 * Holds a single comment string and an ordered list of advice entries. The list starts empty,
 * grows only through addSleepAdviceVo, and is returned live by getAdviceVos.
 */
package com.renledex.xiangshui.common.advice.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 周/月报告的评语和建议
 */
public class ReportAdvice {
	private String comment;
	private List<SleepAdviceVo> adviceVos = new ArrayList<SleepAdviceVo>();

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public List<SleepAdviceVo> getAdviceVos() {
		return adviceVos;
	}

	public void addSleepAdviceVo(SleepAdviceVo vo) {
		adviceVos.add(vo);
	}
}
