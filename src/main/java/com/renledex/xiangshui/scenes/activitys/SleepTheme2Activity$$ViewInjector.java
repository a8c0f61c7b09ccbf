package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.Button;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.mine.views.pull2refressview.PullToRefreshListView;

public class SleepTheme2Activity$$ViewInjector {
  /**
   * Binds the album list and the retry button; the activity sets the button's listener.
   */
  public static void inject(ButterKnife.Finder finder, final SleepTheme2Activity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.sleep_theme_lv, "field 'themeList'");
    target.themeList = (PullToRefreshListView) view;
    view = finder.findRequiredView(source, R.id.album_detail_bt_retry, "field 'btRefresh'");
    target.btRefresh = (Button) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(SleepTheme2Activity target) {
    BaseActivity$$ViewInjector.reset(target);
    target.themeList = null;
    target.btRefresh = null;
  }
}
