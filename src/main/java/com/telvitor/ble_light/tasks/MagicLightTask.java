/*
 * Drives the connection steps for the type-7 light: notifications first, then two idle ticks, then
 * the handshake and the password. Example: the handshake goes out on the fourth run, three ticks
 * after notifications were enabled.
 */
package com.telvitor.ble_light.tasks;

import android.content.Context;

import com.telvitor.ble_light.entity.LightEntity;

// 炫彩灯（type 7）连接后的初始化流程，密码发送方式与普通灯具不同
class MagicLightTask extends ConnectedTask {

    MagicLightTask(Context context, LightEntity light) {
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
            case 2:
                // 空等两个周期
                break;
            case 3:
                // 发送校验指令
                verification();
                break;
            case 4:
                // 发送密码
                sendPassword();
                break;
            default:
                // Reached on the sixth run; cancel() broadcasts and stops further runs.
                cancel();
                break;
        }
    }
}
