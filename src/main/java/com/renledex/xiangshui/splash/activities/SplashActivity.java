/*
 * Runs the app's launch screen, then sends the user to the welcome, login, sync or main screen.
 * onCreate restores the server environment and may show one randomly chosen cached ad image. It
 * then starts a permission chain: checkPermissions, onRequestPermissionsResult and the settings
 * dialog loop until nothing is missing, then checkUpdate. The update callback MyCB posts animTask,
 * which chooses password auto-login, third-party auto-login, offline login or a plain screen
 * switch. Login outcomes meet in goWhere, which holds the screen until a minimum time counted from
 * createTime. Tapping the ad parks goWhere until the ad page returns through onActivityResult.
 */
package com.renledex.xiangshui.splash.activities;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import cn.jpush.android.api.JPushInterface;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.AuthActivity;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.activitys.UpgradeActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.bean.UserAdBean;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.db.SummaryDao;
import com.renledex.xiangshui.common.interfs.SleepCallBack;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.common.views.PermissionDialog;
import com.renledex.xiangshui.common.views.UpgradeDialog;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.splash.utils.RegisterUtils;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.CheckUpdateUtil;
import com.renledex.xiangshui.utils.Constants;
import com.renledex.xiangshui.utils.CrashHandler;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.SPUtils;
import com.renledex.xiangshui.utils.SleepUtil;
import com.renledex.xiangshui.utils.StatisticsLog;
import com.renledex.xiangshui.utils.ThirdLogin;
import com.renledex.xiangshui.utils.TraceLog;
import com.renledex.xiangshui.utils.configs.SleepConfig;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SplashActivity extends BaseNetActivity {
    /**
     * Minimum milliseconds the splash stays up, counted from createTime, when no ad is shown;
     * checkUpdate also uses it as the delay before animTask when there is no network.
     */
    private static final int BOOT_MIN_TIME = 2000;
    /**
     * Minimum milliseconds the splash stays up when an ad image is showing.
     */
    private static final int AD_MIN_TIME = 3000;
	/**
	 * Created in checkUpdate only once storage permission is granted, and handed to
	 * CheckUpdateUtil.
	 */
	private MyCB checkUpdateCB;
	/**
	 * Set in checkUpdate rather than onCreate, so the minimum display times count from the end of
	 * the permission chain; it is 0 until then.
	 */
	private long createTime;

	/**
	 * True only when the stored login-mode value is exactly 3; a missing value reads as 0 and
	 * selects the password or welcome path.
	 */
	private boolean isThirdPartLogin;

	private String mPushType; // boot界面接收到的push传值
    /**
     * Forwarded together with mPushType to whichever screen goWhere or onActivityResult opens.
     */
    private String mPushPage;
    /**
     * Set when the ad image is tapped and has content; while true, goWhere only records that it
     * was reached instead of navigating.
     */
    private boolean mClickedAdLink;
    private boolean mArrivateGoWhere;// 点了启动页，然后从第三方浏览器返回

	/*******************************
	 * 广告相关
	 * ******************************
	 */
	private boolean hasAd;
	private RelativeLayout mAdContainer;
	private ImageView ivAdBitma;
	private TextView tvIgnore;
	/**
	 * The randomly picked ad, or null when no ads were parsed.
	 */
	private UserAdBean userAdBean;

	/***************************** 自动登录使用 **********************************/
	private ArrayList<User> members = new ArrayList<User>();
	/**
	 * goWhere navigates only when this is 1; the login helpers receive it as an int argument, so
	 * they get a copy.
	 */
	private int go2Where = 1;
	private MusicComparator musicComparator = new MusicComparator();
	/**
	 * Base delay for loginOffLine and goWhere; at 0 both post their runnables with no extra wait.
	 */
	private int anim_duration = 0;// 启动页停留的时长

    /**
     * Selects the third-party branch in animTask; 100 when nothing is stored.
     */
    private int loginType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The stored environment, or the build default, must be applied before any request so
		// later calls such as the update check use the right server addresses.
		int environment = mSp.getInt("sp_key_environment", SleepConfig.PACKAGE_ENVIRONMENT);
		// 代码初始化
		WebUrlConfig.initEnvironment(environment);
		// 登录时切换过的服务器地址
		SleepaceApplication.getInstance().readSharedPreferences();

		setContentView(R.layout.activity_guide);
		ButterKnife.setDebug(false);
		// Any stored value other than 3 leaves isThirdPartLogin false.
		isThirdPartLogin = mSp.getInt("THIRD_PART_LOGIN_KEY", 0) == 3;// 登录
        loginType = mSp.getInt("third_login_type", 100);

		mAdContainer = (RelativeLayout) findViewById(R.id.ad_container);
		tvIgnore = (TextView) findViewById(R.id.tv_ignore);
		// The skip button only hides the ad; it does not speed up navigation, because goWhere
		// still uses hasAd to pick the minimum time.
		tvIgnore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAdContainer.setVisibility(View.GONE);
			}
		});
		ivAdBitma = (ImageView) findViewById(R.id.iv_ad);
		// 解析广告数据
		ArrayList<UserAdBean> userAdBeens = MainActivity.parseUserAd(this);
		// Picks one ad uniformly; with 3 parsed ads, nextInt(3) yields an index from 0 to 2.
		if (userAdBeens.size() > 0) {
			Random random = new Random();
			int index = random.nextInt(userAdBeens.size());
			userAdBean = userAdBeens.get(index);
			if (userAdBean != null) {
				// Both the preference key and the file name end with the ad id; for id 7 the image
				// file is "ad.jpg7" in the ad directory.
				hasAd = mSp.getBoolean("boolean_ad" + userAdBean.id, false);
				File file = new File(Constants.AD_BITMAP_DIR + "ad.jpg" + userAdBean.id);
				// A missing image file resets the stored flag, so later launches also treat this
				// ad as absent, and this launch keeps the shorter boot minimum.
				if (!file.exists()){
					hasAd = false;
					mSp.edit().putBoolean("boolean_ad"+userAdBean.id, false).commit();
				}
				if (hasAd) {
					mAdContainer.setVisibility(View.VISIBLE);
					Bitmap bitmap = BitmapFactory.decodeFile(Constants.AD_BITMAP_DIR + "ad.jpg" + userAdBean.id);
					ivAdBitma.setImageBitmap(bitmap);
					tvIgnore.setVisibility(View.VISIBLE);
				} else {
					tvIgnore.setVisibility(View.GONE);
					mAdContainer.setVisibility(View.GONE);
				}
				// The listener is attached even while the ad is hidden, but it acts only when the
				// ad has content; the 200 passed on matches the onActivityResult branch that
				// resumes navigation after the ad page.
				ivAdBitma.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!TextUtils.isEmpty(userAdBean.content)) {
                            mClickedAdLink = true;
                            SPUtils.save("weixin_login_ad", mClickedAdLink);
							SleepUtil.checkContentStatus(SplashActivity.this, userAdBean.content, userAdBean.contentStatus, 200, null);
						}
					}
				});
			}
		}else{
			tvIgnore.setVisibility(View.GONE);
			mAdContainer.setVisibility(View.GONE);
		}
		ParseDescription.parseDesc();

		Intent intent = getIntent();
		// Push extras from the launching intent are kept so the next screen can open the requested
		// page.
		mPushType = intent.getStringExtra("extra_type");
        mPushPage = intent.getStringExtra("extra_page");
		WindowManager wm = this.getWindowManager();
		SleepaceApplication.getInstance().setWindowManager(wm);

		String log = TAG + " onCreate---------";
		LogUtil.log(log);

		// 由旧版本转过来
		String from = getIntent().getStringExtra("extra_from");
		// A launch marked "old" goes straight to MainActivity; the return skips the crash handler,
		// push setup and the whole permission and update chain.
		if ("old".equals(from)) // 待升级
		{
			Intent intent2 = new Intent(SplashActivity.this, MainActivity.class);
			startActivity(intent2);
			finish();
			return;
		}

		// 捕获程序的异常信息
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(mContext);

		TraceLog traceLog = new TraceLog();
		traceLog.UpTranceLog();
		SummaryDao summaryDao = new SummaryDao();
		summaryDao.getLastMonthData(0);
		/************************************ 推送服务 ************************************/
		JPushInterface.setDebugMode(true);
		JPushInterface.init(this);
		/**************************************************************************/
        checkPermissions();
	}
    @Override
    protected void onResume(){
        // Showing the loading indicator here and hiding it in onPause keeps it visible only while
        // the splash is in the foreground.
        JPushInterface.onResume(this);
        showLoading();
        super.onResume();
    }
	@Override
	protected void onPause() {
		JPushInterface.onPause(mContext);
		hideLoading();
		super.onPause();
	}

	@Override
	public void init(Bundle savedInstanceState) {}

	@Override
	protected void onDestroy() {
		// Drops the two named runnables that may still be queued, so they cannot start login or
		// navigation after the activity is destroyed.
		mHandler.removeCallbacks(animTask);
		mHandler.removeCallbacks(LoginDelayTask);
		super.onDestroy();
	}

	@Override
	protected void onHttpCallback(int where, BaseBean ret) {}

	@Override
	public void onClick(View v) {}

	/** 没有登陆过则进入WelcomActivity，登陆过则进入Login或登陆成功直接进home */
	private Runnable animTask = new Runnable() {

		@Override
		public void run() {

            // autoLogin only affects what LoginTask does on cancel: if true, it falls back to
            // offline login.
            boolean auto = mSp.getBoolean("autoLogin", true);
            String account = mSp.getString("account", "");
            String password =  mSp.getString("password", "");
            String log = TAG + " animTask auto:" + auto + ",account:" + account + ",password:" + password;
            LogUtil.e(TAG, "===是否第三方登录===："+isThirdPartLogin+"===第三方登录类型===："+loginType);
            // Saved account and password take precedence over the third-party mode flag.
            if(!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
				// 再次尝试自动登录
                new LoginTask(SplashActivity.this, auto, account, password).execute();
			}else {
                // 第三方账号自动登录
                if(isThirdPartLogin){
                    if (loginType == 100) { //微信登录

                        // Without the required app installed, only a toast appears and the splash
                        // stays on screen.
                        if(RegisterUtils.isAvilible(SplashActivity.this, "com.tencent.mm")) {
                            // Without a network connection, login runs from locally stored data.
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            }else {
                                String uid = mSp.getString("third_login_uid", "");
                                String openId = mSp.getString("third_login_openId", "");
                                String nickname = mSp.getString("third_login_nickname", "");
                                // Silent login needs all three stored identity values; if any is
                                // missing, login() opens a fresh authorization whose result
                                // returns through onActivityResult with request 100.
                                if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickname)) {
                                    new ThirdLogin(SplashActivity.this, uid, openId, nickname,
                                            new LoadingDialog(mContext), mSp, members, go2Where,
                                            musicComparator, mHandler, false, 100).execute();
                                } else {
                                    login(SHARE_MEDIA.WEIXIN);
                                }
                            }
                        }else {
                            Toast.makeText(SplashActivity.this, getString(R.string.weixin_not_installed), Toast.LENGTH_LONG).show();
                        }
                    } else if (loginType == 103) { //Facebook登录
                        // In this branch credentials are checked before the network, and missing
                        // credentials open the login screen; the openId argument is passed empty.
                        String uid = mSp.getString("facebook_login_uid", "");
                        String nickName = mSp.getString("facebook_login_name", "");
                        LogUtil.e(TAG, "====faceBook账号自动登录 uid===："+uid+"====用户名===："+nickName);
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(nickName)) {
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            } else {
                                new ThirdLogin(SplashActivity.this, uid, "", nickName,
                                        new LoadingDialog(mContext), mSp, members, go2Where,
                                        musicComparator, mHandler, false, 103).execute();
                            }
                        } else {
                            startActivity(LoginActivity.class);
                            finish();
                        }
                    }else if(loginType == 105){ //google登录
                        // Same flow as the previous branch, with its own stored keys and login
                        // type 105.
                        String uid = mSp.getString("google_login_uid", "");
                        String nickName = mSp.getString("google_login_name", "");
                        LogUtil.e(TAG, "====谷歌账号自动登录 uid===："+uid+"====用户名===："+nickName);
                        if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(nickName)) {
                            if (NetUtils.getNetworkType(SplashActivity.this) == NetUtils.NetworkType.NETTYPE_NONET) {
                                loginOffLine();
                            } else {
                                new ThirdLogin(SplashActivity.this, uid, "", nickName,
                                        new LoadingDialog(mContext), mSp, members, go2Where,
                                        musicComparator, mHandler, false, 105).execute();
                            }
                        } else {
                            startActivity(LoginActivity.class);
                            finish();
                        }

                    }
                }else {
                    // With isFirst fixed at true, a connected device goes to WelcomActivity and an
                    // unconnected one to LoginActivity.
                    boolean isFirst = true;
                    boolean isNetWorkSetting = NetUtils.NetWorkConnect(SplashActivity.this);
                    if (isFirst && isNetWorkSetting) {
                        Intent guide = new Intent(SplashActivity.this, WelcomActivity.class);
                        startActivity(guide);
                        finish();
                    } else {
                        long currentTime = System.currentTimeMillis();
                        long gap = currentTime - createTime;
                        if (gap < BOOT_MIN_TIME) {
                        }
                        startActivity(LoginActivity.class);
                        finish();
                    }
                }
			}
		}
	};

    /**
     * Runs the account and password login in the background; success leads to goWhere, while
     * failure shows a tip and falls back to offline login.
     */
    class LoginTask extends BaseTask<Void, Void, Boolean>{

        /**
         * Carries account and password in, and status and error message out, of the shared login
         * method.
         */
        LoginActivity.LoginArgs loginArgs;
        /**
         * Passed by value to the login method; results are read from loginArgs.getStatus().
         */
        int status = -1;
        boolean autoLogin;
        long startTime;
        long endTime;

        /**
         * Stores the credentials in loginArgs for doInBackground.
         */
        public LoginTask(Context context, boolean autoLogin, String account, String password) {
            super(context, false);
            this.autoLogin = autoLogin;
            loginArgs = new LoginActivity.LoginArgs();
            loginArgs.setAccount(account);
            loginArgs.setPassword(password);
        }

        @Override
        public void onCancel() {
            super.onCancel();
            // A cancelled automatic login still enters the app through offline data.
            if(autoLogin) {
                loginOffLine();
            }
        }

        @Override
        protected void onPreExe() {
            // Records the start time of the login request.
            startTime = System.currentTimeMillis();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Delegates to the shared login routine with this activity's member list, go2Where,
            // handler and count; true means the server login succeeded.
            return SleepUtil.CommonLoginMethod(loginArgs, status, mContext, members, go2Where, mHandler, count);
        }

        @Override
        protected void onPostExecute(Boolean ret) {
            super.onPostExecute(ret);
            // Results that arrive after the activity has gone are ignored.
            if(ActivityUtil.isActivityAlive(SplashActivity.this)){
                LogUtil.e(TAG, "onPostExecute==================== result = "+ret);
                if (ret) {
                    // A nonzero user id means the global user was filled in, so the password used
                    // is stored on it.
                    if (GlobalInfo.user.getUserId() != 0) {
                        GlobalInfo.user.password = loginArgs.password;
                        if (!TextUtils.isEmpty(GlobalInfo.user.avatar)) {
                        }
                    }
                    // Uploads pending statistics only after a successful login.
                    StatisticsLog statisticsLog = new StatisticsLog();
                    statisticsLog.upStatisticsLog2Server();
                    goWhere();
                } else {
                    // Blanking the saved password means the next launch's animTask will not retry
                    // it.
                    if (loginArgs.getStatus() == 2017) {// 密码错误
                        SharedPreferences.Editor editor = mSp.edit();
                        editor.putString("password", "");
                        editor.commit();
                    }
                    // Uses a generic failure text when the server gave no message.
                    if (TextUtils.isEmpty(loginArgs.getErrMsg())) {
                        loginArgs.setErrMsg(getString(R.string.login_fail));
                    }
                    int duration = 1500;
                    DialogUtil.showTips(mContext, loginArgs.getErrMsg(), duration);
                    // Posting with zero delay runs loginOffLine after the current message, once
                    // the tip has been shown.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loginOffLine();
                        }
                    }, 0);
                }
            }
        }
    }
    /** 检测升级的回调 */
	private class MyCB implements SleepCallBack {
		/**
		 * Holds the activity weakly; the callback does nothing once the reference is cleared.
		 */
		WeakReference<SplashActivity> mActivityReference;

		MyCB(SplashActivity activity) {
			mActivityReference = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public void sleepCallBack(int what, Object obj) {
			SplashActivity activity = mActivityReference.get();
			if (activity != null) {
				// For what 0 the update result is examined; any other value just starts animTask
				// after one second.
				if (what == 0) {
					if (!activity.isFinishing()) {
						// The ignored version is stored as a float; for example, an ignored 25 and
						// a newVerCode of 25 suppress the dialog.
						float ignorVer = mSp.getFloat("old_ignor_app_version", 0);
						if (GlobalInfo.appVerInfo.hasNewVersion() && GlobalInfo.appVerInfo.newVerCode != ignorVer) {
							// Pending navigation is cancelled so it cannot run while the upgrade
							// dialog is open.
							mHandler.removeCallbacks(animTask);
							mHandler.removeCallbacks(LoginDelayTask);
							hideLoading();
							UpgradeDialog.OperationListener yourChoiceListener = new UpgradeDialog.OperationListener() {
								
								@Override
								public void onUpgrade() {
									// 新版首次升级提示流量
									DialogUtil.showLiuLiangDialogIfNeed(mContext, new DialogUtil.LiuliangOperation() {
										@Override
										public void onConfirm() {
											String strInfo = TAG + "开始下载升级APP";
											LogUtil.logTemp(strInfo);
											Intent intent = new Intent(mContext,  UpgradeActivity.class);
											startActivity4I(intent);
											finish();
										}
										
										@Override
										public void onCancel() {
											mHandler.post(animTask);
										}
									});
								}
								
								@Override
								public void onIgnor() {
									// Remembering this version stops the same version from
									// prompting on later launches.
									mSp.edit().putFloat("old_ignor_app_version", GlobalInfo.appVerInfo.newVerCode)
											.commit();
									mHandler.post(animTask);
								}

								@Override
								public void onClose() {
									mHandler.post(animTask);
								}
							};
							UpgradeDialog upgradeDialog = new UpgradeDialog(mContext, (short) -1);
							upgradeDialog.setOperationListener(yourChoiceListener);
							upgradeDialog.show();
						} else {
							// With no newer version, or an ignored one, startup continues after
							// one second.
							mHandler.postDelayed(animTask, 1000);
						}
					}
				} else {
					mHandler.postDelayed(animTask, 1000);
				}
			}
		}
	}

	/**
	 * 检查是否存在用户密码，如果有则离线登录，没有则进入登陆页面
	 */
	private Runnable LoginDelayTask = new Runnable() {
		
		@Override
		public void run() {
			// Saved account credentials lead to offline login and cancel any queued animTask.
			String userName = mSp.getString("account", "");
			String password = mSp.getString("password", "");
			if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
				mHandler.removeCallbacks(animTask);
				loginOffLine();
			}else {
                // In third-party mode, offline login needs all three stored identity values; if
                // any is missing, nothing happens here.
                if(isThirdPartLogin ){
                    String uid = mSp.getString("third_login_uid", "");
                    String openId = mSp.getString("third_login_openId", "");
                    String nickname = mSp.getString("third_login_nickname", "");
                    if(!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickname)) {
                        mHandler.removeCallbacks(animTask);
                        loginOffLine();
                    }
                }else {
                    // Opens the login screen without finishing the splash.
                    startActivity(LoginActivity.class);
                }
            }
		}
	};

    private void loginOffLine(){
        // Times the local data load so that its duration can be taken off the delay before
        // goWhere.
        long startTime = System.currentTimeMillis();
		LoginUtils.loginOffLine();
        long endTime = System.currentTimeMillis();
        // 扣除加载本地数据的时间后的延迟
        long delayTime = anim_duration * 2 - (endTime - startTime) + anim_duration;
        if(delayTime < 0){
            delayTime = 0;
        }
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
               goWhere();
            }
        }, delayTime);
    }

	private void goWhere() {
        // While the ad page is open, this only notes that navigation is due; onActivityResult
        // request 200 then opens MainActivity.
        if(mClickedAdLink){
            mArrivateGoWhere = true;
        }else {
            // Copies go2Where into a final local so the posted runnable can read it.
            final int where = go2Where;
            String log = TAG + " goWhere:" + where + ",count:" + count;
            LogUtil.log(log);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Remaining wait is AD_MIN_TIME with an ad; otherwise 0 when online with count
                    // above 0, else BOOT_MIN_TIME; minus the time since createTime. For example,
                    // no ad, offline and 800 ms elapsed give 1200 ms.
                    long wait = (hasAd ? AD_MIN_TIME : (NetUtils.isNetworkConnected(SplashActivity.this) && count > 0) ? 0 : BOOT_MIN_TIME)
                            - (System.currentTimeMillis() - createTime);
                    if (where == 1 && wait > 0) {
                        // Calling goWhere again after the wait rechecks the ad-click flag and,
                        // through the alive check, skips it if the activity is gone.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (ActivityUtil.isActivityAlive(SplashActivity.this)) {
                                    goWhere();
                                }
                            }
                        }, wait);
                        return;
                    }
                    if (where == 1) {
                        // Online with count above 0 goes to the sync screen, with the push extras
                        // passed on.
                        if (NetUtils.isNetworkConnected(SplashActivity.this) && count > 0) {
                            long currentTime = System.currentTimeMillis();
                            long gap = currentTime - createTime;
                            Intent syn = new Intent(mContext, SynDataActivity.class);
                            syn.putExtra("extra_type", mPushType);
                            syn.putExtra("extra_page", mPushPage);
                            // Sleeps any time left before AD_MIN_TIME so the ad stays up for its
                            // full minimum.
                            if (hasAd && gap < AD_MIN_TIME) {
                                SystemClock.sleep(AD_MIN_TIME - gap);
                                startActivity4I(syn);
                            } else {
                                startActivity4I(syn);
                            }
                        } else {
                            long currentTime = System.currentTimeMillis();
                            long gap = currentTime - createTime;
                            // Without a push type MainActivity opens plainly; otherwise the push
                            // extras are passed on. Both cases first sleep off any remaining
                            // minimum time.
                            if (mPushType == null) {
                                if (hasAd && gap < AD_MIN_TIME) {
                                    SystemClock.sleep(AD_MIN_TIME - gap);
                                } else if (gap < BOOT_MIN_TIME) {
                                    SystemClock.sleep(BOOT_MIN_TIME - gap);
                                }
                                startActivity(MainActivity.class);
                            } else {
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.putExtra("extra_type", mPushType);
                                intent.putExtra("extra_page", mPushPage);
                                if (hasAd && gap < AD_MIN_TIME) {
                                    SystemClock.sleep(AD_MIN_TIME - gap);
                                } else if (gap < BOOT_MIN_TIME) {
                                    SystemClock.sleep(BOOT_MIN_TIME - gap);
                                }
                                startActivity(intent);
                            }
                        }
                        // Finishes the splash after starting either screen; when where is not 1,
                        // nothing opens.
                        finish();
                    }
                }
            }, anim_duration);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);	
		// Request 100 is the authorization started by login().
		if(requestCode == 100 && resultCode == RESULT_OK)
		{
			
			int operation = data.getIntExtra("extra_operation", -1);
			boolean isThirdPartyOk = data.getBooleanExtra("extra_result", false);

			// Operation 0 matches the extra that login() puts on its intent.
			if(operation == 0)
			{
				SharedPreferences.Editor editor = mSp.edit();
				String uid = data.getStringExtra("extra_uid");
				String openId = data.getStringExtra("extra_openid");
				String nickname = data.getStringExtra("extra_nickname");
				// If the returned openId matches the stored one, the stored trio is used; if the
				// result is incomplete, the stored values are used instead.
				if (!TextUtils.isEmpty(uid) && !TextUtils.isEmpty(openId) && !TextUtils.isEmpty(nickname)) {
					if (openId.equals(mSp.getString("third_login_openId" ,""))) {
						uid = mSp.getString("third_login_uid", "");
						openId = mSp.getString("third_login_openId", "");
						nickname = mSp.getString("third_login_nickname", "");
					}
				}else {
					uid = mSp.getString("third_login_uid", "");
					openId = mSp.getString("third_login_openId", "");
					nickname = mSp.getString("third_login_nickname", "");
				}
				// Starts third-party login with type 100 only when authorization reported success;
				// otherwise a failure toast appears.
				if(isThirdPartyOk )
				{
					new ThirdLogin(this, uid, openId, nickname,
                            new LoadingDialog(mContext),mSp ,members, go2Where, musicComparator, mHandler, true, 100).execute();
				}else{
					Toast.makeText(mContext, getString(R.string.get_author_failed), Toast.LENGTH_LONG).show();
				}
			}
		} else if (requestCode == 200) {
            // The ad page has returned, so later goWhere calls navigate normally.
            mClickedAdLink = false;
			if(!isThirdPartLogin) {
                // Outside third-party mode, MainActivity opens only if goWhere was reached while
                // the ad was open; otherwise the pending login flow continues as usual.
                if(mArrivateGoWhere) {
                    mArrivateGoWhere = false;
                    if (mPushType == null) {
                        startActivity(MainActivity.class);
                    } else {
                        Intent intent = new Intent(mContext, MainActivity.class);
                        intent.putExtra("extra_type", mPushType);
                        intent.putExtra("extra_page", mPushPage);
                        startActivity(intent);
                    }
                    finish();
                }
            }else {
                // In third-party mode the stored ad-click flag is cleared, and MainActivity opens
                // whatever stage login has reached.
                SPUtils.save("weixin_login_ad",false);

                if (mPushType == null) {
                    startActivity(MainActivity.class);
                } else {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    intent.putExtra("extra_type", mPushType);
                    intent.putExtra("extra_page",mPushPage);
                    startActivity(intent);
                }
                finish();
            }
		}else if (requestCode ==requestSetCode){
            // Returning from the app settings screen re-runs the permission chain.
            checkPermissions();
        }

	}

	private void go2UpgradeFromLogin2() {
        // Opens UpgradeActivity tagged with the "login2" source, then closes the splash.
        Intent intent = new Intent(mContext, UpgradeActivity.class);
        intent.putExtra("extra_from", "login2");
        startActivity(intent);
        finish();
    }

	/**
	 * Request code for the one-at-a-time permission requests in checkPermissions.
	 */
	private final int requestCode = 102;
	/**
	 * Request code for the app settings screen opened from the permission dialog.
	 */
	private final int requestSetCode = 103;
	/**
	 * Checked in this order, so storage is requested before location.
	 */
	String[] permissions = {
			WRITE_EXTERNAL_STORAGE,
			ACCESS_FINE_LOCATION,
	};
	/**
	 * Reset on every permission result and set when a denial is found.
	 */
	boolean hasPermissionDismiss = false;
	String dismissPermission = "";
	/**
	 * Set when the system will no longer show a rationale, so the dialog button opens app
	 * settings; nothing in this class resets it.
	 */
	boolean noFurtherNotice = false;
	List<String> unauthoPersssions = new ArrayList<>();
	/**
	 * Rebuilds the missing list each time and requests only its first entry; each grant calls back
	 * here, so two missing permissions give two prompts in a row. When none are missing, the
	 * update check starts.
	 */
	private void checkPermissions() {
		unauthoPersssions.clear();
		for (int i = 0; i < permissions.length; i++) {
			int checkResult = ContextCompat.checkSelfPermission(this, permissions[i]);
			if (checkResult != PackageManager.PERMISSION_GRANTED) {
				LogUtil.e(TAG,"添加未授权的权限============="+permissions[i]);
				unauthoPersssions.add(permissions[i]);
			}
		}
		LogUtil.eThrowable(TAG, "===unauthoPersssions==:" + unauthoPersssions.size());
		if (unauthoPersssions.size() > 0) {
			ActivityCompat.requestPermissions(this, new String[] {
					unauthoPersssions.get(0)
			}, requestCode);
		} else {
			checkUpdate();
		}
	}

	private void checkUpdate() {
		// Storage is re-verified here because the update check needs it.
		int checkResult = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
		if (checkResult == PackageManager.PERMISSION_GRANTED) {
			checkUpdateCB = new MyCB(this);
			// Without a network connection, the update check is skipped and animTask runs after
			// BOOT_MIN_TIME.
			if(NetUtils.isNetWork(this)) {
				CheckUpdateUtil.checkUpdate(checkUpdateCB, this);
			}else {
				mHandler.postDelayed(animTask, BOOT_MIN_TIME);
			}
			// Stamped after the update check starts, so display times count from here.
			createTime = System.currentTimeMillis();
		} else {
			ActivityCompat.requestPermissions(this, new String[]{WRITE_EXTERNAL_STORAGE}, 1);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		LogUtil.e(TAG, "onRequestPersionResult================= length:" + permissions.length + "grandLenght:"+grantResults.length);
		hasPermissionDismiss = false;
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only chain requests are handled; the scan stops at the first denied permission.
		if (requestCode == this.requestCode) {
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						hasPermissionDismiss = true;
						dismissPermission = permissions[i];
						// A false rationale flag after a denial means the user chose not to be
						// asked again.
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, dismissPermission))
							noFurtherNotice = true;
						break;
					}
				}
				if (hasPermissionDismiss) {//如果有没有被允许的权限
					LogUtil.eThrowable(TAG, "有权限未授予============ 不再提示：" + noFurtherNotice);
					showAuthorizationDialog(dismissPermission);
				} else {
					// Everything granted, so the chain continues with the next missing permission
					// or the update check.
					checkPermissions();
				}
		}
	}

	private void showAuthorizationDialog(String permission){
		LogUtil.eThrowable(TAG, "授权框:" +permission);
		// Defaults to the storage text; location has its own text, and any other permission keeps
		// the default.
		String tips = getString(R.string.permission_save, getString(R.string.app_name));
		if (permission.equals(WRITE_EXTERNAL_STORAGE)){
			tips = getString(R.string.permission_save, getString(R.string.app_name));
		}else if (permission.equals(ACCESS_FINE_LOCATION)){
			tips = getString(R.string.permission_location, getString(R.string.app_name));
		}
        String btnLabel = getString(R.string.permission_btn);
        PermissionDialog tipsDialog = new PermissionDialog(this, tips, btnLabel, onClickListener);
        // Since the dialog cannot be dismissed, the user has to press its button to go on.
        tipsDialog.setCanceledOnTouchOutside(false);
        tipsDialog.setCancelable(false);
        tipsDialog.show();
	}

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After a "don't ask again" denial, the app details settings open, and their result
            // re-runs checkPermissions; otherwise the permission is requested again.
            if (noFurtherNotice) {
                final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", getApplicationContext().getPackageName(), null);
                i.setData(uri);
                startActivityForResult(i, requestSetCode);
            } else
                checkPermissions();
        }
    };

	private void login(SHARE_MEDIA platform) {
		// Starts authorization with operation 0 under request 100; the platform argument is not
		// read in the body.
		Intent intent = new Intent(mContext, AuthActivity.class);
		intent.putExtra("extra_operation", 0);
		startActivityForResult(intent, 100);
	}


}
