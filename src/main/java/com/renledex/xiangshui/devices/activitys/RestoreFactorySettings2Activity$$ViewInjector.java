/*
 * Binds the next button, the picture and the warning text of the factory-reset step screen, after
 * letting the base injector bind the shared views. findRequiredView fails when the layout lacks an
 * id, and reset nulls exactly the three fields that inject sets.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class RestoreFactorySettings2Activity$$ViewInjector {
  /**
   * Binds the next button, the picture and the warning text.
   */
  public static void inject(ButterKnife.Finder finder, final RestoreFactorySettings2Activity target, Object source) {
    // The base injector runs first in both inject and reset, so the inherited view fields are
    // handled along with this screen's own fields.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // The quoted text names the field for the error that is raised when the view is missing.
    view = finder.findRequiredView(source, R.id.restore_bt_reset_next, "field 'btNext'");
    target.btNext = (Button) view;
    view = finder.findRequiredView(source, R.id.res_pic, "field 'resPic'");
    target.resPic = (ImageView) view;
    view = finder.findRequiredView(source, R.id.restore_tv_warms, "field 'restoreTvWarms'");
    target.restoreTvWarms = (TextView) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(RestoreFactorySettings2Activity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.btNext = null;
    target.resPic = null;
    target.restoreTvWarms = null;
  }
}
