/*
 * Runs the start-up exchange with a light that has just connected, one step per timer tick. The
 * base run() only advances the shared step counter; each subclass switches on that counter to
 * call, in its own order, enableNotification, verification, sendPassword and any further command,
 * and calls cancel() once its steps are done. cancel() broadcasts the services-discovered action
 * with the light's mac before stopping the task. create() reads the light from the database and
 * picks the subclass by its type.
 */
package com.telvitor.ble_light.tasks;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.TimerTask;

public class ConnectedTask extends TimerTask {
    /**
     * Starts at -1 so that the first run(), which increments before subclasses read it, sees step
     * 0.
     */
    protected int step = -1;
    /**
     * Tick length in milliseconds that callers can read when scheduling; each subclass sets it in
     * its constructor.
     */
    public int period = 500;
    private Context context;
    protected LightEntity light;
    protected String TAG;
    ConnectedTask(Context context, LightEntity light) {
        this.context = context;
        this.light = light;
        TAG = getClass().getSimpleName();
    }

    @Override
    public void run() {
        step++;
    }

    @Override
    public boolean cancel() {
        // Every call to cancel, including one made from outside the task, sends the broadcast
        // before the task stops.
        broadcastUpdate();
        return super.cancel();
    }

    private void broadcastUpdate() {
        Intent intent = new Intent(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, light.mac);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 接收灯的指令
     */
     void enableNotification() {
        Log.e(TAG, "开Notify>>>>>>");
        LeProxy.getInstance().enableNotification(light.mac);
    }

    /**
     * 发送校验指令
     */
     void verification() {
        Log.e(TAG, "握手>>>>>>");
        LeProxy.getInstance().queueSend(light.mac, BleData.DATA_VERIFICATION, LeProxy.uuid_char3);
    }

    /**
     * 发送密码
     */
     void sendPassword() {
        String pwd = light.getPassword();
        // A light with no stored password falls back to the default password in string form.
        if (pwd == null) {
            pwd = String.valueOf(BleData.DEFAULT_PW);
        }
        // The two kinds of light take different password packets and different characteristics:
        // char1 for this type, char3 for the rest.
        if (light.type == LightEntity.TYPE_MIGIC) {
            Log.e(TAG, "发送炫彩灯密码");
            LeProxy.getInstance().queueSend(light.mac, Data.mkPwdVer(pwd), LeProxy.uuid_char1);
        } else {
            Log.e(TAG, "发送密码");
            // parseInt throws NumberFormatException for a stored password that is not a decimal
            // integer.
            byte[] data = DataHelper.getPasswordData(Integer.parseInt(pwd), true);
            LeProxy.getInstance().queueSend(light.mac, data, LeProxy.uuid_char3);
        }
    }

    public static ConnectedTask create(Context context, String mac) {
        // The database is closed before the task is built, so the task keeps only the entity read
        // here.
        LightDB db = new LightDB(context);
        LightEntity light = db.selectLight(mac);
        db.close();

        // A light must exist in the database for this mac. Type 7 gets MagicLightTask and every
        // other type gets NormalLightTask.
        if (light.type == LightEntity.TYPE_MIGIC)
            return new MagicLightTask(context, light);
        else
            return new NormalLightTask(context, light);
    }
}
