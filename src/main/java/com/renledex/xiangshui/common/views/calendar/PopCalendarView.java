/*
 * Draws one month as a grid under a weekday header and shows per-day scores from stored records.
 * setTimeInMillis picks the month, makes one Cell per day and has loadScores fill them from the
 * summary and analysis DAOs. onDraw places each cell and stores its bounds, and onTouchEvent hands
 * the cell under a lifted finger to the OnCellTouchListener. The circled day in mActive is kept
 * apart from the shown month and is set through setActiveC.
 */
package com.renledex.xiangshui.common.views.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.Analysis;
import com.renledex.xiangshui.common.bean.Summary;
import com.renledex.xiangshui.common.db.AnalysisDao;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.utils.GlobalInfo;

import java.util.Calendar;

/**
 * 月历：一行星期（周一开始），下面是当月的日子，有数据的日子在日期下画出得分。
 * A record belongs to the day of its start time less six hours, as in DateDialog. A day with data
 * but no analysis yet gets the score -1, so it can still be picked.
 */
public class PopCalendarView extends View {

    /**
     * Six hours in seconds, because record start times and the month start are handled in seconds
     * here.
     */
    private static final int SIX_HOURS = 6 * 3600;
    private Calendar mDate = Calendar.getInstance();
    /**
     * Day drawn with a circle; when it lies in another month than the one shown, no circle
     * appears.
     */
    private Calendar mActive = Calendar.getInstance();
    private Cell[] mCells = new Cell[0];
    private int mFirstColumn;
    private String[] mWeek;
    private OnCellTouchListener mListener;
    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mDensity;

    public PopCalendarView(Context context) {
        this(context, null);
    }

    public PopCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDensity = getResources().getDisplayMetrics().density;
        mWeek = getResources().getStringArray(R.array.arr_week);
        mPaint.setTextAlign(Paint.Align.CENTER);
        setTimeInMillis(System.currentTimeMillis(), false);
    }

    /**
     * Shows the month of the given time and reloads its scores.
     */
    public void setTimeInMillis(long millis, boolean refresh) {
        mDate.setTimeInMillis(millis);
        // Works on a copy so mDate keeps the exact time passed in; the copy becomes local midnight
        // of day 1.
        Calendar c = (Calendar) mDate.clone();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // 0 = Monday ... 6 = Sunday
        mFirstColumn = (c.get(Calendar.DAY_OF_WEEK) + 5) % 7;
        int days = c.getActualMaximum(Calendar.DAY_OF_MONTH);
        // New cells on every call, so scores and bounds from the previous month are gone before
        // loadScores runs.
        mCells = new Cell[days];
        for (int i = 0; i < days; i++) {
            mCells[i] = new Cell();
            mCells[i].day = i + 1;
        }
        loadScores((int) (c.getTimeInMillis() / 1000));
        requestLayout();
        invalidate();
    }

    /**
     * Asks the summary DAO again and again, passing the last start time seen, and gives each day
     * of the shown month the score of the first record found for it.
     */
    private void loadScores(int monthStart) {
        int memberId = GlobalInfo.user.getUserId();
        SummaryDao summaryDao = new SummaryDao();
        AnalysisDao analysisDao = new AnalysisDao();
        Calendar c = Calendar.getInstance();
        // Records of the month start at or after the month start plus six hours; one second less
        // lets a record at exactly that time pass the greater-than test below.
        int start = monthStart + SIX_HOURS - 1;
        Summary summ;
        // The loop also ends when a returned start time is not later than the last one, so the
        // same record cannot come back forever.
        while ((summ = summaryDao.queryNextDataByStartTime(memberId, start, false)) != null
                && summ.getStartTime() > start) {
            start = summ.getStartTime();
            // Six hours come off before finding the day: a record starting 02:00 on the 10th lands
            // in the cell for the 9th.
            c.setTimeInMillis((start - SIX_HOURS) * 1000L);
            if (c.get(Calendar.YEAR) != mDate.get(Calendar.YEAR) || c.get(Calendar.MONTH) != mDate.get(Calendar.MONTH)) {
                break;
            }
            Cell cell = mCells[c.get(Calendar.DAY_OF_MONTH) - 1];
            // Only the first record found for a day sets its score and oneStart.
            if (cell.score == 0) {
                Analysis analy = analysisDao.queryData(memberId, start);
                int score = analy == null ? 0 : analy.getScale();
                // No analysis, or a scale of zero or below, stores -1, which later draws the day
                // bright but with no score.
                cell.score = score > 0 ? score : -1;
                cell.oneStart = start;
            }
        }
    }

    public void setActiveC(long millis) {
        mActive.setTimeInMillis(millis);
        invalidate();
    }

    public Calendar getDate() {
        return mDate;
    }

    public int getYear() {
        return mDate.get(Calendar.YEAR);
    }

    public int getMonth() {
        return mDate.get(Calendar.MONTH);
    }

    public void setOnCellTouchListener(OnCellTouchListener listener) {
        mListener = listener;
    }

    private int rows() {
        // Week rows are the ceiling of (first column + days) / 7, plus one header row: 31 days
        // starting on a Sunday give (6 + 31 + 6) / 7 = 6, so 7 rows.
        return (mFirstColumn + mCells.length + 6) / 7 + 1;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int cellH = (int) (44 * mDensity);
        setMeasuredDimension(width, resolveSize(cellH * rows(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cw = getWidth() / 7f;
        float ch = getHeight() / (float) rows();
        mPaint.setTextSize(13 * mDensity);
        mPaint.setColor(0x80FFFFFF);
        for (int i = 0; i < 7 && i < mWeek.length; i++) {
            canvas.drawText(mWeek[i], cw * i + cw / 2, ch / 2 + 5 * mDensity, mPaint);
        }
        boolean activeMonth = mActive.get(Calendar.YEAR) == getYear() && mActive.get(Calendar.MONTH) == getMonth();
        for (int i = 0; i < mCells.length; i++) {
            Cell cell = mCells[i];
            int pos = mFirstColumn + i;
            float left = cw * (pos % 7);
            float top = ch * (pos / 7 + 1);
            // Touches are matched against these bounds, so hit testing follows the layout of the
            // last draw.
            cell.bound.set(left, top, left + cw, top + ch);
            float cx = left + cw / 2;
            if (activeMonth && mActive.get(Calendar.DAY_OF_MONTH) == cell.day) {
                mPaint.setColor(0x40FFFFFF);
                canvas.drawCircle(cx, top + ch / 2, Math.min(cw, ch) / 2 - 2 * mDensity, mPaint);
            }
            mPaint.setTextSize(15 * mDensity);
            mPaint.setColor(cell.score != 0 ? Color.WHITE : 0x66FFFFFF);
            canvas.drawText(String.valueOf(cell.day), cx, top + ch / 2, mPaint);
            if (cell.score > 0) {
                mPaint.setTextSize(10 * mDensity);
                mPaint.setColor(0xFF2FB8C8);
                canvas.drawText(String.valueOf(cell.score), cx, top + ch / 2 + 13 * mDensity, mPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
            for (Cell cell : mCells) {
                if (cell.bound.contains(event.getX(), event.getY())) {
                    mListener.onTouch(cell);
                    break;
                }
            }
        }
        // Every event is consumed so ACTION_UP still arrives after ACTION_DOWN; a lift on the
        // header row or an empty slot matches no cell.
        return true;
    }

    public interface OnCellTouchListener {
        void onTouch(Cell cell);
    }
}
