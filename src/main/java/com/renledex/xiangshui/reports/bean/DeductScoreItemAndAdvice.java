/*
 * Public-field result for one night: comment text plus its list of PointBean advice items.
 */
package com.renledex.xiangshui.reports.bean;

import java.util.List;

/**
 * 单日评语和扣分项建议
 */
public class DeductScoreItemAndAdvice {
	public String commentStr;
	public List<PointBean> adviceVos;
}
