// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.track.BatchTrackList
// (no registry serves the SDK): the reply of CommonRequest.getBatchTracks.
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

public class BatchTrackList {
    private List<Track> tracks;

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }
}
