/*
 * Performs a third-party account login as a BaseTask. onPreExe can show a non-cancelable loading
 * dialog. doInBackground posts the platform uid and nickname to the login endpoint and, on status
 * 0, fills GlobalInfo, the preferences and several caches from the response and from follow-up
 * requests. onPostExecute then records the login type and may navigate through goWhere on success,
 * or shows an error tip on failure. The activity, preferences, member list and Handler all come
 * from the caller, and results reach the rest of the app through GlobalInfo and
 * SleepaceApplication. If the server info fails to parse, the login request is sent at most one
 * more time.
 */
package com.renledex.xiangshui.utils;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.renledex.xiangshui.MainActivity;
import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.activitys.SynDataActivity;
import com.renledex.xiangshui.common.bean.BaseTask;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.db.ParseDescription;
import com.renledex.xiangshui.common.server.AnalysisServer;
import com.renledex.xiangshui.common.server.HistoryDataServer;
import com.renledex.xiangshui.common.server.impl.AnalysisServerImpi;
import com.renledex.xiangshui.common.views.LoadingDialog;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.devicemanager.Music;
import com.renledex.xiangshui.devicemanager.socket.nox.Nox;
import com.renledex.xiangshui.scenes.bean.SceneConfigBase;
import com.renledex.xiangshui.scenes.utils.OnlineMusicUtil;
import com.renledex.xiangshui.scenes.utils.SceneUtils;
import com.renledex.xiangshui.splash.activities.SexSelectActivity;
import com.renledex.xiangshui.splash.utils.LoginUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThirdLogin extends BaseTask<Void, Void, Boolean> {

	/**
	 * startTime and endTime are only recorded, in onPreExe and onPostExecute.
	 */
	long startTime, endTime;
	/**
	 * Holds the server's "msg" on a non-zero status; onPostExecute falls back to the generic login
	 * failure text when it is still empty.
	 */
	String errMsg;
	public LoadingDialog loadingDialog;
	public BaseNetActivity baseNetActivity;
	public SharedPreferences loginPref;

	/**
	 * Caller-owned list; the fistLogin2 branch appends parsed members to it without clearing it
	 * first.
	 */
	public ArrayList<User> members;
	/**
	 * Navigation target read by goWhere: 1 opens the main or sync screen, 3 opens the profile
	 * setup screen, and other values navigate nowhere.
	 */
	public int go2Where;
	public MusicComparator musicComparator;
	public Handler mHandler;
	public boolean showLoadingDialog;

	public int thirdPlatform;
	String uid;
	String openId;
	String nickName;

	private String TAG = getClass().getSimpleName();

	public ThirdLogin(BaseNetActivity baseNetActivity, String uid, String openId, String nickName, LoadingDialog loadingDialog,
			SharedPreferences loginPref, ArrayList<User> members, int go2Where, MusicComparator musicComparator, Handler mHandler,
			boolean showLoadingDialog, int thirdPlatform) {

		super(baseNetActivity);
		this.uid = uid;
		this.openId = openId;
		this.nickName = nickName;
		this.loadingDialog = loadingDialog;
		this.baseNetActivity = baseNetActivity;
		this.loginPref = loginPref;
		this.members = members;
		this.go2Where = go2Where;
		this.musicComparator = musicComparator;
		this.mHandler = mHandler;
		this.showLoadingDialog = showLoadingDialog;
		this.thirdPlatform = thirdPlatform;

		LogUtil.log(TAG + "===uid==:" + "==go2Where==:" + go2Where + "==members==:" + members);
	}

	/**
	 * Closes the dialog only while the activity is alive, so a finished activity never has a
	 * dialog dismissed on it.
	 */
	@Override
	public void onCancel() {
		super.onCancel();
		if (ActivityUtil.isActivityAlive(baseNetActivity)) {
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Stays -1 until a login response is parsed, then holds that response's status.
	 */
	int status = -1;

	@Override
	protected void onPreExe() {
		startTime = System.currentTimeMillis();
		// The dialog is created here and not in the constructor, so the loadingDialog passed in is
		// replaced whenever showLoadingDialog is true.
		if (ActivityUtil.isActivityAlive(baseNetActivity)) {
			if (showLoadingDialog) {
				loadingDialog = new LoadingDialog(baseNetActivity);
				loadingDialog.setMessage(R.string.loding);
				loadingDialog.setCancelable(false);
				loadingDialog.setCanceledOnTouchOutside(false);
				loadingDialog.show();
			}
		}
	}

	/**
	 * Preference keys written by saveThirdLoginSp into the application preferences: one group for
	 * platform 100, one for 103 and one for 105.
	 */
	public static final String KEY_FACE_BOOK_LOGIN_UID = "facebook_login_uid";
	public static final String KEY_FACE_BOOK_LOGIN_NAME = "facebook_login_name";
	public static final String KEY_THIRD_LOGIN_UID = "third_login_uid";
	public static final String KEY_THIRD_LOGIN_OPENID = "third_login_openId";
	public static final String KEY_THIRD_LOGIN_NICK_NAME = "third_login_nickname";

	public static final String KEY_GOOGLE_LOGIN_UID = "google_login_uid";
	public static final String KEY_GOOGLE_LOGIN_NICK_NAME = "google_login_name";

	@Override
	protected Boolean doInBackground(Void... params) {
		// 请求登录URL
		final Boolean result = false;
		HashMap<String, Object> args = new HashMap<String, Object>();
		args.put("uid", uid);
		// The platform code is sent as a string, so 105 becomes "105".
		args.put("thirdPlatform", "" + thirdPlatform);
		if (thirdPlatform == 100) {
			// Only platform 100 sends otherInfo, a small JSON object built by concatenation;
			// openId "abc" gives {"openId":"abc"}.
			args.put("otherInfo", "{\"openId\":\"" + openId + "\"}");
		}
		args.put("nickname", nickName);

		LogUtil.log(TAG + "===用户uid==:" + uid + "===第三方平台thirdPlatform==:" + thirdPlatform + "====用户昵称==：" + nickName+",args:"+args);
		// 仅在服务器信息解析失败时重试，其余情况只尝试一次
		for (int i = 0; i < 2; i++) {
			// Any exception inside the attempt, such as a missing "data" or "system" object, ends
			// up in the catch below and the method returns false.
			try {
				String callResult = NetUtils.post(WebUrlConfig.URL_THIRD_PART_LOGIN, args, false);
				LogUtil.log(TAG + "===第三方登录i:" + i + ",返回数据loginRes===:" + callResult);
				if (!TextUtils.isEmpty(callResult)) {
					JSONObject json = new JSONObject(callResult);
					status = json.optInt("status");
					if (status == 0) {
						// 第三方登录的时候，保存用户的相关信息
						saveThirdLoginSp();
						// From here on json is the "data" object, not the whole response.
						json = json.optJSONObject("data");
						JsonParser.parseVersionInfoData(json);
						int unReadMessage = json.optInt("unReadMessage");
						int unReadFriendRequest = json.optInt("unReadFriendRequest");
						GlobalInfo.isFirstLogin = json.optBoolean("firstLogin");

						JSONObject systemInfo = json.optJSONObject("system");
						String sleepSystem = systemInfo.optString("sleepSystem");
						String chunyu = systemInfo.optString("chunyu3.0");
						systemInfo.optString("wenjuan");
						String describ = systemInfo.optString("describe");
						String strSleepPlan = systemInfo.optString("smplan");
						String strXMLY = systemInfo.optString("xmly");
						SharedPreferences.Editor editor = loginPref.edit();
						// The full system object is kept in the caller's login preferences under
						// "system".
						editor.putString("system", systemInfo.toString());
						editor.commit();
						// Only the strings "true" and "false", in any case, change the global log
						// flag; any other value leaves it as it was.
						if (!json.isNull("logFlag")) {
							String str = json.optString("logFlag").toLowerCase();
							if (str.equals("true")) {
								GlobalInfo.logFlag = true;
							} else if (str.equals("false")) {
								GlobalInfo.logFlag = false;
							}
						}
						// 设置睡眠云
						SleepUtil.SetGlobalInfos(sleepSystem, chunyu, strSleepPlan, strXMLY);
						GlobalInfo.mHaveNewFriendRequest = unReadFriendRequest > 0;
						GlobalInfo.mUnReadMessage = unReadMessage;
						// 比较本地保存的版本号和登录的版本号
						String localVersion = SleepaceApplication.getInstance().mSp.getString("newest_desc_version", ParseDescription.getInfo("version"));
						// The stored version is updated only when reSaveDescURL reports success,
						// so a failed refresh is tried again at the next login.
						if (!describ.equals(localVersion)) {
							// 重新保存说明网址
							if (SleepUtil.reSaveDescURL()) {
								SleepaceApplication.getInstance().mSp.edit().putString("newest_desc_version", describ).commit();
							}
						}
						// 解析服务器信息
						JSONObject serverInfo = null;
						try {
							// getJSONObject throws when serverInfo is absent; the catch below lets
							// the login go on without a second attempt.
							serverInfo = json.getJSONObject("serverInfo");
							if (serverInfo != null) {
								if (!JsonParser.parseServerInfo(serverInfo)) {
									LogUtil.log(TAG + "------third login------continue------");
									// Skips all remaining steps and sends the login request again;
									// a second failure leaves the loop and ends at the "over" log
									// with false.
									continue;

								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// 解析睡眠建议
						try {
							JSONObject optJSONObject = json.optJSONObject("system");
							if (optJSONObject != null) {
								// A missing or non-numeric adviceCommentVersion throws and is
								// caught, so only the advice download is skipped.
								String adviceCommentVersion = optJSONObject.getString("adviceCommentVersion");
								if (!TextUtils.isEmpty(adviceCommentVersion)) {
									int newVersion = Integer.parseInt(adviceCommentVersion);
									AnalysisServer analysisServer = new AnalysisServerImpi();
									analysisServer.DownCommentDataFromServer(newVersion);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

						// "fistLogin2" is a different key from the "firstLogin" read above; when
						// it is true, only the member list is parsed and all user, device and
						// sleep config steps are skipped.
						if (json.optBoolean("fistLogin2")) {
							// 解析成员列表
							JSONArray jsMem = json.optJSONArray("members");
							final int len = jsMem == null ? 0 : jsMem.length();
							for (int i1 = 0; i1 < len; i1++) {
								final User mem = JsonParser.parseUserInfo(jsMem.getJSONObject(i1));
								members.add(mem);
							}
							if (members.size() > 0) {
								User user = members.get(0);
								GlobalInfo.setCurrentUser(user);
								// userInfo is written only when the server sent at most one
								// member, and the first member becomes the current user either
								// way.
								if (len <= 1) {
									editor.putString("userInfo", user.getJsonString());
									editor.commit();
								}
							}
						} else {
							// 解析用户的各类信息
							JSONObject data = json.optJSONObject("user");
							editor.putString("userInfo", data.toString());
							editor.commit();
							User currentUser = JsonParser.parseUserInfo(data);
							GlobalInfo.setCurrentUser(currentUser);
							JSONObject userExt = json.optJSONObject("userExt");
							int temperatureType = 1;
							if (userExt != null)
								temperatureType = (byte) userExt.optInt("temperatureType");
							SPUtils.saveWithUserId("the_temperature_unit", temperatureType);
							// friends
							JSONArray jfriends = json.optJSONArray("friends");
							final int fcount = jfriends == null ? 0 : jfriends.length();
							if (fcount > 0) {
								SPUtils.saveWithUserId("friends", jfriends.toString());
							}
							// Members are rebuilt from scratch on each login, and every entry is
							// tagged with userGroup 2.
							GlobalInfo.members.clear();
							JSONArray jmembers = json.optJSONArray("members");
							final int mcount = jmembers == null ? 0 : jmembers.length();
							for (int i1 = 0; i1 < mcount; i1++) {
								User m = JsonParser.parseUserInfo(jmembers.getJSONObject(i1));
								m.userGroup = 2;
								GlobalInfo.members.add(m);
							}
							// save members
							if (mcount > 0) {
								editor.putString("members", jmembers.toString()).commit();
							}

							// save thirdPlatform
							final JSONArray jPlatforms = json.optJSONArray("thirdPlatform");
							final int pcount = jPlatforms == null ? 0 : jPlatforms.length();
							for (int i1 = 0; i1 < pcount; i1++) {
								User.ThirdPlatform thirdPlatform = JsonParser.parsePlatform(jPlatforms.getJSONObject(i1));
								// Platforms are appended to GlobalInfo.user.platforms without
								// clearing that list first.
								GlobalInfo.user.platforms.add(thirdPlatform);
								LogUtil.log(TAG + "===第三方登录返回的平台信息===：" + thirdPlatform);
							}
							if (pcount > 0) {
								editor.putString("platforms", jPlatforms.toString()).commit();
							}

							// devices
							String deviceRes = NetUtils.post(WebUrlConfig.URL_DEVICE_LIST, null, false);
							LogUtil.log(TAG + " third login deviceRes:" + deviceRes);
							if (deviceRes != null) {
								json = new JSONObject(deviceRes);

								if (json.optInt("status") == 0) {
									JSONArray jsonArr = json.optJSONArray("data");
									String deviceInfo = "";
									if (jsonArr != null) {
										deviceInfo = jsonArr.toString();
									}
									// A null data array is stored as an empty string, and the same
									// string is parsed into GlobalInfo.user's devices.
									SPUtils.saveWithUserId("deviceInfo", deviceInfo);
									JsonParser.parseDeviceInfo(deviceInfo, false);
									// The device count is read once, after parseDeviceInfo has
									// filled the list.
									int deviceCount = GlobalInfo.user.getDevices().size();
									for (int k = 0; k < deviceCount; k++) {
										Device device = GlobalInfo.user.getDevices().get(k);
										switch (device.deviceType) {
										case 2:
										case 11:
										case 12:
											// Device types 2, 11 and 12 are cast to Nox, and each
											// one's small light config is fetched with a separate
											// blocking request.
											Nox nox = (Nox) device;
											Map<String, Object> param = new HashMap<String, Object>();
											param.put("deviceId", nox.deviceId);
											String config = NetUtils.post(WebUrlConfig.URL_SMALL_NIGHT_LIGHT_GET, param);
											LogUtil.log(TAG + " third login device:" + nox + ",config:" + config);
											nox.smallLight = JsonParser.parseNoxLightConfig(config);
											// The config is parsed before this null check, and
											// then stored per device as an empty string if none
											// came back.
											config = config == null ? "" : config;
											String key = nox.deviceId + "_key_small_light_config";
											SPUtils.saveWithUserId(key, config);
											break;
										default:
											break;
										}
									}
									// Gesture settings are fetched only when the device list
									// request returned status 0.
									LoginUtils.getGestureSetting();
								}
							}

							JSONObject noxJson = userExt;
							JsonParser.parseNoxInfo(noxJson);

							// 获取复合配置信息
							String compositeRes = NetUtils.post(WebUrlConfig.URL_COMPOSITE, null);
							if (!SceneUtils.parseCompositeInfo(compositeRes)) {
								// A composite config that fails to parse ends the whole task with
								// false and skips every remaining step below.
								return false;
							}

							SceneConfigBase config = SceneUtils.getSceneSleepHelperConfig((byte) 100, SceneUtils.getSleepHelpDeviceType((byte) 100));
							if (config != null && Music.isXMLYMusic(Music.MusicFrom.value2From((byte) config.getMusicFrom()))) {
								StringBuilder trackIds = new StringBuilder();
								// At most one track id is requested; a seqid of 0 or less leaves
								// the builder empty, and no request is made.
								if (config.getMusicSeqid() > 0) {
									trackIds.append(config.getMusicSeqid());
								}
								LogUtil.log(TAG + " third login trackIds:" + trackIds);
								if (!TextUtils.isEmpty(trackIds)) {
									Map<String, String> map = new HashMap<String, String>();
									map.put("ids", trackIds.toString());
									// The callback is asynchronous: doInBackground does not wait
									// for it, and the track title is saved whenever it arrives.
									CommonRequest.getBatchTracks(map, new IDataCallBack<BatchTrackList>() {
										@Override
										public void onSuccess(BatchTrackList batchTrackList) {
											// -1 means no result and -2 means no track list, so
											// only a real non-empty list reaches the save below.
											int size = batchTrackList == null ? -1 : (batchTrackList.getTracks() == null ? -2 : batchTrackList.getTracks().size());
											LogUtil.log(TAG + " third login onSuccess batchTrackList size:" + size);
											if (size > 0) {
												Track sound = batchTrackList.getTracks().get(0);
												OnlineMusicUtil.saveMusicName(sound.getDataId(), sound.getTrackTitle());
											}
										}

										@Override
										public void onError(int i, String s) {
											LogUtil.log(TAG + " third login track onError i:" + i + ",s:" + s);
										}
									});
								}
							}
							// get sleep config from server
							String res = NetUtils.post(WebUrlConfig.URL_GET_SLEEP_CONFIG, null, false);
							LogUtil.log(TAG + " third login sleepConfig get res:" + res);
							if (!TextUtils.isEmpty(res)) {
								json = new JSONObject(res);
								if (json.optInt("status") == 0) {
									json = json.optJSONObject("data");
									// sleep remind
									JSONObject jsonRemind = json.optJSONObject("remind");
									if (jsonRemind != null) {
										GlobalInfo.sleepConfig.sleepRemind = JsonParser.parseSleepRemind(jsonRemind);
										// set sleep remind
										if (GlobalInfo.sleepConfig.sleepRemind.getWeekday() > 0) {
											// 周期闹钟
											SleepRemindHelper.setRemind(baseNetActivity, GlobalInfo.sleepConfig.sleepRemind);
										} else {
											// 单次闹钟
											Calendar calendar = Calendar.getInstance();
											calendar.set(Calendar.HOUR_OF_DAY, GlobalInfo.sleepConfig.sleepRemind.startHour);
											calendar.set(Calendar.MINUTE, GlobalInfo.sleepConfig.sleepRemind.startMinute);
											if (calendar.getTimeInMillis() >= System.currentTimeMillis()) {
												SleepRemindHelper.setRemind(baseNetActivity, GlobalInfo.sleepConfig.sleepRemind);
											}
										}
										SleepRemindHelper.saveConfig2Local(GlobalInfo.sleepConfig.sleepRemind);
									}

								}
							}
						}

						Map<String, Object> arg = new HashMap<String, Object>();
						// The channel id is sent as a fixed string.
						arg.put("channelId", "10000");
						String mDescribUrl = NetUtils.post(WebUrlConfig.URL_DESCRIPTION, arg, false);
						LogUtil.log(TAG + " third login mDescribUrl:" + mDescribUrl);
						if (!TextUtils.isEmpty(mDescribUrl)) {
							JSONObject jsonObject = new JSONObject(mDescribUrl);
							if (jsonObject.optInt("status") == 0) {
								JSONObject data = (JSONObject) jsonObject.opt("data");
								if (data != null) {
									final JSONArray arrJs = data.optJSONArray("descriptions");
									if (arrJs != null && arrJs.length() > 0) {
										// The whole description response is cached only when it
										// holds at least one description.
										SleepaceApplication.getInstance().mSp.edit().putString("url_interpretation", mDescribUrl).commit();
									}
								}
							}
						}
						// Reuses the login request map, including uid and nickname.
						SleepUtil.getUserAd(args);
						SleepUtil.getAllSaxTimingList();
						SleepaceApplication.getInstance().setCurrentUserMemberID(GlobalInfo.user.getUserId());
						SleepaceApplication.getInstance().setCurrentUserSex(GlobalInfo.user.gender);
						HistoryDataServer historyDataServer = new HistoryDataServer();
						historyDataServer.downloadDemoDataSync(GlobalInfo.user.getUserId());
						// The history size is stored on the activity, and goWhere uses it to
						// choose the sync screen over the main screen.
						baseNetActivity.count = historyDataServer.getHistorySize(GlobalInfo.user.getUserId());
						String serverDeviceVersion = systemInfo.optString("deviceListVersion");
						SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
						SharedPreferences.Editor deviceEditor = mSp.edit();
						// Version and response caches are keyed per language, so switching the
						// language forces the device list to be parsed again.
						String currentVersion = mSp.getString("device_version_code" + LanguageUtil.getLanguage(baseNetActivity), "");
						deviceEditor.putString("server_infos" + LanguageUtil.getLanguage(baseNetActivity), callResult).commit();
						// The selectable device list is parsed again from the login response only
						// when the server's deviceListVersion differs from the stored one.
						if (!currentVersion.equals(serverDeviceVersion)) {
							JsonParser.parseSelectDevicesInfos(callResult);
							deviceEditor.putString("device_version_code" + LanguageUtil.getLanguage(baseNetActivity), serverDeviceVersion).commit();
						}
						// 获取活动文本详情信息
						SleepUtil.saveWebTextInfos(NetUtils.post(WebUrlConfig.URL_ACTIVITY_TXT_INFOS, null));
						// 检测时区
						SleepaceApplication.getInstance().checkTimezone();
						return true;
					} else {
						errMsg = json.optString("msg");
						LogUtil.log(TAG + "------third login err:" + errMsg);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				LogUtil.log(TAG + "------third login fail:" + e.getMessage());
			}
			// Ends the loop after a single pass on every path except the continue above, so a
			// failed status or an exception is never retried.
			return result;
		}

		LogUtil.log(TAG + "------third login------over------");
		return result;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		endTime = System.currentTimeMillis();
		long diffTime = 0;
		if (diffTime < 0) {
			diffTime = 0;
		}
		// diffTime is always 0, so the runnable is just posted to the Handler's queue, and the
		// activity is checked again when it runs.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (ActivityUtil.isActivityAlive(baseNetActivity)) {
					if (showLoadingDialog) {
						loadingDialog.dismiss();
					}

					if (result) {
						if (GlobalInfo.user.getUserId() != 0) {
							// The uid is placed in the password field only when a real user id is
							// set.
							GlobalInfo.user.password = uid;
						}
						loginPref.edit().putInt("THIRD_PART_LOGIN_KEY", 3).commit();
						loginPref.edit().putInt("third_login_type", thirdPlatform).commit();
						StatisticsLog sLog = new StatisticsLog();
						sLog.upStatisticsLog2Server();

						// goWhere runs only when the weixin_login_ad flag is unset.
						Boolean adv = SPUtils.get("weixin_login_ad", false);

						// When the weixin_login_ad flag is set, no navigation happens here.
						if (!adv)
							goWhere();

					} else {
						loginPref.getString("account", "");
						loginPref.getString("password", "");
						// Covers failures without a server message, such as an exception or an
						// empty response.
						if (TextUtils.isEmpty(errMsg)) {
							errMsg = baseNetActivity.getString(R.string.login_fail);
						}
						DialogUtil.showTips(baseNetActivity, errMsg, 1500);
					}
				}
			}
		}, diffTime);
	}

	/**
	 * 第三方登录的时候，保存用户的相关信息
	 */
	private void saveThirdLoginSp() {
		// Platforms other than 100, 103 and 105 save nothing here.
		if (thirdPlatform == 100) {
			SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
			SharedPreferences.Editor editor = mSp.edit();
			editor.putString(KEY_THIRD_LOGIN_UID, uid);
			editor.putString(KEY_THIRD_LOGIN_OPENID, openId);
			editor.putString(KEY_THIRD_LOGIN_NICK_NAME, nickName);
			editor.commit();
		} else if (thirdPlatform == 105) {
			// 谷歌
			SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
			SharedPreferences.Editor editor = mSp.edit();
			editor.putString(KEY_GOOGLE_LOGIN_UID, uid);
			editor.putString(KEY_GOOGLE_LOGIN_NICK_NAME, nickName);
			editor.commit();
		} else if (thirdPlatform == 103) {
			// 脸谱
			SharedPreferences mSp = SleepaceApplication.getInstance().mSp;
			SharedPreferences.Editor editor = mSp.edit();
			editor.putString(KEY_FACE_BOOK_LOGIN_UID, uid);
			editor.putString(KEY_FACE_BOOK_LOGIN_NAME, nickName);
			editor.commit();
		}
	}

	private void goWhere() {
		// For platform 100, a first login overrides the target to 3 unless the caller asked for 4.
		if (thirdPlatform == 100 && go2Where != 4) {
			if (GlobalInfo.isFirstLogin)
				go2Where = 3;
		}

		// The current value is copied so the runnable uses the target chosen here, even if the
		// field changes later.
		final int where = go2Where;

		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (where == 1) {

					// The sync screen opens only with a network connection and a non-zero history
					// count taken in doInBackground; otherwise the main screen opens.
					if (NetUtils.isNetworkConnected(baseNetActivity) && baseNetActivity.count != 0) {
						Intent intent = new Intent(baseNetActivity, SynDataActivity.class);
						baseNetActivity.startActivity(intent);
						baseNetActivity.finish();
					} else {
						Intent intent = new Intent(baseNetActivity, MainActivity.class);
						baseNetActivity.startActivity(intent);
						baseNetActivity.finish();
					}

					// Each branch that finishes the login activity also removes it from the
					// application's activity stack.
					SleepaceApplication.getInstance().popActivity(baseNetActivity);
				}
				// 初次登录跳转到填写个人资料界面
				else if (where == 3) {
					Intent intent = new Intent(baseNetActivity, SexSelectActivity.class);
					intent.putExtra("extra_from", "RegisterActivity");
					baseNetActivity.startActivity(intent);
					baseNetActivity.finish();

					SleepaceApplication.getInstance().popActivity(baseNetActivity);
				}

			}
		}, 0);
	}
}
