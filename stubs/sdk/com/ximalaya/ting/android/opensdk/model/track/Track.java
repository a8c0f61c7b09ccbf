// Stand-in for the Ximalaya open SDK's com.ximalaya.ting.android.opensdk.model.track.Track (no
// registry serves the SDK): one sound of the catalogue (see datatrasfer/catalogue.json). Read with
// Gson under the open API's field names; also Serializable, as the app keeps tracks in its Music.
package com.ximalaya.ting.android.opensdk.model.track;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;

/**
 * Holds one track's Gson-read fields and its id from PlayableModel, and carries all eight through
 * a Parcel in one fixed order; the announcer travels with writeSerializable, which is why
 * Announcer is Serializable.
 */
public class Track extends PlayableModel implements Parcelable {
    @SerializedName("track_title")
    private String trackTitle;
    /** Seconds. */
    private int duration;
    @SerializedName("play_count")
    private int playCount;
    @SerializedName("download_size")
    private long downloadSize;
    @SerializedName("play_url_64")
    private String playUrl64;
    @SerializedName("album_id")
    private long albumId;
    private Announcer announcer;

    public String getTrackTitle() {
        return trackTitle;
    }

    public int getDuration() {
        return duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public String getPlayUrl64() {
        return playUrl64;
    }

    public long getAlbumId() {
        return albumId;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(dataId);
        dest.writeString(trackTitle);
        dest.writeInt(duration);
        dest.writeInt(playCount);
        dest.writeLong(downloadSize);
        dest.writeString(playUrl64);
        dest.writeLong(albumId);
        dest.writeSerializable(announcer);
    }

    public static final Creator<Track> CREATOR = new Creator<Track>() {
        @Override
        public Track createFromParcel(Parcel source) {
            Track track = new Track();
            track.dataId = source.readLong();
            track.trackTitle = source.readString();
            track.duration = source.readInt();
            track.playCount = source.readInt();
            track.downloadSize = source.readLong();
            track.playUrl64 = source.readString();
            track.albumId = source.readLong();
            track.announcer = (Announcer) source.readSerializable();
            return track;
        }

        @Override
        public Track[] newArray(int size) {
            return new Track[size];
        }
    };
}
