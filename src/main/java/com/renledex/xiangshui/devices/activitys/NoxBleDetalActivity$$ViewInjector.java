/*
 * Binds the settings screen's views onto a NoxBleDetalActivity and routes their clicks to its
 * single onClick handler. inject runs the base-class binding first, then looks up each view in
 * source, stores it in the matching target field where one exists, and attaches a listener that
 * forwards the clicked view to target.onClick. reset undoes the field binding, again delegating to
 * the base class first, so it should be paired with a prior inject on the same target.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class NoxBleDetalActivity$$ViewInjector {
  /**
   * Must run after the layout is set on the activity, since every lookup uses findRequiredView,
   * which in ButterKnife throws when the id is absent instead of returning null. Each listener is
   * a separate anonymous class; all eleven end in the same target.onClick, which tells the rows
   * apart by view id.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity target, Object source) {
    // Base-class views are bound first, so fields inherited from BaseActivity are ready before any
    // of this class's fields are set.
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // The description string only feeds ButterKnife's error message when the view is missing; it
    // has no effect on binding.
    view = finder.findRequiredView(source, R.id.nox_setting2_si_fireware_ver, "field 'mSiFirewareVer' and method 'onClick'");
    target.mSiFirewareVer = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // These rows are bound to fields only and get no click listener, so tapping them does nothing
    // here.
    target.mSiDeviceId = (SettingItem) finder.findRequiredView(source, R.id.nox_setting2_si_device_id, "field 'mSiDeviceId'");
    view = finder.findRequiredView(source, R.id.si_pin_code, "field 'mSiPinCode'");
    target.mSiPinCode = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.nox_setting2_si_alarm, "field 'mSiAlarm' and method 'onClick'");
    target.mSiAlarm = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_changewifi, "field 'mSiChangeWifi' and method 'onClick'");
    target.mSiChangeWifi = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_wireless_auto, "field 'mWirelessAuto' and method 'onClick'");
    target.mWirelessAuto = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_restore_factory, "field 'mRestoreFactory' and method 'onClick'");
    target.mRestoreFactory = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    target.mMacID = (SettingItem) finder.findRequiredView(source, R.id.nox_setting2_si_mac_address, "field 'mMacID'");
    view = finder.findRequiredView(source, R.id.tv_device_setting, "field 'mTvSettings'");
    target.mTvSettings = (TextView) view;
    view = finder.findRequiredView(source, R.id.nox_setting2_si_gesture, "field 'mSiGesture' and method 'onClick'");
    target.mSiGesture = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.sa_last_time, "field 'mSaLastTime' and method 'onClick'");
    target.mSaLastTime = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_tv_delete, "field 'mTvDelete' and method 'onClick'");
    target.mTvDelete = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // These three rows have no field on the activity; they are looked up only so the forwarding
    // listener can be attached.
    view = finder.findRequiredView(source, R.id.nox_setting2_si_use_guide, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_setting2_si_questions, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.nox_sync_log, "method 'onClick'");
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
   * Clears exactly the twelve fields set by inject, after the base reset. The click listeners stay
   * attached to the views; only the activity's references are dropped.
   */
  public static void reset(com.renledex.xiangshui.devices.activitys.NoxBleDetalActivity target) {
    com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector.reset(target);
    target.mSiFirewareVer = null;
    target.mSiDeviceId = null;
    target.mSiPinCode = null;
    target.mSiAlarm = null;
    target.mSiChangeWifi = null;
    target.mWirelessAuto = null;
    target.mRestoreFactory = null;
    target.mMacID = null;
    target.mTvSettings = null;
    target.mSiGesture = null;
    target.mSaLastTime = null;
    target.mTvDelete = null;
  }
}
