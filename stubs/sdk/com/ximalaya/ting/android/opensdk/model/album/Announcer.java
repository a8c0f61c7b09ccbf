// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.album.Announcer (no
// registry serves the SDK): the narrator of a track.
package com.ximalaya.ting.android.opensdk.model.album;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Announcer implements Serializable {
    @SerializedName("avatar_url")
    private String avatarUrl;

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
