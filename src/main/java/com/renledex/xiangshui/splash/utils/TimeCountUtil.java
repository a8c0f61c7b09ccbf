/*
 * Drives the get-code button from a CountDownTimer. Each tick disables and greys the button and
 * shows the whole seconds left. onFinish restores it. isOver tells callers whether a countdown is
 * running. onCodeResult ends the countdown early when the server refuses the request.
 */
package com.renledex.xiangshui.splash.utils;

import android.app.Activity;
import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.Toast;

import com.renledex.xiangshui.R;

/**
 * 获取验证码按钮的倒计时：计时中按钮不可点并显示剩余秒数，结束后恢复
 */
public class TimeCountUtil extends CountDownTimer {
	private Activity mActivity;
	private Button mButton;
	/**
	 * True before the first tick and after finishing, false in between. Callers read it through
	 * getIsOver.
	 */
	private boolean isOver = true;

	public TimeCountUtil(Activity activity, long millisInFuture, long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		mActivity = activity;
		mButton = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		isOver = false;
		mButton.setEnabled(false);
		mButton.setTextColor(mActivity.getResources().getColor(R.color.COLOR_9_20));
		mButton.setBackgroundResource(R.drawable.bt_unable_type);
		// Integer division drops the fraction, so 2 500 ms left shows "2s".
		mButton.setText(millisUntilFinished / 1000 + "s");
	}

	@Override
	public void onFinish() {
		isOver = true;
		mButton.setEnabled(true);
		mButton.setTextColor(mActivity.getResources().getColor(R.color.COLOR_9));
		mButton.setBackgroundResource(R.drawable.bt_bg);
		mButton.setText(mActivity.getString(R.string.register_get_code));
	}

	public boolean getIsOver() {
		return isOver;
	}

	/**
	 * 获取验证码的回复：成功时提示；失败时停止倒计时，按钮恢复可点，提示原因
	 */
	public void onCodeResult(boolean ok, String failTips) {
		if (ok) {
			Toast.makeText(mActivity, R.string.get_verification_code_success, Toast.LENGTH_SHORT).show();
		} else {
			// cancel stops pending ticks from disabling the button again. CountDownTimer.cancel
			// does not call onFinish, so it is called here by hand to restore the button.
			cancel();
			onFinish();
			mButton.setEnabled(true);
			mButton.setText(R.string.register_get_code);
			Toast.makeText(mActivity, failTips, Toast.LENGTH_SHORT).show();
		}
	}
}
