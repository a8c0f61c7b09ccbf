/*
 * Binds DeviceActivity's view fields from layout ids through ButterKnife's Finder, and clears them
 * again. inject is reached through ButterKnife.inject and reset through ButterKnife.reset.
 * findRequiredView throws when an id is absent from the layout, with the quoted field text in its
 * message, so every id listed here must exist in that layout.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;

public class DeviceActivity$$ViewInjector {
  /**
   * Base class bindings first (the same header also becomes mHeaderView), then the device list,
   * the empty view and the smart mode row.
   */
  public static void inject(ButterKnife.Finder finder, final DeviceActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.header, "field 'headerView'");
    target.headerView = (HeaderView) view;
    view = finder.findRequiredView(source, R.id.listView, "field 'listView'");
    target.listView = (ListViewInScrollview) view;
    // Field names do not match their ids (tips_clock to tvTips, iv_empty to ivPic). Renaming
    // either side means editing the id here and the quoted description that appears in the error.
    view = finder.findRequiredView(source, R.id.tips_clock, "field 'tvTips'");
    target.tvTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_empty, "field 'ivPic'");
    target.ivPic = (ImageView) view;
    view = finder.findRequiredView(source, R.id.empty_view, "field 'emptyView'");
    target.emptyView = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.smart_mode_container, "field 'mSmartModeContainer'");
    target.mSmartModeContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.smart_mode_setting, "field 'mSmartSet'");
    target.mSmartSet = (SettingItem) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(DeviceActivity target) {
    // Base reset runs first, mirroring inject. Afterwards all seven fields here are null, so code
    // that runs after onDestroy must not touch them.
    BaseActivity$$ViewInjector.reset(target);
    target.headerView = null;
    target.listView = null;
    target.tvTips = null;
    target.ivPic = null;
    target.emptyView = null;
    target.mSmartModeContainer = null;
    target.mSmartSet = null;
  }
}
