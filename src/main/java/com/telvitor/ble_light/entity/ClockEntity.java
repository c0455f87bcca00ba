/*
 * Holds one timed schedule for a light: the light's MAC and name, the scene, colour and brightness
 * to apply, a start time, an optional stop time and a 0/1 flag for each weekday. isTimeValid
 * checks the time pair against the stop switch, and getStartTime and getStopTime render the times
 * as HH:mm text. getRepeat and getPeriod pack the seven weekday flags into one bit mask, and
 * setPeriod unpacks it again. The record crosses Android components as a Parcelable, so
 * writeToParcel and the CREATOR must handle the same fields in the same order.
 */
package com.telvitor.ble_light.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 定时实体类
 */
public class ClockEntity implements Parcelable {
    /** 定时任务ID */
    private int _id;
    private String mac;
    private String light_name;
    /**
     * Any nonzero value means the timer is enabled, as isTurnOn shows. It starts at 1, so a
     * freshly built entity is on until told otherwise.
     */
    private int clock_switch = 1;
    private String scene_name;
    private String scene_icon;
    private int scene_id_primary;
    private int scene_id;
    private int color;
    private int bright;
    /**
     * Start and stop times are kept as separate hour and minute fields. isTimeValid folds each
     * pair into minutes since midnight, and the getters format each part as two digits.
     */
    private int start_hour;
    private int start_minute;
    private int stop_hour;
    private int stop_minute;
    /**
     * A nonzero value means the stop time is in force, and it also starts at 1. When it is 0,
     * isTimeValid accepts any start/stop pair.
     */
    private int stop_switch = 1;

    /**
     * Each weekday field must hold 0 or 1. getRepeat uses them as binary digits, so any other
     * value yields a string that Integer.valueOf cannot parse in base 2, and it throws
     * NumberFormatException.
     */
    private int monday;
    private int tuesday;
    private int wednesday;
    private int thursday;
    private int friday;
    private int saturday;
    private int sunday;

    /** 记录序号 */
    private int number;

    /**
     * Returns true whenever the stop switch is off; otherwise the start must be strictly earlier
     * than the stop on the same day. Example: 22:30 to 06:00 compares 1350 with 360 and is
     * rejected. 08:00 to 08:00 compares 480 with 480 and is rejected too.
     */
    public boolean isTimeValid(){
        if(stop_switch == 0) {
            return true;
        }
        int startCount = start_hour * 60 + start_minute;
        int stopCount = stop_hour * 60 + stop_minute;
        return startCount < stopCount;
    }

    public String getStartTime(){
        StringBuilder sb = new StringBuilder();
        // %02d pads single digits, so start_hour 7 and start_minute 5 give "07:05".
        sb.append(String.format("%02d",start_hour));
        sb.append(":");
        sb.append(String.format("%02d",start_minute));
        return sb.toString();

    }
    public String getStopTime(){
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("%02d",stop_hour));
        sb.append(":");
        sb.append(String.format("%02d",stop_minute));
        return sb.toString();
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /**
     * Builds an eight-character binary string with a leading 0 and Sunday first, which puts Monday
     * in bit 0 and Sunday in bit 6. Example: Monday, Wednesday and Friday set gives "00010101",
     * which parses to 21.
     */
    public int getRepeat(){
        StringBuilder sBuilder = new StringBuilder();
        sBuilder.append("0")
                .append(sunday)
                .append(saturday)
                .append(friday)
                .append(thursday)
                .append(wednesday)
                .append(tuesday)
                .append(monday);
        return Integer.valueOf(sBuilder.toString(), 2);
    }

    public int getPeriod(){
        return getRepeat();
    }

    /**
     * Inverse of getRepeat: bit 0 is Monday through bit 6 Sunday, and higher bits are ignored.
     * Example: 21 (binary 10101) sets Monday, Wednesday and Friday to 1 and clears the other four
     * days.
     */
    public void setPeriod(int period){
        monday = period & 0b1;
        tuesday = (period >> 1) & 0b1;
        wednesday = (period >> 2) & 0b1;
        thursday = (period >> 3) & 0b1;
        friday = (period >> 4) & 0b1;
        saturday = (period >> 5) & 0b1;
        sunday = (period >> 6) & 0b1;
    }

    /**
     * Lists the flags Monday first, so index i matches bit i of getPeriod.
     */
    public int[] getWeeks(){
        return new int[]{ monday, tuesday, wednesday, thursday, friday, saturday, sunday };
    }

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getLight_name() {
        return light_name;
    }

    public void setLight_name(String light_name) {
        this.light_name = light_name;
    }

    public int getScene_id_primary() {
        return scene_id_primary;
    }

