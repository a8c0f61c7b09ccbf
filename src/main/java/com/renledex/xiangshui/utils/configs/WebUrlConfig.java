/*
 * Holds the app's server endpoints: fixed host names and relative API paths as static fields, plus
 * mutable active hosts chosen by an environment number from 1 to 6. On class load, the static
 * block reads the saved environment from shared preferences, falling back to
 * SleepConfig.PACKAGE_ENVIRONMENT, and passes it to initEnvironment. That method stores the number
 * back, toggles logging and fills the per-environment China hosts. It then copies them into
 * SERVER_HOST, HTML5_WEB and SOCKET_ADRESS and rebuilds the discovery URLs through
 * resetDiscoveryUrl. A later call to initEnvironment switches these hosts at runtime; the
 * discovery URLs keep the old host unless resetDiscoveryUrl runs after SERVER_DISCOVERY_HOST
 * changes.
 */
package com.renledex.xiangshui.utils.configs;

import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.utils.LogUtil;

/**
 * 
 * 服务接口控制 
 * 
 */
public class WebUrlConfig {

	public static final String DISCOVERY_HOST_NAME_1_6 = "203.0.113.10:9880";
	public static final String DISCOVERY_HOST_NAME_2_6 = "discovery.test.vendor-a.example";
	public static final String DISCOVERY_HOST_NAME_3_6 = "discovery.vendor-a.example";

	public static final String HOST_NAME_1 = "203.0.113.10:89";
	public static final String HOST_NAME_2 = "webapi.test.vendor-a.example";
	public static final String HOST_NAME_3 = "webapi.vendor-a.example";
	public static final String HOST_NAME_4 = "http://192.168.1.100：81";
	/**
	 * Reassigned by initEnvironment for each environment from 1 to 6 and then copied into
	 * HTML5_WEB; it stays null if the stored environment is outside that range on first load.
	 */
	public static String HTIM5_WEB_CHINA;
	/**
	 * Fixed overseas H5 base; initEnvironment never copies it into HTML5_WEB, so switching
	 * environments does not select it.
	 */
	public static final String HTIM5_WEB_OVERSEA = "https://webapi2.vendor-a.example";
	public static final String HTML5_WEB_HOST = "webapi2.vendor-a.example";
	public static final String HTML5_HOST_NAME_1_5 = "203.0.113.10:89";
	public static final String HTML5_HOST_NAME_2_5 = "webapi.test.vendor-a.example";
	public static final String HTML5_HOST_NAME_3_5 = "apph5.vendor-a.example";
	public static final String SERVER_HOST_NAME_1_4 = "203.0.113.10:9880";
	public static final String SERVER_HOST_NAME_2_4 = "webapi.test.vendor-a.example";
	public static final String SERVER_HOST_NAME_3_4 = "webapi.vendor-a.example";
	/**
	 * Set per environment by initEnvironment and copied into SERVER_HOST; isChineseServer compares
	 * SERVER_HOST against this field, so the two must change together for that check to stay true.
	 */
	public static String SERVER_HOST_CHINA;
	/**
	 * Differs from every China host that initEnvironment assigns, so isChineseServer returns false
	 * while SERVER_HOST holds this value.
	 */
	public static final String SERVER_HOST_OVERSEA = "https://webapi2.vendor-a.example";
	/**
	 * Full guide video page URL; environments 1, 2, 3, 5 and 6 set it, while environment 4 leaves
	 * whatever an earlier call stored, which is null if 4 is the environment at first load.
	 */
	public static String GUIDE_VIDEO_H5;
	
