/*
 * Binds the four list and empty-state views of the timer screen to fields of
 * AromaLightTimingOpenActivity, after the base activity's injector has bound its own views. reset
 * clears the same fields again.
 */
package com.renledex.xiangshui.control.activity;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class AromaLightTimingOpenActivity$$ViewInjector {
    /**
     * Base views are bound first, then each own view. findRequiredView takes a description string
     * that names the field if its id is absent from the layout.
     */
    public static void inject(ButterKnife.Finder finder, AromaLightTimingOpenActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);

        View view;
        view = finder.findRequiredView(source, R.id.aroma_timing_list, "field 'mAromaTimingList'");
        target.mAromaTimingList = (SwipeMenuListView) view;
        view = finder.findRequiredView(source, R.id.no_net_pic, "field 'mNoNetPic'");
        target.mNoNetPic = (ImageView) view;
        view = finder.findRequiredView(source, R.id.no_net_tv, "field 'mNoNetTv'");
        target.mNoNetTv = (TextView) view;
        view = finder.findRequiredView(source, R.id.no_aroma_timing, "field 'mNoAromaTiming'");
        target.mNoAromaTiming = (RelativeLayout) view;
    }

    /**
     * Clears the base fields first, then nulls the four view fields so the destroyed activity no
     * longer holds them.
     */
    public static void reset(AromaLightTimingOpenActivity target) {
        BaseActivity$$ViewInjector.reset(target);

        target.mAromaTimingList = null;
        target.mNoNetPic = null;
        target.mNoNetTv = null;
        target.mNoAromaTiming = null;
    }
}
