// Stand-in for Umeng share 6.x com.umeng.socialize.PlatformConfig (no registry serves the Umeng
// SDKs). The platform keys are only taken; the stand-in share and sign-in need none.
package com.umeng.socialize;

public class PlatformConfig {

    public static void setWeixin(String id, String secret) {
    }

    public static void setSinaWeibo(String key, String secret, String redirectUrl) {
    }

    public static void setQQZone(String id, String key) {
    }
}
