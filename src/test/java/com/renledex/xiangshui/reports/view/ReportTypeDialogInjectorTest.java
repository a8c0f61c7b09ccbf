/*
 * Shows a ReportTypeDialog on a Robolectric activity and checks what ButterKnife injects. The
 * three report fields must be the very view objects found by id, and a click on the week item must
 * reach the listener as type 2. After ButterKnife.reset, all three fields must be null again.
 */
package com.renledex.xiangshui.reports.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * ReportTypeDialog$$ViewInjector binds the three items of dialog_select_date and wires their
 * clicks to the dialog's onClick; reset nulls the fields.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ReportTypeDialogInjectorTest {

    @Test
    public void bindsTheLayoutsViewsAndClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ReportTypeDialog dialog = new ReportTypeDialog(activity, 0);
        // A one-element array lets the anonymous listener write the reported type back where the
        // test can read it.
        final int[] type = {0};
        dialog.setReportTypeChangedListener(new ReportTypeDialog.ReportTypeChangedListener() {
            @Override
            public void onTypeChanged(int t) {
                type[0] = t;
            }
        });
        // The finds and clicks below come after show, once the dialog's content view exists.
        dialog.show();

        assertSame(dialog.findViewById(R.id.tv_day_report), dialog.dayReport);
        assertSame(dialog.findViewById(R.id.tv_week_report), dialog.weekReport);
        assertSame(dialog.findViewById(R.id.tv_month_report), dialog.monthReport);

        // Only the week item is clicked. It maps to type 2, and the day and month items are not
        // exercised here.
        dialog.weekReport.performClick();
        assertEquals(2, type[0]);

        ButterKnife.reset(dialog);
        assertNull(dialog.dayReport);
        assertNull(dialog.weekReport);
        assertNull(dialog.monthReport);
    }
}
