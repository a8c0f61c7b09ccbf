/*
 * Shows a month calendar in a dialog pinned to the top of the screen, so the user can pick a day
 * that has recorded data or jump back to today. onCreate binds the views and shows the month of
 * the constructor's selectTime through setSelectTime. It wires the previous, next and today
 * buttons to one shared click listener, which pages PopCalendarView a month at a time and rewrites
 * the header through setTime. Picking a cell with a nonzero score, or pressing today, dismisses
 * the dialog and then notifies the DateSelectListener if one was set. Times travel as int seconds
 * and are converted to milliseconds for the calendar view.
 */
package com.renledex.xiangshui.reports.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.calendar.Cell;
import com.renledex.xiangshui.common.views.calendar.PopCalendarView;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.TimeUtill;

import java.util.Calendar;

/**
 * DatePickerDialog
 */

public class DateDialog extends Dialog {

    private TextView tvTime;
    private PopCalendarView calendarview;
    private ImageButton ibPre;
    private ImageButton ibNext;
    /**
     * Optional; every callback checks it for null, so a pick made with no listener set only closes
     * the dialog.
     */
    private DateSelectListener dateSelectListener;
    private Context context;
    /**
     * Vertical window offset applied in onCreate; because gravity is TOP it is measured from the
     * top edge.
     */
    private int yPos;
    /**
     * Initial selection in seconds; 0 means now minus six hours (see setSelectTime).
     */
    private int selectTime;
    private String TAG = getClass().getSimpleName();
    private View vToday;

    public DateDialog(Context context, int yPos, int selectTime) {
        super(context, R.style.reportTypeDialog);
        this.context = context;
        this.yPos = yPos;
        this.selectTime = selectTime;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.calendar_day);
        ibPre = (ImageButton) findViewById(R.id.ib_forword);
        tvTime = (TextView) findViewById(R.id.tv_showTime);
        ibNext = (ImageButton) findViewById(R.id.ib_next);
        vToday = findViewById(R.id.tv_goToday);
        calendarview = (PopCalendarView) findViewById(R.id.calendar);



        ibPre.setOnClickListener(clickListener);
        ibNext.setOnClickListener(clickListener);
        vToday.setOnClickListener(clickListener);

        // Runs after the findViewById calls, because setSelectTime writes to calendarview and
        // tvTime.
        setSelectTime(selectTime);
        calendarview.setOnCellTouchListener(new PopCalendarView.OnCellTouchListener() {
            @Override
            public void onTouch(Cell cell) {
                // A zero score marks a day without data: the toast is shown and the dialog stays
                // open.
                if (cell.getScore() == 0) {//无数据
                    Toast.makeText(context, R.string.sorry_noDate, Toast.LENGTH_SHORT).show();
                } else {
                    int startTime = cell.getOneStart();
                    LogUtil.log(TAG + " select time:" + startTime);
                    // The dialog closes first, and only then does the listener receive the cell's
                    // start time in seconds.
                    dismiss();
                    if (dateSelectListener != null) {
                        dateSelectListener.onDateSelected(startTime);
                    }
                }
            }
        });

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        // Anchors the window at the top edge, pushed down by yPos, with the height following the
        // layout content.
        Window win = getWindow();
        win.setGravity(Gravity.TOP);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.y = yPos;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        win.setAttributes(lp);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // Previous month: the new time is applied only when it is at least 973955349 in
            // seconds, so paging stops at that fixed lower bound and further clicks do nothing.
            if (v == ibPre) {
                //minus one month
                long time = TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), -1, -100, calendarview.getDate().get(Calendar.DST_OFFSET));
                if (time / 1000 >= 973955349l) {
                    calendarview.setTimeInMillis(time, false);
                    setTime(calendarview.getDate().getTimeInMillis(), -100.0F);
                }
            } else if (v == ibNext) {
                int year = calendarview.getYear();
                int month = calendarview.getMonth();

                Calendar cal = Calendar.getInstance();
                int curYear = cal.get(Calendar.YEAR);
                int curMonth = cal.get(Calendar.MONTH);

                // Next month is allowed only while the shown month is earlier than the current
                // one. If the shown year and month equal the current ones, the click does nothing,
                // so this button never pages past the current month.
                if (year < curYear || (year == curYear && month < curMonth)) {
                    //add one month
                    long time = TimeUtill.MonthAdd(calendarview.getDate().getTimeInMillis(), 1, -100, calendarview.getDate().get(Calendar.DST_OFFSET));
                    calendarview.setTimeInMillis(time, false);
                    setTime(calendarview.getDate().getTimeInMillis(), -100.0F);
                }

            } else if (v == vToday) {
                // Today is taken as now minus six hours, in seconds, so at 05:00 the active day is
                // the one that contained 23:00 the evening before.
                int time = (int)(System.currentTimeMillis() / 1000) - 6 * 3600;
                calendarview.setActiveC(time * 1000l);
                setTime(TimeUtill.second2Millis(time), -100.0F);
                calendarview.setTimeInMillis(time * 1000l, false);

                // Unlike a cell pick, the listener gets backToday rather than a timestamp.
                dismiss();
                if (dateSelectListener != null) {
                    dateSelectListener.backToday();
                }
            }
        }
    };

    /**
     * Rebuilds the month header from a millisecond time. The Calendar comes from
     * TimeUtill.getCalendar with the zone value truncated to int, and the time is shifted by
     * TimeUtill.getDst before year and month are read.
     */
    private void setTime(long time, float timezone) {
        Calendar c = TimeUtill.getCalendar((int) timezone);
        c.setTimeInMillis(time + TimeUtill.getDst(timezone));
        int year = c.get(Calendar.YEAR);

        StringBuffer sb = new StringBuffer();
        // Simplified Chinese gets the year, a dash and the 1-based month zero-padded
        // (Calendar.MONTH 0 gives Y-01). Other locales get TimeUtill's month name followed by the
        // year.
        if (SleepUtil.isSimpleChinese()) {
            sb.append(year);
            sb.append("-");
            sb.append(String.format("%02d", c.get(Calendar.MONTH) + 1));
        } else {
            sb.append(TimeUtill.getMonthName(context, c.get(Calendar.MONTH)));
            sb.append(" ");
            sb.append(year);
        }
        tvTime.setText(sb.toString());
    }

    /**
     * Moves the calendar page, the highlighted day and the header to one time given in seconds.
     * calendarview and tvTime are only assigned in onCreate, so this needs the dialog to have been
     * created first.
     */
    public void setSelectTime(int selectTime) {
        // Zero is the no-selection value and falls back to the same now-minus-six-hours rule as
        // the today button.
        if (selectTime == 0) {
            selectTime = (int)(System.currentTimeMillis() / 1000) - 6 * 3600;
        }
        calendarview.setTimeInMillis(TimeUtill.second2Millis(selectTime), false);
        calendarview.setActiveC(TimeUtill.second2Millis(selectTime));
        setTime(TimeUtill.second2Millis(selectTime), -100.0F);
    }

    public void setDateSelectListener(DateSelectListener dateSelectListener) {
        this.dateSelectListener = dateSelectListener;
    }

    /**
     * onDateSelected gets the picked cell's start in seconds; backToday reports the today button
     * instead of a time.
     */
    public interface DateSelectListener {
        void onDateSelected(int time);

        void backToday();
    }

}
