/*
 * Builds in code a title-less dialog from GlobalInfo's version data: a bold title chosen by type,
 * a message made from the new version name and update notes, and a row of Close, Ignore and
 * Upgrade buttons. All three buttons share onClick, which dismisses the dialog and then calls one
 * OperationListener method. Cancelling goes through the cancel listener to onClose. The listener
 * is read when an event happens, so it may be set after construction.
 */
package com.renledex.xiangshui.common.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.VersionInfo;
import com.renledex.xiangshui.utils.GlobalInfo;

/**
 * 新版本提示：type 为 -1 时是 App 本身，否则是该类型设备的固件。
 * Upgrade and ignore each close the dialog and report once; Back or the close button reports
 * onClose.
 */
public class UpgradeDialog extends Dialog implements View.OnClickListener {

    private OperationListener mListener;
    private Button mBtnUpgrade;
    private Button mBtnIgnor;
    private Button mBtnClose;

    public UpgradeDialog(Context context, short type) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // When info is null the message stays empty.
        VersionInfo info = type == -1 ? GlobalInfo.appVerInfo : GlobalInfo.getDeviceVersion(type);
        int pad = (int) (20 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        TextView tvTitle = new TextView(context);
        tvTitle.setText(type == -1 ? R.string.have_new_update : R.string.dev_has_new_version);
        tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
        root.addView(tvTitle);
        TextView tvMsg = new TextView(context);
        StringBuilder sb = new StringBuilder();
        if (info != null) {
            if (!TextUtils.isEmpty(info.newVerName)) {
                sb.append(context.getString(R.string.update_to, info.newVerName));
            }
            if (!TextUtils.isEmpty(info.updateInfo)) {
                sb.append("\n").append(info.updateInfo);
            }
        }
        // trim drops the leading newline when there is no version name. With an empty name and
        // notes "Fixes", "\nFixes" becomes "Fixes".
        tvMsg.setText(sb.toString().trim());
        tvMsg.setPadding(0, pad / 2, 0, pad / 2);
        root.addView(tvMsg);
        LinearLayout buttons = new LinearLayout(context);
        // Buttons appear left to right in call order, each with weight 1, so they share the width
        // equally.
        mBtnClose = addButton(buttons, R.string.uikit_close);
        mBtnIgnor = addButton(buttons, R.string.uikit_ignore);
        mBtnUpgrade = addButton(buttons, R.string.uikit_upgrade);
        root.addView(buttons);
        setContentView(root);
        // Outside touches are ignored, but Back still cancels, since cancelable is left at its
        // default.
        setCanceledOnTouchOutside(false);
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onClose();
                }
            }
        });
    }

    private Button addButton(LinearLayout parent, int text) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(this);
        parent.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    public void setOperationListener(OperationListener listener) {
        mListener = listener;
    }

    @Override
    public void onClick(View v) {
        // dismiss does not fire the cancel listener, so a tap reports exactly one callback.
        dismiss();
        if (mListener == null) {
            return;
        }
        if (v == mBtnUpgrade) {
            mListener.onUpgrade();
        } else if (v == mBtnIgnor) {
            mListener.onIgnor();
        } else {
            mListener.onClose();
        }
    }

    public interface OperationListener {
        void onUpgrade();

        void onIgnor();

        void onClose();
    }
}
