/*
 * Binds the configuration screen's views to its fields and wires up its click handling. inject
 * first lets the base screen bind its own views. It then looks up seven required views by id,
 * casts each into the matching field, and points the three clickable ones at the screen's single
 * onClick, which dispatches on view id. reset clears the same fields after the base reset, so the
 * two methods stay symmetric.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.reports.view.ScoreBar;

public class EW201WConfigurationActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.EW201WConfigurationActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;
        // findRequiredView throws when the id is absent, and the description string names the
        // field so that error says which binding failed.
        view = finder.findRequiredView(source, R.id.iv_fail, "field 'mImFail'");
        target.mImFail = (ImageView) view;
        view = finder.findRequiredView(source, R.id.cv_progress, "field 'mCvProgress'");
        target.mCvProgress = (ScoreBar) view;
        view = finder.findRequiredView(source, R.id.tv_progress_title, "field 'mTvProgressTitle'");
        target.mTvProgressTitle = (TextView) view;
        view = finder.findRequiredView(source, R.id.tv_progress_msg, "field 'mTvProgressMsg'");
        target.mTvProgressMsg = (TextView) view;
        view = finder.findRequiredView(source, R.id.tv_see_fail_reason, "field 'mTvSeeFailReason' and method 'onClick'");
        target.mTvSeeFailReason = (TextView) view;
        // All three listeners forward to the same target.onClick, so making another view clickable
        // here also needs a matching case in that switch.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.btn_retry, "field 'mBtnRetry' and method 'onClick'");
        target.mBtnRetry = (Button) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.tv_cancel, "field 'cancelView' and method 'onClick'");
        // cancelView is held as a plain View with no cast, since only its visibility is ever
        // changed.
        target.cancelView = view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onClick(p0);
            }
        });
    }

    public static void reset(com.renledex.xiangshui.devices.activitys.EW201WConfigurationActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        // Fields are nulled after the base reset so no view references outlive the layout.
        target.mImFail = null;
        target.mCvProgress = null;
        target.mTvProgressTitle = null;
        target.mTvProgressMsg = null;
        target.mTvSeeFailReason = null;
        target.mBtnRetry = null;
        target.cancelView = null;
    }
}
