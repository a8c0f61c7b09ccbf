/*
 * Binds the three view fields of SelectDeviceActivity2 to views in its layout, and reset sets them
 * back to null. The BaseActivity bindings run first in both directions, so inherited fields are
 * set and cleared together with these.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class SelectDeviceActivity2$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final SelectDeviceActivity2 target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // findRequiredView fails at bind time when the id is not in the layout, rather than leaving
    // the field null, and the quoted text names the field in that failure.
    view = finder.findRequiredView(source, R.id.lv_devices, "field 'deviceListLayout'");
    target.deviceListLayout = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.layout_no_netWork, "field 'mNoNetLayout'");
    target.mNoNetLayout = view;
    view = finder.findRequiredView(source, R.id.album_detail_bt_retry, "field 'mBtRetry'");
    target.mBtRetry = (Button) view;
  }

  public static void reset(SelectDeviceActivity2 target) {
    BaseActivity$$ViewInjector.reset(target);

    target.deviceListLayout = null;
    target.mNoNetLayout = null;
    target.mBtRetry = null;
  }
}