	public static final String SOCKET_HOST_NAME_1_1 = "203.0.113.10";
	/**
	 * Used as the socket address by environments 2, 5 and 6.
	 */
	public static final String SOCKET_HOST_NAME_2_1 = "203.0.113.20";
	public static final String SOCKET_HOST_NAME_3_1 = "ccc.vendor-a.example";
	/**
	 * Copied into SOCKET_ADRESS at the end of initEnvironment.
	 */
	public static String SOCKETADDRESS_CHINA;
	public static String SOCKET_ADRESS;
	/**
	 * Fixed overseas socket host; initEnvironment never copies it into SOCKET_ADRESS.
	 */
	public static final String SOCKETADDRESS_OVERSEA = "cce.vendor-a.example";
	/**
	 * 9010 in every environment except 5, which uses 10120.
	 */
	public static int SOCKET_PORT;
	/**
	 * Assigned 8071 only in the static block; initEnvironment never touches it, so it stays the
	 * same across environment switches.
	 */
	public static int Long_SOCKETPORT;

	public static final String SOUNDLIGHT_HOST_NAME_1_2 = "203.0.113.10:89";
	public static final String SOUNDLIGHT_HOST_NAME_2_2 = "discovery.test.vendor-a.example";
	public static final String SOUNDLIGHT_HOST_NAME_3_2 = "discovery.vendor-a.example";
	/**
	 * Every environment except 4 assigns it; environment 1 uses plain http, the others https.
	 */
	public static String SOUNDLIGHT_HOST;
	
	public static final String GUIDE_VIDEO_HOST_NAME_1_3 = "203.0.113.10:89";
	public static final String GUIDE_VIDEO_HOST_NAME_2_3 = "webapi.test.vendor-a.example";
	public static final String GUIDE_VIDEO_HOST_NAME_3_3 = "apph5.vendor-a.example";

	/**
	 * Absolute test and production trace-log endpoints; neither is chosen by initEnvironment, so
	 * they do not follow the environment switch.
	 */
	public static final String URL_TraceLog_Test = "http://203.0.113.10:8060/log-service/z1/log-op.do";
	public static final String URL_TraceLog = "http://logstats.vendor-a.example/log-service/z1/log-op.do";

	//log  文件上传
	public static final String Upload_Err_log = "http://logstats.vendor-a.example/log-service/z1/log-error.do";
	// Html5 url
	public static String HTML5_WEB;

	// server url
	public static String SERVER_HOST;

	public static final String NOX2_WIFI_UDP_IP = "224.0.1.2";  // 组播地址
	public static final int NOX2_WIFI_UDP_PORT = 60000;  // 组播端口号
	public static final int NOX2_WIFI_TCP_PORT = 56789;  //设备端口号
	/**
	 * Base for the seven discovery URLs below; assigning it does not change them until
	 * resetDiscoveryUrl runs.
	 */
	public static String SERVER_DISCOVERY_HOST;
	public static String MUSIC_RECOMMEND_URL;  //推荐音乐
	public static String MUSIC_COLLECT_URL; //添加／取消收藏
	public static String MUSIC_COLLECTIONS_URL;  //收藏列表
	public static String MUSIC_REMOVE_COLLECTION;  //收藏列表删除收藏音乐
	public static String URL_DISCOVERY_BANNER_AD; //Banner  接口广告
	public static String URL_DISCOVERY_NEWS;    //推荐 -- 资讯
	public static String URL_DISCOVERY_RECOMMEND_GOODS;    //推荐 -- 商品
	

	static {
		// Dereferences the application instance, so it must exist before this class is first used;
		// a value saved by an earlier initEnvironment call takes precedence over the build
		// default.
		int env = SleepaceApplication.getInstance().mSp.getInt("sp_key_environment", SleepConfig.PACKAGE_ENVIRONMENT);
		SOCKET_PORT = 9010;
		initEnvironment(env);
		// These copies repeat what initEnvironment just did. The socket port default is set
		// before initEnvironment, so the port it selects is kept after class load.
		SOCKET_ADRESS = SOCKETADDRESS_CHINA;
		Long_SOCKETPORT = 8071;
		HTML5_WEB = HTIM5_WEB_CHINA;
		SERVER_HOST = SERVER_HOST_CHINA;
		// These seven assignments produce the same strings resetDiscoveryUrl built inside
		// initEnvironment, so a path edited there must also be edited here, because the values
		// assigned here are the ones kept after class load.
		MUSIC_RECOMMEND_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/recommends";
		MUSIC_COLLECT_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/collection";
		MUSIC_COLLECTIONS_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/collections";
		MUSIC_REMOVE_COLLECTION = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/removeCollection";
		URL_DISCOVERY_BANNER_AD = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/slide/info";
		URL_DISCOVERY_NEWS = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/article/index";
		URL_DISCOVERY_RECOMMEND_GOODS = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/slide/products";
	}

