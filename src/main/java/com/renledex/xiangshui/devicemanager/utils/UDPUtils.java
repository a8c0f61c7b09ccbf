/*
 * Waits for one JSON reply on a multicast socket and turns it into a UDPRespone, holding a Wi-Fi
 * multicast lock only for the wait.
 */
package com.renledex.xiangshui.devicemanager.utils;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.renledex.xiangshui.devicemanager.ble.nox2.UDPRespone;
import com.renledex.xiangshui.utils.LogUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;

/**
 * Each listenMulticast call reads at most one datagram.
 */
public class UDPUtils {
    private static final String TAG = UDPUtils.class.getSimpleName();

    /**
     * 在 socket 上等一个设备回复(UDPRespone 的 JSON)，最多 timeoutMs 毫秒。
     * 超时、出错或收到的不是回复(如回环收到自己发的请求)时返回 null。
     */
    public static UDPRespone listenMulticast(Context context, MulticastSocket socket, int timeoutMs) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.MulticastLock lock = null;
        if (wifiManager != null) {
            lock = wifiManager.createMulticastLock(TAG);
            // Released in finally on every path, including timeouts and parse errors.
            lock.acquire();
        }
        try {
            // Datagrams longer than 1024 bytes are cut to this size.
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            // A timeoutMs of 0 waits without limit.
            socket.setSoTimeout(timeoutMs);
            socket.receive(packet);
            String json = new String(packet.getData(), 0, packet.getLength(), Charset.forName("UTF-8"));
            LogUtil.log(TAG + " listenMulticast from:" + packet.getAddress() + " " + json);
            JsonObject obj = JsonParser.parseString(json).getAsJsonObject();
            // Objects without "ret", such as a looped-back request, are treated as not a reply.
            if (!obj.has("ret")) {
                return null;
            }
            return new Gson().fromJson(obj, UDPRespone.class);
        } catch (SocketTimeoutException e) {
            return null;
        } catch (IOException | RuntimeException e) {
            LogUtil.log(TAG + " listenMulticast " + e);
            return null;
        } finally {
            if (lock != null) {
                lock.release();
            }
        }
    }
}
