/*
 * Stores and reads lamp alarm clocks in table_clock of the SQLite database that DBHelper creates.
 * Each clock has an autoincrement _id and is tied to a light by its mac. Each instance opens its
 * own writable connection in the constructor and uses it for every call until close(). Inserts
 * allow at most four clocks per mac, and each clock carries a slot number that getAvailableNum
 * picks from 1 to 4 and deleteClock(int) hands back. Reads look up each clock's scene in
 * table_scene through scene_id_primary and its light in table_light through mac, filling the scene
 * and light-name fields on the returned ClockEntity.
 */
package com.telvitor.ble_light.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvitor.ble_light.entity.ClockEntity;

import java.util.ArrayList;
import java.util.List;

public class ClockDB {
    private final String TAG = "ClockDB";
    /**
     * Writable handle opened once in the constructor and shared by every query in this class; it
     * stays open until close().
     */
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    public ClockDB(Context context) {
        // A new helper per instance; the first getWritableDatabase on a device creates the schema,
        // or upgrades an older one.
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Adds a clock row for clock.getMac() and returns 0, or -1 when that mac already has four
     * clocks. The number field is stored as given and nothing here checks that it is free;
     * getAvailableNum is what finds a free one.
     */
    public int insertClock(ClockEntity clock) {
        String mac = clock.getMac();
        int clock_switch = clock.getClock_switch();
        int scene_id_primary = clock.getScene_id_primary();
        int start_hour = clock.getStart_hour();
        int start_minute = clock.getStart_minute();
        int stop_hour = clock.getStop_hour();
        int stop_minute = clock.getStop_minute();
        int stop_switch = clock.getStop_switch();
        int monday = clock.getMonday();
        int tuesday = clock.getTuesday();
        int wednesday = clock.getWednesday();
        int thursday = clock.getThursday();
        int friday = clock.getFriday();
        int saturday = clock.getSaturday();
        int sunday = clock.getSunday();
        int number = clock.getNumber();
        // count(mac) with no GROUP BY always yields one row, so moveToFirst succeeds even for an
        // unknown mac and the count is 0.
        Cursor cursor = db.rawQuery("select count(mac) from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        if (cursor.moveToFirst()) {
            // at most 4 clocks per light
            if (cursor.getInt(0) >= 4) {
                Log.e(TAG, "insertClock() - " + mac + "已有4个闹钟");
                cursor.close();
                return -1;
            }
            // Example: a mac with 3 clocks passes the check and gets its fourth, and a fifth
            // attempt sees 4 and returns -1 above. The Java value clock_switch goes into the
            // column named switch; the column list and the values array must stay in the same
            // order.
            db.execSQL("insert into table_clock(mac, switch, scene_id_primary, start_hour, start_minute, stop_hour, stop_minute, stop_switch, monday, tuesday, wednesday, thursday, friday, saturday, sunday, number) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", new Object[]{mac, clock_switch, scene_id_primary, start_hour, start_minute, stop_hour, stop_minute, stop_switch, monday, tuesday, wednesday, thursday, friday, saturday, sunday, number});
            cursor.close();
            return 0;
        }
        cursor.close();
        return -1;
    }

    /**
     * Counts the clocks stored for the mac; an unknown mac gives 0.
     */
    public int getClockCount(String mac) {
        Cursor cursor = db.rawQuery("select count(mac) from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        if (cursor.moveToFirst()) {
            int count = cursor.getInt(0);
            cursor.close();
            Log.e(TAG, "getClockCount() - " + mac + "闹钟个数=" + count);
            return count;
        }
        cursor.close();
        return 0;
    }

    /** Returns the lowest free clock number in 1..4 for the light, or -1 if all are taken. */
    public int getAvailableNum(String mac) {
        List<Integer> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select number from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            int number = cursor.getInt(cursor.getColumnIndex("number"));
            Log.d(TAG, "getAvailableNum() - " + mac + "已有闹钟编号 " + number);
            list.add(number);
        }
        cursor.close();
        int availableNum = -1;
        int i = 1;
        // Scans 1 to 4 in order and stops at the first value missing from the stored numbers.
        // Example: stored numbers 2, 1 and 4 give 3, while stored 1, 2, 3 and 4 leave availableNum
        // at -1. Stored numbers outside 1 to 4 never block a slot.
        while (true) {
            if (i >= 5) {
                break;
            } else if (!list.contains(i)) {
                availableNum = i;
                break;
            } else {
                i++;
            }
        }
        Log.e(TAG, "getAvailableNum() - " + mac + "可用闹钟编号 " + availableNum);
        return availableNum;
    }

