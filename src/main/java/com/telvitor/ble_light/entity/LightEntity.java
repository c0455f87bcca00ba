/*
 * Describes one Bluetooth light: its MAC address and type, name, login password and icon, current
 * brightness and colour, side-light and induction values, x/y coordinates, and connection, power,
 * isHYLight and scene flags. Some flags are stored as ints and exposed as booleans through is/set
 * pairs that map true to 1 and false to 0, while others keep raw int setters. Lights compare equal
 * by MAC alone. The object crosses Android components as a Parcelable whose write and read
 * sequences must stay aligned.
 */
package com.telvitor.ble_light.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 灯 的实体类
 */
public class LightEntity implements Parcelable {

    /**
     * Holds the fully qualified class name as a fixed string.
     */
    public static final String KEY_PARCELABLE = "com.telvitor.ble_light.entity.LightEntity";

    /** 魔灯类型 */
    public static final int TYPE_MIGIC = 7;

    /** 设备MAC地址 */
    public String mac;

    /** 灯的类别，TYPE_MIGIC 为魔灯 */
    public int type;

    /** 设备名 */
    private String name;

    /** 登录密码 */
    private String password;

    private String icon;

    /** 当前亮度,色温或色彩 */
    public int bright;
    /**
     * Public like mac, type, bright and sideLight, so callers can change it directly without going
     * through setColor.
     */
    public int color;

    /** 侧边灯状态 */
    public int sideLight;

    /** 一号侧灯状态 */
    private int sideisopen1;

    /** 二号侧灯状态 */
    private int sideisopen2;

    private int induction;

    /** x坐标 */
    private float x;

    /** y坐标 */
    private float y;

    /** 是否连接上蓝牙 */
    private int connected;

    /** 是否开启 */
    private int turnOn;

    /**
     * setHYLight stores 1 or 0, and isHYLight treats any nonzero value as true.
     */
    private int isHYLight;

    /**
     * Backs isApplyScene and setApplyScene with the same 1/0 encoding.
     */
    private int isScene;

    public void setType(int type) {
        this.type = type;
    }

    public int getSideisopen1() {
        return sideisopen1;
    }

    /**
     * Returns the raw int, unlike isConnected, and setTurnOn likewise accepts any int.
     */
    public int getTurnOn() {
        return turnOn;
    }

    public int getSideisopen2() {
        return sideisopen2;
    }

    public int getSideLight() {
        return sideLight;
    }

    public void setSideisopen1(int sideisopen1) {
        this.sideisopen1 = sideisopen1;
    }

    public void setSideisopen2(int sideisopen2) {
        this.sideisopen2 = sideisopen2;
    }

    public void setSideLight(int sideLight) {
        this.sideLight = sideLight;
    }

    public boolean isApplyScene() {
        return isScene != 0;
    }

    public void setApplyScene(boolean isScene) {
        this.isScene = isScene ? 1 : 0;
    }

    /**
     * Leaves every field at its Java default: null strings, zero numbers and all flags off.
     * createFromParcel starts from this before filling in the fields.
     */
    public LightEntity() {
    }

    /**
     * Sets only MAC and name. type stays 0, which is not TYPE_MIGIC, and all flags start off.
     */
    public LightEntity(String mac,String name) {
        this.mac = mac;
        this.name = name;
    }

    public boolean isHYLight() {
        return isHYLight != 0;
    }

    public void setHYLight(boolean isHYLight) {
        this.isHYLight = isHYLight ? 1 : 0;
    }

    public boolean isConnected() {
        return connected != 0;
    }

    /**
     * Takes an int, while isConnected returns a boolean, so any nonzero value reads back as
     * connected.
     */
    public void setConnected(int connected) {
        this.connected = connected;
    }

    public void setTurnOn(int turnOn) {
        this.turnOn = turnOn;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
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

    public int getInduction() {
        return induction;
    }

    public void setInduction(int induction) {
        this.induction = induction;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public String getMac() {
        return mac;
    }

    /**
     * Two lights are equal when their MAC strings match. Name, type, state and position are
     * ignored. A light whose MAC is unset equals none.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof LightEntity) {
            LightEntity light = (LightEntity) o;
            return light.getMac() != null && light.getMac().equals(mac);
        }
        return false;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in this exact order and createFromParcel reads them back the same
        // way. type comes last, after the flags, even though it is declared near the top.
        dest.writeString(mac);
        dest.writeString(name);
        dest.writeString(password);
        dest.writeString(icon);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(induction);
        dest.writeFloat(x);
        dest.writeFloat(y);
        dest.writeInt(connected);
        dest.writeInt(turnOn);
        dest.writeInt(isHYLight);
        dest.writeInt(sideLight);
        dest.writeInt(sideisopen1);
        dest.writeInt(sideisopen2);
        dest.writeInt(isScene);
        dest.writeInt(type);
    }

    public static final Creator<LightEntity> CREATOR = new Creator<LightEntity>() {

        @Override
        public LightEntity[] newArray(int size) {
            return new LightEntity[size];
        }

        @Override
        public LightEntity createFromParcel(Parcel source) {
            // Assigns the private fields directly instead of using the setters, so the flag ints
            // keep whatever values were parcelled, with no 1/0 normalisation.
            LightEntity _light = new LightEntity();
            _light.mac = source.readString();
            _light.name = source.readString();
            _light.password = source.readString();
            _light.icon = source.readString();
            _light.color = source.readInt();
            _light.bright = source.readInt();
            _light.induction = source.readInt();
            _light.x = source.readFloat();
            _light.y = source.readFloat();
            _light.connected = source.readInt();
            _light.turnOn = source.readInt();
            _light.isHYLight = source.readInt();
            _light.sideLight = source.readInt();
            _light.sideisopen1 = source.readInt();
            _light.sideisopen2 = source.readInt();
            _light.isScene = source.readInt();
            _light.type = source.readInt();
            return _light;
        }
    };

}
