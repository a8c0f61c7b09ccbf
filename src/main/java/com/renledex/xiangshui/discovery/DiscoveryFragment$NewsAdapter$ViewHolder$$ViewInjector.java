/*
 * Binds one news row's six child views to a view holder. inject looks each view up by id in the
 * row, casts it and stores it, failing on a missing id, and reset nulls the same six fields. The
 * holder's constructor runs inject once for each newly inflated row, and recycled rows reuse the
 * holder kept in the row's tag.
 */
package com.renledex.xiangshui.discovery;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.joooonho.SelectableRoundedImageView;
import com.renledex.xiangshui.R;

public class DiscoveryFragment$NewsAdapter$ViewHolder$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.renledex.xiangshui.discovery.DiscoveryFragment.NewsAdapter.ViewHolder target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.discovery_item_im_icon, "field 'mImIcon'");
    target.mImIcon = (SelectableRoundedImageView) view;
    view = finder.findRequiredView(source, R.id.discovery_item_tv_title, "field 'mTvTitle'");
    target.mTvTitle = (TextView) view;
    view = finder.findRequiredView(source, R.id.discovery_item_tv_type, "field 'mTvType'");
    target.mTvType = (TextView) view;
    view = finder.findRequiredView(source, R.id.discovery_item_tv_read_count, "field 'mTvReadCount'");
    target.mTvReadCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.discovery_item_tv_comment_count, "field 'mTvCommentCount'");
    target.mTvCommentCount = (TextView) view;
    view = finder.findRequiredView(source, R.id.discovery_item_tv_like_count, "field 'mTvLikeCount'");
    target.mTvLikeCount = (TextView) view;
  }

  /**
   * Clears only the holder's references; the row view itself is left as it is.
   */
  public static void reset(com.renledex.xiangshui.discovery.DiscoveryFragment.NewsAdapter.ViewHolder target) {
    target.mImIcon = null;
    target.mTvTitle = null;
    target.mTvType = null;
    target.mTvReadCount = null;
    target.mTvCommentCount = null;
    target.mTvLikeCount = null;
  }
}
