/*
 * Holds one music setting and turns it into device bytes. A Music carries enum codes for type,
 * source and play way, a MusicFromConfig subclass chosen from musicFrom by getMusicFromConfig, a
 * few playback bytes and display lists. fillBuffer writes the header bytes and hands the middle of
 * the message to the config's own fillBuffer, so message length depends on which config subclass
 * is set. Configs go through Gson with MusicFromConfigAdapter, which tags each object with its
 * simple class name so that copy and reading rebuild the same subclass. equals and hashCode both
 * rest on the config, so equal objects share a hash.
 */
package com.renledex.xiangshui.devicemanager;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.renledex.xiangshui.common.bean.SleepMusic;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 音乐配置: 类型(场景/助眠/闹钟)、来源、来源配置和播放参数
 */
public class Music implements Serializable {

    /**
     * Each constant's value is the byte that fillBuffer writes; the int constructor argument is
     * narrowed to a byte.
     */
    public enum MusicType {
        SCENE(0), SLEEP_HELPER(1), ALARM(2);

        public final byte value;

        MusicType(int value) {
            this.value = (byte) value;
        }
    }

    public enum PlayWay {
        PHONE, DEVICE
    }

    public enum MusicOutputType {
        BLUETOOTH(1), WIFI(2);

        public final byte value;

        MusicOutputType(int value) {
            this.value = (byte) value;
        }
    }

    public enum GestureAlbumListType {
        APP_INIT, USER_SET
    }

    public enum MusicFrom {
        /**
         * value is both the byte sent to the device and the byte value2From matches against, so
         * changing a number changes writing and reading together.
         */
        LOCAL(0), XMLY_SINGLE(1), XMLY_ALBUM(2), CUSTOMIZED_XMLY_ALBUM(3), CUSTOMIZED_LOCAL(4), SLEEPACE_ALBUM(5);

        public final byte value;

        MusicFrom(int value) {
            this.value = (byte) value;
        }

        /**
         * 未知的值按本地音乐处理
         */
        public static MusicFrom value2From(byte value) {
            // Scans the six constants in declaration order; for example a byte of 5 returns
            // SLEEPACE_ALBUM, while 6 or -1 falls through to LOCAL.
            for (MusicFrom from : values()) {
                if (from.value == value) {
                    return from;
                }
            }
            return LOCAL;
        }

        /**
         * 频道: 1000 喜马拉雅专辑, 1001 自定义云音乐, 10000 自定义本地音乐, 其他为享睡专辑
         */
        public static MusicFrom getFromByChannelId(int channelId) {
            // Any channel id not listed here, including 0 or a negative number, ends as
            // SLEEPACE_ALBUM.
            if (channelId == 1000) {
                return XMLY_ALBUM;
            } else if (channelId == 1001) {
                return CUSTOMIZED_XMLY_ALBUM;
            } else if (channelId == 10000) {
                return CUSTOMIZED_LOCAL;
            }
            return SLEEPACE_ALBUM;
        }
    }

    public MusicType musicType;
    public MusicFrom musicFrom;
    public MusicFromConfig musicFromConfig;
    public PlayWay playWay;
    public GestureAlbumListType getstureAlbumListType;
    /**
     * Written unchanged as the first byte of the message built by fillBuffer.
     */
    public byte musicOpenFlag;
    /**
     * voloume and circle are written unchanged as the last two bytes of the message, after the
     * config.
     */
    public byte voloume;
    public byte circle;
    public int playPostion;
    public short seek; // 秒
    public boolean isCourseXimalaYaMusic;
    public boolean isSleepaceMusic;
    public boolean isLoading;
    public String albumName;
    public String albumImgUrl;
    public String trackImgUrl;
    public String description;
    /**
     * Both lists start empty rather than null, and the copy constructor keeps that when the source
     * list is null.
     */
    public List<SleepMusic> sleepMusicList = new ArrayList<>();
    public List<Track> xmlyTracks = new ArrayList<>();
    /**
     * Copied by the copy constructor but neither written by fillBuffer nor compared by equals.
     */
    private byte soundLightFlag;

