/*
 * Sends form-encoded HTTP requests and keeps the server session. SID and SESSION_ID are static and
 * shared by every call: readResponse fills them from a JSESSIONID Set-Cookie, and getConnection
 * sends SID back as a Cookie. post and get build the address with toUrl and the body or query with
 * encodeParams, then read the whole reply as text, returning null on any failure. The async forms
 * run that on ThreadUtils, parse the reply with Gson into a BaseBean, and on the main looper call
 * an onHttpCallback(int, BaseBean) found by reflection. downloadFile streams a file to disk
 * through a temp name with 0–100 progress.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.ResultCommon;
import com.renledex.xiangshui.common.interfs.IProgressListener;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 网络请求. 参数以 application/x-www-form-urlencoded (UTF-8) 发送: POST 放在请求体, GET 放在查询串.
 * 服务器登录后以 Set-Cookie: JSESSIONID=xx 返回会话, 之后每次请求都带上 Cookie: JSESSIONID=xx.
 * 返回 {"status":0,"msg":"..","data":..}, status 非0为错误.
 * 异步请求(executPost/executGet)在后台线程执行, 在主线程把解析后的 BaseBean(失败为 null)交给调用者的
 * onHttpCallback(int, BaseBean).
 */
public class NetUtils {

    private static final String TAG = NetUtils.class.getSimpleName();
    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /**
     * 会话id (JSESSIONID 的值)
     */
    public static String SID = "";
    /**
     * 会话cookie, 如 "JSESSIONID=xx;Path=/"
     */
    public static String SESSION_ID = "";

    /**
     * Bound to the main looper, so callback delivers onHttpCallback on the UI thread whichever
     * worker finished the request.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    public enum NetworkType {
        NETTYPE_NONET, NETTYPE_MOBILE, NETTYPE_WIFI
    }

    /**
     * After this, getConnection sends no Cookie header until a later response carries a new
     * JSESSIONID Set-Cookie.
     */
    public static void clearCookie() {
        SID = "";
        SESSION_ID = "";
    }

