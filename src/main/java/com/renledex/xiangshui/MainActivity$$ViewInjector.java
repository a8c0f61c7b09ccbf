/*
 * Binds MainActivity's tab radio group, its four tab buttons and the sleep icon and label to their
 * layout views through a ButterKnife finder, and reset clears those references again. inject first
 * fills the BaseActivity fields, then looks up each view by id. reset clears the base fields first
 * and then the same fields in the same order.
 */
package com.renledex.xiangshui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class MainActivity$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final MainActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // The third argument only names the field in the error findRequiredView raises when the id is
    // absent from the layout.
    view = finder.findRequiredView(source, R.id.main_rg_menus, "field 'rg_menus'");
    target.rg_menus = (RadioGroup) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_scene, "field 'rbScene'");
    target.rbScene = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_reports, "field 'rbReport'");
    target.rbReport = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_found, "field 'rbFound'");
    target.rbFound = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.main_menu_dt_mine, "field 'rbMine'");
    target.rbMine = (RadioButton) view;
    view = finder.findRequiredView(source, R.id.iv_sleep, "field 'ivSleep'");
    target.ivSleep = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_sleep, "field 'tvSleep'");
    target.tvSleep = (TextView) view;
  }

  public static void reset(MainActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.rg_menus = null;
    target.rbScene = null;
    target.rbReport = null;
    target.rbFound = null;
    target.rbMine = null;
    target.ivSleep = null;
    target.tvSleep = null;
  }
}
