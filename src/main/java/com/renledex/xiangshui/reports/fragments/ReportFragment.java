/*
 * Builds a day, week or month report for one user on a background thread and shows it on the main
 * thread. load picks loadDay or loadRange by mType and packs the result into a Report. It then
 * posts the Report to show, which hands it to showDay or showRange; addAdvice renders each advice
 * row. mSumm, the last day shown, is shared state: previous and next step from it, and week and
 * month ranges are anchored on it. The dialog callbacks and setStarttime set mType, and for day
 * selections mStartTime, before calling load.
 */
package com.renledex.xiangshui.reports.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.advice.AdviceComment;
import com.renledex.xiangshui.common.advice.bean.ReportAdvice;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.db.AdviceCommentDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.common.server.DayServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.jni.reston.RestonAlgorithmOut;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.bean.DeductScoreItemAndAdvice;
import com.renledex.xiangshui.reports.bean.PointBean;
import com.renledex.xiangshui.reports.util.DayReportGraphs;
import com.renledex.xiangshui.reports.view.DateDialog;
import com.renledex.xiangshui.reports.view.ReportTypeDialog;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 报告页：本地保存的睡眠数据的日报（评分、评语、建议、曲线）、周报和月报（平均值、评语、建议）。
 * 主页报告tab用当前用户；好友报告页以参数 extra_user 传入好友
 */
