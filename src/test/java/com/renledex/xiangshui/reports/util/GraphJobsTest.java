/*
 * Builds a one-record day report that holds only heart-rate samples and passes it to
 * DayReportGraphs.getGraphBean for the heart-rate graph. It then checks the min~max range text
 * that comes back, including lists with trailing or all-zero samples.
 */
package com.renledex.xiangshui.reports.util;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;

import com.renledex.xiangshui.common.bean.Detail;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.reports.bean.DataBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The range of the heart and breath charts counts every non-zero sample.
 */
@RunWith(RobolectricTestRunner.class)
public class GraphJobsTest {

    /**
     * The record count is set to the number of samples. The graph object is built on the
     * Robolectric application with a fresh LinearLayout as its container.
     */
    private static String heartRange(int... heart) {
        Summary summ = new Summary();
        summ.setRecordCount(heart.length);
        summ.setSource(1);
        Detail detail = new Detail();
        detail.setHeartRate(heart);
        DataBean bean = new DataBean();
        bean.setSumm(summ);
        bean.setDetail(detail);
        DayReportGraphs graphs = new DayReportGraphs(RuntimeEnvironment.getApplication(),
                new LinearLayout(RuntimeEnvironment.getApplication()));
        return graphs.getGraphBean(bean, DayReportGraphs.Graph_HeartRate).rangeValue;
    }

    @Test
    public void heartRangeCountsTheFirstSampleAndSkipsZeros() {
        assertEquals("58~70", heartRange(58, 62, 70));
        // Zeros are left out of both ends, so 70,0,0 gives 70 as both min and max rather than
        // 0~70. When no sample is non-zero, the range falls back to 0~0.
        assertEquals("70~70", heartRange(70, 0, 0));
        assertEquals("0~0", heartRange(0, 0, 0));
    }
}