    public void setScene_id_primary(int scene_id_primary) {
        this.scene_id_primary = scene_id_primary;
    }

    public int getClock_switch() {
        return clock_switch;
    }

    public void setClock_switch(int clock_switch) {
        this.clock_switch = clock_switch;
    }

    public String getScene_name() {
        return scene_name;
    }

    public void setScene_name(String scene_name) {
        this.scene_name = scene_name;
    }

    public String getScene_icon() {
        return scene_icon;
    }

    public void setScene_icon(String scene_icon) {
        this.scene_icon = scene_icon;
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

    public int getStart_hour() {
        return start_hour;
    }

    public void setStart_hour(int start_hour) {
        this.start_hour = start_hour;
    }

    public int getStart_minute() {
        return start_minute;
    }

    public void setStart_minute(int start_minute) {
        this.start_minute = start_minute;
    }

    public int getStop_hour() {
        return stop_hour;
    }

    public void setStop_hour(int stop_hour) {
        this.stop_hour = stop_hour;
    }

    public int getStop_minute() {
        return stop_minute;
    }

    public void setStop_minute(int stop_minute) {
        this.stop_minute = stop_minute;
    }

    public int getStop_switch() {
        return stop_switch;
    }

    public void setStop_switch(int stop_switch) {
        this.stop_switch = stop_switch;
    }

    public int getMonday() {
        return monday;
    }

    public void setMonday(int monday) {
        this.monday = monday;
    }

    public int getTuesday() {
        return tuesday;
    }

    public void setTuesday(int tuesday) {
        this.tuesday = tuesday;
    }

    public int getWednesday() {
        return wednesday;
    }

    public void setWednesday(int wednesday) {
        this.wednesday = wednesday;
    }

    public int getThursday() {
        return thursday;
    }

    public void setThursday(int thursday) {
        this.thursday = thursday;
    }

    public int getFriday() {
        return friday;
    }

    public void setFriday(int friday) {
        this.friday = friday;
    }

    public int getSaturday() {
        return saturday;
    }

    public void setSaturday(int saturday) {
        this.saturday = saturday;
    }

    public int getSunday() {
        return sunday;
    }

    public void setSunday(int sunday) {
        this.sunday = sunday;
    }

    /**
     * Any nonzero clock_switch counts as on, not only 1.
     */
    public boolean isTurnOn() {
        return clock_switch != 0;
    }

    public boolean isStopTimeEnabled() {
        return stop_switch != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values carry no names, so this write order must match createFromParcel exactly. A
        // new field must be added at the same position in both.
        dest.writeInt(_id);
        dest.writeString(mac);
        dest.writeString(light_name);
        dest.writeInt(clock_switch);
        dest.writeString(scene_name);
        dest.writeString(scene_icon);
        dest.writeInt(scene_id_primary);
        dest.writeInt(scene_id);
        dest.writeInt(color);
        dest.writeInt(bright);
        dest.writeInt(start_hour);
        dest.writeInt(start_minute);
        dest.writeInt(stop_hour);
        dest.writeInt(stop_minute);
        dest.writeInt(stop_switch);
        dest.writeInt(monday);
        dest.writeInt(tuesday);
        dest.writeInt(wednesday);
        dest.writeInt(thursday);
        dest.writeInt(friday);
        dest.writeInt(saturday);
        dest.writeInt(sunday);
        dest.writeInt(number);
    }

    public static final Creator<ClockEntity> CREATOR = new Creator<ClockEntity>() {

        @Override
        public ClockEntity[] newArray(int size) {
            return new ClockEntity[size];
        }

        @Override
        public ClockEntity createFromParcel(Parcel source) {
            // Starts from the no-argument constructor and overwrites every field, including both
            // switches, whose default of 1 is replaced by the parcelled value.
            ClockEntity entity = new ClockEntity();
            entity._id = source.readInt();
            entity.mac = source.readString();
            entity.light_name = source.readString();
            entity.clock_switch = source.readInt();
            entity.scene_name = source.readString();
            entity.scene_icon = source.readString();
            entity.scene_id_primary = source.readInt();
            entity.scene_id = source.readInt();
            entity.color = source.readInt();
            entity.bright = source.readInt();
            entity.start_hour = source.readInt();
            entity.start_minute = source.readInt();
            entity.stop_hour = source.readInt();
            entity.stop_minute = source.readInt();
            entity.stop_switch = source.readInt();
            entity.monday = source.readInt();
            entity.tuesday = source.readInt();
            entity.wednesday = source.readInt();
            entity.thursday = source.readInt();
            entity.friday = source.readInt();
            entity.saturday = source.readInt();
            entity.sunday = source.readInt();
            entity.number = source.readInt();
            return entity;
        }
    };

}