    // ------------------------------------------------------------------ 网络状态

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        // A missing ConnectivityManager and a missing active network both give null, and the
        // callers treat null as not connected.
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    public static boolean isNetWork(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean NetWorkConnect(Context context) {
        return isNetworkConnected(context);
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // Only the active network counts: with Wi-Fi switched on but mobile data active this is
        // false, while isWifiEnabled reports only the switch.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }

    /**
     * 手机 Wi-Fi 开关是否打开
     */
    public static boolean getPhoneWifiIconSwitch(Context context) {
        return isWifiEnabled(context);
    }

    public static NetworkType getNetworkType(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NetworkType.NETTYPE_NONET;
        }
        // Any connected type other than TYPE_WIFI is reported as NETTYPE_MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NetworkType.NETTYPE_WIFI : NetworkType.NETTYPE_MOBILE;
    }

    // ------------------------------------------------------------------ 同步请求

    /**
     * POST 到 SERVER_HOST 上的相对路径(完整地址则直接使用). 失败返回 null.
     */
    public static String post(String path, Map<String, ?> params) {
        return post(path, params, false);
    }

    /**
     * @param fullUrl 调用者传的是带主机的完整地址(如 SERVER_DISCOVERY_HOST + ...). 相对路径总是加上 SERVER_HOST.
     */
    public static String post(String path, Map<String, ?> params, boolean fullUrl) {
        // toUrl decides from the "http" prefix alone, which also covers "https", so a full address
        // is used as is and anything else gets SERVER_HOST in front.
        String url = toUrl(path);
        try {
            HttpURLConnection conn = getConnection(url, false);
            // The body is never empty unless encoding fails, because encodeParams adds timezone
            // whenever the caller has not supplied it, even for a null map.
            byte[] body = encodeParams(params).getBytes("UTF-8");
            // setDoOutput has to come before getOutputStream, and writing the body sends the
            // request before readResponse asks for the status.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            // Timeouts, IO errors and non-200 replies all end in null, so callers see one failure
            // value for every cause.
            return readResponse(conn, url);
        } catch (Exception e) {
            LogUtil.e(TAG, "post fail:" + url + "," + e);
            return null;
        }
    }

    /**
     * GET, 参数放在查询串中. 失败返回 null.
     */
    public static String get(String path, Map<String, ?> params) {
        String url = toUrl(path);
        String query = encodeParams(params);
        if (!TextUtils.isEmpty(query)) {
            // Uses '&' when the address already has a query. For example, "a?x=1" plus
            // "timezone=28800" becomes "a?x=1&timezone=28800".
            url += (url.contains("?") ? "&" : "?") + query;
        }
        try {
            return readResponse(getConnection(url, true), url);
        } catch (Exception e) {
            LogUtil.e(TAG, "get fail:" + url + "," + e);
            return null;
        }
    }

    /**
     * 打开连接, 带上会话 cookie.
     *
     * @param get true 为 GET 请求, false 为 POST
     */
    public static HttpURLConnection getConnection(String url, boolean get) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setRequestMethod(get ? "GET" : "POST");
        conn.setUseCaches(false);
        // Only the bare SID value is sent, as "JSESSIONID=<SID>", so attributes such as Path kept
        // in SESSION_ID are not sent. An empty SID sends no Cookie header.
        if (!TextUtils.isEmpty(SID)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + SID);
        }
        return conn;
    }

    /**
     * 下载文件到 dir/name (先写临时文件, 完成后改名), 进度 0-100. 失败抛出异常.
     */
    public static void downloadFile(String url, String name, String dir, IProgressListener listener) throws Exception {
        File folder = new File(dir);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        // Bytes go to name + ".tmp", so the final name only ever holds a completed download. The
        // old file is replaced only after the copy loop ends without an exception.
        File tmp = new File(folder, name + ".tmp");
        HttpURLConnection conn = getConnection(url, true);
        // getResponseCode sends the request. Any status other than 200 closes the connection and
        // throws with the code in the message.
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("download " + url + " http " + code);
        }
        // This is -1 when the server sends no length. Then the loop reports no progress and the
        // listener only gets the final 100.
        int length = conn.getContentLength();
        InputStream is = conn.getInputStream();
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(tmp);
        } catch (Exception e) {
            // The try/finally below does not cover this step yet, so the stream and connection are
            // closed here before rethrowing.
            is.close();
            conn.disconnect();
            throw e;
        }
        byte[] buffer = new byte[8 * 1024];
        int total = 0;
        int lastProgress = -1;
        int len;
        try {
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                total += len;
                if (listener != null && length > 0) {
                    // Scaled to 99 so that 100 is sent only after the rename succeeds. For
                    // example, 5000 of 10000 bytes gives 49. The long multiply keeps total * 99
                    // from overflowing int once total passes about 21.7 million bytes.
                    int progress = (int) (total * 99L / length);
                    // Only a change is reported, so the listener gets at most 100 calls (0–99)
                    // during the copy, plus the final 100.
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        listener.onProgressChanged(progress);
                    }
                }
            }
        } finally {
            fos.close();
            is.close();
            conn.disconnect();
        }
        File file = new File(folder, name);
        // The existing file at the final name is removed first so the temp file can take its name.
        file.delete();
        if (!tmp.renameTo(file)) {
            throw new Exception("rename fail " + file);
        }
        if (listener != null) {
            listener.onProgressChanged(100);
        }
    }

    // ------------------------------------------------------------------ 异步请求

    /**
     * 后台 POST, 结果按 clazz 解析后交给 context 的 onHttpCallback(reqId, bean)
     */
    public static void executPost(final Context context, final int reqId, final String path, final HashMap<String, Object> params,
                                  final Class<? extends BaseBean> clazz) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                // Uses the two-argument post, so the path goes through toUrl. A null reply or a
                // parse error still triggers the callback, with a null bean.
                callback(context, reqId, parse(post(path, params), clazz));
            }
        });
    }

    /**
     * 后台 GET, 结果按 ResultCommon 解析
     */
    public static void executGet(Context context, int reqId, String url, Map<String, ?> params) {
        executGet(context, reqId, url, params, ResultCommon.class, false);
    }

    /**
     * @param fullUrl    url 已带主机
     * @param showLoading 调用者自己显示加载框, 这里不处理
     */
    public static void executGet(Context context, int reqId, String url, Map<String, ?> params, Class<? extends BaseBean> clazz,
                                 boolean fullUrl, boolean showLoading) {
        executGet(context, reqId, url, params, (Type) clazz, fullUrl);
    }

    /**
     * Taking a Type rather than a Class lets callers pass a generic type, such as one built with a
     * Gson TypeToken.
     */
    public static void executGet(final Context context, final int reqId, final String url, final Map<String, ?> params,
                                 final Type type, boolean fullUrl) {
        ThreadUtils.executeNormalTask(new Runnable() {
            @Override
            public void run() {
                callback(context, reqId, parse(get(url, params), type));
            }
        });
    }

    // ------------------------------------------------------------------ 内部方法

    private static String toUrl(String path) {
        return path.startsWith("http") ? path : WebUrlConfig.SERVER_HOST + path;
    }

    /**
     * 调用者参数, 没有 timezone 时加上当前时区(秒)
     */
    private static String encodeParams(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        try {
            // timezone goes first only when the caller's map lacks that key. A null map yields
            // just "timezone=<seconds>", for example 28800 when getTimeZone() returns 8.
            if (params == null || !params.containsKey("timezone")) {
                sb.append("timezone=").append((int) (TimeUtill.getTimeZone() * 60 * 60));
            }
            if (params != null) {
                for (Map.Entry<String, ?> entry : params.entrySet()) {
                    // Pairs with a null value are dropped rather than sent as "key=null". Other
                    // values go through String.valueOf, so Integer 5 is sent as "5".
                    if (entry.getValue() == null) {
                        continue;
                    }
                    // An '&' goes before every pair except when nothing has been written yet,
                    // which happens only when the caller supplied timezone and this is the first
                    // pair kept.
                    if (sb.length() > 0) {
                        sb.append('&');
                    }
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                            .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                }
            }
        } catch (Exception e) {
            // On failure the pairs encoded so far are still returned.
            LogUtil.e(TAG, "encodeParams fail:" + e);
        }
        return sb.toString();
    }

    private static String readResponse(HttpURLConnection conn, String url) throws Exception {
        int code = conn.getResponseCode();
        // Cookies are saved before the status check, so a session cookie sent with an error reply
        // is still stored.
        saveCookie(conn);
        if (code != HttpURLConnection.HTTP_OK) {
            LogUtil.e(TAG, "http " + code + " " + url);
            // A non-200 reply returns null without reading the error body.
            conn.disconnect();
            return null;
        }
        InputStream is = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        is.close();
        conn.disconnect();
        // The body is buffered whole and decoded once, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly.
        String result = bos.toString("UTF-8");
        LogUtil.log(TAG + " " + url + " res:" + result);
        return result;
    }

    private static void saveCookie(HttpURLConnection conn) {
        List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
        if (cookies == null) {
            return;
        }
        for (String cookie : cookies) {
            if (cookie.startsWith("JSESSIONID=")) {
                SESSION_ID = cookie;
                // For "JSESSIONID=abc;Path=/", SESSION_ID keeps the whole string and SID gets
                // "abc". If several JSESSIONID cookies arrive, the last one wins.
                SID = cookie.split(";")[0].substring("JSESSIONID=".length());
            }
        }
    }

    private static BaseBean parse(String json, Type type) {
        // A null or empty body gives null without calling Gson, and so does a Gson error, so the
        // callback sees one failure value.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            LogUtil.e(TAG, "parse fail:" + e);
            return null;
        }
    }

    /**
     * 在主线程调用 onHttpCallback(int, BaseBean). 没有该方法的 Activity (如 MainActivity) 交给它上面
     * 有该方法的 Fragment.
     */
    private static void callback(final Object target, final int reqId, final BaseBean bean) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The target's own class chain is searched first. Only when it has no callback and
                // is an Activity are its fragments tried, and each fragment that has one gets the
                // same reqId and bean.
                Method method = findCallback(target.getClass());
                if (method != null) {
                    invoke(method, target, reqId, bean);
                } else if (target instanceof Activity) {
                    for (Fragment fragment : ((Activity) target).getFragmentManager().getFragments()) {
                        Method m = findCallback(fragment.getClass());
                        if (m != null) {
                            invoke(m, fragment, reqId, bean);
                        }
                    }
                }
            }
        });
    }

    private static Method findCallback(Class<?> clazz) {
        // Walks up the superclasses until Object, so a callback declared in a base class is found.
        // getDeclaredMethod also finds private methods, which is why setAccessible is called.
        for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("onHttpCallback", int.class, BaseBean.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // 继续查找父类
            }
        }
        return null;
    }

    private static void invoke(Method method, Object target, int reqId, BaseBean bean) {
        try {
            method.invoke(target, reqId, bean);
        } catch (Exception e) {
            LogUtil.e(TAG, "onHttpCallback fail:" + target + "," + e);
            // Reflection wraps the callback's own exception in InvocationTargetException.
            // Rethrowing its cause surfaces the real error on the main thread instead of
            // swallowing it.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }
}
