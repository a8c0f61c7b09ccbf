/*
 * Shows a bottom sheet with a grid of four share targets and shares the title and icon passed in
 * the launch intent to the one the user taps. The tap builds a ShareAction for the chosen
 * SHARE_MEDIA and hands it to the share SDK, which reports back through umShareListener. Success,
 * error and cancel each return the outcome and platform as the activity result and close the
 * screen; only success also logs a statistics event, using the time captured in onResume. finish
 * is overridden so every close, including taps on the dismiss or outside areas, first plays a
 * slide-out animation on the content. onActivityResult forwards results to UMShareAPI so the SDK
 * can complete shares that round-trip through another app.
 */
package com.renledex.xiangshui.common.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.StringUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.Date;

/**
 * 分享Dialog
 */
public class ShareActivity extends BaseActivity implements
		AdapterView.OnItemClickListener {

	/**
	 * Callers set the title, URL, icon URL and article id; the result intent carries EXTRA_RESULT
	 * (boolean) and EXTRA_PLATFORM.
	 */
	public static final String EXTRA_TITLE = "extra_title";
	public static final String EXTRA_URL = "extra_url";
	public static final String EXTRA_ICON_URL = "extra_icon_url";
	public static final String EXTRA_RESULT = "extra_result";
	public static final String EXTRA_PLATFORM = "extra_platform";
	public static final String EXTRA_ARTICLE_ID = "extra_article_id";
	/**
	 * Statistics code for the shared platform, 0 to 3 in grid order, set in
	 * statisticsShareArticle.
	 */
	private int shareType;

	@InjectView(R.id.dialog_share_gd)
	GridView mGdShares;

	@InjectView(R.id.dialog_share_ll_content)
	LinearLayout mLlContent;

	private String mTitle;
	private String mUrl;
	private String mIconUrl;
	private String mArticleId;

	private Animation mBottomOut;
	private Animation mBottomIn;

	/**
	 * Parallel arrays: index i of the name and drawable arrays describes the same grid cell, and
	 * that index is the position switched on in onItemClick, so reordering one means reordering
	 * the other and the switch.
	 */
	private int[] mPlatformNameRes = { R.string.weixin_login,
			R.string.friend_cicle, R.string.qq, R.string.qzone };
	private int[] mPlatformDrawableRes = {
			R.drawable.discovery_btn_share_weixin,
			R.drawable.discovery_btn_share_weixin_friend,
			R.drawable.discovery_btn_share_qq,
			R.drawable.discovery_btn_share_qqzone };

	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			LogUtil.e(TAG, "====platfor===:" + platform
					+ "=====articleId===:" + mArticleId);
			statisticsShareArticle(platform);
			// The boolean is true only here; onError and onCancel pass false.
			setResult(platform, true);
		}

		@Override
		public void onStart(SHARE_MEDIA platform) {

		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			setResult(platform, false);
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			setResult(platform, false);
		}
	};

	@Override
	public void init(Bundle savedInstanceState) {
		setContentView(R.layout.activity_common_share);
		ButterKnife.inject(this);
		mGdShares.setAdapter(new PlatFormAdapter());
		mGdShares.setOnItemClickListener(this);

		// Any extra may be absent; the TextUtils.isEmpty checks in onItemClick skip the missing
		// ones.
		mTitle = getIntent().getStringExtra(EXTRA_TITLE);
		mUrl = getIntent().getStringExtra(EXTRA_URL);
		mIconUrl = getIntent().getStringExtra(EXTRA_ICON_URL);
		mArticleId = getIntent().getStringExtra(EXTRA_ARTICLE_ID);
		LogUtil.e(TAG, "=====mArticleId===:" + mArticleId);
	}

	@OnClick({ R.id.dialog_share_ll_dismiss, R.id.dialog_share_ll_outside })
	@Override
	public void onClick(View v) {
		// Goes through the overridden finish, so the sheet slides out before closing.
		finish();
	}

	/**
	 * Refreshed on every resume, so the statistics record the time the screen was last shown,
	 * formatted by StringUtil.DATE_FORMAT.
	 */
	private String tempStartTime;
	private long tempCurrentMillis;

	@Override
	protected void onResume() {
		super.onResume();
		tempStartTime = StringUtil.DATE_FORMAT.format(new Date());
		tempCurrentMillis = System.currentTimeMillis();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Loaded once and reused; the 200 ms set here replaces the duration from the resource.
		if (null == mBottomIn) {
			mBottomIn = AnimationUtils.loadAnimation(mContext,
					R.anim.push_bottom_in);
			mBottomIn.setDuration(200);
		}
		mLlContent.startAnimation(mBottomIn);
	}

	@Override
	public void finish() {

		// The real finish waits until the slide-out ends, and the view work is posted to the UI
		// thread whichever thread calls finish.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (null == mBottomOut) {
					mBottomOut = AnimationUtils.loadAnimation(mContext,
							R.anim.push_bottom_out);
					mBottomOut.setDuration(200);
				}

				// The listener is replaced on the cached animation each call, so only the latest
				// one finishes the activity.
				mBottomOut.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Calling the outer finish here instead would re-enter this override and
						// start the animation again.
						ShareActivity.super.finish();
					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}
				});
				mLlContent.startAnimation(mBottomOut);
			}
		});
	}

	/**
	 * getItem returns a string resource id, not text.
	 */
	class PlatFormAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mPlatformNameRes.length;
		}

		@Override
		public Object getItem(int position) {
			return mPlatformNameRes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new TextView each call without reusing convertView; the icon sits above the
			// centred label.
			TextView tv = new TextView(mContext);
			tv.setText(mPlatformNameRes[position]);
			tv.setCompoundDrawablesWithIntrinsicBounds(0,
					mPlatformDrawableRes[position], 0, 0);
			tv.setGravity(Gravity.CENTER);
			return tv;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// WEIXIN is the fallback for any position the switch does not match.
		SHARE_MEDIA platform = SHARE_MEDIA.WEIXIN;
		ShareAction shareAction = new ShareAction(this);
		switch (position) {
		case 0:
			platform = SHARE_MEDIA.WEIXIN;
			// Only the two WEIXIN entries get a subject; every platform gets the title as text
			// below.
			if (!TextUtils.isEmpty(mTitle)) {
				shareAction.withSubject(mTitle);
			}
			break;
		case 1:
			platform = SHARE_MEDIA.WEIXIN_CIRCLE;
			if (!TextUtils.isEmpty(mTitle)) {
				shareAction.withSubject(mTitle);
			}
			break;
		case 2:
			platform = SHARE_MEDIA.QQ;
			break;
		case 3:
			platform = SHARE_MEDIA.QZONE;
			break;
		case 4:
			platform = SHARE_MEDIA.SINA;
			break;
		}
		if (!TextUtils.isEmpty(mTitle)) {
			shareAction.withText(mTitle);
		}
		if (!TextUtils.isEmpty(mIconUrl)) {
			UMImage image = new UMImage(mContext, mIconUrl);
			shareAction.withMedia(image);
		}
		if (!TextUtils.isEmpty(mUrl)) {
		}
		// The share completes asynchronously; its outcome arrives through umShareListener.
		shareAction.setPlatform(platform).setCallback(umShareListener).share();
	}

	/**
	 * 分享地址统计
	 */
	private void statisticsShareArticle(SHARE_MEDIA platform) {
		LogUtil.e(TAG, "====platfor2===:" + platform
				+ "=====articleId===:" + mArticleId);
        // Maps the platform back to its grid position, e.g. QZONE gives 3.
        if(platform.equals(SHARE_MEDIA.WEIXIN)){
			shareType =0;
		} else if (platform.equals(SHARE_MEDIA.WEIXIN_CIRCLE)) {
			shareType = 1;
		} else if (platform.equals(SHARE_MEDIA.QQ)) {
			shareType = 2;
		} else if (platform.equals(SHARE_MEDIA.QZONE)) {
			shareType = 3;
		}
		StatisticsLog.statisticsShareAction(4,
				StatisticsLog.getUserId(), -1,1,tempStartTime, mArticleId, shareType);
	}

	/**
	 * Overloads Activity.setResult: the result code is always RESULT_OK, with success or failure
	 * only in EXTRA_RESULT; the SHARE_MEDIA enum is stored as a Serializable extra.
	 */
	private void setResult(SHARE_MEDIA media, boolean result) {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_RESULT, result);
		intent.putExtra(EXTRA_PLATFORM, media);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding, the SDK does not receive results from platform apps it
		// launched.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}
}
