package com.renledex.xiangshui.common.activitys;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

public class ShareActivity$$ViewInjector {
  /**
   * Binds the platform grid and the content panel. The dismiss bar and the area outside the panel
   * have no field; they only forward to target.onClick.
   */
  public static void inject(ButterKnife.Finder finder, final ShareActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.dialog_share_gd, "field 'mGdShares'");
    target.mGdShares = (GridView) view;
    view = finder.findRequiredView(source, R.id.dialog_share_ll_content, "field 'mLlContent'");
    target.mLlContent = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.dialog_share_ll_dismiss, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.dialog_share_ll_outside, "method 'onClick'");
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
  public static void reset(ShareActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.mGdShares = null;
    target.mLlContent = null;
  }
}
