// Stand-in for the Ximalaya open SDK's
// com.ximalaya.ting.android.opensdk.player.service.XmPlayerException (no registry serves the SDK):
// a playback error, with MediaPlayer's what/extra codes.
package com.ximalaya.ting.android.opensdk.player.service;

public class XmPlayerException extends Exception {

    public XmPlayerException(int what, int extra) {
        super("player error what=" + what + " extra=" + extra);
    }
}