	public static void initEnvironment(int curEnv) {
		LogUtil.log("initEnvironment:" + curEnv);
		// commit writes synchronously, so the chosen environment is stored before the hosts
		// change, and it is what the static block reads on the next launch.
		SleepaceApplication.getInstance().mSp.edit().putInt("sp_key_environment", curEnv).commit();
		// The branches below test this field rather than curEnv; both hold the same value from
		// here on.
		SleepConfig.PACKAGE_ENVIRONMENT = curEnv;
		LogUtil.logEnable = SleepConfig.PACKAGE_ENVIRONMENT != 3;    //环境非release时，设置log打印
		if (SleepConfig.PACKAGE_ENVIRONMENT == 1) {
			SERVER_DISCOVERY_HOST = "http://203.0.113.10:9080";
			HTIM5_WEB_CHINA = "http://203.0.113.10:96";
			SOUNDLIGHT_HOST = "http://" + SOUNDLIGHT_HOST_NAME_1_2;
			SERVER_HOST_CHINA = "http://203.0.113.10:10280";
			SOCKETADDRESS_CHINA = SOCKET_HOST_NAME_1_1;
			SOCKET_PORT = 9010;
			GUIDE_VIDEO_H5 = "http://" + GUIDE_VIDEO_HOST_NAME_1_3 + "/streamMedia/index.html";
		} else if (SleepConfig.PACKAGE_ENVIRONMENT == 2) {
			SOUNDLIGHT_HOST = "https://" + SOUNDLIGHT_HOST_NAME_2_2;
			SERVER_DISCOVERY_HOST = "https://" + DISCOVERY_HOST_NAME_2_6;
			HTIM5_WEB_CHINA = "https://" + HTML5_HOST_NAME_2_5;
			SERVER_HOST_CHINA = "https://" + SERVER_HOST_NAME_2_4;
			SOCKETADDRESS_CHINA = SOCKET_HOST_NAME_2_1;
			GUIDE_VIDEO_H5 = "http://" + GUIDE_VIDEO_HOST_NAME_2_3 + "/streamMedia/index.html";
			// SOCKET_PORT is set by every environment from 1 to 6, so a runtime switch always
			// selects the port of the new environment.
			SOCKET_PORT = 9010;
		} else if (SleepConfig.PACKAGE_ENVIRONMENT == 3) {
			// Environment 3 uses literal hosts on another domain rather than the name constants
			// above, and it is the only environment with logging off.
			SOUNDLIGHT_HOST = "https://discovery.vendor-b.example";
			SERVER_DISCOVERY_HOST = "https://discovery.vendor-b.example";
			HTIM5_WEB_CHINA = "https://apph5.vendor-b.example";
			SERVER_HOST_CHINA = "https://webapi.vendor-b.example";
			SOCKETADDRESS_CHINA = "ccc.vendor-b.example";
			SOCKET_PORT = 9010;
			GUIDE_VIDEO_H5 = "http://apph5.vendor-b.example/streamMedia/index.html";
		} else if (SleepConfig.PACKAGE_ENVIRONMENT == 4) {
			// Environment 4 assigns neither SOUNDLIGHT_HOST nor GUIDE_VIDEO_H5, so after a switch
			// to it those keep the previous environment's values.
			SERVER_DISCOVERY_HOST = "http://192.168.1.199:9080";
			HTIM5_WEB_CHINA = "http://192.168.1.100:81";
			SERVER_HOST_CHINA = "http://192.168.1.199:9080";
			SOCKETADDRESS_CHINA = "192.168.1.199";
			SOCKET_PORT = 9010;
		} else if (SleepConfig.PACKAGE_ENVIRONMENT == 5) {
			SOUNDLIGHT_HOST = "https://" + SOUNDLIGHT_HOST_NAME_2_2;
			SERVER_DISCOVERY_HOST = "https://" + DISCOVERY_HOST_NAME_2_6;
			HTIM5_WEB_CHINA = "https://" + "webapitest2.vendor-b.example";
			SERVER_HOST_CHINA = "https://" + "webapitest2.vendor-b.example";
			SOCKETADDRESS_CHINA = SOCKET_HOST_NAME_2_1;
			GUIDE_VIDEO_H5 = "http://" + GUIDE_VIDEO_HOST_NAME_2_3 + "/streamMedia/index.html";
			//测试环境 socket 端口号: 10120
			SOCKET_PORT = 10120;
		} else if (SleepConfig.PACKAGE_ENVIRONMENT == 6) {
			SOUNDLIGHT_HOST = "https://" + SOUNDLIGHT_HOST_NAME_2_2;
			SERVER_DISCOVERY_HOST = "https://" + DISCOVERY_HOST_NAME_2_6;
			HTIM5_WEB_CHINA = "http://ew201wtest.vendor-b.example";
			SERVER_HOST_CHINA = "http://ew201wtest.vendor-b.example";
			SOCKETADDRESS_CHINA = SOCKET_HOST_NAME_2_1;
			GUIDE_VIDEO_H5 = "http://" + GUIDE_VIDEO_HOST_NAME_2_3 + "/streamMedia/index.html";
			SOCKET_PORT = 9010;
		}
		// Copying the China hosts last makes the active fields match the chosen environment even
		// if SERVER_HOST pointed elsewhere before, so isChineseServer is true right after this
		// call.
		SERVER_HOST = SERVER_HOST_CHINA;
		HTML5_WEB = HTIM5_WEB_CHINA;
		SOCKET_ADRESS = SOCKETADDRESS_CHINA;
		// Must run after the branch so the discovery URLs use the new SERVER_DISCOVERY_HOST.
		resetDiscoveryUrl();
	}

