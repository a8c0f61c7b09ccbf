// Stand-in for Umeng share 6.x com.umeng.socialize.media.UMImage (no registry serves the Umeng
// SDKs): an image, given by URL, attached to a share.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
    private final String mUrl;

    public UMImage(Context context, String url) {
        mUrl = url;
    }
}
