package com.renledex.xiangshui.mine.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

/**
 * 通用对话框：用给定的布局，宽度是屏幕宽度乘以 widthRatio。
 * The layout is inflated when the dialog is first shown, and the Method set through setMethod
 * then fills its views; a Method set after that runs at once.
 */
public class CommonDialog extends Dialog {

    private int mLayout;
    private float mWidthRatio;
    private Method mMethod;
    private View mView;

    public CommonDialog(Context context, int theme, int layout, float widthRatio) {
        super(context, theme);
        mLayout = layout;
        mWidthRatio = widthRatio;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mView = LayoutInflater.from(getContext()).inflate(mLayout, null);
        setContentView(mView);
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * mWidthRatio);
        getWindow().setAttributes(lp);
        if (mMethod != null) {
            mMethod.setView(this, mView);
        }
    }

    public void setMethod(Method method) {
        mMethod = method;
        if (mView != null) {
            method.setView(this, mView);
        }
    }

    public interface Method {
        void setView(CommonDialog dialog, View view);
    }
}
