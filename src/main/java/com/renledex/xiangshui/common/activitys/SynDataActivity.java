/*
 * Downloads a user's history data while showing a circular progress ring, then moves on to the
 * next screen. The user comes from EXTRA_USER, or from GlobalInfo.user when that extra is absent.
 * HistoryDataServer reports through progressHandler: what 0 carries items done in arg1 and the
 * total in arg2, and what 100 signals an error. At completion downOver opens FriendReportActivity
 * when the caller was FriendCenterActivity or WebViewActivity, otherwise MainActivity, and
 * finishes. mNext holds the Back key until the download ends or fails; retry resets the view and
 * starts again.
 */
package com.renledex.xiangshui.common.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.mine.activitys.FriendCenterActivity;
import com.renledex.xiangshui.reports.activitys.FriendReportActivity;
import com.renledex.xiangshui.scenes.view.CircleProgressView;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.RemarkUtil;

/**
 * 同步数据界面
 */
public class SynDataActivity extends BaseNetActivity {

	@InjectView(R.id.activity_syn_data)
	RelativeLayout activitySynData;
	@InjectView(R.id.syn_data_iv_error)
	ImageView synDataIvError;
	@InjectView(R.id.syn_data_tv_error)
	TextView synDataTvError;
	@InjectView(R.id.syn_data_tips)
	TextView synDataTips;
	@InjectView(R.id.syn_data_circle)
	CircleProgressView synDataCircle;
	@InjectView(R.id.web_net_no_use)
	RelativeLayout synDataFaile;
	@InjectView(R.id.syn_data_success)
	RelativeLayout synDataSuccess;

	private TextView mTvCancel;

	public static final String EXTRA_USER = "extra_user";
	public static final String EXTRA_DOWNLOAD_COUNT = "extra_download_count";
	/**
	 * 下载进度
	 */
	public static final int MSG_WHAT_DOWNLOAING = 0;
	/**
	 * 下载发生错误
	 */
	public static final int MSG_WHAT_DOWN_ERR = 100;
	/**
	 * 未下载到数据
	 */
	public static final int MSG_ARGS_NO_DATA = 65535;

	/**
	 * Values for isFromFirend; downOver's switch handles only NoFriend.
	 */
	public static final byte NoFriend = 0;
	public static final byte isFriendDay = 2;

	public static String LabelGoWhere = "LabelGoWhere";
	/**
	 * Set true on completion or error, reset to false on retry.
	 */
	public boolean mNext = false; // 判断是否下载完成, 主要当前Activity设置了禁止返回
	private User mUser;
	private int mUserID;
	private int mAllDataCount;
	private byte isFromFirend = NoFriend;

	/**
	 * 结果码-下载完毕
	 */
	private static final int RESULT_CODE_DOWNLOAD_OVER = 100;

