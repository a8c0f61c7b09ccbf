/*
 * Binds the aroma manager screen's widgets to the activity's annotated fields, and clears them
 * again. inject first lets the base activity's injector bind its own views. It then looks up each
 * id in the source and casts the view to the field's declared type. reset follows the same order:
 * the base reset runs first, then the same nine fields are nulled.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.devices.views.HeaderFooterGridView;

public class AromaManagerActivity$$ViewInjector {
  /**
   * Each lookup is required, so a layout missing any of these ids makes injection fail, and the
   * quoted field description names the missing one. A cast fails if the id belongs to a widget of
   * a different type.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.devices.activitys.AromaManagerActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.aroma_tv_title_tips, "field 'mAromaTvTitleTips'");
    target.mAromaTvTitleTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.aroma_tv_title, "field 'mAromaTvTitle'");
    target.mAromaTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.aroma_tv_tips, "field 'mAromaTvTips'");
    target.mAromaTvTips = (TextView) view;
    view = finder.findRequiredView(source, R.id.ptrL_container, "field 'mPtrl'");
    target.mPtrl = (PullToRefreshLayout) view;
    view = finder.findRequiredView(source, R.id.aroma_ptrlv_more, "field 'mAromaList'");
    target.mAromaList = (HeaderFooterGridView) view;
    view = finder.findRequiredView(source, R.id.aroma_iv_pic, "field 'mIvPic'");
    target.mIvPic = (ImageView) view;
    view = finder.findRequiredView(source, R.id.no_net_ui, "field 'mNoNetUI'");
    target.mNoNetUI = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.syn_data_bt_retry, "field 'mBtRetry'");
    target.mBtRetry = (Button) view;
    view = finder.findRequiredView(source, R.id.divide_container, "field 'mDivideContainer'");
    target.mDivideContainer = (LinearLayout) view;
  }

  /**
   * Nulling the fields means the activity holds no references to these views once this runs from
   * the teardown path.
   */
  public static void reset(com.renledex.xiangshui.devices.activitys.AromaManagerActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mAromaTvTitleTips = null;
    target.mAromaTvTitle = null;
    target.mAromaTvTips = null;
    target.mPtrl = null;
    target.mAromaList = null;
    target.mIvPic = null;
    target.mNoNetUI = null;
    target.mBtRetry = null;
    target.mDivideContainer = null;
  }
}
