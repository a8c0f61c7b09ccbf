/*
 * Binds the views of ClockListActivity's layout to its fields and clears them again. inject runs
 * the BaseActivity binder first, then looks up four views by id and casts each to its field's
 * type; reset calls the base reset and nulls the same four fields.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.common.views.medicaSwipeMenuListView.MedicaSwipMenuListView;

public class ClockListActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ClockListActivity target, Object source) {
    // Base binding runs before the four lookups; findRequiredView fails on a missing id, naming
    // the quoted field in its message.
    BaseActivity$$ViewInjector.inject(finder, target, source);

    View view;
    view = finder.findRequiredView(source, R.id.clock_list_head_view, "field 'mHeadView'");
    target.mHeadView = (HeaderView) view;
    view = finder.findRequiredView(source, R.id.clock_list_lv, "field 'mList'");
    target.mList = (MedicaSwipMenuListView) view;
    view = finder.findRequiredView(source, R.id.iv_add, "field 'ivAdd'");
    target.ivAdd = (ImageView) view;
    view = finder.findRequiredView(source, R.id.no_alarm, "field 'rlNoAlarm'");
    target.rlNoAlarm = (RelativeLayout) view;
  }

  public static void reset(ClockListActivity target) {
    BaseActivity$$ViewInjector.reset(target);

    target.mHeadView = null;
    target.mList = null;
    target.ivAdd = null;
    target.rlNoAlarm = null;
  }
}