	/**
	 * Cleared only by the cancel button, so a later downOver skips opening FriendReportActivity.
	 */
	private boolean InterruptIntent = true;

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_syn_data);
		ButterKnife.inject(this);
		// Looked up by hand rather than injected; its clicks reach onClick through the listener
		// set below.
		mTvCancel = (TextView) findViewById(R.id.tv_cancle);
		if (FriendCenterActivity.class.getSimpleName().equals(mFrom)) {
			mTvCancel.setVisibility(View.VISIBLE);
		}
		mTvCancel.setOnClickListener(this);
		mUser = (User) getIntent().getSerializableExtra(EXTRA_USER);
		// Without the extra, mUser stays null and the current global user's id is used.
		if (mUser == null) {
			mUserID = GlobalInfo.user.getUserId();
		} else {
			mUserID = mUser.getUserId();
		}
		downloadData();
	}

	private void downloadData() {
		boolean isNetWork = NetUtils.isNetWork(mContext);
		if (isNetWork) {
			beginDownUserHistory();
		} else {
			// Offline from the friend center goes straight to downOver, so the report opens
			// without a fresh download.
			if (FriendCenterActivity.class.getSimpleName().equals(mFrom)) {
				downOver();
			} else {
				synDataFaile.setVisibility(View.VISIBLE);
				synDataSuccess.setVisibility(View.GONE);
				mTvCancel.setVisibility(View.GONE);
			}
		}
	}

	@OnClick({ R.id.syn_data_bt_retry, R.id.syn_data_next })
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.syn_data_bt_retry:
			updateUI(false);
			mNext = false;
			downloadData();
			break;
		case R.id.tv_cancle:
			InterruptIntent = false;
			finish();
			break;
		case R.id.syn_data_next:
			if (!FriendCenterActivity.class.getSimpleName().equals(mFrom) && !WebViewActivity.class.getSimpleName().equals(mFrom)) {
				// Callers from the friend center or web view are left to resume their own screen
				// when this finishes.
				startActivity4I(mainIntent());
			}
			finish();
			break;
		}
	}

	@Override
	public void onHttpCallback(int action, BaseBean response) {
	}

	private void beginDownUserHistory() {
		HistoryDataServer hs = new HistoryDataServer();
		// Only the history download feeds progressHandler; the remark download is not tracked by
		// the ring.
		hs.downHistoryWithThread(progressHandler, mUserID);
        RemarkUtil remarkUtil = new RemarkUtil();
        remarkUtil.down(mUserID);
	}

	private Handler progressHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_WHAT_DOWNLOAING:
				int progress;
				if (msg.arg2 != 0) {
					// E.g. arg1=3, arg2=200 gives 1, raised to 5 so the ring visibly moves; arg2=0
					// means nothing to fetch and counts as 100.
					progress = msg.arg1 * 100 / msg.arg2;
					if (progress < 5) {
						progress = 5;
					}
				} else {
					progress = 100;
				}

				updateProgress(progress);

				// E.g. arg1=199, arg2=200 gives 99, so this is not yet done; arg1=200 finishes.
				if (msg.arg1 == msg.arg2 || progress == 100) {
					downOver();
					mNext = true;
				}
				mAllDataCount = msg.arg2;
				break;
			case MSG_WHAT_DOWN_ERR:
				// The failure view offers retry, and mNext lets Back leave.
				updateUI(true);
				mNext = true;
				break;
			default:
				break;
			}
		};
	};

	/**
	 * 更新进度条进度
	 *
	 * @param progress
	 */
	private void updateProgress(int progress) {
		// Clamps to 100 in case arg1 exceeds arg2.
		progress = (progress > 100) ? 100 : progress;
		synDataCircle.setProgress(progress);
	}

	/** The main screen, with the push extras that Splash or Login handed on. */
	private Intent mainIntent() {
		Intent in = new Intent(this, MainActivity.class);
		in.putExtra("extra_type", getIntent().getStringExtra("extra_type"));
		in.putExtra("extra_page", getIntent().getStringExtra("extra_page"));
		return in;
	}

	/**
	 * 数据下载完成,
	 */
	private void downOver() {
		// These two callers get the friend report for the user; the rest go to the main screen
		// with the push extras.
		if (FriendCenterActivity.class.getSimpleName().equals(mFrom) || WebViewActivity.class.getSimpleName().equals(mFrom)) {
			if (InterruptIntent) {
				Bundle bundle = new Bundle();
				bundle.putSerializable(EXTRA_USER, mUser);
				startActivityWithBundle(FriendReportActivity.class, bundle);
			}
		} else {
			switch (isFromFirend) {
			case NoFriend:
				startActivity(mainIntent());
				break;
			}
		}
		// Runs on every path, so this screen never stays behind the next one.
		finish();
	}

	/**
	 * true shows the failure view; false restores the progress view with the ring at 0 for a
	 * retry.
	 */
	private void updateUI(boolean isErr) {
		if (isErr) {
			synDataFaile.setVisibility(View.VISIBLE);
			synDataSuccess.setVisibility(View.GONE);
			mTvCancel.setVisibility(View.GONE);
		} else {
			synDataFaile.setVisibility(View.GONE);
			synDataSuccess.setVisibility(View.VISIBLE);
			synDataCircle.setProgress(0);
			if (FriendCenterActivity.class.getSimpleName().equals(mFrom)) {
				mTvCancel.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key code 4 is Back; it is swallowed while the sync runs so it cannot be left by Back.
		return keyCode == 4 && !mNext ? true : super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
