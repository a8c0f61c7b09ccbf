// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.track.TrackList (no
// registry serves the SDK): one page of an album's tracks, the reply of CommonRequest.getTracks.
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

public class TrackList {
    private List<Track> tracks;
    private String albumTitle;

    public List<Track> getTracks() {
        return tracks;
    }

    public void setTracks(List<Track> tracks) {
        this.tracks = tracks;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }
}
