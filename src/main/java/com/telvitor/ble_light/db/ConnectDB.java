/*
 * Keeps the auto-connect list: up to eight device MAC addresses in table_connect. insertMac stores
 * a new address and turns on LeProxy's auto-connect flag for it. When the list is full, it first
 * evicts a device that LeProxy reports as not connected. selectAllMac and deleteMac read and
 * remove entries directly.
 */
package com.telvitor.ble_light.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.telvitor.ble_light.utils.LeProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectDB {
    private final String TAG = "ConnectDB";
    private SQLiteDatabase db;
    private DBHelper dbHelper;

    public ConnectDB(Context context) {
        dbHelper = new DBHelper(context);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Duplicate addresses are logged and skipped, so setAutoConnect runs only for a newly stored
     * address.
     */
    public void insertMac(String addr) {
        Cursor cursor = db.rawQuery("select count(mac) from table_connect ", null);
        if (cursor.moveToFirst()) {
            // auto-connect list holds at most 8 devices; make room first
            if (cursor.getInt(0) >= 8) {
                Log.w(TAG, "insertMac() - 自动连接数据库已有8个mac");
                // Evicting first and then recursing makes the count be read again after the
                // delete. When all 8 are connected nothing is evicted and addr is not stored.
                if (deleteFromAutoList()) {
                    insertMac(addr);
                }
            } else {
                // Reached with fewer than 8 rows, including the recursive call after an eviction,
                // which sees 7.
                Cursor cursor2 = db.rawQuery("select mac from table_connect where mac = ?", new String[]{String.valueOf(addr)});
                if (cursor2.moveToFirst()) {
                    Log.w(TAG, "insertMac() - 自动连接数据库已存在" + addr);
                } else {
                    db.execSQL("insert into table_connect(mac) values(?)", new Object[]{addr});
                    Log.i(TAG, "insertMac() - " + addr + "成功插入自动连接数据库");
                    LeProxy.getInstance().setAutoConnect(addr, true);
                }
                cursor2.close();
            }
        }
        cursor.close();
    }

    /** Removes the first stored device that is not currently connected; false when all are. */
    private boolean deleteFromAutoList() {
        // Walks the entries in the order selectAllMac returns them; the first one whose device is
        // not connected is removed through deleteMac.
        List<String> list = selectAllMac();
        Iterator<String> it = list.iterator();
        while (true) {
            if (it.hasNext()) {
                String mac = it.next();
                if (!LeProxy.getInstance().isConnected(mac)) {
                    deleteMac(mac);
                    return true;
                }
            } else {
                return false;
            }
        }
    }

    public List<String> selectAllMac() {
        List<String> list = new ArrayList<>();
        // No ORDER BY, so the row order is whatever SQLite returns.
        Cursor cursor = db.rawQuery("select * from table_connect", null);
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("mac")));
        }
        Log.i(TAG, "selectAllMac() - 自动连接数据库设备数=" + list.size());
        cursor.close();
        return list;
    }

    /**
     * Deletes the row for addr if present; it leaves the LeProxy auto-connect flag that insertMac
     * set unchanged.
     */
    public void deleteMac(String addr) {
        Cursor cursor = db.rawQuery("select * from table_connect where mac = ?", new String[]{String.valueOf(addr)});
        if (cursor.moveToFirst()) {
            db.execSQL("delete from table_connect where mac = ?", new Object[]{String.valueOf(addr)});
        } else {
            Log.e(TAG, addr + " is not exist!");
        }
        cursor.close();
    }

    /**
     * Closes the shared handle; this instance cannot run queries afterwards.
     */
    public void close() {
        db.close();
    }
}
