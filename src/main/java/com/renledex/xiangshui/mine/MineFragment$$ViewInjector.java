/*
 * Binds MineFragment's view fields and click handling to the views of its inflated layout, and
 * releases them again. inject looks up each view by id in source through the finder. For five
 * views it casts the result into the matching target field, and on ten views it sets a listener
 * that forwards the click to the single MineFragment.onClick, which dispatches on the view id.
 * reset clears only the five fields. The two pair up: the fragment calls ButterKnife.inject when
 * it creates its view and ButterKnife.reset when that view is destroyed.
 */
package com.renledex.xiangshui.mine;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.views.SettingItem;

public class MineFragment$$ViewInjector {
  /**
   * The finder hides whether source is a View or an Activity. findRequiredView fails with the
   * description string in its message when an id is missing, so every id here must exist in the
   * inflated layout, including setting_item_help despite its prefix.
   */
  public static void inject(ButterKnife.Finder finder, final MineFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.mine_im_right_notices_dot, "field 'im_noticesdot'");
    // The cast assumes the layout declares this id as an ImageView; any other widget type throws
    // ClassCastException here.
    target.im_noticesdot = (ImageView) view;
    view = finder.findRequiredView(source, R.id.mine_im_portrait, "field 'im_portrait' and method 'onClick'");
    target.im_portrait = (ImageView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_tv_username, "field 'tv_username'");
    target.tv_username = (TextView) view;
    view = finder.findRequiredView(source, R.id.mine_item_sleep_remind, "field 'si_sleepRemind' and method 'onClick'");
    target.si_sleepRemind = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_device, "field 'si_mineDevice' and method 'onClick'");
    target.si_mineDevice = (SettingItem) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    // From here on the views get only a listener and no field, so reset has nothing to clear for
    // them.
    view = finder.findRequiredView(source, R.id.mine_im_right_notices, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_friend, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_ranking_list, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_sleep_plan, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_feedback, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.mine_item_setting, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.setting_item_help, "method 'onClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClick(p0);
        }
      });
  }

  /**
   * Nulls the five fields so the fragment keeps no reference to the destroyed view hierarchy; the
   * click listeners set in inject are not removed from the views.
   */
  public static void reset(MineFragment target) {
    target.im_noticesdot = null;
    target.im_portrait = null;
    target.tv_username = null;
    target.si_sleepRemind = null;
    target.si_mineDevice = null;
  }
}