    /**
     * Returns one entity per table_clock row, covering every light, in the order the query returns
     * the rows.
     */
    public List<ClockEntity> selectAllClock() {
        List<ClockEntity> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_clock", null);
        while (cursor.moveToNext()) {
            // For each clock two lookups run: the scene whose _id equals the clock's
            // scene_id_primary, and the light with the clock's mac. Both cursors are closed at the
            // end of the iteration, before the next row opens new ones.
            Cursor cursor2 = db.rawQuery("select * from table_scene where _id = " + cursor.getInt(cursor.getColumnIndex("scene_id_primary")), null);
            Cursor cursor3 = db.rawQuery("select * from table_light where mac = ?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            ClockEntity clockEntity = new ClockEntity();
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));
            clockEntity.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
            // scene_id_primary comes from the clock row (a magic clock's mode has no scene row).
            // With no matching scene row, the other scene fields keep the entity's defaults.
            clockEntity.setScene_id_primary(cursor.getInt(cursor.getColumnIndex("scene_id_primary")));
            if (cursor2.moveToFirst()) {
                clockEntity.setScene_name(cursor2.getString(cursor2.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor2.getString(cursor2.getColumnIndex("icon")));
                // Writes back the same value already set above, since this scene row was found by
                // that _id.
                clockEntity.setScene_id_primary(cursor2.getInt(cursor2.getColumnIndex("_id")));
                clockEntity.setScene_id(cursor2.getInt(cursor2.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor2.getInt(cursor2.getColumnIndex("color")));
                clockEntity.setBright(cursor2.getInt(cursor2.getColumnIndex("bright")));
            }
            // The light name stays unset when no table_light row has this mac.
            if (cursor3.moveToFirst()) {
                clockEntity.setLight_name(cursor3.getString(cursor3.getColumnIndex("name")));
            }
            list.add(clockEntity);
            cursor2.close();
            cursor3.close();
        }
        cursor.close();
        return list;
    }

    /**
     * Returns the clock with the highest _id, which under AUTOINCREMENT is the most recently
     * inserted one. An empty table gives a fresh entity rather than null.
     */
    public ClockEntity selectLastClock() {
        // Ascending order followed by moveToLast picks the row with the highest _id.
        Cursor cursor = db.rawQuery("select * from table_clock order by _id asc", null);
        ClockEntity clockEntity = new ClockEntity();
        if (cursor.moveToLast()) {
            Cursor cursor2 = db.rawQuery("select * from table_scene where _id = " + cursor.getInt(cursor.getColumnIndex("scene_id_primary")), null);
            Cursor cursor3 = db.rawQuery("select * from table_light where mac = ?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));
            clockEntity.setNumber(cursor.getInt(cursor.getColumnIndex("number")));
            // Set from the clock row first, so it is kept even when no scene row matches; the
            // scene block below can only overwrite it with the identical _id.
            clockEntity.setScene_id_primary(cursor.getInt(cursor.getColumnIndex("scene_id_primary")));
            if (cursor2.moveToFirst()) {
                clockEntity.setScene_name(cursor2.getString(cursor2.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor2.getString(cursor2.getColumnIndex("icon")));
                clockEntity.setScene_id_primary(cursor2.getInt(cursor2.getColumnIndex("_id")));
                clockEntity.setScene_id(cursor2.getInt(cursor2.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor2.getInt(cursor2.getColumnIndex("color")));
                clockEntity.setBright(cursor2.getInt(cursor2.getColumnIndex("bright")));
            }
            if (cursor3.moveToFirst()) {
                clockEntity.setLight_name(cursor3.getString(cursor3.getColumnIndex("name")));
            }
            cursor2.close();
            cursor3.close();
        }
        cursor.close();
        return clockEntity;
    }

    /**
     * Returns the clocks of one light. Unlike the other two readers, it never reads number, and it
     * sets scene_id_primary only when a matching scene row exists; otherwise both keep whatever a
     * new ClockEntity holds.
     */
    public List<ClockEntity> selectClockByMac(String mac) {
        List<ClockEntity> list = new ArrayList<>();
        Cursor cursor = db.rawQuery("select * from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        while (cursor.moveToNext()) {
            ClockEntity clockEntity = new ClockEntity();
            Cursor cursor2 = db.rawQuery("select * from table_scene where _id = " + cursor.getInt(cursor.getColumnIndex("scene_id_primary")), null);
            Cursor cursor3 = db.rawQuery("select * from table_light where mac = ?", new String[]{String.valueOf(cursor.getString(cursor.getColumnIndex("mac")))});
            clockEntity.set_id(cursor.getInt(cursor.getColumnIndex("_id")));
            clockEntity.setMac(cursor.getString(cursor.getColumnIndex("mac")));
            clockEntity.setClock_switch(cursor.getInt(cursor.getColumnIndex("switch")));
            clockEntity.setStart_hour(cursor.getInt(cursor.getColumnIndex("start_hour")));
            clockEntity.setStart_minute(cursor.getInt(cursor.getColumnIndex("start_minute")));
            clockEntity.setStop_hour(cursor.getInt(cursor.getColumnIndex("stop_hour")));
            clockEntity.setStop_minute(cursor.getInt(cursor.getColumnIndex("stop_minute")));
            clockEntity.setStop_switch(cursor.getInt(cursor.getColumnIndex("stop_switch")));
            clockEntity.setMonday(cursor.getInt(cursor.getColumnIndex("monday")));
            clockEntity.setTuesday(cursor.getInt(cursor.getColumnIndex("tuesday")));
            clockEntity.setWednesday(cursor.getInt(cursor.getColumnIndex("wednesday")));
            clockEntity.setThursday(cursor.getInt(cursor.getColumnIndex("thursday")));
            clockEntity.setFriday(cursor.getInt(cursor.getColumnIndex("friday")));
            clockEntity.setSaturday(cursor.getInt(cursor.getColumnIndex("saturday")));
            clockEntity.setSunday(cursor.getInt(cursor.getColumnIndex("sunday")));
            if (cursor2.moveToFirst()) {
                clockEntity.setScene_name(cursor2.getString(cursor2.getColumnIndex("scene_name")));
                clockEntity.setScene_icon(cursor2.getString(cursor2.getColumnIndex("icon")));
                clockEntity.setScene_id_primary(cursor2.getInt(cursor2.getColumnIndex("_id")));
                clockEntity.setScene_id(cursor2.getInt(cursor2.getColumnIndex("scene_id")));
                clockEntity.setColor(cursor2.getInt(cursor2.getColumnIndex("color")));
                clockEntity.setBright(cursor2.getInt(cursor2.getColumnIndex("bright")));
            }
            if (cursor3.moveToFirst()) {
                clockEntity.setLight_name(cursor3.getString(cursor3.getColumnIndex("name")));
            }
            cursor2.close();
            cursor3.close();
            list.add(clockEntity);
        }
        cursor.close();
        return list;
    }

    /**
     * Rewrites every column of the row with clock.get_id() except number, so an edited clock keeps
     * its slot. Returns 0, or -1 if no row has that _id.
     */
    public int updateClock(ClockEntity clock) {
        String mac = clock.getMac();
        int _id = clock.get_id();
        int clock_switch = clock.getClock_switch();
        int scene_id_primary = clock.getScene_id_primary();
        int start_hour = clock.getStart_hour();
        int start_minute = clock.getStart_minute();
        int stop_hour = clock.getStop_hour();
        int stop_minute = clock.getStop_minute();
        int stop_switch = clock.getStop_switch();
        int monday = clock.getMonday();
        int tuesday = clock.getTuesday();
        int wednesday = clock.getWednesday();
        int thursday = clock.getThursday();
        int friday = clock.getFriday();
        int saturday = clock.getSaturday();
        int sunday = clock.getSunday();
        // Used only to check that the row exists; its columns are not read.
        Cursor cursor = db.rawQuery("select * from table_clock where _id = " + _id + " order by _id asc", null);
        if (cursor.moveToFirst()) {
            // Only mac is bound as a parameter; the other values are written into the SQL text.
            // scene_id_primary is quoted, and the INTEGER affinity of that column makes SQLite
            // store the numeric text as an integer.
            db.execSQL("update table_clock set mac = ?, switch = " + clock_switch + ",scene_id_primary = '" + scene_id_primary + "', start_hour = " + start_hour + ", start_minute = " + start_minute + ", stop_hour = " + stop_hour + ", stop_minute = " + stop_minute + ", stop_switch = " + stop_switch + ", monday = " + monday + ", tuesday =" + tuesday + ", wednesday = " + wednesday + ", thursday = " + thursday + ", friday = " + friday + ", saturday = " + saturday + ", sunday = " + sunday + " where _id = " + _id, new Object[]{String.valueOf(mac)});
            cursor.close();
            return 0;
        }
        Log.e(TAG, _id + ":_id不存在");
        cursor.close();
        return -1;
    }

    /** Deletes the clock and returns its number, or -1 if it does not exist. */
    public int deleteClock(int clock_id) {
        // The row is read before deletion because its number must still be returned once the row
        // is gone. Example: deleting the clock in slot 2 returns 2, and if slot 1 is taken
        // getAvailableNum then offers 2 again.
        Cursor cursor = db.rawQuery("select * from table_clock where _id = " + clock_id, null);
        if (cursor.moveToFirst()) {
            int number = cursor.getInt(cursor.getColumnIndex("number"));
            db.execSQL("delete from table_clock where _id = " + clock_id);
            cursor.close();
            return number;
        }
        Log.e(TAG, clock_id + ":_id不存在");
        cursor.close();
        return -1;
    }

    /**
     * Removes every clock of one light at once, with no return value and no check that any
     * existed.
     */
    public void deleteClock(String mac) {
        Cursor cursor = db.rawQuery("select * from table_clock where mac = ?", new String[]{String.valueOf(mac)});
        db.execSQL("delete from table_clock where mac = ?", new Object[]{String.valueOf(mac)});
        cursor.close();
    }

    /**
     * Closes the shared handle; this instance cannot run queries afterwards, so a new ClockDB is
     * needed.
     */
    public void close() {
        db.close();
    }
}
