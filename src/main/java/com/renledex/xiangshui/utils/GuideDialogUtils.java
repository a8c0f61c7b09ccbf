/*
 * Builds a first-use guide entirely in code. A full-screen translucent dialog holds a vertical,
 * centred LinearLayout on a dark see-through background (alpha 0xB3 = 179 of 255), with the guide
 * image above the text. Clicking the root dismisses the dialog. The activity is passed in once to
 * the constructor, and each showDialog call builds and shows a new dialog.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 首次使用的引导：半透明全屏，一张引导图和一段说明，点任意处关闭。
 * x and y move the picture from the centre of the screen (pixels).
 */
public class GuideDialogUtils {

    private Activity mActivity;

    public GuideDialogUtils(Activity activity) {
        mActivity = activity;
    }

    /**
     * Shows nothing when the host fragment is no longer attached. n is not used.
     */
    public void showDialog(Fragment host, int x, int y, String text, int drawable, int n) {
        // A dialog cannot be shown for a finishing or destroyed activity, and a detached fragment
        // has no screen to guide, so nothing is built in those cases.
        if (host == null || !host.isAdded() || !ActivityUtil.isActivityAlive(mActivity)) {
            return;
        }
        final Dialog dialog = new Dialog(mActivity, android.R.style.Theme_Translucent_NoTitleBar);
        LinearLayout root = new LinearLayout(mActivity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setBackgroundColor(0xB3000000);
        ImageView iv = new ImageView(mActivity);
        iv.setImageResource(drawable);
        // Translation moves only where the view is drawn, not where it is laid out. The image is
        // laid out centred and then shifted. The text gets the same y so it stays below the image,
        // but it keeps its x.
        iv.setTranslationX(x);
        iv.setTranslationY(y);
        root.addView(iv);
        TextView tv = new TextView(mActivity);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setGravity(Gravity.CENTER);
        tv.setTranslationY(y);
        // This is 20 dp converted to pixels; at density 3 it gives 60 px on each side.
        int pad = (int) (20 * mActivity.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, pad, pad, pad);
        root.addView(tv);
        // ImageView and TextView are not clickable by default, so touches on the image or text
        // also reach this listener.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        // A transparent window background means only the root's dark colour shows. setLayout is
        // called after setContentView so the window fills the screen.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialog.show();
    }
}
