/*
 * Holds the device's reply to the multicast search; fields are filled from JSON and only read
 * through getters, down to the nested ip.
 */
package com.renledex.xiangshui.devicemanager.ble.nox2;

/**
 * 设备对组播请求的回复，如 {"ret":0,"msg":"ok","info":{"ip":"192.168.1.5"}}，ret 为 0 表示成功
 */
public class UDPRespone {
    private int ret;
    private String msg;
    /**
     * Stays null when the reply has no info object, so check getInfo() before calling getIp().
     */
    private Info info;

    public int getRet() {
        return ret;
    }

    public String getMsg() {
        return msg;
    }

    public Info getInfo() {
        return info;
    }

    public static class Info {
        private String ip;

        public String getIp() {
            return ip;
        }

        @Override
        public String toString() {
            return "Info{ip='" + ip + "'}";
        }
    }

    @Override
    public String toString() {
        return "UDPRespone{ret=" + ret + ", msg='" + msg + "', info=" + info + '}';
    }
}
