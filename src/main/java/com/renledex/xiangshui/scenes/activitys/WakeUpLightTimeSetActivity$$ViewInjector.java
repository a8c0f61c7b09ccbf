/*
 * Binds the views of the wake-up light time screen to the fields of WakeUpLightTimeSetActivity,
 * and later clears them again. inject first lets the BaseActivity injector bind the inherited
 * fields. It then looks up each id in source through the finder and casts the result to the
 * field's type. reset mirrors this: it delegates to the base reset and then nulls every field it
 * set. inject must run before any of these fields is used.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.SlipButton;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;

public class WakeUpLightTimeSetActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final WakeUpLightTimeSetActivity target, Object source) {
    // The base fields are bound before this class's own fields, so inherited views such as a
    // shared header are ready as well.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    // The quoted text names the field. ButterKnife puts it in the error it raises when the id is
    // missing from source.
    view = finder.findRequiredView(source, R.id.sb_time_style, "field 'sbTimeStyle'");
    // The cast fails at once if the layout puts a different widget type under this id.
    target.sbTimeStyle = (SlipButton) view;
    view = finder.findRequiredView(source, R.id.sb_synchronize_net_time, "field 'sbSynchronizeTime'");
    target.sbSynchronizeTime = (SlipButton) view;
    view = finder.findRequiredView(source, R.id.rl_synchronize_time, "field 'mRelayoutSynchronizeTime'");
    target.mRelayoutSynchronizeTime = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.sleep_remind_sb_wv_hour, "field 'wv_hour'");
    target.wv_hour = (WheelView) view;
    view = finder.findRequiredView(source, R.id.sleep_remind_sb_wv_min, "field 'wv_min'");
    target.wv_min = (WheelView) view;
    view = finder.findRequiredView(source, R.id.sleep_remind_sb_wv_am, "field 'wv_am'");
    target.wv_am = (WheelView) view;
    view = finder.findRequiredView(source, R.id.headView, "field 'mHeadview'");
    target.mHeadview = (HeaderView) view;
    view = finder.findRequiredView(source, R.id.sycronize_button, "field 'mBtnSycronize'");
    target.mBtnSycronize = (Button) view;
    view = finder.findRequiredView(source, R.id.tv_synchronize_net_time, "field 'mTvSynchronizeNetTime'");
    target.mTvSynchronizeNetTime = (TextView) view;
  }

  /**
   * Undoes inject: the base reset runs first, then the nine view fields go back to null so the
   * activity no longer holds its views.
   */
  public static void reset(WakeUpLightTimeSetActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.sbTimeStyle = null;
    target.sbSynchronizeTime = null;
    target.mRelayoutSynchronizeTime = null;
    target.wv_hour = null;
    target.wv_min = null;
    target.wv_am = null;
    target.mHeadview = null;
    target.mBtnSycronize = null;
    target.mTvSynchronizeNetTime = null;
  }
}
