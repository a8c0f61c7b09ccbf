/*
 * Binds WakeUpLightFragment's layout views to its fields and routes its clicks. inject looks up
 * each id in source through the Butter Knife finder, casts the view to the field's widget type and
 * stores it on target. For clickable ids it also attaches a listener that passes the tapped view
 * to target.onClick, which then dispatches on the view id. reset later nulls every field that
 * inject assigned, so inject must run after the layout is inflated and reset once those views are
 * torn down.
 */
package com.renledex.xiangshui.control.fragment.ew201w;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.control.view.SmallCircleView;

/**
 * Holds only static methods; Butter Knife finds it by the $$ViewInjector suffix when
 * ButterKnife.inject or ButterKnife.reset is called for a WakeUpLightFragment.
 */
public class WakeUpLightFragment$$ViewInjector {
  /**
   * A missing id makes findRequiredView fail, and its third argument is the text Butter Knife puts
   * in that error, naming the field and method that needed the view. The single local view is
   * reused for every lookup, so each listener must be attached before the next lookup overwrites
   * it. The anonymous listeners capture target, which is why the parameter is final.
   */
  public static void inject(ButterKnife.Finder finder, final WakeUpLightFragment target, Object source) {
    View view;
    // Ids with both a field and a click handler follow one pattern: look up, cast, store on
    // target, then attach the listener. A layout element of another widget type fails at the cast
    // with ClassCastException.
    view = finder.findRequiredView(source, R.id.scv_white, "field 'mScvWhite' and method 'onClick'");
    target.mScvWhite = (SmallCircleView) view;
    // Every clickable view shares the single target.onClick entry point, so a new clickable id
    // bound here also needs a matching case in that method's switch on the view id.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_cold_white, "field 'mScvColdWhite' and method 'onClick'");
    target.mScvColdWhite = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_red, "field 'mScvRed' and method 'onClick'");
    target.mScvRed = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_orange, "field 'mScvOrange' and method 'onClick'");
    target.mScvOrange = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_yellow, "field 'mScvYellow' and method 'onClick'");
    target.mScvYellow = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_green, "field 'mScvGreen' and method 'onClick'");
    target.mScvGreen = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_water_blue, "field 'mScvWaterBlue' and method 'onClick'");
    target.mScvWaterBlue = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_blue, "field 'mScvBlue' and method 'onClick'");
    target.mScvBlue = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_purple, "field 'mScvPurple' and method 'onClick'");
    target.mScvPurple = (SmallCircleView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.iv_colorful, "field 'mIvColorful' and method 'onClick'");
    target.mIvColorful = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.light_iv_pic, "field 'mLightSwitch' and method 'onClick'");
    target.mLightSwitch = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.ew201w_set_time, "field 'mEw201wOpenSet' and method 'onClick'");
    target.mEw201wOpenSet = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.connect_aroma_light, "field 'mConnectAid' and method 'onClick'");
    target.mConnectAid = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // From here on the views are bound as fields only; no listener is attached, so taps on them
    // never reach onClick.
    view = finder.findRequiredView(source, R.id.ew201w_cv_light, "field 'mAromaLight'");
    target.mAromaLight = (CardView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_volume, "field 'ivVolume'");
    target.ivVolume = (ImageView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_brightness, "field 'ivBrightness'");
    target.ivBrightness = (ImageView) view;
    // Only the reference is stored here; the SeekBar's change listener is attached later by the
    // fragment's initEvent, not by this injector.
    view = finder.findRequiredView(source, R.id.sa_control_lightness_sb_brightness_progress, "field 'mSb'");
    target.mSb = (SeekBar) view;
    view = finder.findRequiredView(source, R.id.ew201w_connect_status, "field 'mEw201wStatusContainer'");
    target.mEw201wStatusContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.iv_load_white, "field 'mIvLoadWhite'");
    target.mIvLoadWhite = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_cold_white, "field 'mIvLoadColdWhite'");
    target.mIvLoadColdWhite = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_red, "field 'mIvLoadRed'");
    target.mIvLoadRed = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_orange, "field 'mIvLoadOrange'");
    target.mIvLoadOrange = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_yellow, "field 'mIvLoadYellow'");
    target.mIvLoadYellow = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_green, "field 'mIvLoadGreen'");
    target.mIvLoadGreen = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_water_blue, "field 'mIvLoadWaterBlue'");
    target.mIvLoadWaterBlue = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_blue, "field 'mIvLoadBlue'");
    target.mIvLoadBlue = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_purple, "field 'mIvLoadPurple'");
    target.mIvLoadPurple = (ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_color, "field 'mIvLoadColor'");
    target.mIvLoadColor = (ImageView) view;
    view = finder.findRequiredView(source, R.id.bluetooth_switch_tips, "field 'mTvBluetoothSwitchTips'");
    target.mTvBluetoothSwitchTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_clock_sleep_time, "field 'mTvClockSleepTime'");
    target.mTvClockSleepTime = (TextView) view;
    // The clock-sleep card is the one clickable view bound after the field-only block; onClick
    // starts the clock-sleep screen for a result when it is tapped.
    view = finder.findRequiredView(source, R.id.cd_clock_sleep, "field 'mCardViewClockSleep' and method 'onClick'");
    target.mCardViewClockSleep = (CardView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // These two ids get a click listener but no field, so nothing is stored on target for them and
    // reset has nothing to clear.
    view = finder.findRequiredView(source, R.id.bt_unite_control, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.bluetooth_set, "method 'onClick'");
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
   * Nulls every field inject assigned so the fragment drops its references to the destroyed views.
   * The listeners attached to the views stay in place and keep a reference to target until the
   * views themselves are released. A second call only repeats the null assignments.
   */
  public static void reset(WakeUpLightFragment target) {
    target.mScvWhite = null;
    target.mScvColdWhite = null;
    target.mScvRed = null;
    target.mScvOrange = null;
    target.mScvYellow = null;
    target.mScvGreen = null;
    target.mScvWaterBlue = null;
    target.mScvBlue = null;
    target.mScvPurple = null;
    target.mIvColorful = null;
    target.mLightSwitch = null;
    target.mEw201wOpenSet = null;
    target.mConnectAid = null;
    target.mAromaLight = null;
    target.ivVolume = null;
    target.ivBrightness = null;
    target.mSb = null;
    target.mEw201wStatusContainer = null;
    target.mIvLoadWhite = null;
    target.mIvLoadColdWhite = null;
    target.mIvLoadRed = null;
    target.mIvLoadOrange = null;
    target.mIvLoadYellow = null;
    target.mIvLoadGreen = null;
    target.mIvLoadWaterBlue = null;
    target.mIvLoadBlue = null;
    target.mIvLoadPurple = null;
    target.mIvLoadColor = null;
    target.mTvBluetoothSwitchTips = null;
    target.mTvClockSleepTime = null;
    target.mCardViewClockSleep = null;
  }
}
