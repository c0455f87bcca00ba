/*
 * Builds the byte packets the app sends to a light and reads values back from advertising data.
 * Most builders start with header byte 0xB8 and then a type byte, with each packet kind differing
 * only in the fields after that. Clock packets and clock-state masks read stored values from
 * SceneDB and LightDB, and each database is opened and closed inside the call. isClockAvailable
 * compares a clock with the other clocks stored for the same MAC, using isRepeatDayOverlap and
 * isTimeOverlap to decide whether two of them clash.
 */
package com.telvitor.ble_light.utils;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.SparseArray;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.db.SceneDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.entity.SceneEntity;

import java.util.Calendar;
import java.util.List;

public class DataHelper {

    private static final String TAG = "DataHelper";

    /**
     * Walks length-type-value records, where each record is a length byte that counts the type
     * byte plus its data, followed by the type. Returns a copy of the data of the first record of
     * type 0xFF, without the type byte. For example, {0x02,0x01,0x06,0x03,0xFF,0x12,0x34} skips
     * the first record and returns {0x12,0x34}. Returns null when there is no such record.
     */
    public static byte[] parseManufacturerData(byte[] records) {
        int offset = 0;
        while (offset < records.length) {
            int length = records[offset++] & 0xFF;
            // A zero length ends the records, and a length that runs past the end of the array
            // stops parsing instead of reading out of bounds.
            if (length == 0 || length > records.length - offset) {
                break;
            }
            int type = records[offset] & 0xFF;
            switch (type) {
                case 0xFF:

                    byte[] data = new byte[length - 1];
                    System.arraycopy(records, offset + 1, data, 0, length - 1);

                    Log.d(TAG, "parseManufacturerData() - " + DataUtil.byteArrayToHex(data));
                    return data;
                default:
                    // offset points at the type byte, so adding length lands on the next record's
                    // length byte.
                    offset += length;
                    break;
            }
        }

        Log.d(TAG, "parseManufacturerData() - " + DataUtil.byteArrayToHex(null));
        return null;
    }

    /**
     * For a positive range this returns 0 up to range - 1, because Math.random() is below 1.0 and
     * the cast truncates.
     */
    public static int random(int range) {
        return (int) (Math.random() * range);
    }

