/*
 * Binds the discovery fragment's layout to its fields. inject looks up each view by resource id in
 * the given source, casts it to the field's type and stores it on the target. For the seven
 * tappable views it also attaches a listener that forwards the tap to the target's onClick. reset
 * undoes the binding by nulling every field inject set. inject must run on an inflated layout
 * before any field is used, and reset goes with view teardown so the fragment stops holding the
 * destroyed views.
 */
package com.renledex.xiangshui.discovery;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.pullRefresh.PullToRefreshLayout;
import com.renledex.xiangshui.common.views.pullRefresh.PullableScrollView;
import com.renledex.xiangshui.devices.views.ListViewInScrollview;

public class DiscoveryFragment$$ViewInjector {
  /**
   * Each lookup goes through findRequiredView, so a layout lacking one of these ids stops the
   * binding with an error whose text names the field from the description string. A view whose
   * class doesn't match the field's type fails at the cast instead. The steps don't depend on each
   * other, so their order carries no meaning.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.discovery.DiscoveryFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discovery_lv_news, "field 'mLvNews'");
    target.mLvNews = (ListViewInScrollview) view;
    view = finder.findRequiredView(source, R.id.discovery_vp_ads, "field 'mVpAds'");
    target.mVpAds = (ViewPager) view;
    view = finder.findRequiredView(source, R.id.discovery_ll_ad_indicate, "field 'mLlAdIndicate'");
    target.mLlAdIndicate = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.discovery_tv_no_net, "field 'mTvNoNet'");
    target.mTvNoNet = (TextView) view;
    view = finder.findRequiredView(source, R.id.discovery_ptrl, "field 'mPtrl'");
    target.mPtrl = (PullToRefreshLayout) view;
    // The description names both a field and a method because this view serves both. The listener
    // below routes its taps to the fragment's single onClick, which tells the views apart by id.
    view = finder.findRequiredView(source, R.id.discovery_tv_sleep_plan, "field 'mTvSleepPlan' and method 'onClick'");
    target.mTvSleepPlan = (TextView) view;
    // The anonymous listener captures target, which is why the parameter is final, and it keeps
    // the fragment reachable for as long as the view holds the listener.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.discovery_tv_xmlyfm, "field 'mTvXmly' and method 'onClick'");
    target.mTvXmly = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.discovery_tv_chunyu_doctor, "field 'mTvChunyu' and method 'onClick'");
    target.mTvChunyu = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // Not clickable itself: the fragment only toggles this row's visibility according to which
    // menu entries are switched on.
    view = finder.findRequiredView(source, R.id.discovery_ll_menu, "field 'mLlMenus'");
    target.mLlMenus = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.discovery_tv_hotdoor, "field 'mTvHotdoor'");
    target.mTvHotdoor = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_more, "field 'mTvMoreGoods' and method 'onClick'");
    target.mTvMoreGoods = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The three goods images get the same forwarding, and onClick maps each image id to a fixed
    // slot in the recommended goods list.
    view = finder.findRequiredView(source, R.id.im_good_item1, "field 'mIvGoodItem1' and method 'onClick'");
    target.mIvGoodItem1 = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.im_good_item2, "field 'mIvGoodItem2' and method 'onClick'");
    target.mIvGoodItem2 = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.im_good_item3, "field 'mIvGoodItem3' and method 'onClick'");
    target.mIvGoodItem3 = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.tv_good_name1, "field 'mTvGoodName1'");
    target.mTvGoodName1 = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_good_name2, "field 'mTvGoodName2'");
    target.mTvGoodName2 = (TextView) view;
    view = finder.findRequiredView(source, R.id.tv_good_name3, "field 'mTvGoodName3'");
    target.mTvGoodName3 = (TextView) view;
    view = finder.findRequiredView(source, R.id.scollview, "field 'mScollview'");
    target.mScollview = (PullableScrollView) view;
    view = finder.findRequiredView(source, R.id.rl_recommend, "field 'mRelayoutRecommend'");
    target.mRelayoutRecommend = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.recommend_01, "field 'mLinearLayoutRecommend_01'");
    target.mLinearLayoutRecommend_01 = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.recommend_02, "field 'mLinearLayoutRecommend_02'");
    target.mLinearLayoutRecommend_02 = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.recommend_03, "field 'mLinearLayoutRecommend_03'");
    target.mLinearLayoutRecommend_03 = (LinearLayout) view;
  }

  /**
   * Sets every field inject assigned back to null, so only the fragment's references are cut; the
   * click listeners stay on the views being discarded. Code that runs later, such as posted
   * messages or background results, must null-check these fields or be cancelled before this
   * point.
   */
  public static void reset(com.renledex.xiangshui.discovery.DiscoveryFragment target) {
    target.mLvNews = null;
    target.mVpAds = null;
    target.mLlAdIndicate = null;
    target.mTvNoNet = null;
    target.mPtrl = null;
    target.mTvSleepPlan = null;
    target.mTvXmly = null;
    target.mTvChunyu = null;
    target.mLlMenus = null;
    target.mTvHotdoor = null;
    target.mTvMoreGoods = null;
    target.mIvGoodItem1 = null;
    target.mIvGoodItem2 = null;
    target.mIvGoodItem3 = null;
    target.mTvGoodName1 = null;
    target.mTvGoodName2 = null;
    target.mTvGoodName3 = null;
    target.mScollview = null;
    target.mRelayoutRecommend = null;
    target.mLinearLayoutRecommend_01 = null;
    target.mLinearLayoutRecommend_02 = null;
    target.mLinearLayoutRecommend_03 = null;
  }
}