	//做了国内环境和国际环境的区分
	public static boolean isChineseServer() {
		// Compares by string content; it is true while SERVER_HOST still holds the value
		// initEnvironment copied in, and false once SERVER_HOST is set to another host such as
		// SERVER_HOST_OVERSEA.
		return SERVER_HOST_CHINA.equals(SERVER_HOST);
	}

	public static void resetDiscoveryUrl() {
		MUSIC_RECOMMEND_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/recommends";
		MUSIC_COLLECT_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/collection";
		MUSIC_COLLECTIONS_URL = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/collections";
		MUSIC_REMOVE_COLLECTION = SERVER_DISCOVERY_HOST + "/vendor-discovery/music/removeCollection";
		URL_DISCOVERY_BANNER_AD = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/slide/info";
		URL_DISCOVERY_NEWS = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/article/index";
		URL_DISCOVERY_RECOMMEND_GOODS = SERVER_DISCOVERY_HOST + "/vendor-discovery/discovery/slide/products";
	}

	// 用户模块
	public static final String GET_VERIFICATION_CODE_URL = "/pro/account/register/code";
	// check verification url
	public static final String URL_CHECK_VERFICATION = "/pro/account/user/code/check";
	/**
	 * Paths from here on carry no scheme or host, except URL_PHOTO_LITE and URL_USER_LICENCE. This
	 * one has the same path as URL_ACCOUNT_EXIST, but they are separate fields, so changing one
	 * leaves the other as it was.
	 */
	public static final String URL_CHECK_USER_EXIST = "/pro/account/user/exist";
	public static final String URL_FORGET_PASSWORD_STEP_ONE = "/pro/account/pwd/forget/setp1";
	public static final String URL_FORGET_PASSWORD_STEP_SECOND = "/pro/account/pwd/forget/setp2";
	public static final String URL_IP_UPLOAD = "/pro/other/ip";
	/**
	 * Paths declared without final, like this one, can be reassigned at runtime, unlike the final
	 * ones above.
	 */
	public static String URL_UPDATE_TIMEZONE = "/pro/account/timezone";
	// register
	public static String URL_REGIST = "/pro/account/register";
	/**
	 * Same path as the non-final URL_REGIST; the two are separate fields.
	 */
	public static final String REGISTER_URL = "/pro/account/register";
	// check update
	public static String URL_CHECK_UPDATE = "/pro/version/update/v2";
	// Activate
	public static String URL_ACTIVATE = "/pro/account/activate/send";
	// edit user info
	public static String URL_EDIT_USERINFO = "/pro/account/user/edit";
	public static String URL_UPLOAD_IMAGE = "/pro/account/user/avator";
	public static String URL_LOGIN = "/pro/account/login";
	// update device list
	public static final String DEVICE_LIST_URL = "/pro/account/device/info";
	/**
	 * Same path as the final DEVICE_LIST_URL, but this copy can be reassigned.
	 */
	public static String URL_DEVICE_LIST = "/pro/account/device/info";
	public static String URL_FORGET_PWD = "/pro/account/pwd/forget";
	public static String URL_RESET_PWD = "/pro/account/pwd/reset";
	public static String URL_BIND_DEVICE = "/pro/account/device/bind";
	public static String URL_UNBIND_DEVICE = "/pro/account/device/unbind";
	
