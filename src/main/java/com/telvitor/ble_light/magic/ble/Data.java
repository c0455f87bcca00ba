/*
 * Builds the byte frames sent to a light and holds fixed frames for matching its replies. Each
 * outgoing frame built here starts with 0x3c and a command byte, and each reply constant starts
 * with 0x4c. The builders are static and share only the mode table, which is filled once at class
 * load.
 */
package com.telvitor.ble_light.magic.ble;

import android.graphics.Color;
import android.util.SparseIntArray;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.entity.ClockEntity;

import java.util.Calendar;

public class Data {

    private static final String TAG = "Data";

    public static final int MODE_COUNT = 47;

    private static final String CMD_PWD_SET = "3c01";
    private static final String CMD_PWD_VER = "3c02";

    public static final byte[] TURN_ON      = new byte[] {0x3c, 0x04, 0x01};
    public static final byte[] TURN_OFF     = new byte[] {0x3c, 0x04, 0x00};
    public static final byte[] GET_STATE    = new byte[] {};
    public static final byte[] FLASH_ON     = new byte[] {};
    public static final byte[] FLASH_OFF    = new byte[] {};
    public static final byte[] RX_PWD       = new byte[] {0x4c, 0x02};
    public static final byte[] RX_PWD_SUCCESS = new byte[] {0x4c, 0x01};
    public static final byte[] RX_STATE     = new byte[] {0x4c, 0x04};
    public static final byte[] RX_STATE_OFF = new byte[] {0x4c, 0x04, 0x00};
    public static final byte[] RX_STATE_ON_1= new byte[] {0x4c, 0x04, 0x01, 0x01};
    public static final byte[] RX_STATE_ON_2= new byte[] {0x4c, 0x04, 0x01, 0x00};
    /**
     * Maps a mode index to the byte that is sent; the loop fills 0..46 with the same value, so
     * index 5 is sent as 5.
     */
    public static final SparseIntArray mode_array = new SparseIntArray();
    static {
        for (int i=0, j=0; i<MODE_COUNT; i++, j++)
            mode_array.put(i, j);
    }

    public static byte[] mkPwdSet(String newPwd){
        // Parses the text as a decimal number, so any other text throws NumberFormatException.
        int p = Integer.valueOf(newPwd);
        // Pads the value to eight hex digits, making a six-byte frame: "255" becomes 000000ff, and
        // a negative int is written as its 32-bit two's complement.
        String s = String.format("%08x", p);
        return DataUtil.hexToByteArray(CMD_PWD_SET + s);
    }

    public static byte[] mkPwdVer(String pwd){
        int p = Integer.valueOf(pwd);
        String s = String.format("%08x", p);
        return DataUtil.hexToByteArray(CMD_PWD_VER + s);
    }

    /**
     * Reads bytes 2 to 5 as a big-endian int, the inverse of the password frames built above; data
     * needs at least six bytes.
     */
    public static int parsePwd(byte[] data){
        int p = 0;
        p += ((0xff&data[2]) << 24);
        p += ((0xff&data[3]) << 16);
        p += ((0xff&data[4]) <<  8);
        p += ((0xff&data[5]) <<  0);
        return p;
    }

    public static byte[] mkColor(int color) {
        byte[] toSend = new byte[5];
        toSend[0] = 0x3c;
        toSend[1] = 0x05;
        toSend[2] = (byte) Color.red(color);
        toSend[3] = (byte) Color.green(color);
        toSend[4] = (byte) Color.blue(color);
        return toSend;
    }

    public static byte[] mkMode(int mode) {
        // SparseIntArray.get returns 0 for a missing key, so a mode outside 0..46 is sent as 0.
        return new byte[]{0x3c, 0x06, (byte) mode_array.get(mode)};
    }

    public static byte[] mkRtcData() {
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // The day of month is sent one lower, and Calendar.MONTH is already zero-based; the year
        // goes low byte first, so 0x07D0 is sent as 0xD0, 0x07.
        byte[] toSend = new byte[]{0x3c, 0x09,
                (byte) c.get(Calendar.SECOND),
                (byte) c.get(Calendar.MINUTE),
                (byte) c.get(Calendar.HOUR_OF_DAY),
                (byte) (c.get(Calendar.DAY_OF_MONTH) - 1),
                (byte) c.get(Calendar.MONTH),
                (byte) (0xff & year),
                (byte) ((0xff00 & year) >> 8)
        };
        return toSend;
    }

    public static byte[] mkClock(ClockEntity c) {
        byte[] toSend = new byte[9];
        toSend[0] = 0x3c;
        toSend[1] = 0x03;
        toSend[2] = (byte) c.getStart_hour();
        toSend[3] = (byte) c.getStart_minute();
        // With the stop switch off, the stop time is written as 24:00.
        if (c.getStop_switch() == 0) {
            toSend[4] = (byte) 24;
            toSend[5] = (byte) 0;
        } else {
            toSend[4] = (byte) c.getStop_hour();
            toSend[5] = (byte) c.getStop_minute();
        }
        int repeat = c.getRepeat();
        // The top bit carries turnOn and the low seven bits carry the repeat value, so repeat 0x05
        // with turnOn gives 0x85.
        toSend[6] = c.isTurnOn() ? (byte) (repeat | 0x80) : (byte) (repeat & 0x7f);
        toSend[7] = 0x01;
        toSend[8] = (byte) c.getScene_id_primary();
        return toSend;
    }

    public static byte[] mkBrightness(int brightness) {
        return new byte[]{0x3c, 0x07, (byte) brightness};
    }

    public static byte[] mkLEDQtyData(int size) {
        return new byte[]{0x3c, 0x0a, (byte) size};
    }
    public static byte[] mkSpeed(int speed) {
        return new byte[]{0x3c, 0x08, (byte) speed};
    }
}
