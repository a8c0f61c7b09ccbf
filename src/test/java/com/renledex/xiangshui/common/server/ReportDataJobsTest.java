/*
 * Checks that DayServer analyses a stored night once and finds the records next to it, that the
 * advice rules choose the breathing-pause advice by count, and that a newer advice document is
 * downloaded into AdviceCommentDao. Nights are written for one member with
 * ReportJobsTest.storeNight and then read back through DayServer.findDayData. The results are
 * checked against what AnalysisDao and DetailDao then hold. The advice tests store their document
 * with AdviceCommentDao before building the night key, and the download test starts CloudServer
 * and polls the stored version.
 */
package com.renledex.xiangshui.common.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.DetailDao;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.hosts.CloudServer;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.fragments.ReportJobsTest;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * One night's analysis from the local database, the advice rules and the advice download.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportDataJobsTest {

    /**
     * Every night in the first test is stored under this one member, so the next and previous
     * lookups only see these records.
     */
    private static final int MEMBER = 4712;

    @Test
    public void nightIsAnalysedOnceAndNeighboursAreFound() throws Exception {
        // The asserts below show that second is the record after first, so first is the earliest
        // of the three.
        Summary first = ReportJobsTest.storeNight(MEMBER, ReportJobsTest.nightStart(3), 480);
        Summary second = ReportJobsTest.storeNight(MEMBER, ReportJobsTest.nightStart(2), 480);
        // a 2-hour nap is too short for a night: no analysis
        Summary nap = ReportJobsTest.storeNight(MEMBER, ReportJobsTest.nightStart(1), 120);
        DayServer server = new DayServer(false);

        // With true, the record is analysed and the analysis stored; direction 0 returns the given
        // record itself, while 1 and -1 below step to the next and previous record.
        DataBean bean = server.findDayData(first, true, (byte) 0, 0);
        assertNotNull(bean.getAnaly());
        assertTrue(bean.getAnaly().getScale() > 0);
        // The analysis is kept under the member and start time, and the detail row gains its sleep
        // states.
        assertNotNull(new AnalysisDao().queryData(MEMBER, first.getStartTime()));
        assertNotNull(new DetailDao().queryData(MEMBER, first.getStartTime()).getSleepState());

        // next and previous records around a start time
        assertEquals(second.getStartTime(), server.findDayData(first, false, (byte) 1, 0).getSumm().getStartTime());
        assertEquals(first.getStartTime(), server.findDayData(second, false, (byte) -1, 0).getSumm().getStartTime());
        // Nothing comes before the earliest record, so the lookup returns null instead of a bean.
        assertNull(server.findDayData(first, false, (byte) -1, 0));

        // The nap still yields a bean, but it has no analysis, and none is stored for its start
        // time.
        assertNull(server.findDayData(nap, true, (byte) 0, 0).getAnaly());
        assertNull(new AnalysisDao().queryData(MEMBER, nap.getStartTime()));
    }

    @Test
    public void breathingPausesUpToFiveAreFewAndMoreAreApnea() throws Exception {
        // The advice document is saved with version 1 before analysis, so both cases below read
        // the same text.
        String doc = String.format(ReportJobsTest.ADVICE, ReportJobsTest.ADVICES);
        new AdviceCommentDao().setComment(doc, 1);
        AnalysisServerImpi analysis = new AnalysisServerImpi();
        RestonAlgorithmOut out = new RestonAlgorithmOut();
        // Only MdBreathStopCnt changes between the two cases; score and source stay fixed.
        out.sleepScore = 80;
        out.source = 1;

        // Five pauses is the upper end of the few-pauses advice, whose [[value]] placeholder is
        // filled with "5".
        out.MdBreathStopCnt = 5;
        // The key is built from the algorithm output and the parsed document, and parseComment
        // turns it into comment text and an advice list under "Comment_night".
        DeductScoreItemAndAdvice few = analysis.parseComment(
                analysis.getNightCommentAndFactorKey(out, AdviceComment.parseJson(doc), 8, null), "Comment_night");
        assertEquals("Good night", few.commentStr);
        assertEquals(1, few.adviceVos.size());
        assertEquals(AnalysisServerImpi.ApneaFew, few.adviceVos.get(0).advice.getName());
        assertEquals("5", few.adviceVos.get(0).map.get("[[value]]"));

        // Six pauses moves the night into the apnea case: there is still one advice entry, but its
        // advice object is null.
        out.MdBreathStopCnt = 6;
        DeductScoreItemAndAdvice many = analysis.parseComment(
                analysis.getNightCommentAndFactorKey(out, AdviceComment.parseJson(doc), 8, null), "Comment_night");
        // the served text has no Apnea entry, so the advice has no text
        assertEquals(1, many.adviceVos.size());
        assertNull(many.adviceVos.get(0).advice);
    }

    @Test
    public void adviceWithoutTheChineseTextGivesANightWithoutComment() throws Exception {
        // The document carries only en_usAdvices, so the key comes back as "" and parseComment
        // gives a null comment instead of failing.
        String doc = "{\"status\":0,\"data\":{\"version\":1,\"en_usAdvices\":" + ReportJobsTest.ADVICES + "}}";
        new AdviceCommentDao().setComment(doc, 1);
        AnalysisServerImpi analysis = new AnalysisServerImpi();
        RestonAlgorithmOut out = new RestonAlgorithmOut();
        out.sleepScore = 80;
        out.source = 1;
        out.MdBreathStopCnt = 5;

        String key = analysis.getNightCommentAndFactorKey(out, AdviceComment.parseJson(doc), 8, null);
        assertEquals("", key);
        assertNull(analysis.parseComment(key, "Comment_night").commentStr);
    }

    @Test
    public void adviceTextIsDownloadedWhenTheStoredVersionIsOlder() throws Exception {
        // Requests go through the URL set chosen by initEnvironment, and the cleared cookies start
        // a new session.
        CloudServer.start();
        WebUrlConfig.initEnvironment(3);
        NetUtils.clearCookie();
        AdviceCommentDao dao = new AdviceCommentDao();
        // ThirdLogin passes the server's advice version
        new AnalysisServerImpi().DownCommentDataFromServer(1);
        // Polls every 20 ms for at most ten seconds; if version 1 never arrives, the assert below
        // fails with the last stored version.
        long end = System.currentTimeMillis() + 10000;
        while (dao.getVersion() < 1 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(1, dao.getVersion());
        // The stored comment is the server's JSON reply, whose status is 0.
        assertEquals(0, new org.json.JSONObject(dao.getComment()).getInt("status"));
    }
}
