/*
 * Binds the account screen's views from a finder source and sends clicks on seven of them to the
 * activity's single onClick, which tells them apart by view id. inject runs the base activity's
 * injector first, so inherited views are bound before these. Every lookup is required: the quoted
 * text names the field and method in the error raised when an id is absent. reset undoes the field
 * assignments, again base first.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SettingItem;

public class AccountManagerActivity$$ViewInjector {
  /**
   * The same anonymous listener shape is repeated for each clickable view, and each forwards to
   * target.onClick(p0). Views that are both stored and clickable are looked up once into the
   * shared local and then cast into the field.
   */
  public static void inject(ButterKnife.Finder finder, final AccountManagerActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.accout_manager_item_email, "field 'item_email' and method 'onClick'");
    target.item_email = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_phone, "field 'item_phone' and method 'onClick'");
    target.item_phone = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_edit_psw, "field 'item_editPsw' and method 'onClick'");
    target.item_editPsw = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The two TextViews get no listener because they only show text; they are cast straight from
    // the lookup.
    target.tv_third_party_login = (TextView) finder.findRequiredView(source, R.id.tv_third_party_login, "field 'tv_third_party_login'");
    view = finder.findRequiredView(source, R.id.accout_manager_item_wechat, "field 'item_wechat' and method 'onClick'");
    target.item_wechat = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    target.tv_login_tips = (TextView) finder.findRequiredView(source, R.id.accout_manager_tv_login_tips, "field 'tv_login_tips'");
    view = finder.findRequiredView(source, R.id.accout_manager_item_facebook, "field 'item_facebook' and method 'onClick'");
    target.item_facebook = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.accout_manager_item_google, "field 'item_google' and method 'onClick'");
    target.item_google = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    // The logout view is looked up only to attach its listener and is never stored, so reset has
    // no field to clear for it.
    view = finder.findRequiredView(source, R.id.accout_manager_tv_logout, "method 'onClick'");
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
   * Nulls every field inject assigned, after the base reset, so the activity keeps no view
   * references; listeners already set on the views are left attached.
   */
  public static void reset(AccountManagerActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.item_email = null;
    target.item_phone = null;
    target.item_editPsw = null;
    target.tv_third_party_login = null;
    target.item_wechat = null;
    target.tv_login_tips = null;
    target.item_facebook = null;
    target.item_google = null;
  }
}
