/*
 * Describes a lighting scene: its database key, name, built-in scene number, icon, colour and
 * white brightness. For the flowing colour mode it also holds a style, a speed progress value and
 * a sparse array of cycle colours, plus a flag for the current selection. getSpeed turns the
 * progress value into a speed step, and equals matches scenes by database key. The Parcelable
 * methods copy everything except the selected flag.
 */
package com.telvitor.ble_light.entity;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

/**
 * 情景 的实体类
 */
public class SceneEntity implements Parcelable {

    public static final String PARCELABLE_KEY = "com.telvitor.ble_light.entity.SceneEntity.PARCELABLE_KEY";

    private static final String TAG = "SceneEntity";

    /** 情景数据库主键 */
    private int _id = -1;

    /** 情景名 */
    private String name;

    /** 系统默认情景编号 */
    private int scene_id;

    /** 情景对应的图片地址 */
    private String icon;

    /** 颜色（彩光） */
    private int color;

    /** 亮度(白光) */
    private int bright;

    /**
     * 播放风格(流水彩灯)
     */
    private int mStyle;

    /**
     * 播放速度(流水彩灯)
     */
    private int speedProgress;

    /**
     * 循环颜色数据(流水彩灯)
     */
    private SparseArray<Object> mColorArray;

    /**
     * 当前已选
     */
    private boolean selected;

    /**
     * Leaves _id at -1 and selected false; createFromParcel builds on this constructor.
     */
    public SceneEntity() {
    }

    public SceneEntity(String name) {
        this.name = name;
    }

    public int getSpeedProgress() {
        return speedProgress;
    }

    public void setSpeedProgress(int speedProgress) {
        this.speedProgress = speedProgress;
    }

    /**
     * Ceiling division by ten. Example: 25 gives 25/10 + 1 = 3, 30 gives exactly 3, and 0 gives 0.
     */
    public int getSpeed(){
        if(speedProgress % 10 == 0) {
            return speedProgress / 10;
        }
        return speedProgress / 10 + 1;
    }

    /**
     * Returns the stored array itself, so changes made through it affect this scene.
     */
    public SparseArray<Object> getColorArray() {
        return mColorArray;
    }

    public void setColorArray(SparseArray<Object> colorArray) {
        this.mColorArray = colorArray;
    }

    public int getStyle() {
        return mStyle;
    }

    public void setStyle(int style) {
        this.mStyle = style;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getScene_id() {
        return scene_id;
    }

    public void setScene_id(int scene_id) {
        this.scene_id = scene_id;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getBright() {
        return bright;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    @Override
    public boolean equals(Object o) {
        // Only _id is compared, so two scenes that both still hold the default -1 compare equal
        // even if their names differ.
        if(o instanceof SceneEntity) {
            SceneEntity scene = (SceneEntity) o;
            return scene.get_id() == _id;
        }
        return false;
    }

    @Override
    public String toString() {
        // Shows only id, name, scene number, style and speed progress; icon, colour, brightness
        // and the colour array are left out.
        StringBuilder sb = new StringBuilder();
        sb.append("SceneEntity[");
        sb.append("_id=").append(_id);
        sb.append(",name=").append(name);
        sb.append(",scene_id=").append(scene_id);
        sb.append(",mStyle=").append(mStyle);
        sb.append(",speedProgress=").append(speedProgress);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must match createFromParcel: id, name, scene number, icon, colour, brightness,
        // style, speed, then the colour array. selected is never written, so a scene rebuilt from
        // a parcel is always unselected.
        dest.writeInt(_id);dest.writeString(name);
        dest.writeInt(scene_id);
        dest.writeString(icon);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(mStyle);
        dest.writeInt(speedProgress);
        // The array is typed SparseArray<Object>, so every value in it must be a type that Parcel
        // can write.
        dest.writeSparseArray(mColorArray);
    }

    public static final Creator<SceneEntity> CREATOR = new Creator<SceneEntity>() {

        @Override
        public SceneEntity[] newArray(int size) {
            return new SceneEntity[size];
        }

        @Override
        public SceneEntity createFromParcel(Parcel source) {
            SceneEntity _scene = new SceneEntity();
            _scene._id = source.readInt();
            _scene.name = source.readString();
            _scene.scene_id = source.readInt();
            _scene.icon = source.readString();
            _scene.color = source.readInt();
            _scene.bright = source.readInt();
            _scene.mStyle = source.readInt();
            _scene.speedProgress = source.readInt();
            // Values are unmarshalled with the class loader that loaded SparseArray itself.
            _scene.mColorArray = source.readSparseArray(SparseArray.class.getClassLoader());
            return _scene;
        }
    };
}