    public Music() {
    }

    /**
     * 复制一份，来源配置也复制，列表为新列表
     */
    public Music(Music music) {
        // Enum values and strings are shared with the source, while the config is rebuilt by a
        // Gson round trip, so later changes to one object's config do not reach the other.
        musicType = music.musicType;
        musicFrom = music.musicFrom;
        musicFromConfig = MusicFromConfig.copy(music.musicFromConfig);
        playWay = music.playWay;
        getstureAlbumListType = music.getstureAlbumListType;
        musicOpenFlag = music.musicOpenFlag;
        voloume = music.voloume;
        circle = music.circle;
        playPostion = music.playPostion;
        seek = music.seek;
        isCourseXimalaYaMusic = music.isCourseXimalaYaMusic;
        isSleepaceMusic = music.isSleepaceMusic;
        isLoading = music.isLoading;
        albumName = music.albumName;
        albumImgUrl = music.albumImgUrl;
        trackImgUrl = music.trackImgUrl;
        description = music.description;
        // The new lists hold the same SleepMusic and Track objects as the source; only the list
        // containers are new. A null source list leaves this object's empty list from the
        // initializer.
        if (music.sleepMusicList != null) {
            sleepMusicList = new ArrayList<>(music.sleepMusicList);
        }
        if (music.xmlyTracks != null) {
            xmlyTracks = new ArrayList<>(music.xmlyTracks);
        }
        soundLightFlag = music.soundLightFlag;
    }

    public byte getSoundLightFlag() {
        return soundLightFlag;
    }

    public void setSoundLightFlag(byte soundLightFlag) {
        this.soundLightFlag = soundLightFlag;
    }

    public boolean isXMLYMusic() {
        return isXMLYMusic(musicFrom);
    }

    public static boolean isXMLYMusic(MusicFrom musicFrom) {
        return musicFrom == MusicFrom.XMLY_SINGLE || musicFrom == MusicFrom.XMLY_ALBUM
                || musicFrom == MusicFrom.CUSTOMIZED_XMLY_ALBUM;
    }

    /**
     * 按来源生成来源配置: 专辑类来源为专辑配置, 喜马拉雅单曲为单曲配置, 其余为本地音乐配置
     */
    public MusicFromConfig getMusicFromConfig(int id) {
        // A new config is returned and musicFromConfig is left as it was, so the caller must store
        // it. Album sources get a MusicFromConfigAlbum with playMode SEQUENCE and curPosition 0;
        // LOCAL and a null musicFrom both reach MusicFromConfigLocalOther.
        if (musicFrom == MusicFrom.XMLY_ALBUM || musicFrom == MusicFrom.CUSTOMIZED_XMLY_ALBUM
                || musicFrom == MusicFrom.CUSTOMIZED_LOCAL || musicFrom == MusicFrom.SLEEPACE_ALBUM) {
            MusicFromConfigAlbum album = new MusicFromConfigAlbum();
            album.id = id;
            return album;
        } else if (musicFrom == MusicFrom.XMLY_SINGLE) {
            return new MusicFromConfigXMLASingle(id);
        }
        return new MusicFromConfigLocalOther(id);
    }

