/*
 * Binds the Wi-Fi account screen's submit button, password field, current-network label and
 * show-password icon after the base views. The button and the icon both forward clicks to
 * target.onClick, so that method must tell them apart by the view it receives. reset nulls the
 * four fields but does not remove the listeners.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class WifiAccountActivity$$ViewInjector {
  /**
   * Binds the Wi-Fi form; next and the show-password eye forward to target.onClick.
   */
  public static void inject(ButterKnife.Finder finder, final WifiAccountActivity target, Object source) {
    // The base injector runs first, so the inherited views are bound before this screen's own
    // fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.btn_next, "field 'mBtnSubmit' and method 'onClick'");
    target.mBtnSubmit = (Button) view;
    // target is final so that the listener can capture it; the listener calls whichever onClick
    // the activity defines.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.et_wifi_pwd, "field 'mEtWifiPwd'");
    target.mEtWifiPwd = (EditText) view;
    view = finder.findRequiredView(source, R.id.tv_cur_wifi, "field 'mTvCurWifi'");
    target.mTvCurWifi = (TextView) view;
    // The quoted text names both the field and the method, for the error raised when the icon is
    // missing from the layout.
    view = finder.findRequiredView(source, R.id.im_password_visible, "field 'mImPswVisable' and method 'onClick'");
    target.mImPswVisable = (ImageView) view;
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
  public static void reset(WifiAccountActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mBtnSubmit = null;
    target.mEtWifiPwd = null;
    target.mTvCurWifi = null;
    target.mImPswVisable = null;
  }
}
