package com.renledex.xiangshui.common.activitys;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.HeaderView;

public class BaseActivity$$ViewInjector {
  /**
   * Binds the optional title bar R.id.header; a layout without one leaves mHeaderView null. Every
   * activity injector calls this first, and ButterKnife falls back to it for activities without
   * annotations of their own.
   */
  public static void inject(ButterKnife.Finder finder, final BaseActivity target, Object source) {
    View view;
    view = finder.findOptionalView(source, R.id.header);
    target.mHeaderView = (HeaderView) view;
  }

  /**
   * Nulls mHeaderView.
   */
  public static void reset(BaseActivity target) {
    target.mHeaderView = null;
  }
}
