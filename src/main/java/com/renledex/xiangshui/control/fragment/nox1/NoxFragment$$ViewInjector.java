/*
 * Binds NoxFragment's 13 light-control views by id: the mode radio group and its three buttons,
 * the brightness row and bar, two frame containers, the switch row, the title, and three icons.
 * Unlike the activity binder, there is no base class step. Each lookup is required, and the
 * description string names the field in the error when the id is missing. Each cast must match the
 * view type in the layout, or it throws ClassCastException. reset() nulls the same 13 fields, so a
 * view field added in one method must be added in the other as well.
 */
package com.renledex.xiangshui.control.fragment.nox1;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class NoxFragment$$ViewInjector {
  /**
   * Binds the light control views found under the fragment's root view (fragment_device_nox).
   */
  public static void inject(ButterKnife.Finder finder, final NoxFragment target, Object source) {
    View view;
    // The group and its three buttons switch between the white, colourful and streamer modes.
    view = finder.findRequiredView(source, R.id.devices_center_rg_menus, "field 'mRgroup'");
    target.mRgroup = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.devices_center_white_light, "field 'rbWhite'");
    target.rbWhite = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.devices_center_colorful, "field 'rbColorful'");
    target.rbColorful = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.devices_center_streamer, "field 'rbStreamer'");
    target.rbStreamer = (RadioButton) view;
    // The brightness container and its seek bar are bound as two separate fields.
    view = finder.findRequiredView(source, R.id.lightset_ll_brightness_container, "field 'mBrightContainer'");
    target.mBrightContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.sb_brightness_progress, "field 'mSb'");
    target.mSb = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.nox_setting_rl_container, "field 'mNoxChangeContainer'");
    target.mNoxChangeContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.lightset_top_set, "field 'mStatusContainer'");
    target.mStatusContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.rl_switch, "field 'switchContainer'");
    target.switchContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
    target.tvTitle = (TextView) view;
    // The field name ivSwither is the binding target and must match the fragment's declaration
    // exactly.
    view = finder.findRequiredView(source, R.id.iv_switch, "field 'ivSwither'");
    target.ivSwither = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_brightness, "field 'ivBrightness'");
    target.ivBrightness = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_volume, "field 'ivVolume'");
    target.ivVolume = (ImageView) view;
  }

  /**
   * Called from onDestroyView; the views must not be used afterwards.
   */
  public static void reset(NoxFragment target) {
    // The fields are cleared in inject() order; a field missed here would keep a destroyed view
    // reachable.
    target.mRgroup = null;
    target.rbWhite = null;
    target.rbColorful = null;
    target.rbStreamer = null;
    target.mBrightContainer = null;
    target.mSb = null;
    target.mNoxChangeContainer = null;
    target.mStatusContainer = null;
    target.switchContainer = null;
    target.tvTitle = null;
    target.ivSwither = null;
    target.ivBrightness = null;
    target.ivVolume = null;
  }
}
