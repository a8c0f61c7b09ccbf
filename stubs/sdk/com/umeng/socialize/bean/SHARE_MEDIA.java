// Stand-in for Umeng share 6.x com.umeng.socialize.bean.SHARE_MEDIA (no registry serves the Umeng
// SDKs): the share and sign-in platforms the app names.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA
}