	public static final String NOX2_GESTURE_INFO_SET = "/pro/config/device/setting/update";
	public static final String NOX2_GESTURE_INFO_GET_V2 = "/pro/config/device/setting/info/v2";

	// feedback
	public static String URL_FEEDBACK = "/pro/feedback/upload";

	public static String URL_UPLOAD_VERSION = "/pro/account/device/version";
	public static String URL_GET_DEVICE_NEW_VERSION = "/pro/account/device/detail";
	public static String URL_SLEEP_HELPER_SETTING = "/pro/account/sleep/aiding/replace";
	  //SNS模块
	public static String URL_SET_MAINACCOUNT = "/pro/old/member/choose";
	public static String URL_CREATE_MEMBER = "/pro/old/member/create";
	public static String URL_DELETE_MEMBER = "/pro/old/member/del";
	// 请求好友
	public static String URL_SEARCH_USER = "/pro/account/user/search";
	public static String URL_ATTENTION_USER = "/pro/account/friend/request/v2";
	public static String URL_ACCOUNT_BIND_STEP1 = "/pro/account/user/bind/step1";
	public static String URL_ACCOUNT_EXIST = "/pro/account/user/exist";
	public static String URL_ACCOUNT_BIND_STEP2 = "/pro/account/user/bind/step2";
	public static String URL_ACCOUNT_UNBIND = "/pro/account/user/unbind";
	public static String URL_ACCOUNT_THIRD_BIND = "/pro/account/third/bind";
	public static String URL_ACCOUNT_THIRD_UNBIND = "/pro/account/third/unbind";
	public static String URL_CANCEL_ATTENTION = "/pro/account/friend/del";

	/**
	 * Same path as URL_ACCOUNT_THIRD_BIND; the two are separate fields.
	 */
	public static String URL_BIND_PLATFORM_ACCOUNT = "/pro/account/third/bind";
	//sleephelper
	public static String URL_GET_SLEEP_CONFIG = "/pro/account/sleep/remind";
	public static String URL_SET_SLEEP_REMIND_CONFIG = "/pro/account/sleep/remind/replace";
	public static String URL_SET_AUTO_START_CONFIG = "/pro/scene/config/reston";

	/**
	 * 修改好友备注名 InterfaceSetRemark -- Request
	 */
	public static String URL_EDIT_REMARKNAME = "/pro/account/friend/remark";
	/**
	 * 修改睡眠助手：睡眠提醒、助眠助手（智能闹钟）、语音助手 InterfaceSetSleepPlan -- Request/response
	 */
	public static String URL_EDIT_SMARTCLOCK = "/pro/account/sleep/clock/repalce";
	/**
	 * 修改睡眠助手：删除助眠助手（智能闹钟）InterfaceDetSleepPlan -- Request/response
	 */
	public static String URL_DELETE_SMARTCLOCK = "/pro/account/sleep/clock/del";
	/**
	 * 修改手机 InterfaceSetPhoneAndSix -- Request/response
	 */
	public static String URL_EDIT_USER_EXT_INFO = "/pro/account/user/ext/edit";

