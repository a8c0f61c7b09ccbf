/*
 * Plain per-day holder: its fields are package-private so calendar code in the same package writes
 * them, and outside code reads them through getters.
 */
package com.renledex.xiangshui.common.views.calendar;

import android.graphics.RectF;

/**
 * 日历中的一天。score 为 0 表示这天没有数据；oneStart 是这天第一条数据的开始时间（秒）。
 */
public class Cell {

    int day;
    int score;
    int oneStart;
    RectF bound = new RectF();

    public int getDay() {
        return day;
    }

    public int getScore() {
        return score;
    }

    public int getOneStart() {
        return oneStart;
    }
}