public class ReportFragment extends BaseFragment implements DateDialog.DateSelectListener,
        ReportTypeDialog.ReportTypeChangedListener {
    /**
     * Report type codes. They are also passed to ReportTypeDialog.show and come back through
     * onTypeChanged.
     */
    private static final int TYPE_DAY = 1;
    private static final int TYPE_WEEK = 2;
    private static final int TYPE_MONTH = 3;

    private View mTopBar;
    private TextView mTvPre;
    private TextView mTvNext;
    private TextView mTvDate;
    private TextView mTvType;
    private TextView mTvEmpty;
    private View mContent;
    private TextView mTvScore;
    private TextView mTvSummary;
    private TextView mTvComment;
    private LinearLayout mLlAdvice;

    private int mType = TYPE_DAY;
    /**
     * 日报起点（秒），0 表示最近一晚
     */
    private int mStartTime;
    /**
     * Summary of the day report currently shown. It is null before any day is shown or after a day
     * load found nothing, and is set only in showDay.
     */
    private Summary mSumm;
    private User mUser;
    private DayServer mDayServer = new DayServer(true);
    private AnalysisServerImpi mAnalysisServer = new AnalysisServerImpi();
    private DayReportGraphs mGraphs;
    private Handler mHandler = new Handler();
    private SimpleDateFormat mDayFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * 一次加载的结果：日报用 day、dayAdvice、graphs，周报月报用 nights、rangeAdvice
     */
    private static class Report {
        DataBean day;
        DeductScoreItemAndAdvice dayAdvice;
        List<DayReportGraphs.GraphItemBean> graphs = new ArrayList<DayReportGraphs.GraphItemBean>();
        List<Analysis> nights;
        ReportAdvice rangeAdvice;
        /**
         * Milliseconds bounding the range as [from, to); only loadRange sets them.
         */
        long from;
        long to;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        mTopBar = view.findViewById(R.id.report_ll_top);
        mTvPre = (TextView) view.findViewById(R.id.report_tv_pre);
        mTvNext = (TextView) view.findViewById(R.id.report_tv_next);
        mTvDate = (TextView) view.findViewById(R.id.report_tv_date);
        mTvType = (TextView) view.findViewById(R.id.report_tv_type);
        mTvEmpty = (TextView) view.findViewById(R.id.report_tv_empty);
        mContent = view.findViewById(R.id.report_sv_content);
        mTvScore = (TextView) view.findViewById(R.id.report_tv_score);
        mTvSummary = (TextView) view.findViewById(R.id.report_tv_summary);
        mTvComment = (TextView) view.findViewById(R.id.report_tv_comment);
        mLlAdvice = (LinearLayout) view.findViewById(R.id.report_ll_advice);
        mGraphs = new DayReportGraphs(mActivity, (LinearLayout) view.findViewById(R.id.report_ll_chart));
        mTvPre.setOnClickListener(this);
        mTvNext.setOnClickListener(this);
        mTvDate.setOnClickListener(this);
        mTvType.setOnClickListener(this);

        // Arguments carry a friend when the fragment is created by FriendReportActivity. Without
        // arguments, or without a user in them, the report is for GlobalInfo.user.
        if (getArguments() != null) {
            mUser = (User) getArguments().getSerializable(SynDataActivity.EXTRA_USER);
        }
        if (mUser == null) {
            mUser = GlobalInfo.user;
        }
        // mStartTime starts at 0, so this first load shows the latest night unless setStarttime
        // ran earlier.
        load((byte) 0);
        return view;
    }

    /**
     * 显示以 starttime（秒）开始的那一晚的日报
     */
    public void setStarttime(int starttime) {
        mStartTime = starttime;
        mType = TYPE_DAY;
        // Before onCreateView there is no view; the stored mStartTime is then picked up by the
        // first load in onCreateView.
        if (getView() != null) {
            load((byte) 0);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.report_tv_pre:
                // Steps relative to mSumm. show makes these buttons invisible for week and month,
                // so these two cases only run for day reports.
                load((byte) -1);
                break;
            case R.id.report_tv_next:
                load((byte) 1);
                break;
            case R.id.report_tv_date:
                // The dialog gets the top bar's bottom edge and the current night's start time in
                // seconds, or 0 when no day is shown.
                DateDialog dateDialog = new DateDialog(mActivity, mTopBar.getBottom(), mSumm == null ? 0 : mSumm.getStartTime());
                dateDialog.setDateSelectListener(this);
                dateDialog.show();
                break;
            case R.id.report_tv_type:
                ReportTypeDialog typeDialog = new ReportTypeDialog(mActivity, mTopBar.getBottom());
                typeDialog.setReportTypeChangedListener(this);
                typeDialog.show(mType);
                break;
        }
    }

    @Override
    public void onDateSelected(int time) {
        mStartTime = time;
        mType = TYPE_DAY;
        load((byte) 0);
    }

    @Override
    public void backToday() {
        mStartTime = 0;
        mType = TYPE_DAY;
        load((byte) 0);
    }

    @Override
    public void onTypeChanged(int reportType) {
        mType = reportType;
        load((byte) 0);
    }

    /**
     * 在后台线程读库和分析。findState 0 为 mStartTime 那一晚，-1/1 为当前日报的前一晚/后一晚
     */
    private void load(final byte findState) {
        // Captures the type at request time. The posted result is dropped if mType changed
        // meanwhile, so a slow week load cannot overwrite a newer day report.
        final int type = mType;
        new Thread() {
            @Override
            public void run() {
                // Runs off the main thread because it queries the database and runs the analysis;
                // only the posted Runnable touches views.
                final Report report = type == TYPE_DAY ? loadDay(findState) : loadRange();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Skips the update once the fragment is no longer attached to its
                        // activity.
                        if (!isAdded() || type != mType) {
                            return;
                        }
                        // A null result for findState 0 still goes to show, so the empty state
                        // appears. Only a failed step to the previous or next night skips show.
                        if (report == null && findState != 0) {
                            // 已经是第一晚或最后一晚，保留当前日报
                            Toast.makeText(mActivity, R.string.sorry_noDate, Toast.LENGTH_SHORT).show();
                        } else {
                            show(report);
                        }
                    }
                });
            }
        }.start();
    }

    private Report loadDay(byte findState) {
        Summary summ = mSumm;
        // Steps need a current night. With no mSumm, a step falls back to loading by mStartTime,
        // and findState is reset to 0 so findDayData loads that night and not a neighbour. For
        // example, with mStartTime 0 it loads the latest night.
        if (findState == 0 || summ == null) {
            summ = mStartTime == 0 ? mDayServer.getSummarybyLast(mUser.getUserId(), true)
                    : mDayServer.getSummary(mUser.getUserId(), mStartTime);
            findState = 0;
        }
        if (summ == null) {
            return null;
        }
        // findState passes through, so -1 or 1 moves from summ to the neighbouring night as
        // described on load. A null result means there is no such night.
        DataBean bean = mDayServer.findDayData(summ, true, findState, mUser.gender);
        if (bean == null) {
            return null;
        }
        Report report = new Report();
        report.day = bean;
        // Advice and graphs need both the analysis and the detail. A night without them still
        // produces a Report, which is shown with "--" as its score.
        if (bean.getAnaly() != null && bean.getDetail() != null) {
            // 评语和扣分建议由算法输出得出，建议文本来自服务器下载的 AdviceComment
            RestonAlgorithmOut out = DayServer.anysisList(bean.getSumm(), bean.getDetail(), mUser.gender, bean);
            if (out != null) {
                String key = mAnalysisServer.getNightCommentAndFactorKey(out, getAdviceComment(),
                        bean.getSumm().getTimezone(), null);
                report.dayAdvice = mAnalysisServer.parseComment(key, "Comment_night");
            }
            // Walks the graph ids from Graph_HeartRate to Graph_bright inclusive. Ids whose
            // getGraphBean returns null are left out, so graphs holds only non-null items in id
            // order.
            for (byte id = DayReportGraphs.Graph_HeartRate; id <= DayReportGraphs.Graph_bright; id++) {
                DayReportGraphs.GraphItemBean item = mGraphs.getGraphBean(bean, id);
                if (item != null) {
                    report.graphs.add(item);
                }
            }
        }
        return report;
    }

    /**
     * 周报（周一起）或月报（1号起），覆盖当前日报所在的周或月，与上一周或上一月对比
     */
    private Report loadRange() {
        // Anchors on the shown night, or on the current time when no day is shown, then truncates
        // to local midnight.
        Calendar c = Calendar.getInstance();
        if (mSumm != null) {
            c.setTimeInMillis(mSumm.getStartTime() * 1000L);
        }
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        int field;
        if (mType == TYPE_WEEK) {
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), and (d + 5) % 7 is the number of
            // days since Monday. Monday 2 gives 0, Sunday 1 gives 6 and Saturday 7 gives 5.
            c.add(Calendar.DAY_OF_MONTH, -((c.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            field = Calendar.WEEK_OF_YEAR;
        } else {
            c.set(Calendar.DAY_OF_MONTH, 1);
            field = Calendar.MONTH;
        }
        Report report = new Report();
        // from is the period start and to is one week or month later. Stepping back two periods
        // from to reaches the previous period's start, so last covers [previous start, from) and
        // can be compared with this period.
        report.from = c.getTimeInMillis();
        c.add(field, 1);
        report.to = c.getTimeInMillis();
        c.add(field, -2);
        List<Analysis> last = getNights(c.getTimeInMillis(), report.from);
        report.nights = getNights(report.from, report.to);
        if (mType == TYPE_WEEK) {
            report.rangeAdvice = mAnalysisServer.getWeekComment(report.nights, last, getAdviceComment());
        } else {
            report.rangeAdvice = mAnalysisServer.getMonthComment(report.nights, last, getAdviceComment());
        }
        return report;
    }

    /**
     * [from, to) 毫秒内各晚的分析，没有分析的晚上由 DayServer 计算并保存
     */
    private List<Analysis> getNights(long from, long to) {
        List<Analysis> nights = new ArrayList<Analysis>();
        SummaryDao summaryDao = new SummaryDao();
        // The query works as "next night after this second", since the loop advances by passing
        // the current start time. Asking from - 1 therefore includes a night that starts exactly
        // at from.
        Summary summ = summaryDao.queryNextDataByStartTime(mUser.getUserId(), (int) (from / 1000) - 1, true);
        // Nights are visited in start-time order up to the first one starting at or after to.
        // Nights without an analysis are skipped.
        while (summ != null && summ.getStartTime() < to / 1000) {
            DataBean bean = mDayServer.findDayData(summ, true, (byte) 0, mUser.gender);
            if (bean != null && bean.getAnaly() != null) {
                nights.add(bean.getAnaly());
            }
            summ = summaryDao.queryNextDataByStartTime(mUser.getUserId(), summ.getStartTime(), true);
        }
        return nights;
    }

    /**
     * Parses the stored comment JSON anew on each call; loadDay and loadRange each call it once
     * per report.
     */
    private AdviceComment getAdviceComment() {
        return AdviceComment.parseJson(new AdviceCommentDao().getComment());
    }

    /**
     * Resets the shared widgets before either branch. It clears advice rows and graphs, and hides
     * previous and next for week and month, since stepping only applies to single nights.
     */
    private void show(Report report) {
        boolean day = mType == TYPE_DAY;
        mTvType.setText(day ? R.string.report_type_day : mType == TYPE_WEEK ? R.string.report_type_week
                : R.string.report_type_month);
        mTvPre.setVisibility(day ? View.VISIBLE : View.INVISIBLE);
        mTvNext.setVisibility(day ? View.VISIBLE : View.INVISIBLE);
        mLlAdvice.removeAllViews();
        mGraphs.setDataAndNotify(null, 0);
        if (day) {
            showDay(report);
        } else {
            showRange(report);
        }
    }

    private void showEmpty(boolean empty) {
        mTvEmpty.setVisibility(empty ? View.VISIBLE : View.GONE);
        mContent.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    private void showDay(Report report) {
        if (report == null) {
            // Clearing mSumm makes later week and month reports anchor on the current time, and
            // makes steps restart from mStartTime.
            mSumm = null;
            mTvDate.setText("");
            showEmpty(true);
            return;
        }
        showEmpty(false);
        mSumm = report.day.getSumm();
        // mStartTime follows the shown night, so a later day reload or a switch back to day
        // returns to this night and not to the latest one.
        mStartTime = mSumm.getStartTime();
        // Seconds are multiplied by 1000L; the long literal keeps the product from overflowing
        // int.
        mTvDate.setText(mDayFormat.format(new Date(mStartTime * 1000L)));
        Analysis analy = report.day.getAnaly();
        if (analy == null) {
            mTvScore.setText("--");
            mTvSummary.setText(R.string.report_no_analysis);
        } else {
            mTvScore.setText(getString(R.string.report_score, String.valueOf(analy.getScale())));
            // Splits the duration with /60 and %60; for example, a duration of 455 fills in 7 and
            // 35.
            mTvSummary.setText(getString(R.string.report_day_summary, analy.getDuration() / 60,
                    analy.getDuration() % 60, String.valueOf(analy.getMdDeepSleepPerc()),
                    String.valueOf(analy.getAvgHeartRate()), String.valueOf(analy.getAvgBreathRate())));
        }
        DeductScoreItemAndAdvice advice = report.dayAdvice;
        mTvComment.setText(advice == null ? null : advice.commentStr);
        if (advice != null && advice.adviceVos != null) {
            for (PointBean point : advice.adviceVos) {
                addAdvice(point.advice, point.map);
            }
        }
        mGraphs.setDataAndNotify(report.graphs, mSumm.getSource());
    }

    private void showRange(Report report) {
        // to is the exclusive end, so 24 hours are subtracted to print the last day in the range.
        // A week from Monday therefore shows Monday ~ Sunday.
        String to = mDayFormat.format(new Date(report.to - 24 * 3600 * 1000L));
        mTvDate.setText(mDayFormat.format(new Date(report.from)) + " ~ " + to);
        int count = report.nights.size();
        // With no analysed nights the empty view shows. Returning here also keeps the averages
        // below from dividing by zero.
        if (count == 0) {
            showEmpty(true);
            return;
        }
        showEmpty(false);
        // Averages use integer division. Scores of 80, 75 and 90 over 3 nights give 81, and
        // durations totalling 1000 over 2 nights give 500, shown as 8 and 20.
        int score = 0;
        int duration = 0;
        for (Analysis analy : report.nights) {
            score += analy.getScale();
            duration += analy.getDuration();
        }
        mTvScore.setText(getString(R.string.report_score, String.valueOf(score / count)));
        mTvSummary.setText(getString(R.string.report_range_summary, count, duration / count / 60,
                duration / count % 60));
        ReportAdvice advice = report.rangeAdvice;
        mTvComment.setText(advice == null ? null : advice.getComment());
        if (advice != null) {
            for (SleepAdviceVo vo : advice.getAdviceVos()) {
                addAdvice(vo, null);
            }
        }
    }

    /**
     * 一条建议：标题和原因，原因里的 [[value]] 等占位符换成 params 的值。没有对应文本的建议不显示
     */
    private void addAdvice(SleepAdviceVo vo, Map<String, String> params) {
        if (vo == null) {
            return;
        }
        String factor = vo.getFactor();
        // Each key is replaced literally wherever it appears, in the map's iteration order. For
        // example, key "[[value]]" with value "6" turns "slept [[value]] hours" into "slept 6
        // hours". With null params the factor is shown unchanged.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                factor = factor.replace(entry.getKey(), entry.getValue());
            }
        }
        TextView tv = new TextView(mActivity);
        tv.setText(vo.getTitle() + "\n" + factor);
        // Bottom padding from R.dimen.dp10 separates consecutive advice rows.
        tv.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.dp10));
        mLlAdvice.addView(tv);
    }
}
