// Stand-in hosts: starts and stops the cloud and device stand-ins that the app reaches on this machine.
package com.renledex.xiangshui.hosts;

public final class Hosts {

    private Hosts() {
    }

    public static void start() throws Exception {
        CloudServer.start();
        NoxCloudSocket.start();
        WifiNoxDevice.start();
    }

    public static void stop() {
        WifiNoxDevice.stop();
        NoxCloudSocket.stop();
        CloudServer.stop();
    }
}
