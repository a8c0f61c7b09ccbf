/*
 * Wires SleepSetActivity's two setting rows and the light container after the BaseActivity
 * bindings; reset clears them the same way. Both rows forward clicks to the single target.onClick,
 * which must tell them apart by the view it receives.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class SleepSetActivity$$ViewInjector {
  /**
   * Binds the two setting rows, which forward to target.onClick, and the light setting container.
   */
  public static void inject(ButterKnife.Finder finder, final SleepSetActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // If the id is missing, findRequiredView's failure message uses the quoted text to name the
    // field and method.
    view = finder.findRequiredView(source, R.id.smart_mode_setting, "field 'smartModeSetting' and method 'onClick'");
    target.smartModeSetting = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.light_setting, "field 'lightSetting' and method 'onClick'");
    target.lightSetting = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.lightset_container, "field 'lightsetContainer'");
    target.lightsetContainer = (LinearLayout) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(SleepSetActivity target) {
    // reset only nulls the fields; the click listeners set in inject stay on the views.
    BaseActivity$$ViewInjector.reset(target);
    target.smartModeSetting = null;
    target.lightSetting = null;
    target.lightsetContainer = null;
  }
}
