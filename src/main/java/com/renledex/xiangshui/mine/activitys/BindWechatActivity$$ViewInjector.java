/*
 * Binds the views of BindWechatActivity: inject first binds the base screen's views, then looks up
 * each required view by id, casts it into the matching field of the target and routes clicks on
 * the unbind label to the target's onClick; reset clears the base views and sets the same five
 * fields back to null.
 */
package com.renledex.xiangshui.mine.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BindWechatActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.mine.activitys.BindWechatActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_account, "field 'tv_account'");
    target.tv_account = (TextView) view;
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_cannot_unbind, "field 'tv_cannotUnbind'");
    target.tv_cannotUnbind = (TextView) view;
    // The description names both the field and the click method, so the error for a missing view
    // identifies both uses.
    view = finder.findRequiredView(source, R.id.bind_wechat_tv_unbind, "field 'tv_unbind' and method 'onClick'");
    target.tv_unbind = (TextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    target.tv_bindType = (TextView) finder.findRequiredView(source, R.id.bind_wechat_lb_binded_account, "field 'tv_bindType'");
    view = finder.findRequiredView(source, R.id.bind_wechat_im_icon, "field 'iv_bind_icon'");
    target.iv_bind_icon = (ImageView) view;
  }

  public static void reset(com.renledex.xiangshui.mine.activitys.BindWechatActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.tv_account = null;
    target.tv_cannotUnbind = null;
    target.tv_unbind = null;
    target.tv_bindType = null;
    target.iv_bind_icon = null;
  }
}
