package com.renledex.xiangshui.devicemanager.ble.nox2;

/**
 * 组播找设备的请求，Gson 转成 JSON 发往 224.0.1.2:60000，如 {"cmd":"search","deviceName":"..."}。
 * 设备用 UDPRespone 的 JSON 单播回复到请求的源地址和端口。
 */
public class UDPRequest {
    public String cmd = "search";
    public String deviceName;

    public UDPRequest(String deviceName) {
        this.deviceName = deviceName;
    }
}