	/**
	 * 查看sleepHelper
	 */
	public static String URL_GET_LAST_NOX_INFO = "/pro/account/device/last";

	/**
	 * 获取配置接口
	 */
	public static String URL_GET_DEVICE_CONFIG_INFO = "/pro/scene/config/info";

	/**
	 * Same path as URL_SCENE_CONFIG_NOX; the two are separate fields.
	 */
	public static String URL_CONFIG_NOX_SLEEPHELPER = "/pro/scene/config/nox";

	public static String URL_SCENE_DEVICE_CONFIG = "/pro/scene/device/config";

	// 获取验证码
	public static String URL_REQUEST_CODE = "/pro/account/servercode";
	/**
	 * 复合请求接口 InterfaceDetailApi
	 */
	public static String URL_COMPOSITE = "/pro/other/multi";
	/**
	 * 修改手机 InterfaceSetPhoneAndSix -- Request/response
	 */
	public static String URL_EDIT_USER_INFOS = "/pro/account/user/ext";

	/**
	 * 修改设备名称 InterfaceSetDeviceName -- Request/response
	 */
	public static String URL_EDIT_DEVICE_WIFI_NAME = "/pro/account/device/wifi";
	/**
	 * 获取音乐
	 */
	public static String URL_MUSIC_LIST = "/pro/config/music";

	/**
	 * 智能场景主设备关联 InterfaceSetMainDevice -- Request/response
	 */
	public static String URL_SCENE_INFO = "/pro/scene/info";
	public static String URL_SCENE_UPDATE = "/pro/scene/update";
	
	// Milky home Master 配置
	public static String URL_SCENE_CONFIG_MILKY = "/pro/scene/config/milky";
	
	// 语音助手：闹钟设置 音乐闹铃：铃声设置 InterfaceSceneAlarm-- Request/response
	public static String URL_SCENE_ALARM_ADD = "/pro/scene/clock/add";
	public static String URL_SCENE_ALARM_GET = "/pro/scene/clock/get";
	public static String URL_SCENE_ALARM_UPDATE = "/pro/scene/clock/update";
	public static String URL_SCENE_ALARM_DEL = "/pro/scene/clock/del";
	public static String URL_SCENE_CONFIG_PHONE = "/pro/scene/config/mobile";
	public static String URL_SCENE_CONFIG_NOX = "/pro/scene/config/nox";
	public static String URL_SCENE_CONFIG_NOXSA = "/pro/scene/config/aroma";

	public static String URL_DOWN_HISTORY = "/pro/data/history";
	public static String URL_DOWN_DEMO_DATA = "/pro/data/history/demo";
	public static String URL_UPLOAD_HISTORY = "/pro/data/history/upload";

	public static String URL_FRIEND_LIST = "/pro/account/friend/list";

	public static String URL_FRIEND_REQUEST = "/pro/account/friend/request/list";
	public static String URL_AGREE_REQUEST = "/pro/account/friend/agree";
	public static String URL_IGNORE_REQUEST = "/pro/account/friend/ignore";

	public static String URL_SET_AUTO_SLEEP = "/pro/account/sleep/timing/se/replace";
	public static String URL_SELECT_DEVICE_LIST = "/pro/device/devicelist";

	//上传下载备注
	public static String DOWNLOAD_Remark_URL = "/pro/data/remark";
	public static String UPLOAD_Remark_URL = "/pro/data/remark/upload";
	public static String DOWNLOAD_ADVICECOMMENT_V3 = "/pro/data/advicecomment/v3";
	/**
	 * Absolute URL with a fixed host, so it does not follow initEnvironment.
	 */
	public static String URL_PHOTO_LITE = "http://webapi.vendor-a.example/webapi";
	public static String DOWNLOAD_HISTORYCOUNT = "/pro/data/history/count";

