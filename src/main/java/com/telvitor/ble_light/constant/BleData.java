/*
 * Holds the fixed byte frames the app writes to the lights and the device names it recognises.
 * Every frame starts with DATA_HEAD, its second byte selects the command, mostly one of the CMD1
 * or CMD3 codes, and the remaining bytes are arguments. Scene and colour frames are reached by
 * index through SCENE_MODES and COLORS. The CMD1 codes for model, switch, flash and induction are
 * private, so outside code meets them only inside the ready-made frames.
 */
package com.telvitor.ble_light.constant;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙设备的数据指令集
 */

public class BleData {

    /**
     * Filled by the static block at the end of the class; it is initialised above that block, so
     * the list exists before the block runs.
     */
    public static final List<String> BLE_NAMES = new ArrayList<>();
    public static final int DEFAULT_PW = 0;
    public static final byte DATA_HEAD = (byte) 0xb8;
    /**
     * These two CMD1 codes are public, so code outside this class can assemble toning and
     * white-light frames itself.
     */
    public static final byte CMD1_TONING = 0x01;
    public static final byte CMD1_WHITE_LIGHTING = 0x06;
    private static final byte CMD1_MODEL = 0x02;
    private static final byte CMD1_SWITCH = 0x03;
    private static final byte CMD1_FLASH = 0x04;
    private static final byte CMD1_INDUCTION = 0x05;
    /**
     * CMD3 values overlap the CMD1 values 0x01 to 0x06; of the CMD3 codes, only CMD3_CURRENT_STATE
     * appears in a frame in this class.
     */
    public static final byte CMD3_RTC = 0x01;
    public static final byte CMD3_SET_PASSWORD = 0x02;
    public static final byte CMD3_AUTH_PASSWORD = 0x03;
    public static final byte CMD3_VERIFICATION = 0x04;
    public static final byte CMD3_ALARM_SWITCH = 0x05;
    public static final byte CMD3_ALARM_1 = 0x06;
    public static final byte CMD3_ALARM_2 = 0x07;
    public static final byte CMD3_ALARM_3 = 0x08;
    public static final byte CMD3_ALARM_4 = 0x09;
    public static final byte CMD3_CURRENT_STATE = 0x0a;
    public static final byte CMD3_ALARM_STATE = 0x0b;
    /**
     * Reuses the flash command code with a fixed four-byte payload that must be kept exactly as
     * listed.
     */
    public static final byte[] DATA_VERIFICATION = {
            DATA_HEAD, CMD1_FLASH, 0x04, (byte) 0xe3, 0x24, (byte) 0xa8, 0x69
    };
    /**
     * Switch frames take two arguments: the third byte is 0x01 in the on frames and 0x00 in the
     * off frames, while the fourth is 0x02 for this pair and 0x01 or 0x00 for the ALL pair.
     */
    public static final byte[] DATA_TURN_ON = {
            DATA_HEAD, CMD1_SWITCH, 0x01, 0x02
    };
    public static final byte[] DATA_TURN_OFF = {
            DATA_HEAD, CMD1_SWITCH, 0x00, 0x02
    };
    public static final byte[] DATA_TURN_ALL_ON = {
            DATA_HEAD, CMD1_SWITCH, 0x01, 0x01
    };
    public static final byte[] DATA_TURN_ALL_OFF = {
            DATA_HEAD, CMD1_SWITCH, 0x00, 0x00
    };
    /**
     * Side frames carry their command code as a bare literal, 0x07 for the ...1 pair and 0x08 for
     * the ...2 pair, followed by a single on/off byte.
     */
    public static final byte[] DATA_SIDE_ON1 = {
            DATA_HEAD, 0x07, 0x01
    };
    public static final byte[] DATA_SIDE_OFF1 = {
            DATA_HEAD, 0x07, 0x00
    };
    public static final byte[] DATA_SIDE_ON2 = {
            DATA_HEAD, 0x08, 0x01
    };
    public static final byte[] DATA_SIDE_OFF2 = {
            DATA_HEAD, 0x08, 0x00
    };
    /**
     * Flash and induction frames share one three-byte pattern: head, command, then 0x01 for on or
     * 0x00 for off.
     */
    public static final byte[] DATA_FLASH_ON = {
            DATA_HEAD, CMD1_FLASH, 0x01
    };
    public static final byte[] DATA_FLASH_OFF = {
            DATA_HEAD, CMD1_FLASH, 0x00
    };
    public static final byte[] DATA_INDUCTION_ON = {
            DATA_HEAD, CMD1_INDUCTION, 0x01
    };
    public static final byte[] DATA_INDUCTION_OFF = {
            DATA_HEAD, CMD1_INDUCTION, 0x00
    };
    /**
     * Only two bytes; no argument follows the command byte.
     */
    public static final byte[] DATA_ALARM_OFF = {
            DATA_HEAD, (byte) 0x09
    };

