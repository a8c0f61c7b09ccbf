/*
 * Binds the clock screen's widgets to the activity's fields and clears them again. inject runs the
 * base activity's binding first, then looks up each view by its id and casts it to the field's
 * type. reset clears the base fields first, then nulls the same fields.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;

public class WakeUpLightClockActivity$$ViewInjector {
  /**
   * Each findRequiredView call gets a description such as "field 'mHour'", which names the field
   * in the error raised when the view is missing; a cast to the wrong widget type fails here with
   * a ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.scenes.activitys.WakeUpLightClockActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.hour, "field 'mHour'");
    target.mHour = (WheelView) view;
    view = finder.findRequiredView(source, R.id.minute, "field 'mMin'");
    target.mMin = (WheelView) view;
    view = finder.findRequiredView(source, R.id.apm, "field 'mAPM'");
    target.mAPM = (WheelView) view;
    view = finder.findRequiredView(source, R.id.phone_edit_clock_music, "field 'mSIMusic'");
    target.mSIMusic = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.sb_wake_up_smart_awake, "field 'mSbSmartOffset'");
    target.mSbSmartOffset = (SlipButton) view;
    view = finder.findRequiredView(source, R.id.close_clock_suggestion, "field 'mSITime'");
    target.mSITime = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.bt_clock_preview, "field 'mClcokPreView'");
    target.mClcokPreView = (Button) view;
    view = finder.findRequiredView(source, R.id.light_remind, "field 'mLightWakeContainer'");
    // mLightWakeContainer is declared as a plain View, so it takes the found view without a cast.
    target.mLightWakeContainer = view;
    view = finder.findRequiredView(source, R.id.light_wake, "field 'sb_lightWake'");
    target.sb_lightWake = (SlipButton) view;
    view = finder.findRequiredView(source, R.id.light_smart_remind_time_frame, "field 'mSmartWakeRange'");
    target.mSmartWakeRange = (SettingItem) view;
    view = finder.findRequiredView(source, R.id.head_view, "field 'mHeadView'");
    target.mHeadView = (HeaderView) view;
  }

  /**
   * reset matches inject field by field; a field added to one needs the same line in the other so
   * no view reference is left behind.
   */
  public static void reset(com.renledex.xiangshui.scenes.activitys.WakeUpLightClockActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mHour = null;
    target.mMin = null;
    target.mAPM = null;
    target.mSIMusic = null;
    target.mSbSmartOffset = null;
    target.mSITime = null;
    target.mClcokPreView = null;
    target.mLightWakeContainer = null;
    target.sb_lightWake = null;
    target.mSmartWakeRange = null;
    target.mHeadView = null;
  }
}