    /**
     * 音乐报文: 开关(1) 类型(1) 来源(1) 来源配置 音量(1) 循环(1)
     */
    public ByteBuffer fillBuffer(ByteBuffer buffer) {
        // A null musicType or musicFrom is sent as 0. The config part has no fixed size: the base
        // config writes a 4-byte id, MusicFromConfigSleepaceSingle 5 bytes and
        // MusicFromConfigAlbum 11 bytes, so with an album config the whole message is 3 + 11 + 2 =
        // 16 bytes.
        buffer.put(musicOpenFlag);
        buffer.put(musicType == null ? 0 : musicType.value);
        buffer.put(musicFrom == null ? 0 : musicFrom.value);
        if (musicFromConfig != null) {
            musicFromConfig.fillBuffer(buffer);
        } else {
            // A missing config takes the same 4 bytes as a base config with id 0, giving a 9-byte
            // message.
            buffer.putInt(0);
        }
        buffer.put(voloume);
        buffer.put(circle);
        return buffer;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Music)) {
            return false;
        }
        Music other = (Music) o;
        // Only type, source, play way and config are compared; volume, loop, flags, names and
        // lists are ignored, so two settings that differ only in volume are equal.
        return musicType == other.musicType && musicFrom == other.musicFrom && playWay == other.playWay
                && (musicFromConfig == null ? other.musicFromConfig == null : musicFromConfig.equals(other.musicFromConfig));
    }

    @Override
    public int hashCode() {
        // Uses only the config's hash, which stays consistent with equals because equal Music
        // objects always have equal configs.
        return musicFromConfig == null ? 0 : musicFromConfig.hashCode();
    }

    @Override
    public String toString() {
        return "Music{musicType=" + musicType + ", musicFrom=" + musicFrom + ", musicFromConfig=" + musicFromConfig
                + ", playWay=" + playWay + ", musicOpenFlag=" + musicOpenFlag + ", voloume=" + voloume
                + ", albumName=" + albumName + '}';
    }

    /**
     * 音乐来源配置。Gson 存取时带上具体类名("kind")，以便还原成原来的子类。
     */
    @JsonAdapter(MusicFromConfigAdapter.class)
    public static abstract class MusicFromConfig implements Serializable {
        /**
         * Sent as a 4-byte int by every fillBuffer in this file, and the only field the base
         * equals compares.
         */
        public int id;

        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // Base layout is the id alone, 4 bytes; MusicFromConfigLocalOther,
            // MusicFromConfigXMLASingle and MusicFromConfigCustomizedAlbumSingle use it unchanged.
            buffer.putInt(id);
            return buffer;
        }

        static MusicFromConfig copy(MusicFromConfig config) {
            if (config == null) {
                return null;
            }
            // The round trip goes through MusicFromConfigAdapter because MusicFromConfig carries
            // @JsonAdapter, so the kind tag from write tells read which subclass to build.
            Gson gson = new Gson();
            return gson.fromJson(gson.toJson(config, MusicFromConfig.class), MusicFromConfig.class);
        }

        @Override
        public boolean equals(Object o) {
            // Requires the exact same runtime class, so an album config and a single config with
            // the same id are not equal; subclasses with more fields add to this check.
            return o != null && o.getClass() == getClass() && ((MusicFromConfig) o).id == id;
        }

        @Override
        public int hashCode() {
            return id;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "{id=" + id + '}';
        }
    }

    public static class MusicFromConfigLocalOther extends MusicFromConfig {
        public MusicFromConfigLocalOther(int id) {
            this.id = id;
        }
    }

    public static class MusicFromConfigXMLASingle extends MusicFromConfig {
        public MusicFromConfigXMLASingle(int id) {
            this.id = id;
        }
    }

    public static class MusicFromConfigCustomizedAlbumSingle extends MusicFromConfig {
        public MusicFromConfigCustomizedAlbumSingle(int id) {
            this.id = id;
        }
    }

    public static class MusicFromConfigSleepaceSingle extends MusicFromConfig {
        public enum MusicFromConfigSleepaceSingleType {
            LOCAL, XMLA_STREAM
        }

        public MusicFromConfigSleepaceSingleType type;

        public MusicFromConfigSleepaceSingle(MusicFromConfigSleepaceSingleType type, int id) {
            this.type = type;
            this.id = id;
        }

        /**
         * 类型(1) id(4)
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // The type byte is the enum ordinal, LOCAL 0 and XMLA_STREAM 1, and null is also sent
            // as 0; reordering the constants changes the bytes sent.
            buffer.put((byte) (type == null ? 0 : type.ordinal()));
            buffer.putInt(id);
            return buffer;
        }
    }

    public static class MusicFromConfigAlbum extends MusicFromConfig {
        public enum MusicFromConfigAlbumPlayMode {
            SEQUENCE, SINGLE
        }

        public short curPosition;
        /**
         * Defaults to SEQUENCE, so a new album config sends play mode byte 0.
         */
        public MusicFromConfigAlbumPlayMode playMode = MusicFromConfigAlbumPlayMode.SEQUENCE;
        /**
         * Both lists are stored by Gson with the config but are neither written by fillBuffer nor
         * compared by equals.
         */
        public List<MusicFromConfigSleepaceSingle> list;
        public List<MusicFromConfigCustomizedAlbumSingle> customizedAlbumSingleTypeList;
        /**
         * Private but still stored by Gson, which reads fields directly; fillBuffer sends it while
         * equals ignores it.
         */
        private int curMusicId;

        public MusicFromConfigAlbum() {
        }

        public int getCurMusicId() {
            return curMusicId;
        }

        public void setCurMusicId(int curMusicId) {
            this.curMusicId = curMusicId;
        }

        /**
         * 专辑id(4) 当前位置(2) 播放模式(1, 0顺序 1单曲) 当前音乐id(4)
         */
        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            buffer.putInt(id);
            buffer.putShort(curPosition);
            // Ordinal gives SEQUENCE 0 and SINGLE 1, with null sent as 0. For id 7, position 2,
            // SINGLE and current id 9, a big-endian buffer receives 00 00 00 07 00 02 01 00 00 00
            // 09.
            buffer.put((byte) (playMode == null ? 0 : playMode.ordinal()));
            buffer.putInt(curMusicId);
            return buffer;
        }

        @Override
        public boolean equals(Object o) {
            // super.equals has already matched the class, so the casts cannot fail; curMusicId is
            // left out, so the id alone still works as hashCode.
            return super.equals(o) && ((MusicFromConfigAlbum) o).curPosition == curPosition
                    && ((MusicFromConfigAlbum) o).playMode == playMode;
        }

        @Override
        public String toString() {
            return "MusicFromConfigAlbum{id=" + id + ", curPosition=" + curPosition + ", playMode=" + playMode
                    + ", curMusicId=" + curMusicId + '}';
        }
    }

    /**
     * 以 {"kind":"子类名", 其余字段} 存取 MusicFromConfig
     */
    static class MusicFromConfigAdapter extends TypeAdapter<MusicFromConfig> {
        private final Gson gson = new Gson();

        @Override
        public void write(JsonWriter out, MusicFromConfig value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }
            // toJsonTree uses the value's runtime class, so subclass fields such as playMode or
            // type are included before the kind property is added.
            JsonObject obj = gson.toJsonTree(value).getAsJsonObject();
            // The tag is the simple class name, which read compares as a literal string; renaming
            // a subclass makes JSON stored earlier come back as MusicFromConfigLocalOther.
            obj.addProperty("kind", value.getClass().getSimpleName());
            gson.toJson(obj, out);
        }

        @Override
        public MusicFromConfig read(JsonReader in) throws IOException {
            JsonElement element = JsonParser.parseReader(in);
            // A JSON null or any value that is not an object reads as a null config.
            if (element == null || !element.isJsonObject()) {
                return null;
            }
            JsonObject obj = element.getAsJsonObject();
            // A missing or unrecognised kind falls back to MusicFromConfigLocalOther, which keeps
            // only id.
            Class<? extends MusicFromConfig> clazz = MusicFromConfigLocalOther.class;
            String kind = obj.has("kind") ? obj.get("kind").getAsString() : "";
            if ("MusicFromConfigAlbum".equals(kind)) {
                clazz = MusicFromConfigAlbum.class;
            } else if ("MusicFromConfigXMLASingle".equals(kind)) {
                clazz = MusicFromConfigXMLASingle.class;
            } else if ("MusicFromConfigCustomizedAlbumSingle".equals(kind)) {
                clazz = MusicFromConfigCustomizedAlbumSingle.class;
            } else if ("MusicFromConfigSleepaceSingle".equals(kind)) {
                clazz = MusicFromConfigSleepaceSingle.class;
            }
            // The extra kind property has no matching field, so fromJson ignores it.
            return gson.fromJson(obj, clazz);
        }
    }
}
