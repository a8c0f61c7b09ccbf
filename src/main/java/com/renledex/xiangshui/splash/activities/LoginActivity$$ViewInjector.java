/*
 * Binds the login screen's views onto LoginActivity fields, and later unbinds them. inject first
 * runs the base activity's binding. It then looks up each required view in source by resource id,
 * casts it and stores it in the matching field. Last, it routes clicks on the environment-switch
 * text to target.onClick. reset calls the base reset and nulls the same fields. inject needs the
 * layout already set, because findRequiredView fails when an id is missing.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class LoginActivity$$ViewInjector {
  /**
   * The quoted text after each id only names the field or method in the error that
   * findRequiredView raises when the view is absent. Each cast must match the view type in the
   * layout, or it throws ClassCastException.
   */
  public static void inject(ButterKnife.Finder finder, final LoginActivity target, Object source) {
    // Parent bindings run first, so fields declared in the base activity are set before this
    // screen's own fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.head_iv_back, "field 'headIvBack'");
    target.headIvBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.head_tv_title, "field 'headTvTitle'");
    target.headTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.head_right, "field 'headRight'");
    target.headRight = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_tv_id, "field 'loginTvId'");
    target.loginTvId = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_account, "field 'loginAccount'");
    target.loginAccount = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_tv_psw, "field 'loginTvPsw'");
    target.loginTvPsw = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_password, "field 'loginPassword'");
    target.loginPassword = (EditText) view;
    view = finder.findRequiredView(source, R.id.login_password_visible, "field 'loginPasswordVisible'");
    target.loginPasswordVisible = (ImageView) view;
    view = finder.findRequiredView(source, R.id.login_password_container, "field 'loginPasswordContainer'");
    target.loginPasswordContainer = (FrameLayout) view;
    view = finder.findRequiredView(source, R.id.login, "field 'login'");
    target.login = (Button) view;
    view = finder.findRequiredView(source, R.id.register_weixin_iv, "field 'register_weixin_iv'");
    target.register_weixin_iv = (ImageView) view;
    view = finder.findRequiredView(source, R.id.register_weixin_tv, "field 'register_weixin_tv'");
    target.register_weixin_tv = (TextView) view;
    view = finder.findRequiredView(source, R.id.login_forget_password, "field 'loginForgetPassword'");
    target.loginForgetPassword = (TextView) view;
    view = finder.findRequiredView(source, R.id.test_id_lv_change_environment, "field 'lv_test_environment'");
    target.lv_test_environment = (ListView) view;
    view = finder.findRequiredView(source, R.id.third_login_container, "field 'thirdLoginContainer'");
    target.thirdLoginContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.google_login, "field 'googleLogin'");
    target.googleLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.facebook_login, "field 'facebookLogin'");
    target.facebookLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wexin_login, "field 'weixinLogin'");
    target.weixinLogin = (RelativeLayout) view;
    // Only this id gets its listener here. The other clickable views are wired in
    // LoginActivity.init with setOnClickListener(this), and they reach the same onClick.
    view = finder.findRequiredView(source, R.id.test_id_tv_change_environment, "method 'onClick'");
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
   * Nulls exactly the fields that inject assigned. The click listener stays on the
   * environment-switch view itself.
   */
  public static void reset(LoginActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.headIvBack = null;
    target.headTvTitle = null;
    target.headRight = null;
    target.loginTvId = null;
    target.loginAccount = null;
    target.loginTvPsw = null;
    target.loginPassword = null;
    target.loginPasswordVisible = null;
    target.loginPasswordContainer = null;
    target.login = null;
    target.register_weixin_iv = null;
    target.register_weixin_tv = null;
    target.loginForgetPassword = null;
    target.lv_test_environment = null;
    target.thirdLoginContainer = null;
    target.googleLogin = null;
    target.facebookLogin = null;
    target.weixinLogin = null;
  }
}
