/*
 * Binds ten of the activity's view fields to their layout ids, routes clicks on four of those
 * views to the activity's single onClick, and clears the fields again on reset. Both inject and
 * reset handle the base activity's bindings first, then this screen's fields. Every view is looked
 * up in the given source through the finder. Each cast assumes the layout's view type matches the
 * field's declared type.
 */
package com.renledex.xiangshui.control.activity;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity$$ViewInjector;

public class AromaLightCenterKeySetActivity$$ViewInjector
{
    public static void inject(ButterKnife.Finder finder, final AromaLightCenterKeySetActivity target, Object source)
    {
        // Base class fields are bound before this screen's own, so anything the base class needs
        // is set first.
        BaseActivity$$ViewInjector.inject(finder, target, source);
        android.view.View view;
        // ButterKnife's findRequiredView fails, naming the quoted field, when the id is absent
        // from the source, so every listed id must exist in the inflated layout.
        view = finder.findRequiredView(source, R.id.iv_pic, "field 'mIvPic'");
        target.mIvPic = (android.widget.ImageView) view;

        view = finder.findRequiredView(source, R.id.aroma_center_key_music_control, "field 'mAromaCenterKeyMusicControl'");
        target.mAromaCenterKeyMusicControl = (android.widget.ImageView) view;

        // Three clickable containers and the settings text link all call the same target.onClick,
        // which tells them apart by view id.
        view = finder.findRequiredView(source, R.id.aroma_center_key_music, "field 'mAromaCenterKeyMusic' and method 'onClick'");
        target.mAromaCenterKeyMusic = (android.widget.RelativeLayout) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(android.view.View p0)
                    {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.aroma_center_key_light_control, "field 'mAromaCenterKeyLightControl'");
        target.mAromaCenterKeyLightControl = (android.widget.ImageView) view;

        view = finder.findRequiredView(source, R.id.aroma_center_key_light, "field 'mAromaCenterKeyLight' and method 'onClick'");
        target.mAromaCenterKeyLight = (android.widget.RelativeLayout) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(android.view.View p0)
                    {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.aroma_center_key_open_aroma_light_control, "field 'mAromaCenterKeyOpenAromaLightControl'");
        target.mAromaCenterKeyOpenAromaLightControl = (android.widget.ImageView) view;

        view = finder.findRequiredView(source, R.id.aroma_center_key_open_aroma_light, "field 'mAromaCenterKeyOpenAromaLight' and method 'onClick'");
        target.mAromaCenterKeyOpenAromaLight = (android.widget.RelativeLayout) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(android.view.View p0)
                    {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.tv_go2set_light_aroma, "field 'mTvGowhere' and method 'onClick'");
        target.mTvGowhere = (android.widget.TextView) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener()
                {
                    @Override
                    public void onClick(android.view.View p0)
                    {
                        target.onClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.iv_replay, "field 'ivReplay'");
        target.ivReplay = (android.widget.ImageView) view;

        view = finder.findRequiredView(source, R.id.rl_black_container, "field 'rlContainer'");
        target.rlContainer = (android.widget.RelativeLayout) view;

    }

    public static void reset(AromaLightCenterKeySetActivity target)
    {
        // Nulls each field injected above, after the base class clears its own, so the activity
        // keeps no view references after reset.
        BaseActivity$$ViewInjector.reset(target);
        target.mIvPic = null;
        target.mAromaCenterKeyMusicControl = null;
        target.mAromaCenterKeyMusic = null;
        target.mAromaCenterKeyLightControl = null;
        target.mAromaCenterKeyLight = null;
        target.mAromaCenterKeyOpenAromaLightControl = null;
        target.mAromaCenterKeyOpenAromaLight = null;
        target.mTvGowhere = null;
        target.ivReplay = null;
        target.rlContainer = null;
    }
}
