/*
 * Builds in code a title-less dialog stacking an optional icon, a bold title, a message and a
 * confirm button that dismisses it. Both Back and outside touch follow status. The shorter
 * constructor passes true and no listener.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;

/**
 * 提示对话框：图标、标题、说明和一个确定按钮。
 * status says whether a touch outside or Back may close it too. The DismissListner hears of every
 * close.
 */
public class SuccessDialog extends Dialog {

    public SuccessDialog(Context context, int icon, String title, String msg) {
        this(context, icon, title, msg, true, null);
    }

    public SuccessDialog(Context context, int icon, String title, String msg, boolean status, final DismissListner listner) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        // An icon of 0 leaves the image out.
        if (icon != 0) {
            ImageView iv = new ImageView(context);
            iv.setImageResource(icon);
            root.addView(iv);
        }
        TextView tvTitle = new TextView(context);
        tvTitle.setText(title);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        tvTitle.setGravity(Gravity.CENTER);
        tvTitle.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(tvTitle);
        TextView tvMsg = new TextView(context);
        tvMsg.setText(msg);
        tvMsg.setGravity(Gravity.CENTER);
        root.addView(tvMsg);
        Button ok = new Button(context);
        ok.setText(R.string.confirm);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going through dismiss means the dismiss listener also fires for this button.
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
        // With status false, neither Back nor an outside touch closes the dialog, leaving the
        // button as the only way out.
        setCancelable(status);
        setCanceledOnTouchOutside(status);
        // The listener is wrapped in an OnDismissListener, and a later setOnDismissListener call
        // by a caller would replace it.
        if (listner != null) {
            setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    listner.onDismiss();
                }
            });
        }
    }

    public interface DismissListner {
        void onDismiss();
    }
}
