/*
 * Plain mutable holder for one deduction item, with getters and setters. Its toString prints all
 * three fields.
 */
package com.renledex.xiangshui.reports.bean;

import java.util.Map;

/**
 * 评语中的一个扣分项：名称、扣分和替换参数
 */
public class AdviceKey {
	private String name;
	private String deductMark;
	private Map<String, String> params;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeductMark() {
		return deductMark;
	}

	public void setDeductMark(String deductMark) {
		this.deductMark = deductMark;
	}

	public Map<String, String> getParams() {
		return params;
	}

	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	public String toString() {
		// A null field or map prints as "null" through string concatenation.
		return "AdviceKey{name=" + name + ",deductMark=" + deductMark + ",params=" + params + "}";
	}
}
