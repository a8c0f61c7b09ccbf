/*
 * Builds in code a title-less dialog whose vertical layout holds the tips text above a single
 * button labelled btn.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 权限说明对话框：一段提示和一个按钮。按钮先关闭对话框，再交给调用者的监听。
 */
public class PermissionDialog extends Dialog {

    public PermissionDialog(Context context, String tips, String btn, final View.OnClickListener listener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20dp in pixels, truncated.
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView tvTips = new TextView(context);
        tvTips.setText(tips);
        root.addView(tvTips);
        Button button = new Button(context);
        button.setText(btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first lets the listener show another dialog or screen without this
                // one still on top, and listener may be null. Back still cancels the dialog,
                // because cancelable is left at its default; in that case the listener is not
                // called.
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
        root.addView(button);
        setContentView(root);
    }
}
