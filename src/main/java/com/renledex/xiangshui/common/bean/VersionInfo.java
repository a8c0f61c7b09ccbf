/*
 * Compares a current version code with a newer one, either already held on the object or fetched
 * from the server for a device. The network variant blocks on a POST, hands the data object to
 * JsonParser.parseVersionInfo and then compares newVerCode with the given firmware code.
 */
package com.renledex.xiangshui.common.bean;

import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * 应用或某类设备的版本信息, 每种设备一份(GlobalInfo.getDeviceVersion), 原地修改
 */
public class VersionInfo {

    public short deviceType;
    public float curVerCode;
    public String curVerName;
    public String curExt;
    public float newVerCode;
    public String newVerName;
    public String newExt;
    public String updateInfo;
    public String fileUrl;
    public int fileLen;
    /**
     * 2 为强制升级
     */
    public int updateType;
    public long crcBin;
    public long crcDes;

    public boolean hasNewVersion() {
        // Strictly greater: 1.2 against 1.2 means no update, while 1.3 against 1.2 means one.
        return newVerCode > curVerCode;
    }

    public boolean hasNewVersion(float fwCode) {
        return newVerCode > fwCode;
    }

    /**
     * 从服务器获取设备的最新版本(阻塞), 与设备当前固件版本比较.
     *
     * @return 1 需要升级, 0 不需要, -1 获取失败
     */
    public int hasNewVersion(String deviceId, short type, float fwCode) {
        HashMap<String, Object> args = new HashMap<String, Object>();
        args.put("deviceId", deviceId);
        args.put("deviceType", type);
        String res = NetUtils.post(WebUrlConfig.URL_GET_DEVICE_NEW_VERSION, args);
        LogUtil.log("VersionInfo hasNewVersion type:" + type + ",fw:" + fwCode + ",res:" + res);
        try {
            JSONObject json = new JSONObject(res);
            // A reply that cannot be parsed ends in the catch and gives -1, as does a non-zero
            // status.
            if (json.optInt("status") != 0) {
                return -1;
            }
            JSONObject data = json.optJSONObject("data");
            // Without a data object nothing is parsed, and the result relies on newVerCode as
            // already held here.
            if (data != null) {
                JsonParser.parseVersionInfo(data);
            }
            return hasNewVersion(fwCode) ? 1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * 扩展升级类型: 服务器 ext 字段 1/2/3, 其它值按 1 处理
     */
    public byte getExtUpdateType() {
        try {
            // A null or non-numeric newExt throws and is swallowed, so it yields 1 like
            // out-of-range values: " 3 " gives 3, "5" gives 1.
            int type = Integer.parseInt(newExt.trim());
            if (type >= 1 && type <= 3) {
                return (byte) type;
            }
        } catch (Exception e) {
        }
        return 1;
    }

    @Override
    public String toString() {
        return "VersionInfo{deviceType=" + deviceType + ", cur=" + curVerCode + "(" + curVerName + "), new=" + newVerCode
                + "(" + newVerName + "), updateType=" + updateType + ", fileUrl='" + fileUrl + "', fileLen=" + fileLen + "}";
    }
}
