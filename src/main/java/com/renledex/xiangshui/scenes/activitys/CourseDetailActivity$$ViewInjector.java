/*
 * Binds CourseDetailActivity's view fields from the inflated layout after the base activity's own
 * bindings, and reset clears both sets again. Any field added to inject has to be nulled in reset
 * as well.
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
import com.renledex.xiangshui.devices.views.ListViewInScrollview;
import com.renledex.xiangshui.scenes.view.MyScrollView;

public class CourseDetailActivity$$ViewInjector {
  /**
   * Binds the course page: title bar, web content, track list and the empty-data view.
   */
  public static void inject(ButterKnife.Finder finder, final CourseDetailActivity target, Object source) {
    // The base fields are bound first. findRequiredView throws when an id is not found, and its
    // message carries the quoted field name.
    BaseActivity$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.iv_back, "field 'mIvBack'");
    // Each cast has to match the view class in the layout, or a ClassCastException is thrown here
    // during injection.
    target.mIvBack = (ImageView) view;
    view = finder.findRequiredView(source, R.id.tv_list_title, "field 'mListTitle'");
    target.mListTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.bt_retry, "field 'mEmptyDataButton'");
    target.mEmptyDataButton = (Button) view;
    view = finder.findRequiredView(source, R.id.listView, "field 'mMusicLv'");
    target.mMusicLv = (ListViewInScrollview) view;
    view = finder.findRequiredView(source, R.id.rl_empty_data, "field 'relativeLayoutEmptyData'");
    target.relativeLayoutEmptyData = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.web_course, "field 'mWebView'");
    target.mWebView = (WebView) view;
    view = finder.findRequiredView(source, R.id.course_scrollView, "field 'mCourseScrollView'");
    target.mCourseScrollView = (MyScrollView) view;
    view = finder.findRequiredView(source, R.id.rl_course_detail, "field 'layoutTitle'");
    target.layoutTitle = (RelativeLayout) view;
  }

  /**
   * Clears the base bindings and this screen's view fields.
   */
  public static void reset(CourseDetailActivity target) {
    // Nulling every field drops the activity's references to its views once it is torn down.
    BaseActivity$$ViewInjector.reset(target);
    target.mIvBack = null;
    target.mListTitle = null;
    target.mEmptyDataButton = null;
    target.mMusicLv = null;
    target.relativeLayoutEmptyData = null;
    target.mWebView = null;
    target.mCourseScrollView = null;
    target.layoutTitle = null;
  }
}
