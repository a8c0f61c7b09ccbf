/*
 * Plain holder for one advice item. Each text section, namely factor, what, risks and advices, has
 * its own heading field, and risks and advices are lists of lines. All fields start null.
 */
package com.renledex.xiangshui.common.advice.bean;

import java.util.List;

/**
 * 一条睡眠建议：标题、原因、说明、风险和建议
 */
public class SleepAdviceVo {
	private String name;
	private String title;
	private String factor;
	private String factorTitle;
	private String what;
	private String whatTitle;
	/**
	 * The setters store the caller's list reference, so later changes to that list show here. A
	 * reader must allow for null when nothing was set.
	 */
	private List<String> risks;
	private String risksTitle;
	private List<String> advices;
	private String advicesTitle;
	/**
	 * Only the URL string is kept; nothing here loads the icon.
	 */
	private String iconUrl;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFactor() {
		return factor;
	}

	public void setFactor(String factor) {
		this.factor = factor;
	}

	public String getFactorTitle() {
		return factorTitle;
	}

	public void setFactorTitle(String factorTitle) {
		this.factorTitle = factorTitle;
	}

	public String getWhat() {
		return what;
	}

	public void setWhat(String what) {
		this.what = what;
	}

	public String getWhatTitle() {
		return whatTitle;
	}

	public void setWhatTitle(String whatTitle) {
		this.whatTitle = whatTitle;
	}

	public List<String> getRisks() {
		return risks;
	}

	public void setRisks(List<String> risks) {
		this.risks = risks;
	}

	public String getRisksTitle() {
		return risksTitle;
	}

	public void setRisksTitle(String risksTitle) {
		this.risksTitle = risksTitle;
	}

	public List<String> getAdvices() {
		return advices;
	}

	public void setAdvices(List<String> advices) {
		this.advices = advices;
	}

	public String getAdvicesTitle() {
		return advicesTitle;
	}

	public void setAdvicesTitle(String advicesTitle) {
		this.advicesTitle = advicesTitle;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
}
