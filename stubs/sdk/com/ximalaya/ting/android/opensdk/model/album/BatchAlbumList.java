// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList
// (no registry serves the SDK): the reply of CommonRequest.getBatch.
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

public class BatchAlbumList {
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }

    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }
}
