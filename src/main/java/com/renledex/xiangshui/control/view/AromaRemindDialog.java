/*
 * Shows a reminder dialog with a picture, two captions under it and a tip message, and it cannot
 * be cancelled. The picture comes from a local drawable when picId is non-zero, or from picUrl
 * loaded with Picasso. When neither is given, the image view is hidden. Tapping the confirm button
 * stores the current time under a per-user key built from deviceType and dismisses the dialog.
 * Tapping the picture does the same only when a page URL is set, and it also opens that URL in
 * WebViewActivity. All display data comes through the constructors and is applied in onCreate.
 */
package com.renledex.xiangshui.control.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.views.RoundAngleImageView;
import com.renledex.xiangshui.utils.BitmapFillet;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SPUtils;
import com.squareup.picasso.Picasso;

/**
 * 功能：香薰使用提醒
 */

public class AromaRemindDialog extends Dialog {

    /**
     * Assigned only by the three constructors that take display data. It is used to load
     * resources, to drive Picasso and to start the web page.
     */
    private Context mContext;
    /**
     * A value of 0 means there is no local image, so onCreate falls back to picUrl.
     */
    private int picId = 0;
    //文案跳转的H5 URL
    private String H5Url;
    //图片描述文案（左）
    private String picLeftText;
    //图片描述文案（右）
    private String picRightText;
    //提示文案
    private String textTips;
    /**
     * Read only when picId is 0. A null or empty value hides the image view.
     */
    private String picUrl;
    /**
     * Only the online-image constructor sets this. The other constructors leave it at 0, so their
     * timestamp is saved under the key ending in 0.
     */
    private short deviceType;

    /**
     * The three constructors that only call super set no picture, texts or mContext. onCreate then
     * hides the image and gives the captions null text.
     */
    public AromaRemindDialog(Context context) {
        super(context);
    }

    public AromaRemindDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected AromaRemindDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    //本地图片
    public AromaRemindDialog(Context context, int picId, String H5Url, int picLeftText, int picRightText, int textTips) {
        // The three int arguments are string resource ids. They are resolved right away with
        // context.getString, so each must be a valid id.
        super(context, R.style.dialog_aroma_remind_style);
        mContext = context;
        this.picId = picId;
        this.picLeftText = context.getString(picLeftText);
        this.picRightText = context.getString(picRightText);
        this.textTips = context.getString(textTips);
        this.H5Url = H5Url;
    }

    //本地图片
    public AromaRemindDialog(Context context, int picId, String H5Url, String picLeftText, String picRightText, String textTips) {
        super(context, R.style.dialog_aroma_remind_style);
        mContext = context;
        this.picId = picId;
        this.picLeftText = picLeftText;
        this.picRightText = picRightText;
        this.textTips = textTips;
        this.H5Url = H5Url;
    }

    //加载在线图片
    public AromaRemindDialog(Context context, String picUrl, String H5Url, String picLeftText, String picRightText, String textTips, short deviceType) {
        super(context, R.style.dialog_aroma_remind_style);
        mContext = context;
        this.picUrl = picUrl;
        this.picLeftText = picLeftText;
        this.picRightText = picRightText;
        this.textTips = textTips;
        this.H5Url = H5Url;
        this.deviceType = deviceType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_aroma_remind);
        RoundAngleImageView mRivBg = (RoundAngleImageView) findViewById(R.id.riv_bg);
        TextView mTvMsg = (TextView) findViewById(R.id.tv_msg);
        ImageView mIvOk = (ImageView) findViewById(R.id.iv_ok);

        TextView mTvPicLeftText = (TextView) findViewById(R.id.tv_pic_left_text);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.rl_pic_tips);
        TextView mTvPicRightText = (TextView) findViewById(R.id.tv_pic_right_text);
        // The back key and outside touches cannot close the dialog. Only the two click cases
        // dismiss it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        if (picId != 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), picId);
            // Rounds only the top corners of the decoded bitmap, with the value 8 passed to
            // BitmapFillet, before it is shown.
            Bitmap bm = BitmapFillet.fillet(BitmapFillet.ImageCutType.TOP, bitmap, 8);
            mRivBg.setImageBitmap(bm);
        } else if (picId == 0) {
            if (TextUtils.isEmpty(picUrl)) {
                mRivBg.setVisibility(View.GONE);
            } else {
                // Builds a square target from the first array entry minus dp2px(15). For example,
                // an entry of 1080 with dp2px returning 45 resizes the image to 1035 by 1035.
                int[] windowsWandH = SleepaceApplication.getInstance().getWindowsWandH(mContext);
                int width = windowsWandH[0] - DensityUtil.dp2px(15);
                Picasso.with(mContext).load(picUrl).resize(width, width).into(mRivBg);
            }
        }


        mTvPicLeftText.setText(picLeftText);
        mTvPicRightText.setText(picRightText);
        mTvMsg.setText(textTips);
        // The picture listener is attached even without a page URL. The click handler then ignores
        // the tap.
        mRivBg.setOnClickListener(mClickListener);
        mIvOk.setOnClickListener(mClickListener);
    }


    /**
     * Both cases save System.currentTimeMillis() per user under the key "aroma_remind_local_time"
     * plus deviceType cast to int. For example, type 23 gives aroma_remind_local_time23.
     */
    private View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_ok:
                    LogUtil.d("香薰提醒，当前保存时间：" +System.currentTimeMillis());
                    SPUtils.saveWithUserId("aroma_remind_local_time"+(int)deviceType, System.currentTimeMillis());
                    dismiss();
                    break;
                case R.id.riv_bg:
                    // Without a URL the picture tap does nothing: no time is saved and the dialog
                    // stays open.
                    if (!TextUtils.isEmpty(H5Url)) {
                        LogUtil.d("香薰提醒，当前保存时间：" +System.currentTimeMillis());
                        SPUtils.saveWithUserId("aroma_remind_local_time"+(int)deviceType, System.currentTimeMillis());
                        // The page is started before dismiss, using the Context given to the
                        // constructor.
                        Intent intent = new Intent(mContext, WebViewActivity.class);
                        intent.putExtra("extra_url", H5Url);
                        intent.putExtra("extra_need_host", false);
                        intent.putExtra("extra_describe_url", true);
                        intent.putExtra("extra_show", true);
                        intent.putExtra("extra_contentStatus", 4);
                        mContext.startActivity(intent);
                        dismiss();
                    }
                    break;
            }
        }
    };

}
