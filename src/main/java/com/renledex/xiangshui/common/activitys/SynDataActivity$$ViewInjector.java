/*
 * Generated ButterKnife binder for the data-sync screen. inject fills seven view fields of the
 * activity from required ids and routes two buttons to its onClick. reset nulls those seven fields
 * and the base header.
 */
package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.scenes.view.CircleProgressView;

public class SynDataActivity$$ViewInjector {
  /**
   * Binds the sync screen. Retry and next have no field; they only forward to target.onClick. The
   * cancel view is wired by the activity itself.
   */
  public static void inject(ButterKnife.Finder finder, final SynDataActivity target, Object source) {
    // The base header binding runs before this screen's views.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // Each lookup throws if the id is absent, and the error names the field from the text
    // argument.
    view = finder.findRequiredView(source, R.id.activity_syn_data, "field 'activitySynData'");
    target.activitySynData = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.syn_data_iv_error, "field 'synDataIvError'");
    target.synDataIvError = (ImageView) view;
    view = finder.findRequiredView(source, R.id.syn_data_tv_error, "field 'synDataTvError'");
    target.synDataTvError = (TextView) view;
    view = finder.findRequiredView(source, R.id.syn_data_tips, "field 'synDataTips'");
    target.synDataTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.syn_data_circle, "field 'synDataCircle'");
    target.synDataCircle = (CircleProgressView) view;
    // The failure panel is looked up by the id web_net_no_use rather than a syn_data id, so the
    // layout for this screen must contain that id.
    view = finder.findRequiredView(source, R.id.web_net_no_use, "field 'synDataFaile'");
    target.synDataFaile = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.syn_data_success, "field 'synDataSuccess'");
    target.synDataSuccess = (RelativeLayout) view;
    // Only a listener is set here; the activity keeps no field for the retry button.
    view = finder.findRequiredView(source, R.id.syn_data_bt_retry, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          // Retry and next share the activity's onClick, which must branch on the id of p0.
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.syn_data_next, "method 'onClick'");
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
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(SynDataActivity target) {
    // The base fields are cleared first, in the same order as inject.
    BaseActivity$$ViewInjector.reset(target);
    target.activitySynData = null;
    target.synDataIvError = null;
    target.synDataTvError = null;
    target.synDataTips = null;
    target.synDataCircle = null;
    target.synDataFaile = null;
    target.synDataSuccess = null;
  }
}
