// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest
// (no registry serves the SDK). No network is used: every call answers at once, on the calling
// thread, from the small catalogue catalogue.json next to this file (a class-path resource), read
// afresh on each call. Ids asked for that the catalogue lacks are simply absent from the answer.
//   getBatchTracks: "ids" = comma-separated track ids -> BatchTrackList, in the order asked
//   getBatch:       "ids" = comma-separated album ids -> BatchAlbumList, in the order asked
//   getTracks:      "album_id", "page" (from 1, default 1), "count" (default 20) -> TrackList
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.content.Context;

import com.google.gson.Gson;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CommonRequest {
    private static CommonRequest sInstance;

    /** The shape of catalogue.json. */
    private static class Catalogue {
        List<Album> albums;
        List<Track> tracks;
    }

    public static synchronized CommonRequest getInstanse() {
        if (sInstance == null) {
            sInstance = new CommonRequest();
        }
        return sInstance;
    }

    public void init(Context context, String appSecret) {
    }

    public static void getBatchTracks(Map<String, String> params, IDataCallBack<BatchTrackList> callback) {
        Catalogue catalogue = readCatalogue(callback);
        if (catalogue == null) {
            return;
        }
        List<Track> tracks = new ArrayList<Track>();
        for (String id : params.get("ids").split(",")) {
            for (Track track : catalogue.tracks) {
                if (String.valueOf(track.getDataId()).equals(id.trim())) {
                    tracks.add(track);
                }
            }
        }
        BatchTrackList result = new BatchTrackList();
        result.setTracks(tracks);
        callback.onSuccess(result);
    }

    public static void getBatch(Map<String, String> params, IDataCallBack<BatchAlbumList> callback) {
        Catalogue catalogue = readCatalogue(callback);
        if (catalogue == null) {
            return;
        }
        List<Album> albums = new ArrayList<Album>();
        for (String id : params.get("ids").split(",")) {
            for (Album album : catalogue.albums) {
                if (String.valueOf(album.getId()).equals(id.trim())) {
                    albums.add(album);
                }
            }
        }
        BatchAlbumList result = new BatchAlbumList();
        result.setAlbums(albums);
        callback.onSuccess(result);
    }

    public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callback) {
        Catalogue catalogue = readCatalogue(callback);
        if (catalogue == null) {
            return;
        }
        String albumId = params.get("album_id");
        int page = params.containsKey("page") ? Integer.parseInt(params.get("page")) : 1;
        int count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : 20;
        TrackList result = new TrackList();
        for (Album album : catalogue.albums) {
            if (String.valueOf(album.getId()).equals(albumId)) {
                result.setAlbumTitle(album.getAlbumTitle());
            }
        }
        List<Track> inAlbum = new ArrayList<Track>();
        for (Track track : catalogue.tracks) {
            if (String.valueOf(track.getAlbumId()).equals(albumId)) {
                inAlbum.add(track);
            }
        }
        int from = Math.min((page - 1) * count, inAlbum.size());
        int to = Math.min(from + count, inAlbum.size());
        result.setTracks(new ArrayList<Track>(inAlbum.subList(from, to)));
        callback.onSuccess(result);
    }

    /** Reads catalogue.json; if it can't be read, reports that to the callback and returns null. */
    private static Catalogue readCatalogue(IDataCallBack<?> callback) {
        InputStream in = CommonRequest.class.getResourceAsStream("catalogue.json");
        if (in == null) {
            callback.onError(1, "catalogue.json not on the class path");
            return null;
        }
        try (Reader reader = new InputStreamReader(in, "UTF-8")) {
            return new Gson().fromJson(reader, Catalogue.class);
        } catch (Exception e) {
            callback.onError(1, "catalogue.json unreadable: " + e);
            return null;
        }
    }
}
