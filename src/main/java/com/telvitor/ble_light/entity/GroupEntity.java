/*
 * Carries one light group between screens as a Parcelable. writeToParcel and
 * CREATOR.createFromParcel must handle the same nine fields in the same order, because a parcel
 * holds no field names. Color, brightness, induction and the x/y position have only setters here,
 * so inside this class they are read back only when a parcel is unpacked.
 */
package com.telvitor.ble_light.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 灯组 的实体类. One row of table_group; children holds the MAC addresses of the member lights,
 * which table_relation links to the group by name.
 */
public class GroupEntity implements Parcelable {

    /** table_group 的 _id, sent as an int extra (EXTRA_GROUP_ID) */
    private int id;

    /** 组名 */
    private String name;

    private String icon;

    private int color;

    private int bright;

    private int induction;

    /** x坐标 */
    private float x;

    /** y坐标 */
    private float y;

    /** 组内灯的MAC地址 */
    private List<String> children;

    /**
     * createFromParcel needs this no-argument constructor; it then assigns every field directly
     * instead of calling the setters.
     */
    public GroupEntity() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public void setColor(int color) {
        this.color = color;
    }

    public void setBright(int bright) {
        this.bright = bright;
    }

    public void setInduction(int induction) {
        this.induction = induction;
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public List<String> getChildren() {
        return children;
    }

    public void setChildren(List<String> children) {
        this.children = children;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields are file descriptors; they are ints, floats,
        // Strings and a list of Strings.
        return 0;
    }

    /**
     * This order must match createFromParcel exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(icon);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(induction);
        dest.writeFloat(x);
        dest.writeFloat(y);
        // A null children list is written as a marker that createStringArrayList turns back into
        // null. An empty list comes back empty.
        dest.writeStringList(children);
    }

    public static final Creator<GroupEntity> CREATOR = new Creator<GroupEntity>() {

        @Override
        public GroupEntity[] newArray(int size) {
            return new GroupEntity[size];
        }

        @Override
        public GroupEntity createFromParcel(Parcel source) {
            GroupEntity _group = new GroupEntity();
            // The reads must mirror the writes exactly. If icon and name were swapped here, each
            // group would come back with its icon in its name, and the reverse.
            _group.id = source.readInt();
            _group.name = source.readString();
            _group.icon = source.readString();
            _group.color = source.readInt();
            _group.bright = source.readInt();
            _group.induction = source.readInt();
            _group.x = source.readFloat();
            _group.y = source.readFloat();
            // This always builds a new ArrayList, whatever List type was written, so the receiver
            // gets a copy it can change.
            _group.children = source.createStringArrayList();
            return _group;
        }
    };

}
