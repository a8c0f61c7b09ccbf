/*
 * Binds the views of the SleepAromaLightFragment layout to that fragment's fields and sends their
 * clicks to its one onClick method. inject looks up each id through the ButterKnife.Finder, casts
 * the view to the field's type and stores it. For views that are clickable, it attaches a listener
 * that passes the clicked view to target.onClick, so that method has to tell the views apart by
 * id. reset later nulls every field that inject filled.
 */
package com.renledex.xiangshui.control.fragment.aroma;

import android.view.View;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;

/**
 * Has only static methods and keeps no state of its own; every result is written into the target's
 * fields.
 */
public class SleepAromaLightFragment$$ViewInjector {
  /**
   * findRequiredView throws when an id is missing from source, and puts the quoted description
   * into the message, so a missing view names its field. That makes inject fail fast instead of
   * leaving a null field.
   */
  public static void inject(ButterKnife.Finder finder, final SleepAromaLightFragment target, Object source) {
    // The same local is reused for every lookup, so each cast and listener applies only to the
    // view fetched just before it.
    View view;
    // The nine SmallCircleView swatches are bound first, in a row, and each gets the same click
    // forwarder.
    view = finder.findRequiredView(source, R.id.scv_white, "field 'mScvWhite' and method 'onClick'");
    // The cast throws ClassCastException if the view with this id in the layout is of another
    // type, so the field type and the layout have to agree.
    target.mScvWhite = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    // target is final so that the anonymous listener can capture it. Every swatch click therefore
    // arrives at the same target.onClick, and only the view id tells them apart.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_cold_white, "field 'mScvColdWhite' and method 'onClick'");
    target.mScvColdWhite = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_red, "field 'mScvRed' and method 'onClick'");
    target.mScvRed = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_orange, "field 'mScvOrange' and method 'onClick'");
    target.mScvOrange = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_yellow, "field 'mScvYellow' and method 'onClick'");
    target.mScvYellow = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_green, "field 'mScvGreen' and method 'onClick'");
    target.mScvGreen = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_water_blue, "field 'mScvWaterBlue' and method 'onClick'");
    target.mScvWaterBlue = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_blue, "field 'mScvBlue' and method 'onClick'");
    target.mScvBlue = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.scv_purple, "field 'mScvPurple' and method 'onClick'");
    target.mScvPurple = (com.renledex.xiangshui.control.view.SmallCircleView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // mIvColorful is an ImageView rather than a SmallCircleView, but its clicks still go through
    // the shared onClick.
    view = finder.findRequiredView(source, R.id.iv_colorful, "field 'mIvColorful' and method 'onClick'");
    target.mIvColorful = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The field mLightSwitch is bound from the id light_iv_pic, so renaming either one means
    // changing this lookup too.
    view = finder.findRequiredView(source, R.id.light_iv_pic, "field 'mLightSwitch' and method 'onClick'");
    target.mLightSwitch = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // These three images get no listener. Taps on the speed rows reach onClick only through
    // mRlFast, mRlMid and mRlSlow, which are bound further down.
    view = finder.findRequiredView(source, R.id.iv_music_loading_fast, "field 'mIvLoadingFast'");
    target.mIvLoadingFast = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_music_loading_middle, "field 'mIvLoadingMiddle'");
    target.mIvLoadingMiddle = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_music_loading_slow, "field 'mIvLoadingSlow'");
    target.mIvLoadingSlow = (android.widget.ImageView) view;
    // mAromaSwitch comes from aroma_iv_pic, which mirrors the light_iv_pic pairing used for
    // mLightSwitch.
    view = finder.findRequiredView(source, R.id.aroma_iv_pic, "field 'mAromaSwitch' and method 'onClick'");
    target.mAromaSwitch = (android.widget.ImageView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // This card and the next two are clickable CardViews whose taps all reach the same onClick.
    view = finder.findRequiredView(source, R.id.aroma_set_time, "field 'mAromaOpenSet' and method 'onClick'");
    target.mAromaOpenSet = (android.support.v7.widget.CardView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.center_key_set, "field 'mCenterKeySet' and method 'onClick'");
    target.mCenterKeySet = (android.support.v7.widget.CardView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // mConnectAid is bound from the id connect_aroma_light, not from an id spelled like the field.
    view = finder.findRequiredView(source, R.id.connect_aroma_light, "field 'mConnectAid' and method 'onClick'");
    target.mConnectAid = (android.support.v7.widget.CardView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // These cards get no listener, so tapping them never reaches onClick through this binding.
    view = finder.findRequiredView(source, R.id.aroma_cv_light, "field 'mAromaLight'");
    target.mAromaLight = (android.support.v7.widget.CardView) view;
    view = finder.findRequiredView(source, R.id.aroma_cv_aroma, "field 'mAromaSpped'");
    target.mAromaSpped = (android.support.v7.widget.CardView) view;
    // The volume and brightness icons are plain lookups with no listeners.
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_volume, "field 'ivVolume'");
    target.ivVolume = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.sa_control_lightness_iv_brightness, "field 'ivBrightness'");
    target.ivBrightness = (android.widget.ImageView) view;
    // No listener is set on the SeekBar here, so changes to its progress do not pass through
    // onClick.
    view = finder.findRequiredView(source, R.id.sa_control_lightness_sb_brightness_progress, "field 'mSb'");
    target.mSb = (android.widget.SeekBar) view;
    // mUniteControl is the only Button in the binding, and its clicks are forwarded like the
    // others.
    view = finder.findRequiredView(source, R.id.bt_unite_control, "field 'mUniteControl' and method 'onClick'");
    target.mUniteControl = (android.widget.Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // From here to the ten load images, each view is a plain container or text lookup with no
    // click handling.
    view = finder.findRequiredView(source, R.id.aroma_connect_status, "field 'mAromaStatusContainer'");
    target.mAromaStatusContainer = (android.widget.FrameLayout) view;
    view = finder.findRequiredView(source, R.id.center_key_set_tips, "field 'mCenterKeyValue'");
    target.mCenterKeyValue = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_container, "field 'mAromaSpeedContainer'");
    target.mAromaSpeedContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_light_container, "field 'mAromaLightContainer'");
    target.mAromaLightContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.light_container_top, "field 'mAromaLightTopContainer'");
    target.mAromaLightTopContainer = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.ll_aroma_bottom_container, "field 'mAromaSpeedBottomContainer'");
    target.mAromaSpeedBottomContainer = (android.widget.LinearLayout) view;
    // Ten ImageViews are bound in a row, one per swatch plus mIvLoadColor, and none of them is
    // clickable.
    view = finder.findRequiredView(source, R.id.iv_load_white, "field 'mIvLoadWhite'");
    target.mIvLoadWhite = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_cold_white, "field 'mIvLoadColdWhite'");
    target.mIvLoadColdWhite = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_red, "field 'mIvLoadRed'");
    target.mIvLoadRed = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_orange, "field 'mIvLoadOrange'");
    target.mIvLoadOrange = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_yellow, "field 'mIvLoadYellow'");
    target.mIvLoadYellow = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_green, "field 'mIvLoadGreen'");
    target.mIvLoadGreen = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_water_blue, "field 'mIvLoadWaterBlue'");
    target.mIvLoadWaterBlue = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_blue, "field 'mIvLoadBlue'");
    target.mIvLoadBlue = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_purple, "field 'mIvLoadPurple'");
    target.mIvLoadPurple = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.iv_load_color, "field 'mIvLoadColor'");
    target.mIvLoadColor = (android.widget.ImageView) view;
    // The three speed rows are clickable RelativeLayouts, so a tap anywhere in a row reaches
    // onClick with the row view, not with the image inside it.
    view = finder.findRequiredView(source, R.id.rl_music_loading_fast, "field 'mRlFast' and method 'onClick'");
    target.mRlFast = (android.widget.RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_music_loading_middle, "field 'mRlMid' and method 'onClick'");
    target.mRlMid = (android.widget.RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.rl_music_loading_slow, "field 'mRlSlow' and method 'onClick'");
    target.mRlSlow = (android.widget.RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // The images inside the speed rows are bound without listeners. Their taps bubble to the row
    // only if they are not clickable themselves.
    view = finder.findRequiredView(source, R.id.pic_music_loading_fast, "field 'mPicFast'");
    target.mPicFast = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.pic_music_loading_middle, "field 'mPicMid'");
    target.mPicMid = (android.widget.ImageView) view;
    view = finder.findRequiredView(source, R.id.pic_music_loading_slow, "field 'mPicSlow'");
    target.mPicSlow = (android.widget.ImageView) view;
    // The three speed labels are plain TextView lookups with no listeners.
    view = finder.findRequiredView(source, R.id.tv_aroma_fast, "field 'mTvFast'");
    target.mTvFast = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_middle, "field 'mTvMid'");
    target.mTvMid = (android.widget.TextView) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_slow, "field 'mTvSlow'");
    target.mTvSlow = (android.widget.TextView) view;
    // mLayout is bound from ll_onekey_open_close and has no listener.
    view = finder.findRequiredView(source, R.id.ll_onekey_open_close, "field 'mLayout'");
    target.mLayout = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.tv_aroma_speed_tips, "field 'mTvAromaTips'");
    target.mTvAromaTips = (android.widget.TextView) view;
    // The last binding is a clickable CardView forwarded to the same onClick, so it is one more id
    // that onClick has to handle.
    view = finder.findRequiredView(source, R.id.ble_sound_function, "field 'mBleSoundFunction' and method 'onClick'");
    target.mBleSoundFunction = (android.support.v7.widget.CardView) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
            android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls all 52 view fields, in the order inject bound them, so the fragment drops its references
   * to the views. The listeners stay on the view objects themselves, and any field read after this
   * is null.
   */
  public static void reset(SleepAromaLightFragment target) {
    target.mScvWhite = null;
    target.mScvColdWhite = null;
    target.mScvRed = null;
    target.mScvOrange = null;
    target.mScvYellow = null;
    target.mScvGreen = null;
    target.mScvWaterBlue = null;
    target.mScvBlue = null;
    target.mScvPurple = null;
    target.mIvColorful = null;
    target.mLightSwitch = null;
    target.mIvLoadingFast = null;
    target.mIvLoadingMiddle = null;
    target.mIvLoadingSlow = null;
    target.mAromaSwitch = null;
    target.mAromaOpenSet = null;
    target.mCenterKeySet = null;
    target.mConnectAid = null;
    target.mAromaLight = null;
    target.mAromaSpped = null;
    target.ivVolume = null;
    target.ivBrightness = null;
    target.mSb = null;
    target.mUniteControl = null;
    target.mAromaStatusContainer = null;
    target.mCenterKeyValue = null;
    target.mAromaSpeedContainer = null;
    target.mAromaLightContainer = null;
    target.mAromaLightTopContainer = null;
    target.mAromaSpeedBottomContainer = null;
    target.mIvLoadWhite = null;
    target.mIvLoadColdWhite = null;
    target.mIvLoadRed = null;
    target.mIvLoadOrange = null;
    target.mIvLoadYellow = null;
    target.mIvLoadGreen = null;
    target.mIvLoadWaterBlue = null;
    target.mIvLoadBlue = null;
    target.mIvLoadPurple = null;
    target.mIvLoadColor = null;
    target.mRlFast = null;
    target.mRlMid = null;
    target.mRlSlow = null;
    target.mPicFast = null;
    target.mPicMid = null;
    target.mPicSlow = null;
    target.mTvFast = null;
    target.mTvMid = null;
    target.mTvSlow = null;
    target.mLayout = null;
    target.mTvAromaTips = null;
    target.mBleSoundFunction = null;
  }
}
