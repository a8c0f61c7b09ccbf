/*
 * Binds the pairing guide's views and click handlers for ButterKnife, first running the base
 * activity's injector so inherited views are bound too. inject stores the picture and tips views
 * in the target's fields and sends taps on the next button and the "paired" text to the target's
 * single onClick, which tells them apart by view id. reset clears the two view fields after
 * resetting the base fields.
 */
package com.renledex.xiangshui.devices.activitys;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class BluetoothPairingGuideActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final BluetoothPairingGuideActivity target, Object source) {
        BaseActivity$$ViewInjector.inject(finder, target, source);
        View view;

        view = finder.findRequiredView(source, R.id.iv_pic, "field 'ivPic'");
        target.ivPic = (ImageView) view;
        view = finder.findRequiredView(source, R.id.tv_tips, "field 'tvTips'");
        target.tvTips = (TextView) view;
        // The string names this binding in the error ButterKnife raises when the id is absent from
        // the layout.
        view = finder.findRequiredView(source, R.id.btn_next, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.tv_paired, "method 'onClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onClick(p0);
                    }
                });
    }

    public static void reset(BluetoothPairingGuideActivity target) {
        BaseActivity$$ViewInjector.reset(target);
        target.ivPic = null;
        target.tvTips = null;
    }
}
