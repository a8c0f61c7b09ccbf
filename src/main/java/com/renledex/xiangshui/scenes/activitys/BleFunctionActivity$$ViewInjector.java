/*
 * Binds the view fields of BleFunctionActivity to views found by id, and clears them again. inject
 * first lets the base activity's injector bind its own fields. It then looks up each required view
 * in source and casts it to the field's type. reset undoes the base binding and then sets the same
 * seven fields to null.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;
import com.renledex.xiangshui.common.views.SlipButton;

/**
 * BleFunctionActivity的ButterKnife注解注入处理
 */
public class BleFunctionActivity$$ViewInjector {
	/**
	 * source is the object searched for views, and finder decides how that search is done.
	 */
	public static void inject(ButterKnife.Finder finder, final BleFunctionActivity target, Object source) {
		BaseActivity$$ViewInjector.inject(finder, target, source);

		View view;
		// findRequiredView fails if the id is absent, and the quoted description names the field
		// in that failure. The cast fails if the layout uses a different view type for that id.
		view = finder.findRequiredView(source, R.id.sb_ble_open_close, "field 'mSbBleOpenOrClose'");
		target.mSbBleOpenOrClose = (SlipButton) view;
		view = finder.findRequiredView(source, R.id.tv_audio_explain, "field 'mTvBleAudioExplain'");
		target.mTvBleAudioExplain = (TextView) view;
		view = finder.findRequiredView(source, R.id.iv_pic, "field 'ivPic'");
		target.ivPic = (SelectableRoundedImageView) view;
		view = finder.findRequiredView(source, R.id.sb_ble_pin, "field 'mSbBlePin'");
		target.mSbBlePin = (SlipButton) view;
		view = finder.findRequiredView(source, R.id.tv_pin_explain, "field 'mTvBlePinExplain'");
		target.mTvBlePinExplain = (TextView) view;
		view = finder.findRequiredView(source, R.id.ll_ble_pin, "field 'mLayoutBlePin'");
		target.mLayoutBlePin = (LinearLayout) view;
		view = finder.findRequiredView(source, R.id.rl_ble_audio, "field 'mRelayoutBleAudio'");
		target.mRelayoutBleAudio = (RelativeLayout) view;
	}

	/**
	 * Must list the same fields as inject, so no view reference outlives the layout.
	 */
	public static void reset(BleFunctionActivity target) {
		BaseActivity$$ViewInjector.reset(target);

		target.mSbBleOpenOrClose = null;
		target.mTvBleAudioExplain = null;
		target.ivPic = null;
		target.mSbBlePin = null;
		target.mTvBlePinExplain = null;
		target.mLayoutBlePin = null;
		target.mRelayoutBleAudio = null;
	}
}
