/*
 * Drives the connection steps for the other lights with no idle ticks: notifications, handshake,
 * password and then a password read request on four consecutive runs. The fifth run ends the task
 * through cancel().
 */
package com.telvitor.ble_light.tasks;

import android.content.Context;
import android.util.Log;

import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.LeProxy;

// 普通灯具连接后的初始化流程
class NormalLightTask extends ConnectedTask {

    NormalLightTask(Context context, LightEntity light) {
        super(context, light);
        period = 500;
    }

    @Override
    public void run() {
        super.run();
        switch (step) {
            case 0:
                enableNotification();
                break;
            case 1:
                verification();
                break;
            case 2:
                sendPassword();
                break;
            case 3:
                Log.e(TAG, "读取密码>>>>>>");
                // Sent on the same char3 characteristic as the handshake and the password.
                LeProxy.getInstance().queueSend(light.mac, BleData.DATA_READ_PW, LeProxy.uuid_char3);
                break;
            default:
                cancel();
                break;
        }
    }
}
