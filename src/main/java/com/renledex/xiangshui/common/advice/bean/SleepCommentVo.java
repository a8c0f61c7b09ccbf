/*
 * Holds pools of comment text, one list per rating band. getSleepComment selects a list by band
 * name and returns one entry by index, and the setters store the lists as given.
 */
package com.renledex.xiangshui.common.advice.bean;

import java.util.List;

/**
 * 一组评语：按评级(wonderful/good/normal/poor/risks)分的文字列表
 */
public class SleepCommentVo {
	private String name;
	private List<String> wonderful;
	private List<String> good;
	private List<String> normal;
	private List<String> poor;
	private List<String> risks;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<String> getWonderful() {
		return wonderful;
	}

	public void setWonderful(List<String> wonderful) {
		this.wonderful = wonderful;
	}

	public List<String> getGood() {
		return good;
	}

	public void setGood(List<String> good) {
		this.good = good;
	}

	public List<String> getNormal() {
		return normal;
	}

	public void setNormal(List<String> normal) {
		this.normal = normal;
	}

	public List<String> getPoor() {
		return poor;
	}

	public void setPoor(List<String> poor) {
		this.poor = poor;
	}

	public List<String> getRisks() {
		return risks;
	}

	public void setRisks(List<String> risks) {
		this.risks = risks;
	}

	/**
	 * 按评级取评语，band为wonderful/good/normal/poor/risks；没有该条时返回""
	 */
	public String getSleepComment(String band, int index) {
		// Band names are matched exactly and are case-sensitive. An unknown or null band leaves
		// list null.
		List<String> list = null;
		if ("wonderful".equals(band)) {
			list = wonderful;
		} else if ("good".equals(band)) {
			list = good;
		} else if ("normal".equals(band)) {
			list = normal;
		} else if ("poor".equals(band)) {
			list = poor;
		} else if ("risks".equals(band)) {
			list = risks;
		}
		// If good has 2 entries, getSleepComment("good", 2) gives "" because 2 >= size, while
		// index 1 returns the second entry.
		if (list == null || index < 0 || index >= list.size()) {
			return "";
		}
		return list.get(index);
	}
}