    /**
     * Scene frames are seven bytes: head, CMD1_MODEL, the scene number, then four zero bytes.
     */
    private static final byte[] SCENE_0 = {
            DATA_HEAD, CMD1_MODEL, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_1 = {
            DATA_HEAD, CMD1_MODEL, 0x01, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_2 = {
            DATA_HEAD, CMD1_MODEL, 0x02, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_3 = {
            DATA_HEAD, CMD1_MODEL, 0x03, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_4 = {
            DATA_HEAD, CMD1_MODEL, 0x04, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_5 = {
            DATA_HEAD, CMD1_MODEL, 0x05, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_6 = {
            DATA_HEAD, CMD1_MODEL, 0x06, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_7 = {
            DATA_HEAD, CMD1_MODEL, 0x07, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_8 = {
            DATA_HEAD, CMD1_MODEL, 0x08, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_9 = {
            DATA_HEAD, CMD1_MODEL, 0x09, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_10 = {
            DATA_HEAD, CMD1_MODEL, 0x0a, 0x00, 0x00, 0x00, 0x00
    };
    private static final byte[] SCENE_11 = {
            DATA_HEAD, CMD1_MODEL, 0x0b, 0x00, 0x00, 0x00, 0x00
    };

    /**
     * SCENE_MODES[n] holds the frame whose third byte is n, for n from 0 to 11, so the array order
     * must match the scene numbers.
     */
    public static final byte[][] SCENE_MODES = {
            SCENE_0, SCENE_1, SCENE_2, SCENE_3, SCENE_4, SCENE_5, SCENE_6,
            SCENE_7, SCENE_8, SCENE_9, SCENE_10, SCENE_11
    };

    public static final byte[] DATA_READ_PW = {
            DATA_HEAD, CMD1_MODEL, 0x00
    };

    /**
     * Puts a CMD3 code in the command position, followed by a single zero argument.
     */
    public static final byte[] DATA_READ_STATE = {
            DATA_HEAD, CMD3_CURRENT_STATE, 0x00
    };

    /**
     * Colour frames are five bytes: head, CMD1_TONING, then three payload bytes per colour.
     */
    private static final byte[] COLOR_1 = { // 红
            DATA_HEAD,  CMD1_TONING, (byte) 0xff, 0x00, 0x00
    };
    private static final byte[] COLOR_2 = { // 橙
            DATA_HEAD,  CMD1_TONING, (byte) 0xff, 125, 0x00
    };
    private static final byte[] COLOR_3 = { // 黄
            DATA_HEAD,  CMD1_TONING, (byte) 0xff, (byte) 0xff, 0x00
    };
    private static final byte[] COLOR_4 = { // 绿
            DATA_HEAD, CMD1_TONING, 0x00, (byte) 0xff, 0x00
    };
    private static final byte[] COLOR_5 = { // 青
            DATA_HEAD,  CMD1_TONING, 0x00, (byte) 0xff, (byte) 0xff
    };
    private static final byte[] COLOR_6 = { // 蓝
            DATA_HEAD,  CMD1_TONING, 0x00, 0x00, (byte) 0xff
    };
    private static final byte[] COLOR_7 = { // 紫
            DATA_HEAD,  CMD1_TONING, (byte) 0xff, 0x00, (byte) 0xff
    };

    /**
     * COLORS[i] is COLOR_(i+1), so callers index from 0 and index 6 is the last of the seven
     * colours.
     */
    public static final byte[][] COLORS = {
            COLOR_1, COLOR_2, COLOR_3, COLOR_4, COLOR_5, COLOR_6, COLOR_7
    };

    static {
        // Runs once when the class loads, so the list starts with these three names in this order.
        BLE_NAMES.add("Ble_Light");
        BLE_NAMES.add("MNC_Light");
        BLE_NAMES.add("Ble-Light");
    }
}