    /**
     * Reads pw as a little-endian unsigned number by printing its bytes in hex from last to first,
     * then XORs the result with 0x04, which undoes the XOR in getPasswordData. Example: {0x39,
     * 0x30} gives "3039" = 12345, and 12345 ^ 4 = 12349. If parsing fails, the result stays -1;
     * this happens, for instance, with four bytes whose top bit is set, since they exceed the int
     * range.
     */
    public static int decodePw(byte[] pw){
        int value = -1;
        try {
            String hex;
            int length = pw.length;
            StringBuilder sb = new StringBuilder(length);
            for (int i = length - 1; i > -1; i--) {
                hex = String.format("%02X", pw[i]);
                sb.append(hex);
            }
            value = Integer.parseInt(sb.toString(), 16);
            value = value ^ 0x04;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取日期时间数据
     */
    public static byte[] getRtcData() {

        // Packet layout: header, type 0x01, field length 7, then second, minute, hour, day of
        // month minus one, Calendar's zero-based month, and the year as low byte then high byte.
        // Example: day 5 is sent as 4, and March (Calendar month 2) is sent as 2.
        byte[] data;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        data = new byte[]{
                (byte) 0xB8, (byte) 0x01, (byte) 0x07, (byte) calendar.get(Calendar.SECOND), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.HOUR_OF_DAY), //RTC
                (byte) (calendar.get(Calendar.DAY_OF_MONTH) - 1), (byte) calendar.get(Calendar.MONTH), (byte) (year & 0xff), (byte) (year >> 8 & 0xff) //RTC
        };
        Log.i(TAG, "getRtcData() - " + DataUtil.byteArrayToHex(data));
        return data;
    }

    /**
     * 获取调光数据
     * @param rgb 色值
     * @param bright 亮度
     * @param saturation 饱和度
     */
    public static byte[] getToningData(int rgb, int bright, int saturation) {
        // Seven bytes: header, 0x01, the red, green and blue of rgb with alpha dropped, then
        // bright and saturation. The casts keep only the low 8 bits, so values above 255 wrap.
        return new byte[]{(byte) 0xB8, 0x01, (byte) Color.red(rgb), (byte) Color.green(rgb), (byte) Color.blue(rgb), (byte) bright, (byte) saturation};
    }

    /**
     * 获取闹钟数据
     * @param clock 闹钟模型对象
     */
    public static byte[] getClockData(Context context, ClockEntity clock) {
        byte[] clockData = null;
        // Clock numbers 1 to 4 map to packet types 6 to 9. Any other number returns null before
        // the database is touched.
        int dataType = clock.getNumber() + 5;
        if (dataType < 6 || dataType > 9) {
            Log.e(TAG, "getClockData() - 闹钟编号超出范围：" + dataType);
            return null;
        }
        // After the header and type come field length 10, start hour and minute, stop hour and
        // minute, the repeat mask, the mode, then red, green, blue and brightness. The last four
        // stay zero unless the scene id is 12.
        clockData = new byte[13];
        // A period of 0x7F (all seven day bits set) becomes 0xFF below, so bit 7 is added only for
        // daily repetition. Any other mask is sent unchanged.
        int weeksValue = clock.getPeriod();
        //判断是否设置了每天重复
        if (weeksValue == 0x7f) {
            //每天重复时置位7
            weeksValue = weeksValue ^ (0x01 << 7);
            Log.e(TAG, "每天重复：" + byteToBinaryString((byte) weeksValue));
        }
        clockData[0] = (byte) 0xB8; //Header
        clockData[1] = (byte) dataType; //DataType
        clockData[2] = (byte) 0x0A; //DataSourceLength
        clockData[3] = (byte) clock.getStart_hour();
        clockData[4] = (byte) clock.getStart_minute();
        //未启用结束时间时，结束时间发送24:00
        if (clock.getStop_switch() == 0) {
            clockData[5] = (byte) 0x18;
            clockData[6] = 0x00;
        } else {
            clockData[5] = (byte) clock.getStop_hour();
            clockData[6] = (byte) clock.getStop_minute();
        }
        clockData[7] = (byte) weeksValue; //重复周期
        // The scene is looked up by the clock's stored primary key, and the database is closed
        // before the scene's fields are read.
        SceneDB sceneDB = new SceneDB(context);
        SceneEntity scene = sceneDB.selectScene(clock.getScene_id_primary());
        sceneDB.close();
        int sceneId = scene.getScene_id();
        // Scene id 12 sends the colour itself: mode 0x0C when the colour equals Color.WHITE,
        // otherwise 0x0D, followed by its RGB and brightness. Every other scene id is sent as the
        // mode byte alone.
        if (sceneId == 12) {
            int color = scene.getColor();
            if (color == Color.WHITE) {
                clockData[8] = (byte) 0x0C; //ModelMode常量暖光模式
            } else {
                clockData[8] = (byte) 0x0D; //ModelMode常量自定义白光模式
            }
            int brightness = scene.getBright();
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            clockData[9] = (byte) r; //SceneRed
            clockData[10] = (byte) g; //SceneGreen
            clockData[11] = (byte) b; //SceneBlue
            clockData[12] = (byte) brightness; //SceneBrightness
        } else {
            clockData[8] = (byte) sceneId; //ModelMode
        }
        Log.i(TAG, "getClockData() - " + DataUtil.byteArrayToHex(clockData));
        return clockData;
    }

    /**
     * Returns the bit of b at position as 0 or 1, counting from the least significant bit; for
     * example, bit(0b0100, 2) is 1. Positions of 32 or more wrap around, because Java masks int
     * shift distances to five bits.
     */
    private static int bit(int b, int position) throws IllegalArgumentException {
        if (position < 0) {
            throw new IllegalArgumentException("bitIndex must >= 0");
        }
        return b >> position & 1;
    }

    /**
     * 获取闹钟状态数据
     * @param mac 设备mac地址
     */
    public static byte[] getClockState(Context context, String mac) {
        // Reads the stored clock enable mask for this MAC, which holds one bit per clock as kept
        // by updateClockState. Returns it in a four-byte packet of type 0x05 with field length 1.
        LightDB lightDB = new LightDB(context);
        int state = lightDB.getClockState(mac);
        lightDB.close();
        return new byte[]{(byte) 0xB8, (byte) 0x05, 0x01, (byte) state};
    }

    /**
     * 更新闹钟状态数据
     * @param mac 设备mac地址
     * @param clockNumber 闹钟编号，仅限值1至4
     * @param enable 闹钟状态，值为0时对应状态位为0，其他值对应状态位为1
     */
    public static byte[] updateClockState(Context context, String mac, int clockNumber, int enable) throws IllegalArgumentException {
        // Only clock numbers 1 to 4 are accepted, matching bits 0 to 3 of the state mask. The
        // updated mask is written to LightDB before the packet is built, so a later getClockState
        // returns the same value.
        if (clockNumber < 1 || clockNumber > 4) {
            throw new IllegalArgumentException("clockNUmber must > 0 && <= 4");
        }
        int clockStateBit = 0;
        if (enable != 0) {
            clockStateBit = 1;
        }
        LightDB lightDB = new LightDB(context);
        int clockState = lightDB.getClockState(mac);
        // Flips bit clockNumber - 1 only when it differs, which leaves it equal to the requested
        // state. Example: state 0b0101, clock 2 enabled; bit 1 is 0, and XOR with 2 gives 0b0111.
        if (bit(clockState, (clockNumber - 1)) != clockStateBit) {
            // Math.pow(2, clockNumber - 1) gives the same single-bit mask as 1 << (clockNumber -
            // 1).
            clockState = clockState ^ (int) Math.pow(2, clockNumber - 1);
        }
        lightDB.updateColokState(mac, clockState);
        lightDB.close();
        Log.e(TAG, "updateClockState() - " + byteToBinaryString((byte) clockState));
        return new byte[]{(byte) 0xB8, (byte) 0x05, 0x01, (byte) clockState};
    }

    /**
     * 判断时间是否可用
     * @param clockTime 时间模型
     */
    public static boolean isClockAvailable(Context context, ClockEntity clockTime) {
        // Returns false as soon as one stored clock for the same MAC conflicts with clockTime, and
        // true otherwise, including when the list is empty or null. Stored clocks that share no
        // repeat day never conflict. A stored row with the same _id as clockTime is skipped, so an
        // edited clock does not clash with its own saved copy. The database is closed on every
        // return path.
        ClockDB dbManager = new ClockDB(context);
        //获取当前设备的所有闹钟属性
        List<ClockEntity> clockTimeList = dbManager.selectClockByMac(clockTime.getMac());
        if (clockTimeList != null) {
            if (clockTimeList.size() == 0) {
                dbManager.close();
                return true;
            }
            //准备闹钟时间数据，方便后续操作
            int[] start_t1 = new int[]{clockTime.getStart_hour(), clockTime.getStart_minute()};
            int[] stop_t1 = new int[]{clockTime.getStop_hour(), clockTime.getStop_minute()};
            //获取创建的闹钟属性
            int[] weeks1 = clockTime.getWeeks();
            for (ClockEntity data : clockTimeList) {
                //获取数据库的闹钟属性
                int[] weeks2 = data.getWeeks();
                //判断编辑创建的闹钟时间星期是否和数据库存储的星期有重复
                if (!isRepeatDayOverlap(weeks1, weeks2)) {
                    continue;
                }
                //判断是否是定时开
                if (!clockTime.isStopTimeEnabled()) {
                    if (clockTime.get_id() == data.get_id()) {
                        continue;
                    }
                    // When clockTime has no stop time, it conflicts only with another clock that
                    // also has no stop time and the same start hour and minute. Stored clocks with
                    // stop times are passed over in this branch.
                    if (!data.isStopTimeEnabled()) {
                        if (clockTime.getStart_hour() == data.getStart_hour()
                                && clockTime.getStart_minute() == data.getStart_minute()) {
                            dbManager.close();
                            return false;
                        }
                    }
                    continue;
                }
                if (clockTime.get_id() == data.get_id()) {
                    continue;
                }
                // When clockTime has a stop time, it is compared as a range only with stored
                // clocks that also have a stop time.
                if (!data.isStopTimeEnabled()) {
                    continue;
                }
                int[] start_t2 = new int[]{data.getStart_hour(), data.getStart_minute()};
                int[] stop_t2 = new int[]{data.getStop_hour(), data.getStop_minute()};
                // Both argument orders are needed because isTimeOverlap only tests whether an
                // endpoint of its first range falls inside its second, so a range that fully
                // contains the other is caught only by the reversed call. Example: 08:00-12:00
                // against 09:00-10:00 is found only by the second call.
                if (isTimeOverlap(start_t1, stop_t1, start_t2, stop_t2) ||
                        isTimeOverlap(start_t2, stop_t2, start_t1, stop_t1)) {
                    dbManager.close();
                    return false;
                }
            }
        }
        dbManager.close();
        return true;
    }

    /**
     * Treats both arrays as per-day flags where 1 means the day repeats, and returns true at the
     * first index set in both. weeks2 must be at least as long as weeks1.
     */
    private static boolean isRepeatDayOverlap(int[] weeks1, int[] weeks2) {
        for (int i = 0; i < weeks1.length; i++) {
            if (weeks1[i] == 1 && weeks2[i] == 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts each hour-minute pair to minutes since midnight and returns true when the start or
     * the stop of range 1 lies inside range 2, with both ends inclusive. When range 2 starts later
     * than it stops, it wraps past midnight, and a point overlaps unless it falls in the gap
     * between that stop and start. Example: range 2 of 22:00-02:00 is 1320 to 120; a range 1 start
     * of 23:00 is 1380, which is not below 1320, so it overlaps.
     */
    private static boolean isTimeOverlap(int[] start_t1, int[] stop_t1, int[] start_t2, int[] stop_t2) {

        int start_1 = start_t1[0] * 60 + start_t1[1];
        int start_2 = start_t2[0] * 60 + start_t2[1];
        int stop_1 = stop_t1[0] * 60 + stop_t1[1];
        int stop_2 = stop_t2[0] * 60 + stop_t2[1];
        //起始时间大于结束时间时，时段跨越零点
        if (start_2 <= stop_2) {
            if ((start_1 >= start_2) && (start_1 <= stop_2))
                return true;
            if ((stop_1 >= start_2) && (stop_1 <= stop_2))
                return true;
        } else {
            if (!((start_1 < start_2) && (start_1 >= stop_2)))
                return true;
            if (!((stop_1 < start_2) && (stop_1 > stop_2)))
                return true;
        }
        return false;
    }

    /**
     * Integer division drops partial seconds, and minutes are not capped at 59: 125999 gives
     * "02:05" and 3600000 gives "60:00". Negative input returns "00:00".
     */
    public static String millisecondsToMmss(int milliseconds) {
        String timeStr = "00:00";
        if (milliseconds < 0) {
            return timeStr;
        }
        milliseconds = milliseconds / 1000;
        int minute = milliseconds / 60;
        int sec = milliseconds % 60;
        timeStr = String.format("%02d", minute) + ":" + String.format("%02d", sec);
        return timeStr;
    }

    /**
     * Uses the same formatting as millisecondsToMmss without the division by 1000; 75 gives
     * "01:15".
     */
    public static String secondsToMmss(int seconds) {
        String timeStr = "00:00";
        if (seconds < 0) {
            return timeStr;
        }
        int minute = seconds / 60;
        int sec = seconds % 60;
        timeStr = String.format("%02d", minute) + ":" + String.format("%02d", sec);
        return timeStr;
    }

    /**
     * Prints bits 7 down to 0 of b, most significant first. bit() sign-extends b to an int, which
     * leaves those eight bits unchanged. Example: (byte) 0x85 gives "10000101".
     */
    public static String byteToBinaryString(byte b) {
        StringBuilder sb = new StringBuilder(8);
        for (int i = 7; i > -1; i--) {
            sb.append(bit(b, i));
        }
        return sb.toString();
    }

    /**
     * The packet is the first five bytes of BleData.COLORS[colorsCode], followed by brightness
     * clamped to 12..15 and speed clamped to 4..9. Example: brightness 20 and speed 2 become 15
     * and 4. colorsCode must index an entry of at least five bytes, or arraycopy throws.
     */
    public static byte[] getMusicData(int colorsCode, int brightness, int speed) {
        byte[] data = new byte[7];

        if (brightness > 15) {
            brightness = 15;
        } else if (brightness < 12) {
            brightness = 12;
        }

        if (speed > 9) {
            speed = 9;
        } else if (speed < 4) {
            speed = 4;
        }

        System.arraycopy(BleData.COLORS[colorsCode], 0, data, 0, 5);
        data[5] = (byte) brightness;
        data[6] = (byte) speed;

        return data;
    }

    public static byte[] getCustomSceneData(SceneEntity scene) {
        int sceneId = scene.getScene_id();
        byte[] data;
        // Scene ids 12 to 14 use a fixed five-byte form: marker 0x07 where the colour count would
        // go, the id shifted to 0..2, and the speed.
        if (sceneId > 11 && sceneId < 15) {
            data = new byte[5];
            data[0] = (byte) 0xB8;
            data[1] = (byte) 0x07; //dataType
            data[2] = (byte) 0x07; //空状态分割
            data[3] = (byte) (sceneId - 12); //空状态选择
            data[4] = (byte) scene.getSpeed(); //空状态速度
            Log.d(TAG, "getCustomSceneData() - " + DataUtil.byteArrayToHex(data));
            return data;
        }
        // Other scenes send 5 + 3n bytes for n colours: count, style, speed, then each colour's
        // red, green and blue. Colours are taken in SparseArray index order, which is ascending
        // key order, and each value must be an Integer or the cast throws.
        SparseArray<Object> colorArray = scene.getColorArray();
        data = new byte[5 + colorArray.size() * 3];
        data[0] = (byte) 0xB8;
        data[1] = (byte) 0x07; //dataType
        data[2] = (byte) colorArray.size();
        data[3] = (byte) scene.getStyle();
        data[4] = (byte) scene.getSpeed();
        for (int i = 0; i < colorArray.size(); i++) {
            int key = colorArray.keyAt(i);
            int color = (Integer) colorArray.get(key);
            for (int j = 0; j < 3; j++) {
                // offset runs 16, 8, 0 for j = 0, 1, 2, so the alpha byte is dropped; 0xFF336699
                // yields 0x33, 0x66, 0x99.
                int offset = (3 - j - 1) * 8;
                data[5 + i * 3 + j] = (byte) ((color >> offset) & 0xFF);
            }
        }
        Log.d(TAG, "getCustomSceneData() - " + DataUtil.byteArrayToHex(data));
        return data;
    }

    /**
     * XORs pw with 0x04 and writes it as four little-endian bytes after the header, type and field
     * length 5. The type is 0x03 when enable is true and 0x02 otherwise, and the last byte stays
     * 0. decodePw reverses this encoding: 12349 becomes 12345 = 0x3039, sent as 0x39, 0x30, 0x00,
     * 0x00.
     */
    public static byte[] getPasswordData(int pw, boolean enable) {
        pw = pw ^ 0x04;
        byte[] data = new byte[8];
        data[0] = (byte) 0xB8;
        data[1] = enable ? (byte) 0x03 : (byte) 0x02;
        data[2] = 0x05;
        data[3] = (byte) (pw & 0xff);
        data[4] = (byte) (pw >> 8 & 0xff);
        data[5] = (byte) (pw >> 16 & 0xff);
        data[6] = (byte) (pw >> 24 & 0xff);
        return data;
    }

    /**
     * Five bytes: header, type 0x06, 1 or 0 for enable, then brightness and tempColor cut to their
     * low 8 bits.
     */
    public static byte[] getWhiteData(boolean enable, int brightness, int tempColor) {
        return new byte[]{(byte) 0xB8, 0x06, (byte) (enable ? 0x01 : 0x00), (byte) brightness, (byte) tempColor};
    }
}
