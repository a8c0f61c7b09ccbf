package com.renledex.xiangshui.common.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;

/**
 * Base for the app's fragments. mActivity is the hosting BaseActivity and mSp the same preferences
 * as BaseActivity.mSp. mIsVisible is true while the fragment is resumed and not hidden.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {

    public String TAG = getClass().getSimpleName();
    public BaseActivity mActivity;
    public SharedPreferences mSp;
    public boolean mIsVisible;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = (BaseActivity) activity;
        mSp = ((SleepaceApplication) activity.getApplication()).mSp;
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsVisible = !isHidden();
    }

    @Override
    public void onPause() {
        super.onPause();
        mIsVisible = false;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        mIsVisible = !hidden && isResumed();
    }

    @Override
    public void onClick(View v) {
    }

    public void showLoading() {
        mActivity.showLoading();
    }

    public void showLoading(int resId) {
        mActivity.showLoading(resId);
    }

    public void hideLoading() {
        mActivity.hideLoading();
    }

    protected void startActivity(Class<?> cls) {
        startActivity4I(new Intent(mActivity, cls));
    }

    /**
     * Marks the intent with this fragment's TAG as "extra_from" unless it has one, then starts it
     * the way BaseActivity.startActivity4I does.
     */
    public void startActivity4I(Intent intent) {
        if (TextUtils.isEmpty(intent.getStringExtra("extra_from"))) {
            intent.putExtra("extra_from", TAG);
        }
        mActivity.startActivity4I(intent);
    }

    protected void startActivity4Result(Class<?> cls, int requestCode) {
        startActivity4Result(new Intent(mActivity, cls), requestCode);
    }

    /**
     * The result comes back to this fragment's onActivityResult.
     */
    public void startActivity4Result(Intent intent, int requestCode) {
        intent.putExtra("extra_from", TAG);
        startActivityForResult(intent, requestCode);
    }

    public void startActivityWithBundle(Class<? extends BaseActivity> clazz, Bundle bundle) {
        Intent in = new Intent(mActivity, clazz);
        if (bundle != null) {
            in.putExtras(bundle);
        }
        startActivity4I(in);
    }
}
