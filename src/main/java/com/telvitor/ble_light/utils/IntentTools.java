/*
 * Brings this app's task back to the foreground. takeAppToFront picks a route by SDK level, and
 * both routes first check whether the first running-process entry is this package at foreground
 * importance, stopping if so. Otherwise they scan tasks (recent tasks below Android 10, running
 * tasks from Android 10 on) and resolve each task's base intent. Every task whose activity belongs
 * to this package is either moved to the front by id or restarted from the rebuilt intent; the
 * loops do not stop at the first match.
 */
package com.telvitor.ble_light.utils;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Log;

import java.util.List;

public class IntentTools {

    private static final String TAG = "IntentTools";

    public static void takeAppToFront(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            takeAppToFrontBelowAndroid10(context);
        } else {
            takeAppToFrontOnAndroid10(context);
        }
    }

    public static void takeAppToFrontBelowAndroid10(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        // Only the first entry of the list is compared with this package name and foreground
        // importance.
        ActivityManager.RunningAppProcessInfo appProcessInfo = runningAppProcesses.get(0);
        if (appProcessInfo.processName.equals(context.getPackageName()) &&
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Log.i(TAG, "App已在前台");
            return;
        } else {
            Log.i(TAG, "准备从RecentTask中获取当前项目的Activity");
            // 获取最近任务
            List<ActivityManager.RecentTaskInfo> recentTaskInfos = manager.getRecentTasks(Integer.MAX_VALUE, 2);
            PackageManager pm = context.getPackageManager();
            for (int i = 0; i < recentTaskInfos.size(); i++) {
                ActivityManager.RecentTaskInfo recentTaskInfo = recentTaskInfos.get(i);
                Intent intent = new Intent(recentTaskInfo.baseIntent);
                // The copied base intent drops FLAG_ACTIVITY_RESET_TASK_IF_NEEDED so that
                // relaunching does not reset the task. It gains FLAG_ACTIVITY_NEW_TASK, which
                // startActivity needs when called from a non-activity context.
                intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                // resolveActivity finds the activity the intent would start. Tasks whose intent
                // does not resolve, or whose activity is in another package, are skipped.
                if (resolveInfo != null && resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    // A task with a non-negative id is moved to the front directly. Otherwise the
                    // rebuilt intent is started with FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY and
                    // FLAG_ACTIVITY_TASK_ON_HOME, and if the activity cannot be found this is only
                    // logged.
                    if (recentTaskInfo.id >= 0) {
                        manager.moveTaskToFront(recentTaskInfo.id, 0x00000003);
                        Log.i(TAG, "把历史栈移动到前台");
                    } else {
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            context.startActivity(intent);
                            Log.i(TAG, "通过原始的intent启动");
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "无法从历史任务栈中获取活动");
                        }
                    }
                }
            }
        }
    }

    //android10以上的版本 适用
    public static void takeAppToFrontOnAndroid10(Context context) {
        // Follows the same flow as takeAppToFrontBelowAndroid10, except that tasks come from
        // getRunningTasks and moveTaskToFront is called with no flags.
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        ActivityManager.RunningAppProcessInfo appProcessInfo = runningAppProcesses.get(0);
        if (appProcessInfo.processName.equals(context.getPackageName()) &&
                appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
            Log.i(TAG, "App已在前台");
        } else {
            Log.i(TAG, "准备从RunningTask中获取当前项目的Activity");
            // 获取当前运行的任务
            List<ActivityManager.RunningTaskInfo> tasks = manager.getRunningTasks(Integer.MAX_VALUE);
            PackageManager pm = context.getPackageManager();
            for (int i = 0; i < tasks.size(); i++) {
                ActivityManager.RunningTaskInfo info = tasks.get(i);
                Intent intent = new Intent(info.baseIntent);
                intent.setFlags((intent.getFlags() & ~Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED) | Intent.FLAG_ACTIVITY_NEW_TASK);
                ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
                if (resolveInfo != null && resolveInfo.activityInfo.packageName.equals(context.getPackageName())) {
                    // Same rule as below Android 10: a non-negative id moves the task, and a
                    // negative id falls back to starting the intent.
                    if (info.id >= 0) {
                        manager.moveTaskToFront(info.id, 0);
                        Log.i(TAG, "把历史栈移动到前台");
                    } else {
                        try {
                            intent.addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_TASK_ON_HOME);
                            context.startActivity(intent);
                            Log.i(TAG, "通过原始的intent启动");
                        } catch (ActivityNotFoundException e) {
                            Log.w(TAG, "无法从历史任务栈中获取活动");
                        }
                    }
                }
            }
        }
    }
}
