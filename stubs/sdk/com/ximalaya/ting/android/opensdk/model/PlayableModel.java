// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.PlayableModel (no
// registry serves the SDK): the base of anything the player plays, known by its id.
package com.ximalaya.ting.android.opensdk.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class PlayableModel implements Serializable {
    @SerializedName("id")
    protected long dataId;

    public long getDataId() {
        return dataId;
    }
}
