/*
 * Binds DevicesControlCenterActivity's view fields by id after the base activity's bindings, and
 * reset() clears them in the same order. Each lookup is required. The description string names the
 * field in the error raised when the layout lacks that id.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class DevicesControlCenterActivity$$ViewInjector {
  /**
   * Base class bindings first, then the two containers, the header bar, back and advanced setting.
   * The activity sets their listeners itself.
   */
  public static void inject(ButterKnife.Finder finder, final DevicesControlCenterActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.fl_devices_list_container, "field 'mDevicesShowContainer'");
    target.mDevicesShowContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.header_Container, "field 'mHeadContainer'");
    target.mHeadContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.devices_type_container, "field 'mSettingContainer'");
    target.mSettingContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack'");
    target.ivBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_advance_setting, "field 'ivAdvanceSet'");
    // This id is cast to TextView, not ImageView. The layout must declare a TextView (or subclass)
    // here, or the cast throws ClassCastException.
    target.ivAdvanceSet = (TextView) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(DevicesControlCenterActivity target) {
    // Base bindings are reset first, just as inject() binds them first. A field added to inject()
    // also needs a null line here.
    BaseActivity$$ViewInjector.reset(target);
    target.mDevicesShowContainer = null;
    target.mHeadContainer = null;
    target.mSettingContainer = null;
    target.ivBack = null;
    target.ivAdvanceSet = null;
  }
}
