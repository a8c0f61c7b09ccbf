/*
 * Binds the three view fields of RestoreFactorySettingsActivity and clears them again. inject
 * first runs the BaseActivity binding, then looks up each view by id and casts it into its field.
 * reset clears the base bindings, then nulls the same fields.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class RestoreFactorySettingsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // The quoted text names the field in ButterKnife's error when a required view is missing from
    // the layout.
    view = finder.findRequiredView(source, R.id.restore_tv_warms, "field 'mTvWarms'");
    target.mTvWarms = (TextView) view;
    view = finder.findRequiredView(source, R.id.restore_bt_reset, "field 'btRes'");
    target.btRes = (Button) view;
    view = finder.findRequiredView(source, R.id.tv_restore_tips, "field 'mTvUnRestoreTips'");
    target.mTvUnRestoreTips = (TextView) view;
  }

  /**
   * Runs through ButterKnife.reset in the activity's onDestroy, so the activity no longer holds
   * its views.
   */
  public static void reset(com.renledex.xiangshui.devices.activitys.RestoreFactorySettingsActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mTvWarms = null;
    target.btRes = null;
    target.mTvUnRestoreTips = null;
  }
}
