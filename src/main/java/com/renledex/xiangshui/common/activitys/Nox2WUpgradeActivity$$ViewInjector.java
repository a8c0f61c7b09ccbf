/*
 * Generated ButterKnife binder for the upgrade screen. inject finds each view by id in source,
 * casts it into the matching field of the activity and attaches click listeners, and reset nulls
 * those same fields. The fields it writes are accessed from another class, so they cannot be
 * private on the activity, and the layout must contain every id.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.reports.view.ScoreBar;

public class Nox2WUpgradeActivity$$ViewInjector {
  /**
   * Base class bindings first, then the upgrade views (layout activity_upgrade). Next time, OK and
   * the fail-reason link forward to target.onClick.
   */
  public static void inject(ButterKnife.Finder finder, final Nox2WUpgradeActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView throws when the id is missing, and the text argument names the field in
    // that error.
    view = finder.findRequiredView(source, R.id.cv_progress, "field 'mCvProgress'");
    // If the view at this id is of another type, the cast fails here with ClassCastException.
    target.mCvProgress = (ScoreBar) view;
    view = finder.findRequiredView(source, R.id.tv_progress_title, "field 'mTvProgressTitle'");
    target.mTvProgressTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_progress_msg, "field 'mTvProgressMsg'");
    target.mTvProgressMsg = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_fail, "field 'mIvFail'");
    target.mIvFail = (ImageView) view;
    // This id gets both a field and a click listener.
    view = finder.findRequiredView(source, R.id.tv_see_fail_reason, "field 'mTvSeeFailReason' and method 'onClick'");
    target.mTvSeeFailReason = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          // All three listeners call the same onClick, so the activity tells them apart by the
          // view passed in.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_next_time, "field 'mBtnNextTime' and method 'onClick'");
    target.mBtnNextTime = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'mBtnOk' and method 'onClick'");
    target.mBtnOk = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(Nox2WUpgradeActivity target) {
    // The base fields are cleared first, in the same order as inject.
    BaseActivity$$ViewInjector.reset(target);
    target.mCvProgress = null;
    target.mTvProgressTitle = null;
    target.mTvProgressMsg = null;
    target.mIvFail = null;
    target.mTvSeeFailReason = null;
    target.mBtnNextTime = null;
    target.mBtnOk = null;
  }
}
