/*
 * Public-field holder. ReportFragment.showDay passes advice and map on to addAdvice to build one
 * advice row.
 */
package com.renledex.xiangshui.reports.bean;

import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;

import java.util.Map;

/**
 * 一个扣分项：建议、替换参数和扣分
 */
public class PointBean {
	public SleepAdviceVo advice;
	public Map<String, String> map;
	public int point;
}
