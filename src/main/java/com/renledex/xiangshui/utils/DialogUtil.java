/*
 * Static helpers that build and show the app's toasts and dialogs, plus checks that run before
 * device operations and decide whether to stop them. Most dialog helpers inflate a layout into a
 * Dialog or CommonDialog, fill its text, wire buttons to dismiss and forward to a listener, and
 * show it at once. Callers get results back through AlertDialogListener, UnifiedButtonListender,
 * LiuliangOperation or plain click listeners. Two static members are shared by all calls: a single
 * reused Toast, and dialogCache, which keys error and tips dialogs by context hash and text so a
 * repeated request reuses the cached dialog instead of building another. The judge methods test
 * Bluetooth, network and Wi-Fi state per device type and return true when they have intercepted
 * the action with a prompt, a system request or a failed SSID check.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.activitys.WebViewActivity;
import com.renledex.xiangshui.common.advice.bean.SleepAdviceVo;
import com.renledex.xiangshui.common.bean.DialogBean;
import com.renledex.xiangshui.common.views.RoundAngleImageView;
import com.renledex.xiangshui.common.views.SuccessDialog;
import com.renledex.xiangshui.common.views.SuccessListner;
import com.renledex.xiangshui.common.views.UnifiedButtonListender;
import com.renledex.xiangshui.control.activity.AromaLightCenterKeySetActivity;
import com.renledex.xiangshui.control.view.AromaRemindDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.interfs.IDeviceManager;
import com.renledex.xiangshui.devicemanager.manager.Nox2WManager;
import com.renledex.xiangshui.devices.activitys.SwitchAlbumActivity;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.scenes.bean.SceneSleep;
import com.renledex.xiangshui.scenes.utils.SceneUtils;

import java.util.HashMap;
import java.util.Map;

public class DialogUtil {
	protected static String TAG = DialogUtil.class.getSimpleName();

	/**
	 * Default toast duration, in the units Toast.setDuration takes, used by the showTips overloads
	 * that are not given a time.
	 */
	public static final int DIALOG_SHOW_TIME = 1500;

	/**
	 * 显示Toast;
	 * @param context 上下文对象;
	 * @param strId 文本的资源ID;
	 */
	public static void showTips(Context context, int strId) {

		// The resource id is resolved to text here and passed on with the default duration. Each
		// showTips overload ends in the four-argument String version, so that is the one place to
		// change toast appearance.
		String message = context.getString(strId);
		showTips(context,message,DIALOG_SHOW_TIME);
	}


	public static void showTips(Context context, int strId,int hintTime) {

		String message = context.getString(strId);
		showTips(context,message,hintTime);
	}

	public static void showTips(Context context, String message) {
		showTips(context,message,DIALOG_SHOW_TIME);
	}


	/**
	 * A single Toast shared by every showTips call. It stays null until the first call and is then
	 * kept for the life of the class. It is built from the application context, so holding it in a
	 * static field does not pin an Activity.
	 */
	private static Toast toast = null;

	/**
	 * 显示自定义Toast;
	 * @param context 上下文对象;
	 * @param message 显示的消息;
	 */
	public  static void showTips(Context context, String message,int hintTime) {
		LogUtil.e(TAG, "-----showTips-----message:  " + message);

		// Created once with the application context and reused by later calls. Each call gives
		// it a new TextView, so the latest message replaces the view.
		if (toast == null){
			toast = new Toast(context.getApplicationContext());
		}

		// The TextView also uses the application context. The padding values are raw pixels, not
		// dp, so the bubble's margins look smaller on denser screens. The text colour is fixed to
		// white to sit on the bg_toast background.
		TextView textView = new TextView(context.getApplicationContext());
		textView.setText(message);
		textView.setBackground(context.getResources().getDrawable(R.drawable.bg_toast));
		textView.setPadding(35,10,35,10);
		textView.setTextColor(Color.WHITE);
		toast.setView(textView);

		toast.setDuration(hintTime);
		toast.show();

	}


	/**
	 * 长名词解释框
	 */
	public static void showExplinDialog(int str, int titleStr, Activity activity,
										final View anchor) {
		// Both ids are resolved through the activity. Note the argument order: the first id is the
		// body text and the second is the title.
		showExplinDialog(activity.getString(str),activity.getString(titleStr),activity,anchor);
	}

	/**
	 * 一个简单的显示信息的Dialog
	 * @param anchor 一般作为Dialog显示依赖的View;Dialog显示的时候将其设置为不可点击,退出时设置为可点击
	 */
	public  static void showExplinDialog(String str, String titleStr, Activity activity,
										 final View anchor) {

		// The anchor must be non-null here; this overload does no null check. Taps on it are
		// ignored until the dialog closes. The dismiss listener below turns it back on, and it
		// fires whether the dialog closes through the OK button or the Back key, because both
		// paths call dismiss.
		anchor.setClickable(false);

		Context context = activity;
		final Dialog dialog = new Dialog(context, R.style.FillDialog);
		// Outside taps do nothing, so the OK view and the Back key are the two ways to close the
		// dialog and restore the anchor.
		dialog.setCanceledOnTouchOutside(false);

		LayoutInflater inflater = LayoutInflater.from(context);

		View mView = inflater
				.inflate(R.layout.dialog_show_intro, null);

		// The view with this id is cast to a WebView, so the body is rendered as HTML rather than
		// set as plain text.
		final WebView tv_content = (WebView) mView.findViewById(R.id.tv_dialog_intro2);
		tv_content.setVisibility(View.VISIBLE);
		tv_content.setVerticalScrollBarEnabled(false);

		//设置背景透明
		tv_content.setBackgroundColor(0x0);

		// SleepUtil.getWebViewContent turns the raw string into markup using the literal 18,
		// Color.WHITE and 50 arguments. The result is then loaded as text/html in UTF-8.
		String info = SleepUtil.getWebViewContent(str,18,Color.WHITE,50);
		tv_content.loadDataWithBaseURL("", info,"text/html", "utf-8", "");

		TextView tv_title = (TextView) mView.findViewById(R.id.tv_dialog_title);

		View tv_ok = mView.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		// Only KEYCODE_BACK is consumed. It dismisses and returns true so the default Back
		// handling does not also run. Every other key returns false and keeps its normal
		// behaviour.
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					ret = true;

				}
				return ret;
			}
		});



		// The listener's parameter shadows the outer dialog variable. The body only touches the
		// anchor, so the shadowing has no effect.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				anchor.setClickable(true);  //revert
			}
		});


		tv_title.setText(titleStr);

		// The content view is attached only after every child view has been configured, and show
		// comes last.
		dialog.setContentView(mView);
		dialog.show();

	}

	public static void showException(Context context, int titleRes, int msgRes, final View anchor) {
		// Both resource ids are resolved with the given context and handed to the String overload.
		showException(context,context.getString(titleRes),context.getString(msgRes),anchor);
	}
	/**
	 * 显示异常信息的Dialog
	 */
	public static void showException(Context context,String titleRes,String msgRes, final View anchor) {
		// Unlike showExplinDialog, a null anchor is allowed here. The disable below and the
		// re-enable in onDismiss are both guarded, so the dialog works without an anchor.
		if (anchor != null) {
			anchor.setClickable(false);
		}

		final Dialog dialog = new Dialog(context, R.style.FillDialog);
		dialog.setCanceledOnTouchOutside(false);


		LayoutInflater inflater = LayoutInflater.from(context);

		View mView = inflater.inflate(R.layout.dialog_exception, null);

		// Here the body is a plain TextView. In this overload msgRes is already text, so it is
		// shown literally with no HTML rendering.
		final TextView tv_content = (TextView) mView.findViewById(R.id.tv_dialog_intro2);
		tv_content.setVisibility(View.VISIBLE);
		tv_content.setVerticalScrollBarEnabled(false);

		//设置背景透明
		tv_content.setBackgroundColor(0x0);
		tv_content.setText(msgRes);

		TextView tv_title = (TextView) mView.findViewById(R.id.tv_dialog_title);

		View tv_ok = mView.findViewById(R.id.tv_ok);
		tv_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		dialog.setOnKeyListener(new Dialog.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					ret = true;

				}
				return ret;
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (anchor != null) {
					anchor.setClickable(true);  //revert
				}

			}
		});

		tv_title.setText(titleRes);

		dialog.setContentView(mView);
		dialog.show();

	}


	/**
	 * 创建通用的dialog
	 * @param context
	 */
	public static void createCommDialog(Context context, SleepAdviceVo advice, Map<String,String> map) {

		// A null advice skips the whole method: no dialog is created and nothing is shown.
		if(advice != null){
			// No key listener or outside-touch setting is applied to this dialog, so it keeps the
			// cancel behaviour of the FillDialog theme.
			final Dialog dialog = new Dialog(context, R.style.FillDialog);

			LayoutInflater inflater = LayoutInflater.from(context);

			View mView = inflater.inflate(R.layout.activity_about_deep_sleep, null);

			TextView title = (TextView) mView.findViewById(R.id.tv_aboutDeep_title);
			title.setText(advice.getTitle());

			View ll_factor = mView.findViewById(R.id.ll_factor);
			RadioButton rb_factor = (RadioButton) mView.findViewById(R.id.rb_aboutDeep_factors);
			WebView tv_aboutDeep_factor = (WebView) mView.findViewById(R.id.tv_aboutDeep_factor);

			// TextUtils.isEmpty treats null as empty, so a missing or blank factor hides its
			// section. Otherwise the text is passed through SleepUtil.setReplaceStr with the
			// caller's map before it is rendered in the transparent WebView.
			if(TextUtils.isEmpty(advice.getFactor())){
				ll_factor.setVisibility(View.GONE);
			}else {
				//设置背景透明
				tv_aboutDeep_factor.setBackgroundColor(0x0);
				SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(advice.getFactor(),map),Color.WHITE,50,tv_aboutDeep_factor);
			}

			View ll_what = mView.findViewById(R.id.ll_what);
			RadioButton rb_what = (RadioButton) mView.findViewById(R.id.rb_aboutDeep_what);
			WebView tv_aboutDeep_what = (WebView) mView.findViewById(R.id.tv_aboutDeep_what);

			// The "what" section follows the same rule as the factor section: it is hidden when
			// empty, and otherwise the map is applied and the result is rendered.
			if(TextUtils.isEmpty(advice.getWhat())){
				ll_what.setVisibility(View.GONE);
			}else {
				//设置背景透明
				tv_aboutDeep_what.setBackgroundColor(0x0);
				SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(advice.getWhat(),map),Color.WHITE,50,tv_aboutDeep_what);
			}

			View ll_risk = mView.findViewById(R.id.ll_risks);
			ll_risk.setVisibility(View.GONE);
			if(advice.getRisks() != null && advice.getRisks().size() != 0){
				StringBuffer riskSB = new StringBuffer();
				for(int i=0;i<advice.getRisks().size();i++){
					if(i == advice.getRisks().size()-1){
						riskSB.append(advice.getRisks().get(i));
					}else{
						riskSB.append(advice.getRisks().get(i)).append("\n\n");
					}
				}
				ll_what.setVisibility(View.VISIBLE);
				//设置背景透明
				tv_aboutDeep_what.setBackgroundColor(0x0);
				SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(riskSB.toString(),map),Color.WHITE,50,tv_aboutDeep_what);
			}else{
				ll_risk.setVisibility(View.GONE);
			}

			LogUtil.e("wl","-----createCommDialog------"+context.getString(R.string.title_fall_asleep_hard));
			LogUtil.e("wl", "-----createCommDialog------"+advice.getTitle());
			LogUtil.e("wl", "-----createCommDialog------"+advice.getTitle().length());
			// A title equal to the title_fall_asleep_hard string hides the "what" section. This
			// check runs after every earlier step that could have made that section visible, so it
			// overrides them. The title is read through getTitle here.
			if(context.getString(R.string.title_fall_asleep_hard).equals(advice.getTitle())){
				ll_what.setVisibility(View.GONE);
			}


			View ll_advice = mView.findViewById(R.id.ll_advice);
			WebView tv_aboutDeep_advice = (WebView) mView.findViewById(R.id.tv_aboutDeep_advice);
			RadioButton rb_advice = (RadioButton) mView.findViewById(R.id.rb_aboutDeep_advice);
			// A null or empty advice list hides the section. Otherwise the items are joined with a
			// blank line between them and none after the last one. For example, ["A","B","C"]
			// becomes "A\n\nB\n\nC" before the map is applied.
			if(advice.getAdvices() == null || advice.getAdvices().size() == 0){
				ll_advice.setVisibility(View.GONE);
			}else{
				StringBuffer adviceSB = new StringBuffer();
				for(int i=0;i<advice.getAdvices().size();i++){
					if(i == advice.getAdvices().size()-1){
						adviceSB.append(advice.getAdvices().get(i));
					}else{
						adviceSB.append(advice.getAdvices().get(i)).append("\n\n");
					}
				}
				//设置背景透明
				tv_aboutDeep_advice.setBackgroundColor(0x0);
				SleepUtil.setWebviewContent(SleepUtil.setReplaceStr(adviceSB.toString(),map),Color.WHITE,50,tv_aboutDeep_advice);
			}


			// This button is the only close action this method wires up itself.
			Button bt_right = (Button) mView.findViewById(R.id.btn_i_know);
			bt_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					dialog.dismiss();
				}
			});

			dialog.setContentView(mView);
			dialog.show();

		}



	}

	/**
	 * 创建通用的dialog（扩展）
	 * @param context
	 */
	public static void showAlertDialog(Context context, DialogBean dialogBean, final AlertDialogListener listender) {


		// The caller's bean is changed in place: the right label becomes the confirm string. The
		// left button is hidden, giving a one-button alert whose click reaches
		// AlertDialogListener.rightButton and so onConfirm.
		if(dialogBean != null){
			dialogBean.setBtnRightName(context.getString(R.string.confirm));
		}
		showUnifiedDialog(context,dialogBean,listender,false);

	}

	/**
	 * 创建通用的dialog（扩展）
	 * @param context
	 */
	public static void showUnifiedDialog(Context context, DialogBean dialogBean,final UnifiedButtonListender listender) {

		// Shows both buttons. Use the four-argument overload to hide the left one.
		showUnifiedDialog(context,dialogBean,listender, true);
	}

	/**
	 * 创建通用的dialog（扩展）
	 * @param context
	 */
	public static void showUnifiedDialog(final Context context, final DialogBean dialogBean, final UnifiedButtonListender listender, final boolean showLeftButtion) {

		// setCancelable(false) blocks the Back key as well as outside taps, so the two buttons are
		// the only way out of this dialog.
		final CommonDialog dialog = new CommonDialog(context, R.style.DateDialog, R.layout.dialog_unified_tips, 0.8f);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);


		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.unified_dialog_style);  //添加动画

		// The views are looked up and filled inside the CommonDialog.Method callback, which
		// receives the inflated layout, rather than directly in this method.
		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View view) {

				TextView mTitle = (TextView) view.findViewById(R.id.unified_btn_tv_title);
				TextView mContent = (TextView) view.findViewById(R.id.unified_btn_tv_container);
				Button mLeft = (Button) view.findViewById(R.id.unified_btn_left);
				Button mRight = (Button) view.findViewById(R.id.unified_btn_right);

				if(!showLeftButtion){
					mLeft.setVisibility(View.GONE);
				}

				if(dialogBean.getTitle() != null){
					mTitle.setText(dialogBean.getTitle());
				}

				// With no title, the content text moves into the title view and the content view
				// is hidden. For example, title null and content "Saved" shows just "Saved" in the
				// title slot. A non-null title keeps both views.
				if(dialogBean.getTitle() == null){
					mContent.setVisibility(View.GONE);
					mTitle.setText(dialogBean.getContent());
				}else{
					mContent.setText(dialogBean.getContent());
				}

				// Null labels fall back to fixed strings: the left button gets confirm and the
				// right button gets cancel, in that order.
				if(dialogBean.getBtnLeftName() == null){
					mLeft.setText(R.string.confirm);
				}else{
					mLeft.setText(dialogBean.getBtnLeftName());
				}

				if(dialogBean.getBtnRightName() == null){
					mRight.setText(R.string.cancel);
				}else{
					mRight.setText(dialogBean.getBtnRightName());
				}

				// The listener runs first, while the dialog is still showing, and dismiss is
				// called afterwards whatever the listener did. A listener cannot keep this dialog
				// open.
				mLeft.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listender != null){
							listender.leftButton(dialog);

						}
						dialog.dismiss();
					}
				});
				mRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listender != null){
							listender.rightButton(dialog);
						}
						dialog.dismiss();
					}
				});

			}
		});

		dialog.show();
	}


	/**
	 * Maps a key built from the context's hashCode and the dialog text to a dialog, so a repeated
	 * request reuses the cached dialog. showErrorMsgDialog and the six-argument showWarningTips
	 * add entries, and entries are removed on dismiss or click. It is a plain HashMap without
	 * synchronization.
	 */
	private static final HashMap<String, Dialog> dialogCache = new HashMap<>();
	/**
	 * 显示错误提示
	 */
	public static void showErrorMsgDialog(final Context context, final int titleRes, final int msgRes, final View.OnClickListener helpListener) {
		String title = context.getString(titleRes);
		String msg = context.getString(msgRes);

		showErrorMsgDialog(context,title,msg,helpListener);
	}
	/**
	 * 显示错误提示
	 */
	public static void showErrorMsgDialog(final Context context, final String title, final String msg, final View.OnClickListener helpListener) {
		// Example key: a context hash of 12345 with title "Fail" and message "Retry" gives
		// "12345_Fail_Retry". The same context and text finds the cached dialog and shows it
		// again. Any difference in context or text builds a new dialog.
		String key = context.hashCode() + "_" + title + "_" + msg;
		Dialog dialog = dialogCache.get(key);
		if (dialog == null) {
			dialog = createErrorMsgDialog(context, title, msg, helpListener, key);
			dialogCache.put(key,dialog);
		}
		dialog.show();
	}

	/**
	 * Builds the dialog but neither shows nor caches it; the caller must call show. The key is
	 * used only by the click listener, to drop the cache entry.
	 */
	public static Dialog createErrorMsgDialog(final Context context, final String title, final String msg, final View.OnClickListener helpListener, final String key) {
		final Dialog dialog = new Dialog(context, R.style.myDialog);

		dialog.setContentView(R.layout.dialog_error_msg);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_msg);
		TextView tvHelp = (TextView) dialog.findViewById(R.id.tv_help);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

		// One listener serves both views and tells them apart by reference. The help path runs the
		// caller's callback before dismissing. Either click then removes the key from dialogCache.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btnOk) {
					dialog.dismiss();
				} else if (v == tvHelp) {
					if (helpListener != null) {
						helpListener.onClick(v);
					}
					dialog.dismiss();
				}
				dialogCache.remove(key);
			}
		};
		tvTitle.setText(title);
		tvMsg.setText(msg);
		btnOk.setOnClickListener(listener);
		tvHelp.setOnClickListener(listener);
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// The window is stretched to the full screen width. This must run after setContentView,
		// because the window attributes are read from the dialog's window.
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		// The key is rebuilt here in the same format showErrorMsgDialog uses, from the captured
		// context, title and message, rather than taken from the key parameter.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String key = context.hashCode() + "_" + title + "_" + msg;
				dialogCache.remove(key);
			}
		});
		return dialog;
	}


	/**
	 * A two-button message dialog that the network and Wi-Fi prompts in this class are built on.
	 * The labels come straight from the arguments, and each button calls the matching listener
	 * method before dismissing.
	 */
	public static void showSaveAndNetDialog(Context context, String msg, String leftBt,String RightBt,final AlertDialogListener listener){

		final CommonDialog dialog = new CommonDialog(context, R.style.DateDialog, R.layout.dailog_save_and_net, 0.8f);

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		// Back and outside taps are both disabled, so a choice must be made with one of the
		// buttons.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.unified_dialog_style);  //添加动画

		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View view) {
				TextView mTvMsg = (TextView) view.findViewById(R.id.tv_msg);
				Button leftButton = (Button) view.findViewById(R.id.bt_left);
				Button rightButton = (Button) view.findViewById(R.id.bt_right);

				mTvMsg.setText(msg);
				leftButton.setText(leftBt);
				rightButton.setText(RightBt);

				// With an AlertDialogListener, the default leftButton does nothing, so the left
				// button just closes the dialog. The default rightButton calls onConfirm.
				leftButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.leftButton(dialog);
						}

						dialog.dismiss();
					}
				});
				rightButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(listener != null){
							listener.rightButton(dialog);
						}
						dialog.dismiss();
					}
				});

			}
		});
		if (dialog != null){
			if (!dialog.isShowing()){
				dialog.show();
			}else{
				dialog.dismiss();
			}
		}
	}



	/**
	 * 带有标题、说明和按钮的dialog
	 * @param title
	 * @param msg
	 */
	public static void showWarningType(Context context, String title, String msg, String btStr, boolean exitCotent) {
		// Builds and shows a one-button notice and returns nothing. The button only dismisses.
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.dialog_warn_type);
		TextView warn_tips = (TextView) dialog.findViewById(R.id.warn_tips);
		TextView warn_infos = (TextView) dialog.findViewById(R.id.warn_infos);
		Button warn_bt = (Button) dialog.findViewById(R.id.warn_bt);

		warn_infos.setText(msg);
		// The message is set either way. exitCotent only decides whether it is visible.
		if(exitCotent){
			warn_infos.setVisibility(View.VISIBLE);
		}else{
			warn_infos.setVisibility(View.GONE);
		}

		// 如果title为空，view设置不可见
		if(TextUtils.isEmpty(title)){
			// INVISIBLE rather than GONE keeps the title's space in the layout, so the rest of the
			// dialog does not shift up.
			warn_tips.setVisibility(View.INVISIBLE);
		}else{
			warn_tips.setText(title);
		}

		warn_bt.setText(btStr);
		View.OnClickListener mListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dialog.dismiss();
			}
		};
		warn_bt.setOnClickListener(mListner);
		Window win = dialog.getWindow();
		WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		WindowManager.LayoutParams params = win.getAttributes();
		// The width is 80% of the display width in pixels. For example, a 1080 px wide display
		// gives (int)(1080 * 0.8) = 864 px.
		params.width = (int) (display.getWidth() * 0.8);
		win.setAttributes(params);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}


	public static void showWarningTips(Context context, String msg ,String btStr) {
		// A single-button form: no left text and no left listener, so the left button is hidden.
		showWarningTips(context,msg,btStr,null);
	}
	/**
	 * 显示notes消息
	 */
	public static void showWarningTips(Context context, String msg ,String btStr, final View.OnClickListener listener) {
		// Delegates to the six-argument version, which caches by context and message.
		showWarningTips(context,msg ,null,btStr,null,listener);
	}


	/**
	 * Builds and shows the tips dialog before returning it. The left button is visible only when
	 * leftBtnListener is non-null, even if leftBtnStr is given. Both buttons dismiss first and
	 * then run their listener.
	 */
	private static Dialog createTipsDialog(final Context context, String msg, String leftBtnStr, String rightBtnStr,
										   final View.OnClickListener leftBtnListener,final View.OnClickListener rightBtnListener) {
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.dialog_warn_tips);
		TextView warn_tips = (TextView) dialog.findViewById(R.id.warn_tips);
		Button btn_right = (Button) dialog.findViewById(R.id.warn_bt);
		Button btn_left = (Button) dialog.findViewById(R.id.warn_bt_left);

		warn_tips.setText(msg);
		btn_left.setVisibility(leftBtnListener == null ? View.GONE : View.VISIBLE);
		btn_left.setText(leftBtnStr);
		btn_right.setText(rightBtnStr);
		View.OnClickListener mListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (rightBtnListener != null) {
					rightBtnListener.onClick(v);
				}
			}
		};
		btn_right.setOnClickListener(mListner);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (leftBtnListener != null) {
					leftBtnListener.onClick(v);
				}
			}
		});
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		// Width follows the content, unlike the full-width error dialog.
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		return dialog;
	}

	/**
	 * The same shape as createTipsDialog but with its own layout. It also records when the user
	 * tapped the right button, so other code can read back when this reminder was last
	 * acknowledged.
	 */
	private static Dialog createAromaRemindTipsDialog(final Context context, String msg, String leftBtnStr, String rightBtnStr,
										   final View.OnClickListener leftBtnListener, final View.OnClickListener rightBtnListener,
													  final short deviceType) {
		final Dialog dialog = new Dialog(context, R.style.myDialog);
		dialog.setContentView(R.layout.dialog_aroma_remind_null_tips);
		TextView warn_tips = (TextView) dialog.findViewById(R.id.aroma_warn_tips);
		Button btn_right = (Button) dialog.findViewById(R.id.aroma_remind_warn_bt_right);
		Button btn_left = (Button) dialog.findViewById(R.id.aroma_remind_warn_bt_left);

		warn_tips.setText(msg);
		btn_left.setVisibility(leftBtnListener == null ? View.GONE : View.VISIBLE);
		btn_left.setText(leftBtnStr);
		btn_right.setText(rightBtnStr);
		View.OnClickListener mListner = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The preference key ends with the device type. For example, deviceType 23 stores
				// under "aroma_remind_local_time23" with the current epoch milliseconds, saved per
				// user through SPUtils. The left button records nothing. The value is saved before
				// dismiss and before the caller's callback.
				SPUtils.saveWithUserId("aroma_remind_local_time" + deviceType, System.currentTimeMillis());
                dialog.dismiss();
				if (rightBtnListener != null) {
					rightBtnListener.onClick(v);
				}
			}
		};
		btn_right.setOnClickListener(mListner);
		btn_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (leftBtnListener != null) {
					leftBtnListener.onClick(v);
				}
			}
		});
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		return dialog;
	}


	/**
	 * Both listeners are null, so the left button is hidden and the right one records the time and
	 * closes.
	 */
	public static Dialog createAromaRemindTipsDialog(Context context, String msg , String rightBtnStr, short deviceType) {
		return createAromaRemindTipsDialog(context,msg,null,rightBtnStr,null,null, deviceType);
	}


	/**
	 * 显示notes消息
	 */
	public static void showWarningTips(final Context context,String msg , String leftBtnStr, String rightBtnStr,
									   final View.OnClickListener leftBtnListener,final View.OnClickListener rightBtnListener) {

		// Only the context and the message form the key. A second call with the same message but
		// different labels or listeners, made while the first dialog is still cached, shows the
		// first dialog with its original buttons.
		String key = context.hashCode() + "_" + msg;
		Dialog dialog = dialogCache.get(key);
		if (dialog == null) {
			dialog = createTipsDialog(context, msg, leftBtnStr, rightBtnStr, leftBtnListener, rightBtnListener);
			// This dismiss listener is attached after creation and removes the key, so the next
			// call with the same message builds a new dialog.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface d) {
					dialogCache.remove(key);
				}
			});
			dialogCache.put(key,  dialog);
		}
		dialog.show();

	}

	/**
	 * 显示成功提示
	 */
	public static void showSucceDialog(Context context, int icon, String title, String msg) {

		// SuccessDialog handles its own layout. This overload passes no status or dismiss
		// listener.
		SuccessDialog dialog = new SuccessDialog(context, icon, title, msg);
		dialog.show();
	}

	/**
	 * 显示成功提示
	 */
	public static void showSucceDialog(Context context, int icon, String title, String msg, boolean status, SuccessDialog.DismissListner listner) {

		SuccessDialog dialog = new SuccessDialog(context, icon, title, msg,status,listner);
		dialog.show();
	}


	/**
	 * 连接失败Dialog
	 */
	public static void showConnectFailDialog(final BaseActivity context) {

		// 20000 is kept only when scene 100 cannot be loaded. Otherwise the device type is chosen
		// in priority order 2, then 12, then 11, then the scene's monitor device type. A scene
		// holding both 12 and 11 therefore reports 12.
		short deviceType = 20000;
		SceneSleep sceneSleep = (SceneSleep) SceneUtils.getScene(100);
		if(sceneSleep != null){
			if(sceneSleep.hasDevice((short) 2)){
				deviceType = 2;
			}else if(sceneSleep.hasDevice((short) 12)){
				deviceType = 12;
			}else if(sceneSleep.hasDevice((short) 11)){
				deviceType = 11;
			}else{
				deviceType = sceneSleep.getMonitorDeviceType();
			}
		}

		showConnectFailDialg(deviceType,context);

	}

	/**
	 * 连接失败dialog
	 * @param deviceType 设备类型
	 * @param context 上下文
	 */
	public static void showConnectFailDialg(short deviceType,Context context) {
		// The title and detail strings are picked by device type. Several branches share the
		// device_m_connect_fail title, which is formatted with the name from
		// SleepUtil.getDeviceTypeName.
		String error = null;
		String error_detail = null;
		if (DeviceType.isReston(deviceType)) {
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.reston_connect_fail_detail, SleepUtil.getDeviceTypeName(deviceType));
		} else if(deviceType == 3){
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.device_m_fail_detail1, SleepUtil.getDeviceTypeName(deviceType));
		}else if(deviceType == 10){
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.sleepdot_connect_fail_desc, SleepUtil.getDeviceTypeName(deviceType));
		}else if(deviceType == 16
				|| deviceType == 17){  // sleepdot 502t connect failed
			// Types 16 and 17 share one branch, and both format their texts with the name for type
			// 16.
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName((short) 16));
			error_detail = context.getString(R.string.device_ble_update_fail_tip, SleepUtil.getDeviceTypeName((short) 16));
		}else if(deviceType == 11){
			error = context.getString(R.string.nox2_connect_fail);
			error_detail = context.getString(R.string.nox2_connect_fail_desc);
		}else if(deviceType == 2){  //NOX1连接失败
			error = context.getString(R.string.nox1_connect_fail);
			error_detail = context.getString(R.string.nox1_connect_fail_desc);
		}else if(deviceType == 12){  //NoxW连接失败
			error = context.getString(R.string.nox2w_connect_failed);
			error_detail = context.getString(R.string.nox2_wifi_connect_faile_tips);
		}else if(deviceType == 23){
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.device_w_connect_fail_detail, SleepUtil.getDeviceTypeName(deviceType));
		}else if(deviceType == 24){  // sa1001-2 连接失败
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.device_w_ble_connect_failed_tip, SleepUtil.getDeviceTypeName(deviceType));
		}else if(deviceType == 30){
			error = context.getString(R.string.device_m_connect_fail, SleepUtil.getDeviceTypeName(deviceType));
			error_detail = context.getString(R.string.device_w_ble_connect_failed_tip, SleepUtil.getDeviceTypeName(deviceType));
		}

		// The type is captured by the help listener, which runs later when the help view is
		// tapped.
		final short finalDeviceType = deviceType;
		// The dialog goes through showErrorMsgDialog, so a repeated failure for the same context
		// and text shows the cached dialog. The help action opens WebViewActivity with the page
		// address from getConnectFialUrl and three boolean extras.
		showErrorMsgDialog(context, error, error_detail, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = DialogUtil.getConnectFialUrl(finalDeviceType);
				Intent intent = new Intent(context, WebViewActivity.class);
				intent.putExtra("extra_describe_url", true);
				intent.putExtra("extra_url", url);
				intent.putExtra("extra_need_host", false);
				intent.putExtra("extra_show",false);
				context.startActivity(intent);
			}
		});
	}

	/**
	 * Maps a device type to a key for SleepUtil.getDescUrl. Types 1 and 9 share a page, as do 16
	 * and 17. A type with no case returns the initial value unchanged.
	 */
	public static String getConnectFialUrl(short deviceType){

		String url = "";
		switch (deviceType){
			case 2:
				url = SleepUtil.getDescUrl("nox_connect_fail");   // nox1
				break;

			case 1: // reston
			case 9:
				url = SleepUtil.getDescUrl("reston_connect_fail");
				break;

			case 12:
				url = SleepUtil.getDescUrl("nox2w_connect_fail");
				break;

			case 11:
				url = SleepUtil.getDescUrl("nox2_connect_fail");
				break;

			case 3:
				url = SleepUtil.getDescUrl("pillow_connect_fail");
				break;

			case 10:
				url = SleepUtil.getDescUrl("sleepdot_connect_fail");
				break;

			case 16:
			case 17:
				url = SleepUtil.getDescUrl("sleepdot502t_connect_fail");
				break;

			case 22:
				url = SleepUtil.getDescUrl("restonz4_connect_fail");
				break;

			case 23:
				url = SleepUtil.getDescUrl("fragrance1001_connect_fail");
				break;

			case 24:  // sa1001-2
				url = SleepUtil.getDescUrl("sa1001_2_connect_fail");
				break;

			case 30:
				url = SleepUtil.getDescUrl("wakeup_ew1w_connect_fail");
				break;
		}

		return url;
	}

	/**
	 * 播放在线音乐判断
	 * @param context
	 * @param operation
	 */
	public static void showTipsPlayOnlineMusic(final Context context, final LiuliangOperation operation) {
		// The prompt appears only when all three hold: the phone is on mobile data, the sleep-help
		// device type for scene 100 is not 12, and mobile playback has not been allowed yet. In
		// every other case onConfirm runs at once.
		if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE
				&& SceneUtils.getSleepHelpDeviceType(100) != 12
				&& !GlobalInfo.allowPhoneNetWorkPlayMusic) {
			showLiuliangDialog(context,new LiuliangOperation() {
				@Override
				public void onConfirm() {
					// The flag is set before the caller's onConfirm. Later calls skip the prompt
					// for as long as GlobalInfo keeps it true.
					GlobalInfo.allowPhoneNetWorkPlayMusic = true;
					if (operation != null) {
						operation.onConfirm();
					}
				}

				@Override
				public void onCancel() {
					if (operation != null) {
						operation.onCancel();
					}
				}
			});
		} else {
			if (operation != null) {
				operation.onConfirm();
			}
		}
	}

	/**
	 * 显示流量dialog  非wifi耗费流量操作前弹出
	 * @param context
	 * @param operation
	 */
	public static void showLiuLiangDialogIfNeed(final Context context, final LiuliangOperation operation) {

		// Unlike showTipsPlayOnlineMusic, there is no remembered permission here: the prompt
		// appears on every mobile-data call, and other network types go straight to onConfirm.
		if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE) {
			showLiuliangDialog(context, operation);

		}else {
			if (operation != null) {
				operation.onConfirm();
			}
		}
	}

	/**
	 * Left ("continue") maps to operation.onConfirm and right ("cancel") maps to
	 * operation.onCancel. showSaveAndNetDialog dismisses again after each callback.
	 */
	private static void showLiuliangDialog(final Context context,final LiuliangOperation operation){
		showSaveAndNetDialog(context, context.getString(R.string.download_music_no_wifi),
				context.getString(R.string.dowload_music_continue),
				context.getString(R.string.cancel),

				new AlertDialogListener() {

					@Override
					public void onConfirm() {

					}

					@Override
					public void leftButton(CommonDialog dialog) {
						// Both button methods are overridden. super.rightButton calls the empty
						// onConfirm above, so only operation.onCancel has any effect on the right
						// button.
						super.leftButton(dialog);
						dialog.dismiss();
						if (operation != null) {
							operation.onConfirm();
						}
					}

					@Override
					public void rightButton(CommonDialog dialog) {
						super.rightButton(dialog);
						dialog.dismiss();
						if(operation != null){
							operation.onCancel();
						}

					}
				});
	}




	public static MyAnimation functionShowAnimation(short deviceType, final Activity context, final ImageView ivPic,
													final RelativeLayout rlContainer, final ImageView ivReplay, final int[] pics, final Handler handler,
													boolean status) {
		// A null or empty frame list returns null and leaves the views untouched.
		if(pics == null){
			return null;
		}
		if(pics.length == 0){
			return  null;
		}

		final int height; //图片高度
		int picWidth;  //图片宽度
		int width;  //显示宽度
		int wh;  //设置后的高度

		// inJustDecodeBounds fills outWidth and outHeight from the first frame without allocating
		// the bitmap.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), pics[0], options);
		height = options.outHeight;
		picWidth = options.outWidth;
		SleepaceApplication application = SleepaceApplication.getInstance();
		width = application.getWindowsWandH(context)[0];
		// The + 0.5 makes this a floating-point division. Example: screen width 1080 and a 720x480
		// frame give scale = 1080 / 720.5 ≈ 1.499 and wh = (int)(480 * 1.499) = 719.
		double scale = width/(picWidth+0.5);
		wh = (int) (height*scale);

		ViewGroup.LayoutParams params = rlContainer.getLayoutParams();
		params.width = width;
		params.height = wh;
		rlContainer.setLayoutParams(params);

		// Passing the computed width and height, which are non-zero, makes startOrStopAnimation
		// skip its own sizing. The image is given the same size as the container, and the frame
		// interval is 500.
		final MyAnimation animation = DialogUtil.startOrStopAnimation(context, ivPic, rlContainer,true,pics,handler,width,wh,500);
		// status true hides the replay overlay right away. The animation's stop listener makes it
		// visible again later.
		if(status){
			rlContainer.setVisibility(View.GONE);
		}
		// Replay restarts the same MyAnimation instance and hides the overlay until the next stop.
		ivReplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animation.reStart();
				rlContainer.setVisibility(View.GONE);
			}
		});

		return animation;
	}

	public static MyAnimation functionShowAnimation(short deviceType,final Activity context, final ImageView ivPic,
													final RelativeLayout rlContainer, final ImageView ivReplay, final int[] pics, final Handler handler) {
		// Delegates with status false, so the overlay keeps its current visibility.
		return functionShowAnimation(deviceType,context,ivPic,rlContainer,ivReplay,pics,handler,false);
	}

	public static MyAnimation startOrStopAnimation(Activity context, ImageView image, RelativeLayout rlContainer,
												   boolean status,
												   final int[] pics, final Handler handler,
												   int width, final int wh,final int time){
		// Any missing view, missing handler, or null or empty frame list returns null and changes
		// nothing.
		if(image == null || rlContainer == null || handler == null){
			return null;
		}
		if(pics == null){
			return null;
		}
		if(pics.length == 0){
			return null;
		}

		int height; //图片高度
		int width2;  //图片宽度

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(context.getResources(), pics[0], options);
		// The given size is used as is unless both values are 0. In that case the width becomes
		// 92% of the screen width and the height keeps the first frame's aspect ratio. Example: a
		// 1080 px screen gives width 993, and a 720x480 frame gives 993 / 720.5 ≈ 1.378, so wh2 =
		// (int)(480 * 1.378) = 661.
		width2 = width;
		int wh2 = wh;
		if(width == 0 && wh == 0){
			height = options.outHeight;
			width2 = options.outWidth;
			SleepaceApplication application = SleepaceApplication.getInstance();
			width = (int) (application.getWindowsWandH(context)[0]*0.92f);
			double scale = width/(width2+0.5);
			wh2 = (int) (height*scale);
		}

		ViewGroup.LayoutParams para = image.getLayoutParams();
		para.height = wh2;
		para.width = width;
		image.setLayoutParams(para);

		final MyAnimation.AnimationLister animationLister = new MyAnimation.AnimationLister() {
			@Override
			public void onAnimationStart() {

			}

			@Override
			public void onAnimationStop() {
				// The activity is checked before posting and again inside the 10 ms runnable,
				// because it may finish during the delay. The 500 and 550 ms runnables posted
				// later do not check again.
				if(!ActivityUtil.isActivityAlive(context)){
					return;
				}
				if(handler == null){
					return;
				}
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(!ActivityUtil.isActivityAlive(context)){
							return;
						}
						// Order matters: the animation and background are cleared first, then the
						// first frame is set, and the replay overlay is shown last. The two delays
						// add 550 ms in total.
						image.clearAnimation();
						image.setBackground(null);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								image.setImageResource(pics[0]);
							}
						}, 500);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								rlContainer.setVisibility(View.VISIBLE);
							}
						}, 550);
					}
				},10);
			}
		};
		// The listener is the only link back to these views. It shows rlContainer once MyAnimation
		// reports that it has stopped.
		return new MyAnimation(image,pics,time,status,animationLister);
	}

	/**
	 * 显示新手引导Dialog
	 * @param context 上下文
	 */
	public static CommonDialog showNoviceGuideV2(final Activity context,SleepUtil.NoviceGuideType type,final AlertDialogListener listener) {
		LogUtil.e(TAG,"showNoviceGuide=================== type:"+type);
		// A null type returns null and shows nothing.
		if(type == null){
			return null;
		}
		final int[] pics = getCurrentPics(type);

		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final Display display = manager.getDefaultDisplay();
		final float scale = context.getResources().getDisplayMetrics().density;  //换算系数
		// The layout defaults to the _sumsung variant and is switched only on exact density and
		// pixel sizes. For example, density 3.0 at width 1080 picks _mi at any height. The
		// literals 3.5, 3.0 and 2.625 are exactly representable, so == matches whenever density
		// holds those values.
		int layoutId = R.layout.dialog_novice_guide_sumsung;
		float size = 0.92f;
		int height = display.getHeight();
		int width = display.getWidth();
		LogUtil.eThrowable(TAG, "==="+"弹框参数scale==："+scale+"===width==:"+width+"====高度===："+height);
		// 按屏幕密度和分辨率选择布局
		if(scale == 3.5 && width ==1440 && height == 2392){
			layoutId = R.layout.dialog_novice_guide_moto;
		}else if(scale == 3.0 && width == 1080){
			layoutId = R.layout.dialog_novice_guide_mi;
		}else if(scale == 2.625 && width == 1080 && (height == 1920 || height == 2094)){
			layoutId = R.layout.dialog_novice_guide_sumsung;
		}

		final CommonDialog dialog = new CommonDialog(context, R.style.DateDialog, layoutId, size);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.CENTER);
		window.setWindowAnimations(R.style.unified_dialog_style);  //添加动画

		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View view) {
				TextView tvTile = (TextView) view.findViewById(R.id.tv_notications_title);
				TextView tvTips = (TextView) view.findViewById(R.id.tv_notications_tips);
				Button btSet = (Button) view.findViewById(R.id.bt_set);
				tvTips.setMovementMethod(ScrollingMovementMethod.getInstance());
				RelativeLayout rlContainer = (RelativeLayout) view.findViewById(R.id.rl_black_container);
				ImageView ivReplay = (ImageView) view.findViewById(R.id.iv_replay);
				RoundAngleImageView raiView = (RoundAngleImageView) view.findViewById(R.id.fl_container);
				// A new Handler bound to the looper of the thread running setView. The same
				// handler is used by the first run and by each replay.
				final Handler handler = new Handler();
				// The seven-argument overload passes a zero size, so the frames are sized from 92%
				// of the screen width and the first frame's shape. Frames change every 200.
				DialogUtil.startOrStopAnimation(context, raiView, rlContainer, true, pics, handler,200);

				ImageView ivCancel = (ImageView) view.findViewById(R.id.iv_cancel);
				// The close icon reports through listener.onConfirm. That is the only callback
				// this dialog gives its caller, and it runs before dismiss.
				ivCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(listener != null){
							listener.onConfirm();
						}
						dialog.dismiss();
					}
				});


				// The set button is shown only for NOX2_W_MAIN, SA_MAIN and SAB_MAIN. It opens the
				// matching settings screen with the device under "extra_device" and then closes
				// the guide.
				if(type == SleepUtil.NoviceGuideType.NOX2_W_MAIN){

					btSet.setVisibility(View.VISIBLE);
					btSet.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Bundle esBundle = new Bundle();
							esBundle.putSerializable("extra_device", GlobalInfo.user.getNox2W());

							Intent intent = new Intent(context,SwitchAlbumActivity.class);
							intent.putExtras(esBundle);
							context.startActivity(intent);
							dialog.dismiss();

						}
					});
				}
				if(type == SleepUtil.NoviceGuideType.SA_MAIN || type == SleepUtil.NoviceGuideType.SAB_MAIN){

					btSet.setVisibility(View.VISIBLE);
					btSet.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context,AromaLightCenterKeySetActivity.class);
							Device mDevice;
							// SA_MAIN passes device type 23 and SAB_MAIN passes 24, both read from
							// GlobalInfo.user.
							if(type == SleepUtil.NoviceGuideType.SA_MAIN){
								mDevice = GlobalInfo.user.getDevice((short) 23);
								Bundle bundle = new Bundle();
								bundle.putSerializable("extra_device", mDevice);
								intent.putExtras(bundle);
							}else if(type == SleepUtil.NoviceGuideType.SAB_MAIN){
								mDevice = GlobalInfo.user.getDevice((short) 24);
								Bundle bundle = new Bundle();
								bundle.putSerializable("extra_device", mDevice);
								intent.putExtras(bundle);
							}
							context.startActivity(intent);
							dialog.dismiss();
						}
					});
				}
				ivReplay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						DialogUtil.startOrStopAnimation(context, raiView, rlContainer,true,pics,handler,200);
						rlContainer.setVisibility(View.GONE);
					}
				});

				// The title and detail texts are chosen per type. Several types share a title
				// string, for example guide_nox1_2title for the clock and alarm guides. A type
				// with no branch keeps the layout's own text.
				if(type == SleepUtil.NoviceGuideType.NOX1_MAIN){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_1title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox1_1detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX1_LIGHT_AND_LIGHTNESS){
					tvTile.setText(context.getResources().getString(R.string.guide_nox2_3title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2_3detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX1_CLOCK){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_2title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox1_2detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX2_MAIN){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_1title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2_1detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX2_W_MAIN){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_1title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2w_1detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX2_ADJUST_VOLUME){
					tvTile.setText(context.getResources().getString(R.string.guide_nox2_2title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2_2detail));

				}else if(type == SleepUtil.NoviceGuideType.NOX2_LIGHT_AND_LIGHTNESS){
					tvTile.setText(context.getResources().getString(R.string.guide_nox2_3title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2_3detail));
				}else if(type == SleepUtil.NoviceGuideType.NOX2_CLOCK_LAZY){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_2title));
					tvTips.setText(context.getResources().getString(R.string.guide_nox2_4detail));
				} else if(type == SleepUtil.NoviceGuideType.SA_MAIN){
					tvTile.setText(context.getResources().getString(R.string.sa_on));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detailb1));

				}else if(type == SleepUtil.NoviceGuideType.SA_SLEEP_MAIN){
					tvTile.setText(context.getResources().getString(R.string.guide_nox2_2title));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detaila2));

				}else if(type == SleepUtil.NoviceGuideType.SA_CONTROL){
					tvTile.setText(context.getResources().getString(R.string.sa_guide_title1));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detailb3));

				}else if(type == SleepUtil.NoviceGuideType.SA_ALARM_DETAIL){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_2title));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detaila4));
				}else if(type ==  SleepUtil.NoviceGuideType.SAB_MAIN){
					tvTile.setText(context.getResources().getString(R.string.sa_on));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detailb1));

				}else if(type == SleepUtil.NoviceGuideType.SAB_CONTROL){
					tvTile.setText(context.getResources().getString(R.string.sa_guide_title1));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detailb3));

				}else if(type == SleepUtil.NoviceGuideType.SAB_ALARM_DETAIL){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_2title));
					tvTips.setText(context.getResources().getString(R.string.sa_guide_detaila4));
				}else if(type == SleepUtil.NoviceGuideType.EW201W_CONTROL){
					tvTile.setText(context.getResources().getString(R.string.guide_ew201w_1title));
					tvTips.setText(context.getResources().getString(R.string.guide_ew201w_1detail));

				}else if(type == SleepUtil.NoviceGuideType.EW201W_CLOCK){
					tvTile.setText(context.getResources().getString(R.string.guide_nox1_2title));
					tvTips.setText(context.getResources().getString(R.string.guide_ew201w_2detail));
				}
				// The replay overlay starts hidden and appears only after the animation's stop
				// listener runs.
				rlContainer.setVisibility(View.GONE);
			}
		});

		dialog.show();
		return dialog;
	}

	public static void startOrStopAnimation(Activity context, ImageView image, RelativeLayout rlContainer,
											boolean status, int[] pics, Handler handler, int time) {
		// Passes a zero width and height, which triggers the automatic sizing in the nine-argument
		// version.
		startOrStopAnimation(context, image, rlContainer, status, pics, handler, 0, 0, time);
	}

	public static int[] getCurrentPics(SleepUtil.NoviceGuideType type){
		return initPics(type);
	}

	/**
	 * 初始化新手引导图片
	 */
	private static int[] initPics(SleepUtil.NoviceGuideType type) {
		// Every frame array is rebuilt on each call, and only the one matching the type is
		// returned. Frames are listed in playback order.
		final int[] nox1MainPics = new int[]{  //nox1 main
				R.drawable.nox_guide_sleep_pic1,
				R.drawable.nox_guide_sleep_pic2,
				R.drawable.nox_guide_sleep_pic3,
				R.drawable.nox_guide_sleep_pic4,
				R.drawable.nox_guide_sleep_pic5,
				R.drawable.nox_guide_sleep_pic6,
				R.drawable.nox_guide_sleep_pic7,
				R.drawable.nox_guide_sleep_pic8
		};


		final int [] nox1ClockPics = new int[]{  //nox 1 clock
				R.drawable.nox_guide_clock_pic1,
				R.drawable.nox_guide_clock_pic2,
				R.drawable.nox_guide_clock_pic3,
				R.drawable.nox_guide_clock_pic4,
				R.drawable.nox_guide_clock_pic5,
				R.drawable.nox_guide_clock_pic6,
				R.drawable.nox_guide_clock_pic7,
				R.drawable.nox_guide_clock_pic8,
				R.drawable.nox_guide_clock_pic9,
				R.drawable.nox_guide_clock_pic10,
				R.drawable.nox_guide_clock_pic11,
				R.drawable.nox_guide_clock_pic12,
				R.drawable.nox_guide_clock_pic13,
				R.drawable.nox_guide_clock_pic14,
				R.drawable.nox_guide_clock_pic15
		};


		final int [] nox2MainPics = new int[]{  // nox2 main
				R.drawable.nox2_guide_sleep_pic1,
				R.drawable.nox2_guide_sleep_pic2,
				R.drawable.nox2_guide_sleep_pic3,
				R.drawable.nox2_guide_sleep_pic4,
				R.drawable.nox2_guide_sleep_pic5,
				R.drawable.nox2_guide_sleep_pic6,
				R.drawable.nox2_guide_sleep_pic7,
				R.drawable.nox2_guide_sleep_pic8
		};


		final int [] nox2AdjustPics = new int[]{  // nox2 adjust voice
				R.drawable.nox2_guide_voice_pic1,
				R.drawable.nox2_guide_voice_pic2,
				R.drawable.nox2_guide_voice_pic3,
				R.drawable.nox2_guide_voice_pic4,
				R.drawable.nox2_guide_voice_pic5
		};


		final int [] nox2LightPics = new int[]{  // nox2 light
				R.drawable.nox2_guide_light_pic1,
				R.drawable.nox2_guide_light_pic2,
				R.drawable.nox2_guide_light_pic3,
				R.drawable.nox2_guide_light_pic4,
				R.drawable.nox2_guide_light_pic5,
				R.drawable.nox2_guide_light_pic6,
				R.drawable.nox2_guide_light_pic7,
				R.drawable.nox2_guide_light_pic8,
				R.drawable.nox2_guide_light_pic9,
				R.drawable.nox2_guide_light_pic10,

		};


		final int [] nox2ClockPics = new int[]{  // nox2 clock
				R.drawable.nox2_guide_clock_pic1,
				R.drawable.nox2_guide_clock_pic2,
				R.drawable.nox2_guide_clock_pic3,
				R.drawable.nox2_guide_clock_pic4,
				R.drawable.nox2_guide_clock_pic5,
				R.drawable.nox2_guide_clock_pic6,
				R.drawable.nox2_guide_clock_pic7,
				R.drawable.nox2_guide_clock_pic8,
				R.drawable.nox2_guide_clock_pic9,
				R.drawable.nox2_guide_clock_pic10,
				R.drawable.nox2_guide_clock_pic11,
				R.drawable.nox2_guide_clock_pic12,
				R.drawable.nox2_guide_clock_pic13,
				R.drawable.nox2_guide_clock_pic14,
				R.drawable.nox2_guide_clock_pic15,
				R.drawable.nox2_guide_clock_pic16,
				R.drawable.nox2_guide_clock_pic17,
				R.drawable.nox2_guide_clock_pic18,

		};

		final int [] saControl = new int[]{  // sa1001 control
				R.drawable.aroma_sa1001_guide_pat_pic1,
				R.drawable.aroma_sa1001_guide_pat_pic2,
				R.drawable.aroma_sa1001_guide_pat_pic3,
				R.drawable.aroma_sa1001_guide_pat_pic4,
				R.drawable.aroma_sa1001_guide_pat_pic5,
				R.drawable.aroma_sa1001_guide_pat_pic6,
				R.drawable.aroma_sa1001_guide_pat_pic7,
				R.drawable.aroma_sa1001_guide_pat_pic8
		};


		final int [] saMain = new int[]{  // sa main
				R.drawable.aroma_sa1001_guide_sleep_pic1,
				R.drawable.aroma_sa1001_guide_sleep_pic2,
				R.drawable.aroma_sa1001_guide_sleep_pic3,
				R.drawable.aroma_sa1001_guide_sleep_pic4,
				R.drawable.aroma_sa1001_guide_sleep_pic5,
				R.drawable.aroma_sa1001_guide_sleep_pic6,
				R.drawable.aroma_sa1001_guide_sleep_pic7,
				R.drawable.aroma_sa1001_guide_sleep_pic8
		};


		final int [] saSleepMain = new int[]{  // sa sleepMain
				R.drawable.aroma_sa1001_guide_voice_pic1,
				R.drawable.aroma_sa1001_guide_voice_pic2,
				R.drawable.aroma_sa1001_guide_voice_pic3,
				R.drawable.aroma_sa1001_guide_voice_pic4,
				R.drawable.aroma_sa1001_guide_voice_pic5,
				R.drawable.aroma_sa1001_guide_voice_pic6,
				R.drawable.aroma_sa1001_guide_voice_pic7,
				R.drawable.aroma_sa1001_guide_voice_pic8
		};


		final int [] saAlarmDetail = new int[]{  // sa alarm
				R.drawable.aroma_sa1001_guide_alarm_pic1,
				R.drawable.aroma_sa1001_guide_alarm_pic2,
				R.drawable.aroma_sa1001_guide_alarm_pic3,
				R.drawable.aroma_sa1001_guide_alarm_pic4,
				R.drawable.aroma_sa1001_guide_alarm_pic5,
				R.drawable.aroma_sa1001_guide_alarm_pic6,
				R.drawable.aroma_sa1001_guide_alarm_pic7,
				R.drawable.aroma_sa1001_guide_alarm_pic8,
				R.drawable.aroma_sa1001_guide_alarm_pic9,
				R.drawable.aroma_sa1001_guide_alarm_pic10,
				R.drawable.aroma_sa1001_guide_alarm_pic11
		};




		final int [] sabMain = new int[]{  // sab main
				R.drawable.aroma_sa1001_2_sleep1,
				R.drawable.aroma_sa1001_2_sleep2,
				R.drawable.aroma_sa1001_2_sleep3,
				R.drawable.aroma_sa1001_2_sleep4,
				R.drawable.aroma_sa1001_2_sleep5,
				R.drawable.aroma_sa1001_2_sleep6,
				R.drawable.aroma_sa1001_2_sleep7,
				R.drawable.aroma_sa1001_2_sleep8
		};


		final int [] sabControl = new int[]{  // sab control
				R.drawable.aroma_sa1001_2_pat1,
				R.drawable.aroma_sa1001_2_pat2,
				R.drawable.aroma_sa1001_2_pat3,
				R.drawable.aroma_sa1001_2_pat4,
				R.drawable.aroma_sa1001_2_pat5,
				R.drawable.aroma_sa1001_2_pat6,
				R.drawable.aroma_sa1001_2_pat7,
				R.drawable.aroma_sa1001_2_pat8
		};


		final int [] sabAlarmDetail = new int[]{  // sab alarm
				R.drawable.aroma_sa1001_2_alarm1,
				R.drawable.aroma_sa1001_2_alarm2,
				R.drawable.aroma_sa1001_2_alarm3,
				R.drawable.aroma_sa1001_2_alarm4,
				R.drawable.aroma_sa1001_2_alarm5,
				R.drawable.aroma_sa1001_2_alarm6,
				R.drawable.aroma_sa1001_2_alarm7,
				R.drawable.aroma_sa1001_2_alarm8,
				R.drawable.aroma_sa1001_2_alarm9,
		};


		final int[] ew201wControl = new int[]{  //ew201w control
				R.drawable.ew201w_light_color1,
				R.drawable.ew201w_light_color2,
				R.drawable.ew201w_light_color3,
				R.drawable.ew201w_light_color4,
				R.drawable.ew201w_light_color5,
				R.drawable.ew201w_light_color6,
				R.drawable.ew201w_light_color7,
				R.drawable.ew201w_light_color8,
				R.drawable.ew201w_light_color9,
				R.drawable.ew201w_light_color10,
				R.drawable.ew201w_light_color11,
				R.drawable.ew201w_light_color12,
				R.drawable.ew201w_light_color13,
				R.drawable.ew201w_light_color14,
				R.drawable.ew201w_light_color15,
				R.drawable.ew201w_light_color16,
				R.drawable.ew201w_light_color17,
				R.drawable.ew201w_light_color18,
				R.drawable.ew201w_light_color19,
				R.drawable.ew201w_light_color20,
				R.drawable.ew201w_light_color21,
				R.drawable.ew201w_light_color22,
		};

		final int[] ew201wAlarmDetail = new int[]{  //ew201w alarm
				R.drawable.ew201w_alarm1,
				R.drawable.ew201w_alarm2,
				R.drawable.ew201w_alarm3,
				R.drawable.ew201w_alarm4,
				R.drawable.ew201w_alarm5,
				R.drawable.ew201w_alarm6,
				R.drawable.ew201w_alarm7,
				R.drawable.ew201w_alarm8,
				R.drawable.ew201w_alarm9,
				R.drawable.ew201w_alarm10,
				R.drawable.ew201w_alarm11,
				R.drawable.ew201w_alarm12,
				R.drawable.ew201w_alarm13,
				R.drawable.ew201w_alarm14,
				R.drawable.ew201w_alarm15,
				R.drawable.ew201w_alarm16,
				R.drawable.ew201w_alarm17,
				R.drawable.ew201w_alarm18,
				R.drawable.ew201w_alarm19,
		};

		// NOX2_MAIN and NOX2_W_MAIN share one frame set. A type with no case returns null, and
		// startOrStopAnimation then returns null without animating.
		int[] pics = null;
		switch (type){
			case NOX1_MAIN:
				pics = nox1MainPics;
				break;

			case NOX1_CLOCK:
				pics = nox1ClockPics;
				break;

			case NOX2_MAIN:
			case NOX2_W_MAIN:
				pics = nox2MainPics;
				break;

			case NOX2_ADJUST_VOLUME:
				pics = nox2AdjustPics;
				break;

			case NOX2_LIGHT_AND_LIGHTNESS:
				pics = nox2LightPics;
				break;

			case NOX2_CLOCK_LAZY:
				pics = nox2ClockPics;
				break;
			case SA_MAIN:
				pics = saMain;
				break;
			case SA_SLEEP_MAIN:
				pics = saSleepMain;
				break;
			case SA_CONTROL:
				pics = saControl;
				break;
			case SA_ALARM_DETAIL:
				pics = saAlarmDetail;
				break;
			case SAB_MAIN:
				pics = sabMain;
				break;
			case SAB_CONTROL:
				pics = sabControl;
				break;
			case SAB_ALARM_DETAIL:
				pics = sabAlarmDetail;
				break;
			case EW201W_CONTROL:
				pics = ew201wControl;
				break;
			case EW201W_CLOCK:
				pics = ew201wAlarmDetail;
				break;
		}
		return pics;
	}


	/**
	 * Aroma_RemindDialog
	 * @param mContext
	 * @param picId
	 * @param H5Url
	 * @param leftTextId
	 * @param rightTextId
	 */
	public static void showAromaRemindDialog(Context mContext,int picId,String H5Url,int leftTextId,int rightTextId,int tipsTextId){
		// The three overloads differ only in how the picture and texts are given (resource ids,
		// strings, or a picture address plus a device type). Each centres the window and shows the
		// dialog.
		AromaRemindDialog dialog = new AromaRemindDialog(mContext,picId,H5Url,leftTextId,rightTextId,tipsTextId);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	public static void showAromaRemindDialog(Context mContext,int picId,String H5Url,String leftTextId,String rightTextId,String tipsTextId){
		AromaRemindDialog dialog = new AromaRemindDialog(mContext,picId,H5Url,leftTextId,rightTextId,tipsTextId);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	public static void showAromaRemindDialog(Context mContext,String picUrl,String H5Url,String leftTextId,String rightTextId,String tipsTextId, short deviceType){
		AromaRemindDialog dialog = new AromaRemindDialog(mContext,picUrl,H5Url,leftTextId,rightTextId,tipsTextId, deviceType);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();
	}

	/**
	 * 操作前的判定
	 * @param context 上下文
	 * @param deviceType 设备类型
	 * @param successListner 可以操作成功
	 * @param noNetListner 无网络链接操作
	 * @return 是否需要弹框
	 */
	public static boolean jugetBeforeDeviceOpt(BaseActivity context,short deviceType,DialogUtilSuccessListener successListner
			,AlertDialogListener noNetListner){

		// For types 24, 11 and 30, only Bluetooth is checked. If it is off, the system enable
		// request is started with code 2457, which comes back to the activity's onActivityResult,
		// and the method returns true. If it is on, optSuccess runs and the method returns false.
		if(deviceType == 24 || deviceType == 11 || deviceType == 30){
			if(!BluetoothUtil.isBluetoothEnabled()) {//蓝牙未开启
				Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				context.startActivityForResult(enabler, 2457);
				return true;
			}else{
				if(successListner != null){
					successListner.optSuccess();
				}
			}
		}else{
			if(!NetUtils.NetWorkConnect(context)){
				// With a no-network listener, the user gets the try-later/retry dialog. Without
				// one, a toast is shown instead. Both paths return true.
				if(noNetListner != null){
					showSaveAndNetDialog(context,context.getString(R.string.net_failed_try_layter),
							context.getString(R.string.try_next_time),
							context.getString(R.string.retry),noNetListner);

					return true;
				}

				DialogUtil.showTips(context,R.string.net_failed_try_layter);
				return true;
			}

			if (deviceType == 23
					|| deviceType == 12) { //  nox2W连接判断
				WifiManager wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// When Wi-Fi is off, this asks WifiManager to enable it and returns true without
				// showing a prompt.
				if (!wifiManager.isWifiEnabled()) {  //Wifi未打开
					wifiManager.setWifiEnabled(true);
					return true;
				}
				// On Wi-Fi, a true result from Nox2WManager.checkNoxWSsid intercepts the action.
				// Off Wi-Fi but on mobile data, type 23 gets the connection-failure dialog and
				// type 12 gets the Wi-Fi prompt. Off Wi-Fi and not on mobile data falls through to
				// success.
				if (NetUtils.isWifiConnected(context)) { //已连接Wifi
					if (Nox2WManager.checkNoxWSsid(context,deviceType)) {
						return true;
					}
				}else { //没有连接wifi
					if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE) {
						if (deviceType == 23){
							showConnectFailDialg(deviceType,context);
							return true;
						}else {  //  nox2W
							showNoWifiTips(context);
							return true;
						}

					}
				}
			}

			// optSuccess runs before the method falls through. false is returned whether or not a
			// listener was given.
			if (successListner != null) {
				successListner.optSuccess();
			}else{
				return false;
			}
		}

		return false;
	}

	/**
	 * 保存相关操作前得判定
	 * @param deviceType 设备类型
	 * @param baseActivity 上下文
	 * @param deviceManager 设备管理者对象
	 * @param alertDialogListener 可操作信号
	 * @return 是否已拦截并提示
	 */
	public static boolean judgetBeforeSave(short deviceType,final BaseActivity baseActivity,IDeviceManager deviceManager,final AlertDialogListener alertDialogListener) {


		// Each case returns true after showing a prompt or starting a system request, and types
		// with no case return false. The network dialogs are posted with runOnUiThread, which runs
		// them at once when already on the UI thread, so this method can also be called from
		// another thread.
		switch (deviceType) {
			case -1:  //关联APP
				if(!NetUtils.isNetworkConnected(baseActivity)){
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}
				break;
			case 2:  // nox1
				// With a network that is not Wi-Fi, the user gets the Wi-Fi-off prompt. With no
				// network at all, the user gets the retry dialog.
				if(NetUtils.isNetworkConnected(baseActivity)){
					if(!isWifi(baseActivity)){
						commonNox2WifiConnectExc(baseActivity,DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI,null);
						return true;
					}
				}else{
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}
				break;

			// Types 3, 10, 16, 17 and 22 share the same order: Bluetooth first, then network. A
			// Bluetooth request stops the check before the network is looked at.
			case 3:
				if(!BluetoothUtil.isBluetoothEnabled()){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);

					return true;
				}

				if(!NetUtils.isNetworkConnected(baseActivity)){
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}
				break;

			case 10:

				if(!BluetoothUtil.isBluetoothEnabled()){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);
					return true;
				}

				if(!NetUtils.isNetworkConnected(baseActivity)){
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}

				break;


			case 11:  // nox2
			case 24:
				if(!BluetoothUtil.isBluetoothEnabled()) {//蓝牙未开启
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);
					return true;
				}
				// This value is only logged. The branch below queries the network again.
				boolean noFlag = NetUtils.isNetworkConnected(baseActivity);
				LogUtil.d("当前网络情况======" + !noFlag);
				if (!NetUtils.isNetworkConnected(baseActivity)) {
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity, baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry), alertDialogListener);
						}
					});
					return true;
				}

				break;

			// Types 1 and 9 check only Bluetooth and pass even with no network.
			case 1:  // Reston
			case 9:
				if(!BluetoothUtil.isBluetoothEnabled()){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);
					return true;
				}
				break;

			case 22:
				if(!BluetoothUtil.isBluetoothEnabled()){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);
					return true;
				}

				if(!NetUtils.isNetworkConnected(baseActivity)){
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}


				break;

			case 16:  //sleepdot502t
			case 17:
				if(!BluetoothUtil.isBluetoothEnabled()){
					Intent enabler = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					baseActivity.startActivityForResult(enabler, 2457);
					return true;
				}

				if(!NetUtils.isNetworkConnected(baseActivity)){
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}
				break;

			case 12:   // nox2w
			case 23:  // 香氛仪
				// This mirrors the Wi-Fi branch of jugetBeforeDeviceOpt, but Wi-Fi being off shows
				// a prompt instead of enabling Wi-Fi directly. Having no network at all shows the
				// retry dialog.
				if (NetUtils.isNetworkConnected(baseActivity)) {  //是否有网络
					if (!NetUtils.isWifiEnabled(baseActivity)) {  //Wifi未打开
						commonNox2WifiConnectExc(baseActivity,DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI,null);
						return true;
					}
					if (NetUtils.isWifiConnected(baseActivity)) { //已连接Wifi
						if (Nox2WManager.checkNoxWSsid(baseActivity,deviceType)) {
							return true;
						}
					}else { //没有连接wifi
						if (NetUtils.getNetworkType(baseActivity) == NetUtils.NetworkType.NETTYPE_MOBILE) {
							LogUtil.d("  NETTYPE_MOBILE   " + (deviceType == 23));
							if (deviceType == 23){
								showConnectFailDialg(deviceType,baseActivity);
								return true;
							}else {  //  nox2W
								showNoWifiTips(baseActivity);
								return true;
							}

						}
					}

				}else { //无网络
					baseActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showSaveAndNetDialog(baseActivity,baseActivity.getString(R.string.net_failed_try_layter),
									baseActivity.getString(R.string.try_next_time),
									baseActivity.getString(R.string.retry),alertDialogListener);
						}
					});
					return true;
				}
				break;
		}


		return false;

	}

	/**
	 * Nox2w和香氛仪共通处理分支
	 * @param context 上下文
	 * @param type 枚举类型  反应异常
	 */
	public static void commonNox2WifiConnectExc(Context context,DeviceConnectType type,AlertDialogListener listener){

		// For DEVICE_NO_BLE the user chooses between no and open. The right button calls
		// listener.onConfirm, and showUnifiedDialog dismisses after either callback.
		if(type == DeviceConnectType.DEVICE_NO_BLE){
			DialogBean dialogBean = new DialogBean();
			dialogBean.setTitle(context.getString(R.string.device_connect_fail));
			dialogBean.setContent(context.getString(R.string.open_ble));
			dialogBean.setBtnLeftName(context.getString(R.string.no));
			dialogBean.setBtnRightName(context.getString(R.string.open));

			showUnifiedDialog(context, dialogBean, new UnifiedButtonListender() {
				@Override
				public void leftButton(CommonDialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void rightButton(CommonDialog dialog) {
					if(listener != null){
						listener.onConfirm();
					}
				}
			});

		}else if(type == DeviceConnectType.DEVICE_NOX2_WIFI_CONNECT_FAIL){  // nox2w连接失败
			// The dialog is built directly rather than through showErrorMsgDialog, so it is not
			// cached and each call creates a new one. Help opens the detail page in
			// WebViewActivity.
			Dialog dialog = createErrorMsgDialog(context, context.getString(R.string.nox2w_connect_failed),
					context.getString(R.string.noxw_connect_fail_detail), new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(context, WebViewActivity.class);
							intent.putExtra("extra_describe_url", true);
							intent.putExtra("extra_url", SleepUtil.getDescUrl("noxw_connect_fail_detail"));
							intent.putExtra("extra_need_host", false);
							intent.putExtra("extra_show",false);
							context.startActivity(intent);
						}
					}, "");

			dialog.show();
		}else if(type == DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI){  // 未开启网络
			// The same Wi-Fi-off prompt as showNoWifiTips. Only the right button acts, by enabling
			// Wi-Fi if it is still off.
			DialogUtil.showSaveAndNetDialog(context, context.getString(R.string.wifi_off), context.getString(R.string.cancel),
					context.getString(R.string.open), new AlertDialogListener() {
						@Override
						public void onConfirm() {
							WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
							if (!wifiManager.isWifiEnabled()) {
								wifiManager.setWifiEnabled(true);
							}
						}
					});
		}else if(type == DeviceConnectType.DEVICE_NOX2_WIFI_NET_EXC){

			// Passing true keeps the detail text visible in the warning dialog.
			DialogUtil.showWarningType(context, context.getString(R.string.music_play_fail_title)
					, context.getString(R.string.music_play_fail_detail), context.getString(R.string.confirm), true);
		}else if(type == DeviceConnectType.DEVICE_RESTON_CONNECT_FAIL){

			// Each remaining failure type maps to a fixed device type and reuses the
			// connection-failure dialog. The nox1 timeout case shows only a toast.
			DialogUtil.showConnectFailDialg((short) 1,context);

		}else if(type == DeviceConnectType.DEVICE_SLEEP_DOT_CONNECT_FAIL){   // sleepdot 连接失败

			DialogUtil.showConnectFailDialg((short) 10,context);

		}else if(type == DeviceConnectType.DEVICE_NOX2_CONNECT_FAIL){
			DialogUtil.showConnectFailDialg((short) 11,context);

		}else if(type == DeviceConnectType.DEVICE_NOX1_CONNECT_OUT_TIME){
			DialogUtil.showTips(context,R.string.net_failed_try_layter);

		}else if(type == DeviceConnectType.DEVICE_NOX1_CONNECT_FAIL){

			DialogUtil.showConnectFailDialg((short) 2,context);
		}else if(type == DeviceConnectType.DEVICE_NOX_SAW_CONNECT_FAIL){

			DialogUtil.showConnectFailDialg((short) 23,context);
		}
	}

	/**
	 * Selects the branch in commonNox2WifiConnectExc, which handles each of these ten constants.
	 */
	public enum DeviceConnectType{
		DEVICE_NO_BLE,
		DEVICE_NOX2_WIFI_CONNECT_FAIL,
		DEVICE_NOX2_WIFI_NO_WIFI,
		DEVICE_NOX2_WIFI_NET_EXC,   // 试听，播放异常
		DEVICE_RESTON_CONNECT_FAIL,  // Reston 连接失败
		DEVICE_SLEEP_DOT_CONNECT_FAIL, // sleepdot 连接失败
		DEVICE_NOX2_CONNECT_FAIL,   // nox2 连接失败
		DEVICE_NOX1_CONNECT_OUT_TIME, //nox1 连接超时
		DEVICE_NOX1_CONNECT_FAIL,  //nox1 连接失败
		DEVICE_NOX_SAW_CONNECT_FAIL, // saw 连接失败
	}

	/**
	 * 播放前的判定
	 * @param type 播放音乐源
	 * @param context 上下文
	 * @return 是否已拦截并提示
	 */
	public static boolean nox2WifiPlayJudget(Music.MusicFrom type, Context context){

		// The method returns true when it has intercepted playback with a prompt or a failed SSID
		// check, and false when playback may go ahead.
		boolean result = true;
		//  1、判断wifi是否连接
		if (!isWifi(context)) {
			commonNox2WifiConnectExc(context,DeviceConnectType.DEVICE_NOX2_WIFI_NO_WIFI,null);
			return result;
		}

		if (Music.isXMLYMusic(type)){  // 播放资源来源于喜马拉雅

		}

		// The SSID check uses the sleep-help device type of scene 100. If Wi-Fi is not reported as
		// connected and the phone is on mobile data, the Wi-Fi prompt is shown instead.
		if (NetUtils.isWifiConnected(context)) { //1.1  连上wifi
			if (Nox2WManager.checkNoxWSsid(context,SceneUtils.getSleepHelpDeviceType(100))) {
				return result;
			}
		}else { //1.2 没有连接wifi
			if (NetUtils.getNetworkType(context) == NetUtils.NetworkType.NETTYPE_MOBILE) { // 连接手机网络  弹出弹窗dialog
				showNoWifiTips(context);
				return result;
			}
		}

		return false;
	}

	/**是否连接Wifi 状态判断
	 * @param context
	 * @return
	 */
	public static boolean isWifi(Context context) {
		// Only the active network counts. No active network, or an active network of any type
		// other than Wi-Fi, gives false.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if (activeNetInfo != null
				&& activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	/**
	 * 获取SSID
	 * @param context
	 * @return
	 */
	public static String getWifiSsid(Context context) {
		// 获取wifi服务
		WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// 获取当前连接信息
		WifiInfo wifiinfo = wifiMgr.getConnectionInfo();
		// Every double quote is stripped. For example, an SSID reported as "\"Home\"" becomes
		// Home, and a null SSID becomes an empty string.
		return wifiinfo.getSSID() != null ? wifiinfo.getSSID().replace("\"", "") : "";
	}



	/**
	 * 显示未连接网络提示
	 * @param context
	 */
	public static void showNoWifiTips(final Context context) {
		// The left button only closes the dialog. The right one enables Wi-Fi through onConfirm if
		// it is still off.
		DialogUtil.showSaveAndNetDialog(context, context.getString(R.string.wifi_off), context.getString(R.string.cancel),
				context.getString(R.string.open), new AlertDialogListener() {
					@Override
					public void onConfirm() {
						WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
						if (!wifiManager.isWifiEnabled()) {
							wifiManager.setWifiEnabled(true);
						}
					}
				});
	}


	/**
	 * 成功回调监听
	 */
	public static abstract class DialogUtilSuccessListener implements SuccessListner{

		/**
		 * A no-op default, so callers only override what they need.
		 */
		@Override
		public void optSuccess() {
		}
	}

	/**
	 * onConfirm means the user went ahead, or no prompt was needed. onCancel means the user
	 * declined the prompt.
	 */
	public interface LiuliangOperation{
		/**
		 * 确认
		 */
		public void onConfirm();

		/**
		 * 取消
		 */
		public void onCancel();
	}

	/**一般的Dialog右边回调接口
	 * Note:上面已经默认做了一些处理，子类调用需要注意上面逻辑
	 */
	public static abstract class AlertDialogListener implements UnifiedButtonListender{

		/**
		 * Left does nothing here. The dialogs that take this listener dismiss after the callback
		 * anyway.
		 */
		@Override
		public void leftButton(CommonDialog dialog) {
		}

		@Override
		public void rightButton(CommonDialog dialog) {
			// A subclass that overrides rightButton without calling super no longer gets
			// onConfirm.
			onConfirm();
		}

		/**点击右边按钮操作的回调
		 */
		public abstract void onConfirm();

	}

	public static void showSabSaveFail(Context context,String reason,final UnifiedButtonListender listender){

		// Left offers "try next time" and right offers "retry". Both go to the caller's listener
		// through the two-button unified dialog.
		DialogBean bean = new DialogBean();
		bean.setTitle(context.getString(R.string.save_data_fail));
		bean.setContent(reason);
		bean.setBtnLeftName(context.getString(R.string.try_next_time));
		bean.setBtnRightName(context.getString(R.string.retry));

		showUnifiedDialog(context, bean, listender);

	}

	/**
	 * 底部弹出的提示框
	 * @param context
	 * @param msg
	 * @param alertBtnText
	 * @param onConfirmListener
	 */
	public static void showBottomOutAlertDialog(Context context, String msg, String alertBtnText, final View.OnClickListener onConfirmListener) {
		// Anchored to the bottom with its own animation. No cancel flags are set, so the Back key
		// and outside taps follow CommonDialog's defaults.
		final CommonDialog dialog = new CommonDialog(context, R.style.DateDialog, R.layout.dialog_view_account_exit, 1.0f);

		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.common_dialog_style);  //添加动画

		dialog.setMethod(new CommonDialog.Method() {
			@Override
			public void setView(final CommonDialog dialog, View view) {
				TextView tvMsg = view.findViewById(R.id.dialog_exit_title);
				TextView tvConfirm = view.findViewById(R.id.dialog_exit_confirm);

				tvMsg.setText(msg);
				tvConfirm.setText(alertBtnText);

				view.findViewById(R.id.dialog_exit_confirm).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When a listener is given, it runs before the dismiss.
						if (onConfirmListener != null) {
							onConfirmListener.onClick(v);
							dialog.dismiss();
						}
					}
				});
				view.findViewById(R.id.dialog_exit_cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});
		dialog.show();
	}


	/**
	 * 底部弹出的提示框
	 * @param context
	 * @param msgResId
	 * @param alertBtnTextResId
	 * @param onConfirmListener
	 */
	public static void showBottomOutAlertDialog(Context context, int msgResId, int alertBtnTextResId, final View.OnClickListener onConfirmListener) {
		// The resource ids are resolved and passed to the String overload.
		showBottomOutAlertDialog(context, context.getString(msgResId), context.getString(alertBtnTextResId), onConfirmListener);
	}

	/**
	 * 新app用戶引导
	 */
	public static void showNewAppUser(final Context context, final String title, final String msg, final String helpStr, final String btOkStr, final View.OnClickListener helpListener) {

		// Reuses the error-message layout, but the labels come from the arguments and the roles
		// differ: OK runs helpListener and then closes. This dialog is not added to dialogCache.
		final Dialog dialog = new Dialog(context, R.style.myDialog);

		dialog.setContentView(R.layout.dialog_error_msg);
		TextView tvTitle = (TextView) dialog.findViewById(R.id.tv_title);
		TextView tvMsg = (TextView) dialog.findViewById(R.id.tv_msg);
		TextView tvHelp = (TextView) dialog.findViewById(R.id.tv_help);
		Button btnOk = (Button) dialog.findViewById(R.id.btn_ok);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (v == btnOk) {
					if (helpListener != null) {
						helpListener.onClick(v);
					}
					dialog.dismiss();

				} else if (v == tvHelp) {
					dialog.dismiss();
					// The help text closes this dialog and then opens a single-button tips dialog
					// with the phone guide text, cached by context and message.
					showWarningTips(context, context.getString(R.string.guide_phone_1),context.getString(R.string.guide_ok));
				}
			}
		};
		tvTitle.setText(title);
		tvMsg.setText(msg);
		tvHelp.setText(helpStr);
		btnOk.setText(btOkStr);
		btnOk.setOnClickListener(listener);
		tvHelp.setOnClickListener(listener);
		Window win = dialog.getWindow();
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		win.setAttributes(lp);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String key = context.hashCode() + "_" + title + "_" + msg;
				dialogCache.remove(key);
			}
		});
		dialog.show();
	}
}