	public static String URL_GET_MESSAGE_LIST = "/pro/message/list";
	public static String URL_GET_USER_AD = "/pro/account/channel/ad";

	/**
	 * Page paths under /faqs/ and /rank/ end in .html, unlike the /pro/ API paths around them.
	 */
	public static String URL_HELP_CENTER = "/faqs/index.html";
	public static String URL_THIRD_PART_LOGIN = "/pro/account/third/login";

	public static String URL_DATA_EXCEPTION = "/faqs/vendor/app-faqs/dist/faqs/detail.html";
	public static String URL_SPECIAL_SCENE = "/faqs/detail.html";    //特殊场景
	public static String AttendFriend = "/rank/attentionF.html";     //关注榜单
	public static String RANK_FRIEND = "/rank/rankList.html";       //睡眠质量排行榜

	public static String SCENE_BANNER = "/pro/other/banner";           //Banner 页面显示
	public static String URL_DESCRIPTION = "/pro/other/description";     //关于(关于)界面显示
	/**
	 * Absolute URL with a fixed host on its own domain, unaffected by the environment switch.
	 */
	public static String URL_USER_LICENCE = "https://htmlcn.vendor-b.example/faqs/sleepControl/app-faqs/dist/other/terms.html#/";  //使用许可协议

	//小夜灯设置
	public static String URL_SMALL_NIGHT_LIGHT_GET = "/pro/scene/nightlight/get";
	public static String URL_SMALL_NIGHT_LIGHT_UPDATA = "/pro/scene/nightlight/update";

	//音乐专辑列表
	public static String URL_SLEEP_THEME_ALBUM_LIST = "/vendor-discovery/musicAlbum/albums";
	
	//新音乐专辑列表
	public static String URL_SLEEP_THEME_ALBUM_LIST2 = "/vendor-discovery/musicAlbum/albums2";
	
	// 更新当前选择的album
	public static String URL_SLEEP_THEME_UPDATE_SELECTED_ALBUM = "/vendor-discovery/musicAlbum/updateSelectedAlbum";
	
	// 更新本地音乐
	public static String URL_SLEEP_THEME_UPDATE_LOCAL_MUSIC = "/vendor-discovery/musicAlbum/localMusic";
	
	//获取教程主题
	public static String URL_TUTORIAL_SUMMARY = "/vendor-discovery/tutorial/summary";
	// 获取教程内容
	public static String URL_TUTORIAL_DETAIL = "/vendor-discovery/tutorial/detail";
	//获取教程主题
	public static String URL_TUTORIAL_SUMMARY2 = "/vendor-discovery/tutorial/summary2";
	// 获取教程内容
	public static String URL_TUTORIAL_DETAIL2 = "/vendor-discovery/tutorial/detail2";
	
	// 获取专辑频道音乐
	public static String URL_MUSIC_ALBUM_CHANNEL_MUSIC = "/vendor-discovery/musicAlbum/channelMusic";
	
	//日志打印
	public static String URL_STATISTICS_LOG = "/pro/other/log";
	
	//活动界面的TXT文本信息(关于)
	public static String URL_ACTIVITY_TXT_INFOS = "/pro/other/description/copyinfo";

	//精油仪的相关接口
	//添加精油仪两个时间段
	public static String URL_AROMA_TIMER_ADD = "/pro/device/aromaOpenSetting/insert";
	
	//修改精油仪两个时间段
	public static String URL_AROMA_TIMER_UPDATE = "/pro/device/aromaOpenSetting/update";
	
	//精油仪的时间段列表
	public static String URL_AROMA_TIMER_OPEN_LIST = "/pro/device/aromaOpenSetting";
	
	//获取精油仪的h5显示
	public static String URL_AROMA_SUPPLIER_H5 = "/pro/commodity/commodityList";
	
	//删除精油仪的时间段
	public static String URL_AROMA_DELETE = "/pro/device/aromaOpenSetting/del";
	
}
