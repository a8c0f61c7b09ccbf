/*
 * Binds the registration screen's widgets to the fields of a RegisterActivity and later clears
 * them again. inject first lets the BaseActivity binder fill the inherited fields, then looks up
 * each required view by resource id through the ButterKnife Finder and casts it to the widget type
 * its field declares. reset follows the same order, clearing the base fields first and then
 * setting the same nineteen fields to null so the activity stops referring to those views.
 */
package com.renledex.xiangshui.splash.activities;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class RegisterActivity$$ViewInjector {
  /**
   * source is the object the views are searched in and is passed unchanged to every lookup. The
   * quoted string given to findRequiredView names the target field, so a missing id is reported
   * against the field it was meant for.
   */
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.splash.activities.RegisterActivity target, Object source) {
    // Base fields are bound before this class's own fields, so the inherited views are already set
    // when the assignments below run.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    // One scratch variable is reused for every lookup. Each cast must match the widget type
    // declared in the layout, or a ClassCastException is thrown at bind time.
    View view;
    view = finder.findRequiredView(source, R.id.regist_clause, "field 'registClause'");
    target.registClause = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.register_tv_clause, "field 'registerTvClause'");
    target.registerTvClause = (TextView) view;
    view = finder.findRequiredView(source, R.id.regist_eintragung, "field 'registEintragung'");
    target.registEintragung = (Button) view;
    view = finder.findRequiredView(source, R.id.regist_method, "field 'registMethod'");
    target.registMethod = (TextView) view;
    view = finder.findRequiredView(source, R.id.register_get_code, "field 'mGetVerificationCodeButton'");
    target.mGetVerificationCodeButton = (Button) view;
    view = finder.findRequiredView(source, R.id.register_phone_num, "field 'mPhoneNumberEditText'");
    target.mPhoneNumberEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_phone_code, "field 'mPhoneVerficationCodeEditText'");
    target.mPhoneVerficationCodeEditText = (EditText) view;
    // The password-visibility icon is found under the login_password_visible id rather than a
    // register_ id, so the registration layout has to carry that id too.
    view = finder.findRequiredView(source, R.id.login_password_visible, "field 'mShowOrHidePassword'");
    target.mShowOrHidePassword = (ImageView) view;
    view = finder.findRequiredView(source, R.id.register_email_psw, "field 'mEmailRegisterPasswordEditText'");
    target.mEmailRegisterPasswordEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_email_num, "field 'mEmailRegisterAccountEditText'");
    target.mEmailRegisterAccountEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.register_weixin_iv, "field 'icon_weixin'");
    target.icon_weixin = (ImageView) view;
    view = finder.findRequiredView(source, R.id.regist_weixin_way, "field 'regist_weixin_way'");
    target.regist_weixin_way = (TextView) view;
    view = finder.findRequiredView(source, R.id.register_third_login_container, "field 'thirdLoginContainer'");
    target.thirdLoginContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.phone_way_regist, "field 'phoneRegisterContainer'");
    target.phoneRegisterContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.regist_phone_way, "field 'view_phone'");
    target.view_phone = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.regist_email_way, "field 'view_email'");
    target.view_email = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.google_login, "field 'googleLogin'");
    target.googleLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.facebook_login, "field 'facebookLogin'");
    target.facebookLogin = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.wexin_login, "field 'weixinLogin'");
    target.weixinLogin = (RelativeLayout) view;
  }

  /**
   * Undoes inject in the same order as binding: base fields first, then the nineteen fields of
   * this class.
   */
  public static void reset(com.renledex.xiangshui.splash.activities.RegisterActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.registClause = null;
    target.registerTvClause = null;
    target.registEintragung = null;
    target.registMethod = null;
    target.mGetVerificationCodeButton = null;
    target.mPhoneNumberEditText = null;
    target.mPhoneVerficationCodeEditText = null;
    target.mShowOrHidePassword = null;
    target.mEmailRegisterPasswordEditText = null;
    target.mEmailRegisterAccountEditText = null;
    target.icon_weixin = null;
    target.regist_weixin_way = null;
    target.thirdLoginContainer = null;
    target.phoneRegisterContainer = null;
    target.view_phone = null;
    target.view_email = null;
    target.googleLogin = null;
    target.facebookLogin = null;
    target.weixinLogin = null;
  }
}
