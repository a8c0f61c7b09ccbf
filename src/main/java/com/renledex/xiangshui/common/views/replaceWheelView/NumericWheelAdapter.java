package com.renledex.xiangshui.common.views.replaceWheelView;

/**
 * 滚轮的数据：min..max 的连续整数，或给定的一组值。
 */
public class NumericWheelAdapter {

    private int[] mValues;

    public NumericWheelAdapter(int min, int max) {
        mValues = new int[max - min + 1];
        for (int i = 0; i < mValues.length; i++) {
            mValues[i] = min + i;
        }
    }

    /**
     * values are shown in the given order; x is not used.
     */
    public NumericWheelAdapter(int[] values, int x) {
        mValues = values;
    }

    public int getItemsCount() {
        return mValues.length;
    }

    public int getItem(int index) {
        return mValues[index];
    }
}
