/*
 * Binds the four views of AboutActivity's layout into its fields, after the base class's bindings.
 * Clicks on the update item, the clear-data button and the terms item all go to the activity's
 * single onClick. reset clears the same fields, again after the base reset, so the activity stops
 * holding the views.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

/**
 * 关于页面
 */
public class AboutActivity$$ViewInjector {
  /**
   * Each lookup uses findRequiredView, so a layout without one of these ids fails here instead of
   * leaving a null field. The listeners capture target, which is why it is final.
   */
  public static void inject(ButterKnife.Finder finder, final AboutActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.about_tv_app_version, "field 'tv_app_version'");
    target.tv_app_version = (TextView) view;
    view = finder.findRequiredView(source, R.id.about_item_update, "field 'item_update' and method 'onClick'");
    target.item_update = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.clear_data, "field 'mBtnClearData' and method 'onClick'");
    target.mBtnClearData = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.about_item_terms, "field 'item_about_terms' and method 'onClick'");
    target.item_about_terms = (SettingItem) view;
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
   * Only the fields are nulled; the click listeners stay set on the views.
   */
  public static void reset(AboutActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.tv_app_version = null;
    target.item_update = null;
    target.mBtnClearData = null;
    target.item_about_terms = null;
  }
}
