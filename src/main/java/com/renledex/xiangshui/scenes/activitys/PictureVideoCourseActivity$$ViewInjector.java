/*
 * Wires the picture and video course screen's views into PictureVideoCourseActivity fields and
 * clears them again. inject first runs the BaseActivity bindings, then looks up each id under
 * source and casts it to the field's widget type. reset undoes both in the same order, base first.
 * When a field is added or removed, both methods must change together.
 */
package com.renledex.xiangshui.scenes.activitys;

import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class PictureVideoCourseActivity$$ViewInjector {
  /**
   * Binds the picture/video course page: title bar, play icon, web content and the empty-data view.
   */
  public static void inject(ButterKnife.Finder finder, final PictureVideoCourseActivity target, Object source) {
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    // findRequiredView fails when the id is missing from source. The quoted text names the field
    // in that failure, so it should match the field being filled.
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mImageViewBack'");
    target.mImageViewBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_title, "field 'mTvTitle'");
    target.mTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.iv_play_music, "field 'mImageViewPlayIcon'");
    target.mImageViewPlayIcon = (ImageView) view;
    view = finder.findRequiredView(source, R.id.web_picture_video, "field 'mWebView'");
    target.mWebView = (WebView) view;
    view = finder.findRequiredView(source, R.id.rl_empty_data, "field 'relativeLayoutEmptyData'");
    target.relativeLayoutEmptyData = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.bt_retry, "field 'mBtnRetry'");
    target.mBtnRetry = (Button) view;
    view = finder.findRequiredView(source, R.id.iv_music_loading, "field 'mIvMusicLoading'");
    target.mIvMusicLoading = (ImageView) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(PictureVideoCourseActivity target) {
    BaseActivity$$ViewInjector.reset(target);
    // Nulling each field drops this screen's references to the views once reset runs.
    target.mImageViewBack = null;
    target.mTvTitle = null;
    target.mImageViewPlayIcon = null;
    target.mWebView = null;
    target.relativeLayoutEmptyData = null;
    target.mBtnRetry = null;
    target.mIvMusicLoading = null;
  }
}
