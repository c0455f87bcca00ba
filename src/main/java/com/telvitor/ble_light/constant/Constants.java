/*
 * Shared names, paths, counts and intent keys for the database, settings, images and passing scene
 * data between activities.
 */
package com.telvitor.ble_light.constant;

/**
 * 常量
 */

public class Constants {
    public static final String DB_ALL_LIGHT = "All Lights";
    public static final String DB_NAME = "ble_light.db";
    /**
     * SceneGridViewAdapter treats positions below this as built-in scenes and leaves edit mode
     * when its list shrinks to this plus one.
     */
    public static final int FIXED_SCENE_COUNT = 14;
    public static final String SETTINGS = "com.telvitor.ble_light.constant.SETTINGS";

    // 存储图片相关资源
    public static final String IMAGES_DIR = "/HYBlueLight/images/"; // 保存图片的根目录

    // Activity传递数据
    public static final String SCENE_NAME_KEY = "scene_name_key"; // 情景模式名称
    public static final String SCENEID_KEY = "sceneid_key"; // 情景模式ID
    public static final int SCENE_RESULT = 0x65; // 情景模式结果码
}
