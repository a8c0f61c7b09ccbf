/*
 * Orders music by ascending id; comparing instead of subtracting keeps large ids of opposite sign
 * from overflowing.
 */
package com.renledex.xiangshui.common.comparator;

import com.renledex.xiangshui.common.bean.SleepMusic;

import java.util.Comparator;

/**
 * 音乐按id排序
 */
public class MusicComparator implements Comparator<SleepMusic> {

    @Override
    public int compare(SleepMusic lhs, SleepMusic rhs) {
        return lhs.id < rhs.id ? -1 : (lhs.id == rhs.id ? 0 : 1);
    }
}
