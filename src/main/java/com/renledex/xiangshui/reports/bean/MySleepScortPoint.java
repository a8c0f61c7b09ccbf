/*
 * Plain int holder for three extra deduction values, with getters and setters; each is 0 until
 * set.
 */
package com.renledex.xiangshui.reports.bean;

/**
 * 报告中另外的扣分：良性睡眠不足、体动等级(正为过多，负为过少)、睡眠效率低
 */
public class MySleepScortPoint {
	private int benignSleepLow;
	private int bodyMoveLevel;
	private int sleepaceEfficientLow;

	public int getBenignSleepLow() {
		return benignSleepLow;
	}

	public void setBenignSleepLow(int benignSleepLow) {
		this.benignSleepLow = benignSleepLow;
	}

	public int getBodyMoveLevel() {
		return bodyMoveLevel;
	}

	public void setBodyMoveLevel(int bodyMoveLevel) {
		this.bodyMoveLevel = bodyMoveLevel;
	}

	public int getSleepaceEfficientLow() {
		return sleepaceEfficientLow;
	}

	public void setSleepaceEfficientLow(int sleepaceEfficientLow) {
		this.sleepaceEfficientLow = sleepaceEfficientLow;
	}
}
