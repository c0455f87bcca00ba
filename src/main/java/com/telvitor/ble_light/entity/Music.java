/*
 * Represents one playable audio track with its id, artist, file path, title and duration. A dummy
 * field records whether audio data could be obtained from the last played track, and constants
 * name the three play modes. Tracks compare equal by _id alone, and the object is Parcelable with
 * a fixed write and read order.
 */
package com.telvitor.ble_light.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 音乐实体类。
 */
public class Music implements Parcelable {
    public static final int DUMMY_NOT_YET_PLAYED = -1;
    public static final int DUMMY_CAN_OBTAIN_AUDIO_DATA = 1;
    public static final int DUMMY_CANNOT_OBTAIN_AUDIO_DATA = 0;
    /** 乐曲编号 */
    public int _id;
    /** 歌手 */
    public String artist;
    /** 路径 */
    public String data;
    /**
     * 记录最近一次播放的音乐是否可以获取音频数据：
     * -1：还没有播放过音乐
     * 0：不可以
     * 1：可以
     * */
    public int dummy = DUMMY_NOT_YET_PLAYED;
    /** 歌名 */
    public String title;
    /** 时长 */
    public int duration;

    public static Parcelable.Creator<Music> CREATOR = new Creator<Music>() {

        @Override
        public Music[] newArray(int size) {
            return new Music[size];
        }

        @Override
        public Music createFromParcel(Parcel source) {
            Music music = new Music();
            music._id = source.readInt();
            music.artist = source.readString();
            music.data = source.readString();
            music.title = source.readString();
            music.duration = source.readInt();
            // dummy is read last, after duration, matching writeToParcel rather than the
            // declaration order. Both sides must keep it last.
            music.dummy = source.readInt();
            return music;
        }
    };

    public static final String PARCELABLE_KEY = "com.telvitor.ble_light.entity.Music.PARCELABLE_KEY";
    /** 循环播放 */
    public static final int PLAY_LOOPING = 1;
    /** 随机播放 */
    public static final int PLAY_RANDOM = 2;
    /** 单曲循环 */
    public static final int PLAY_SINGLE = 3;
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(_id);
        dest.writeString(artist);
        dest.writeString(data);
        dest.writeString(title);
        dest.writeInt(duration);
        dest.writeInt(dummy);
    }

    @Override
    public boolean equals(Object o) {
        // Only _id is compared, so artist, path and title play no part.
        if(o instanceof Music) {
            Music music = (Music) o;
            return music._id == this._id;
        }
        return false;
    }
}
