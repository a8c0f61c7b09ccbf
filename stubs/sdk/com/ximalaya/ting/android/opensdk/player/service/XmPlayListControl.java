// Stand-in for the Ximalaya open SDK's
// com.ximalaya.ting.android.opensdk.player.service.XmPlayListControl (no registry serves the SDK):
// only its play modes are used.
package com.ximalaya.ting.android.opensdk.player.service;

public class XmPlayListControl {

    public enum PlayMode {
        /** After a track ends the next one plays; after the last, the first. */
        PLAY_MODEL_LIST_LOOP,
        /** After a track ends it plays again. */
        PLAY_MODEL_SINGLE_LOOP
    }
}
