/*
 * Drives a screen that controls a group of up to four connected Bluetooth LE lights together. A
 * color wheel, brightness and color-temperature sliders, a main switch, two side-light switches
 * and mode buttons each turn user input into byte frames, which go through LeProxy to the non-null
 * slots of mGattArr, and each member's type from LightDB picks the frame layout. Slots are filled
 * once in initGroupData and refilled by gattReceiver when a member's services are discovered. The
 * shared fields mR, mG, mB, mBrightness, colorTemp and isLightTurnOn hold the last values sent,
 * are reloaded from LightDB in onResume, and feed the frame builders. Work started on Timer
 * threads reaches the views only through messages to mHandler.
 */
package com.telvitor.ble_light.magic.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.GroupEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.ui.BaseActivity;
import com.telvitor.ble_light.ui.CropImageActivity;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.MyTextWatcher;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.ColorPickView;
import com.telvitor.ble_light.view.InductionSwitch;
import com.telvitor.ble_light.view.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class GroupControlActivity extends BaseActivity {

    private static final String TAG = "GroupControlActivity";
    /**
     * Minimum gap in milliseconds between throttled sends. The color wheel and both sliders clear
     * the shared sendAble flag when they send, and a one-shot Timer sets it back after 75 ms, so a
     * drag sends at most one frame per 75 ms, about 13 a second.
     */
    public static final int SEND_INTERVAL = 75;

    /**
     * Request codes for onActivityResult. Album pick and camera capture both lead on to the crop
     * screen, whose result comes back as REQUEST_FINISH.
     */
    private static final int REQUEST_ALBUM = 0;
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_FINISH = 2;

    /**
     * 默认模式：可以用取色板设置颜色
     */
    private static final int MODE_DEFAULT = 3;
    /**
     * 自定义模式：用于自定义灯泡图片
     */
    private static final int MODE_CUSTOM = 4;
    /**
     * 白光模式：带色温
     */
    private static final int MODE_WHITE = 5;

    /**
     * 单灯标志
     */
    public static final int FLAG_LIGHT = 6;
    /**
     * 分组标志
     */
    public static final int FLAG_GROUP = 7;

    /**
     * Intent extra holding FLAG_LIGHT or FLAG_GROUP; onCreate falls back to FLAG_LIGHT when it is
     * absent.
     */
    public static final String FLAG_KEY = "light_or_group";

    private LeProxy mLeProxy;
    /**
     * 默认是默认颜色模式
     */
    private int mCurrentMode = MODE_DEFAULT;

    /**
     * Up to four member connections. Index i here matches index i in mCharacteristics, and a null
     * slot means no member is held there, so every send loop skips it.
     */
    private BluetoothGatt[] mGattArr = new BluetoothGatt[4];
    /**
     * Write characteristic per slot, created with four entries in onCreate; an entry stays null
     * when the member's service was not found.
     */
    private BluetoothGattCharacteristic[] mCharacteristics;

    /**
     * Set true on a connect broadcast and false on a disconnect in single-light mode; initView
     * reads it to decide whether the name is grey.
     */
    private boolean isConnected;
    /**
     * Throttle flag shared by the color wheel and both sliders, so a send from one also blocks the
     * others for SEND_INTERVAL; it is set back to true from a Timer thread.
     */
    private boolean sendAble = true;
    private String name;
    private TextView txt_name, txt_connection;
    private ColorPickView csb;
    private SeekBar brightnessSeekBar;
    private SeekBar colourTempSeekBar;
    private SelectPicPopupWindow popupWindow;
    private InductionSwitch switch1, sideSwitch1, sideSwitch2;

    /**
     * Last color channels as signed bytes, so 0xff is stored as -1 and code that rebuilds a color
     * masks each with 0xFF. For most light types getColorData and getBrightnessData read these
     * fields rather than their color argument.
     */
    private byte mR = (byte) 0xff, mG = (byte) 0xff, mB = (byte) 0x00;
    /**
     * Last brightness, starting at 15; getBrightnessData overwrites it with each new progress
     * value.
     */
    private byte mBrightness = (byte) 0x0f;
    private byte colorTemp;
    /**
     * These three on/off flags hold 0 or 1 and are compared with 1 when the switches are set.
     */
    private byte isLightTurnOn = 0x00;//灯泡是否是开着
    private byte isSide01 = 0x00;//侧灯01开没开
    private byte isSide02 = 0x00;//侧灯02开没开
    /**
     * Highest type number among connected members, never below its start of 1; read only in
     * viewState, to decide whether to restore the temperature slider.
     */
    private int recognizeInt = 1;
    /**
     * Highest side-light count among connected members. setViewVisibility shows one row for 1,
     * both rows plus lin_side for 2, and none for any other value.
     */
    private int sideCount = 0;
    /**
     * Distinct types of all group members, connected or not, in first-seen order.
     */
    private final List<Integer> mLightTypeList = new ArrayList<>();

    private GroupControlActivity mContext;
    private GroupEntity mGroupEntity;

    /**
     * Folder and file name of the pending camera photo, set in takePhoto and kept across
     * recreation of the screen.
     */
    private File mDir;
    private String mPhotoName;

    /**
     * 灯泡同步报警时，是否创建Builder
     */
    private boolean builderIsShow = true;
    private RelativeLayout rel_palette;
    private LinearLayout lin_sideLight1, lin_sideLight2, controlLlHead, lin_colour_temp, lin_side;

    /**
     * FLAG_LIGHT：单灯、FLAG_GROUP：组
     */
    private int mFlag;

    /**
     * Created during construction on the main thread, so its messages are handled there; Timer
     * tasks post message codes to it instead of touching views themselves.
     */
    private Handler mHandler = new MyHandler();

    /** 本地广播接收器 */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Registered in onCreate with makeFilter's three actions. In group mode, broadcasts for
        // devices outside the group are dropped first. A services-discovered broadcast then stores
        // the device's connection and write characteristic in a slot, so later sends reach it.
        @Override
        public void onReceive(Context context, Intent intent) {
            String address = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);
            if (mFlag == FLAG_GROUP && !mGroupEntity.getChildren().contains(address)) {
                return;
            }
            // A connect only sets the flag; the slot is filled later, once services are
            // discovered.
            if (intent.getAction().equals(LeProxy.ACTION_GATT_CONNECTED)) {
                isConnected = true;
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DISCONNECTED)) {
                switch (mFlag) {
                    case FLAG_LIGHT:
                        // Only single-light mode reacts to a disconnect, greying the name and
                        // disabling the main switch; in group mode the slot is left in place.
                        txt_name.setTextColor(Color.GRAY);
                        isConnected = false;
                        /** 灯泡断开后，主开关不可用 */
                        switch1.setEnabled(isConnected);
                        txt_connection.setText(R.string.control_disconnected);
                        break;
                    default:
                        break;
                }
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_SERVICES_DISCOVERED)) {
                switch (mFlag) {
                    case FLAG_LIGHT:
                        // Single-light mode always uses slot 0.
                        mGattArr[0] = mLeProxy.getBluetoothGatt(address);
                        if (mGattArr[0] != null) {
                            BluetoothGattService service = mGattArr[0].getService(LeProxy.uuid_service);
                            if (service != null) {
                                mCharacteristics[0] = service.getCharacteristic(LeProxy.uuid_char1);
                            }
                        }
                        break;
                    case FLAG_GROUP:
                        if (mGroupEntity.getChildren().contains(address)) {
                            // 放入该灯原来的位置，没有则放入第一个空位
                            for (int i = 0; i < mGattArr.length; i++) {
                                if (mGattArr[i] == null || address.equals(mGattArr[i].getDevice().getAddress())) {
                                    // An exception while reading the service is printed and the
                                    // loop still breaks, so a broadcast fills at most one slot.
                                    try {
                                        mGattArr[i] = mLeProxy.getBluetoothGatt(address);
                                        if (mGattArr[i] != null) {
                                            BluetoothGattService service = mGattArr[i].getService(LeProxy.uuid_service);
                                            if (service != null) {
                                                mCharacteristics[i] = service.getCharacteristic(LeProxy.uuid_char1);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The group is looked up in GroupDB by the name in the parcelled extra, then given the child
     * list from that extra. initGroupData must run before initView, which shows the name that
     * initGroupData sets.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_control);
        // init
        mContext = GroupControlActivity.this;
        mLeProxy = LeProxy.getInstance();
        // Four entries, one per mGattArr slot.
        mCharacteristics = new BluetoothGattCharacteristic[4];

        // Without the extra this becomes FLAG_LIGHT, which only logs an error and leaves
        // mGroupEntity and the slots unset.
        mFlag = getIntent().getIntExtra(FLAG_KEY, FLAG_LIGHT);
        switch (mFlag) {
            case FLAG_LIGHT:
                Log.e(TAG, "不好！灯组控制界面传来单个灯的flag！！！");
                break;
            case FLAG_GROUP:
                GroupEntity groupEntity = getIntent().getParcelableExtra(GroupEntity.class.getName());

                GroupDB groupDB = new GroupDB(getApplicationContext());
                mGroupEntity = groupDB.selectGroupByName(groupEntity.getName());
                // The database record supplies id, name and icon; the children come from the
                // intent.
                mGroupEntity.setChildren(groupEntity.getChildren());
                groupDB.close();

                initGroupData();
                break;
            default:
                break;
        }

        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, makeFilter());
        initView();
    }

    /**
     * Runs after onCreate and after returning from any launched screen. Visibility is rebuilt from
     * the current mode, type list and side count, then the controls are reloaded from LightDB.
     */
    @Override
    protected void onResume() {
        super.onResume();
        setViewVisibility();
        viewState();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here to match the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        super.onDestroy();
    }

    /** The camera may return to a recreated screen, which needs the photo's folder and name. */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo_dir", mDir);
        outState.putString("photo_name", mPhotoName);
    }

    /**
     * Restores the photo folder and name saved in onSaveInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mDir = (File) savedInstanceState.getSerializable("photo_dir");
        mPhotoName = savedInstanceState.getString("photo_name");
    }

    /**
     * Only RESULT_OK is handled. Album and camera results both start CropImageActivity with a file
     * path under REQUEST_FINISH, and the crop result sets the wheel's image, stores it as the
     * group icon and broadcasts it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ALBUM:
                    if (data != null) {
                        String path;
                        Uri uri = data.getData();
                        // 如果返回的URI里有authority，认为是content://形式的URI
                        if (!TextUtils.isEmpty(uri.getAuthority())) {
                            // Reads the file path from the media DATA column of the first row.
                            Cursor cursor = getContentResolver().query(uri,
                                    new String[]{MediaStore.Images.ImageColumns.DATA}, null, null, null);
                            // A null cursor ends the handling with nothing started.
                            if (null == cursor) {
                                return;
                            }
                            cursor.moveToFirst();
                            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                            // 如果会空，直接返回
                            if (idx < 0) {
                                cursor.close();
                                return;
                            } else {
                                path = cursor.getString(idx);
                                cursor.close();
                                Log.i(TAG, "path=" + path);
                                Intent intent = new Intent(GroupControlActivity.this, CropImageActivity.class);
                                intent.putExtra("path", path);
                                startActivityForResult(intent, REQUEST_FINISH);
                            }
                        } else {
                            // A URI without an authority is treated as a plain file path.
                            path = uri.getPath();
                            Log.i(TAG, "path=" + path);
                            Intent intent = new Intent(GroupControlActivity.this, CropImageActivity.class);
                            intent.putExtra("path", path);
                            startActivityForResult(intent, REQUEST_FINISH);
                        }
                    }
                    break;
                case REQUEST_CAMERA:// 进入编辑界面
                    // mDir and mPhotoName were set in takePhoto before the camera started, and a
                    // recreated screen gets them back from its saved state. The camera writes its
                    // photo to that file.
                    File file = new File(mDir, mPhotoName);
                    Intent intent = new Intent(GroupControlActivity.this, CropImageActivity.class);
                    intent.putExtra("path", file.getAbsolutePath());
                    startActivityForResult(intent, REQUEST_FINISH);
                    break;
                case REQUEST_FINISH:// 获取图片
                    // The crop screen returns the cropped image path in the "path" extra.
                    if (data != null) {
                        String path = data.getStringExtra("path");
                        csb.setTargetImage(path);
                        // 通知开关界面换掉相应图片
                        Intent iconIntent = new Intent(LightControlActivity.ACTION_ICON_CHANGED);
                        // Only group mode saves the icon and adds the group id; the icon path is
                        // broadcast in every mode.
                        if (mFlag == FLAG_GROUP) {
                            mGroupEntity.setIcon(path);
                            GroupDB db = new GroupDB(getApplicationContext());
                            db.updateIcon(mGroupEntity.getName(), path);
                            db.close();

                            // ID用于识别组的
                            iconIntent.putExtra(LightControlActivity.EXTRA_GROUP_ID,
                                    mGroupEntity.getId());
                        }
                        iconIntent.putExtra(LightControlActivity.EXTRA_ICON, path);
                        LocalBroadcastManager.getInstance(GroupControlActivity.this).sendBroadcast(iconIntent);
                    }
                    break;
                default:
                    break;
            }
        }
        // Passed on to the base class for every request, handled or not.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Type 5 takes priority over type 2. If any member is type 5, the temperature row shows only
     * in white mode; otherwise, if any is type 2, it always shows. Example: types [1, 2] in
     * default mode give the palette plus the temperature row, while types [2, 5] in default mode
     * give the palette alone.
     */
    private void setViewVisibility() {
        controlLlHead.setVisibility(View.VISIBLE);
        rel_palette.setVisibility(View.VISIBLE);
        lin_colour_temp.setVisibility(View.GONE);
        if (mLightTypeList.contains(5)) {//白光灯泡处理
            if (mCurrentMode == MODE_WHITE) {
                lin_colour_temp.setVisibility(View.VISIBLE);
            }
        } else if (mLightTypeList.contains(2)) {//调色温灯泡处理
            lin_colour_temp.setVisibility(View.VISIBLE);
        }
        if (mCurrentMode == MODE_WHITE) {
            rel_palette.setVisibility(View.GONE);//取色盘不显示
        }

        switch (sideCount) {
            case 1:
                lin_sideLight1.setVisibility(View.VISIBLE);
                lin_sideLight2.setVisibility(View.GONE);
                lin_side.setVisibility(View.GONE);
                break;
            case 2:
                lin_sideLight1.setVisibility(View.VISIBLE);
                lin_sideLight2.setVisibility(View.VISIBLE);
                lin_side.setVisibility(View.VISIBLE);
                break;
            default:
                lin_sideLight1.setVisibility(View.GONE);
                lin_sideLight2.setVisibility(View.GONE);
                lin_side.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Reloads color, switch states, brightness and temperature from LightDB for each held member
     * in slot order, so the last non-null slot's record wins; with no member held, the fields keep
     * their current values. The switches and sliders are then set from them, and message 7
     * recolors the wheel center.
     */
    private void viewState() {
        LightDB db = new LightDB(GroupControlActivity.this);
        for (int i = 0; i < mGattArr.length; i++) {
            if (mGattArr[i] == null) {
                continue;
            }
            String address = mGattArr[i].getDevice().getAddress();
            LightEntity light = db.selectLight(address);
            int color = light.getColor();
            mR = (byte)Color.red(color);
            mG = (byte)Color.green(color);
            mB = (byte)Color.blue(color);
            isLightTurnOn = (byte) light.getTurnOn();
            isSide01 = (byte) light.getSideisopen1();
            isSide02 = (byte) light.getSideisopen2();
            mBrightness = (byte) light.getBright();
            colorTemp = (byte) db.selectColorTemp(address);
        }
        switch1.setChecked(isLightTurnOn == 1);
        sideSwitch1.setChecked(isSide01 == 1);
        sideSwitch2.setChecked(isSide02 == 1);
        brightnessSeekBar.setProgress(mBrightness);
        if (mCurrentMode == MODE_WHITE) {
            // The temperature slider is restored only in white mode and only when the highest
            // connected type is 2 or 5.
            if (recognizeInt == 2 || recognizeInt == 5) {
                // colourTempSeekBar's listener has no fromTouch check, so this setProgress may
                // also send a frame when the value changes and the throttle is open; the
                // brightness setProgress above sends nothing.
                colourTempSeekBar.setProgress(colorTemp);
            }
        }
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    /**
     * 初始化分组数据
     */
    private void initGroupData() {
        // Builds the type list from every member, then walks LeProxy's connected devices, keeping
        // those in the group and raising recognizeInt and sideCount to the highest values seen.
        // Kept connections fill slots from 0 in LeProxy's order, each with its write
        // characteristic if the service is found. An exception is printed, and any slots filled
        // before it remain.
        try {
            LightDB lightDB = new LightDB(this);
            this.name = mGroupEntity.getName();
            int recognize;
            List<String> child = mGroupEntity.getChildren();
            for (String addressString : child) {
                recognize = lightDB.getRecognize(addressString);
                // Duplicates are skipped, so a group of three type-3 lights gives [3].
                if (!mLightTypeList.contains(recognize)) {
                    mLightTypeList.add(recognize);
                }
            }
            Log.i(TAG, "initGroupData() - 灯组包含的灯泡类型：" + mLightTypeList.toString());
            List<BluetoothGatt> validGatt = new ArrayList<>();
            BluetoothGatt gatt;
            for (String mac : mLeProxy.getConnectedDevices()) {
                gatt = mLeProxy.getBluetoothGatt(mac);
                if (gatt != null && child.contains(mac)) {
                    // Example: connected members of types 3 and 5 give recognizeInt 5; sideCount
                    // is raised the same way.
                    if (this.recognizeInt < lightDB.getRecognize(mac)) {
                        this.recognizeInt = lightDB.getRecognize(mac);
                    }
                    if (sideCount < lightDB.getSideCount(mac)) {
                        sideCount = lightDB.getSideCount(mac);
                    }

                    validGatt.add(gatt);
                }
            }
            lightDB.close();
            if (validGatt.size() > 0) {
                for (int i = 0; i < validGatt.size(); i++) {
                    mGattArr[i] = validGatt.get(i);
                    BluetoothGattService service = mGattArr[i].getService(LeProxy.uuid_service);
                    if (service != null) {
                        mCharacteristics[i] = service.getCharacteristic(LeProxy.uuid_char1);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化视图
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private void initView() {
        // Finds views, attaches listeners and builds the color wheel; this must run before
        // onResume, which sets these views.
        this.controlLlHead = findViewById(R.id.control_ll_head);
        this.rel_palette = findViewById(R.id.control_relativeLayout_palette);
        this.lin_sideLight1 = findViewById(R.id.control_rel_sidelight1);
        this.lin_sideLight2 = findViewById(R.id.control_rel_sidelight2);
        this.lin_side = findViewById(R.id.lin_side);

        this.sideSwitch1 = findViewById(R.id.control_switch_sidelight1);
        this.sideSwitch2 = findViewById(R.id.control_switch_sidelight2);
        this.sideSwitch1.setOnChangeListener(mChangeListener);
        this.sideSwitch2.setOnChangeListener(mChangeListener);

        ImageView palette = new ImageView(this);
        // The wheel takes the full screen width and 0.6 of it in height. The palette center image
        // is 0.74 by 0.595 of the width and is added second, so it draws on top. Example: w = 1080
        // gives a 1080 by 648 wheel and a 799 by 642 image.
        int w = DimensUtil.getScreenWidth(this);
        csb = new ColorPickView(this, (int) (w * 1.0f), (int) (w * 0.6f));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (w * 1.0f), (int) (w * 0.6f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        csb.setLayoutParams(params);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams((int) (0.74f * w), (int) (0.595f * w));
        imgParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        palette.setLayoutParams(imgParams);
        palette.setImageResource(R.mipmap.control_palette_center);
        rel_palette.addView(csb);
        rel_palette.addView(palette);
        csb.setOnColorChangedListener(mColorChangedListener);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        txt_name = findViewById(R.id.control_txt_name);
        RadioGroup rg_mode = findViewById(R.id.control_radiogroup);
        switch1 = findViewById(R.id.control_switch_induction);

        txt_name.setText(name);
        // The name is grey only when not connected outside group mode; in group mode it always
        // takes the primary color.
        if (!isConnected && mFlag != FLAG_GROUP) {
            txt_name.setTextColor(Color.GRAY);
        } else {
            txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // Both flags open the rename dialog and send the flash-on frame to every held member.
        txt_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mFlag) {
                    case FLAG_LIGHT:
                        showEditNameDialog();
                        flash(true);
                        break;
                    case FLAG_GROUP:
                        showEditNameDialog();
                        flash(true);
                        break;
                    default:
                        break;
                }

            }
        });

        this.switch1.setOnChangeListener(mChangeListener);
        rg_mode.setOnCheckedChangeListener(mCheckedChangeListener);

        // Popup item clicks go to popupMenuItemClickListener.
        popupWindow = new SelectPicPopupWindow(mContext, popupMenuItemClickListener);

        brightnessSeekBar = findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarListener);
        colourTempSeekBar = findViewById(R.id.color_temp_seekBar);
        colourTempSeekBar.setOnSeekBarChangeListener(mColorTempSeekBarChangeListener);
        txt_connection = findViewById(R.id.control_txt_connection);
        switch (mFlag) {
            case FLAG_LIGHT:
                break;
            case FLAG_GROUP:
                txt_connection.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        // The menu is hidden but keeps its space in the layout.
        View txt_menu = findViewById(R.id.control_txt_menu);
        txt_menu.setVisibility(View.INVISIBLE);

        lin_colour_temp = findViewById(R.id.lin_color_temp);

        RadioGroup colortemp_rg = findViewById(R.id.colortemp_rg);
        colortemp_rg.setOnCheckedChangeListener(mCheckedChangeListener2);

    }

    /**
     * 显示修改name对话框
     */
    private void showEditNameDialog() {
        // Input is limited to 15 characters and passed through MyTextWatcher. On confirm, blank
        // text is rejected with a toast. In group mode the new name goes to GroupDB; if accepted,
        // the label, the entity and a name broadcast are updated. Cancel sends the flash-off frame
        // to each held member.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.control_dialog_edit_name_title);

        final EditText edt = new EditText(this);
        edt.setTextColor(getResources().getColor(R.color.dialog_msg_color));
        // 设置最大输入长度
        edt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(15)});
        // 设置监听（主要是不能输入空格）
        edt.addTextChangedListener(new MyTextWatcher(edt));
        builder.setView(edt);

        builder.setPositiveButton(R.string.dialog_ensure, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String text = edt.getText().toString();
                // Names made only of whitespace count as empty.
                if (text.trim().length() > 0) {
                    Intent intent = new Intent(LightControlActivity.ACTION_NAME_CHANGED);
                    if (mFlag == FLAG_GROUP) {
                        GroupDB groupDB = new GroupDB(getApplicationContext());
                        // When updateGroupName returns false, keepDialog is called with true, a
                        // toast is shown, and no broadcast is sent.
                        boolean canSet = groupDB.updateGroupName(mGroupEntity.getName(), text);
                        groupDB.close();
                        if (!canSet) {
                            keepDialog(dialog, true);
                            Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
                            return;
                        }
                        /** 如果可以设置就： */
                        txt_name.setText(text);
                        mGroupEntity.setName(text);
                        intent.putExtra(LightControlActivity.EXTRA_GROUP_ID,
                                mGroupEntity.getId());

                        keepDialog(dialog, false);
                        /** 停止闪*/
                        flash(false);

                        Log.e(TAG, "###### " + text);
                    }

                    Log.e(TAG, "######");
                    // Outside group mode the broadcast carries only the name, with no group id.
                    intent.putExtra(LightControlActivity.EXTRA_NAME, text);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } else {
                    Utoast.show(mContext, R.string.group_add_group_null);
                    keepDialog(dialog, true);
                }
            }
        }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /** 关闭对话框 */
                keepDialog(dialog, false);
                /** 停止闪*/
                for (BluetoothGatt gatt : mGattArr) {
                    if (gatt != null) {
                        mLeProxy.sendMsg(gatt.getDevice().getAddress(), BleData.DATA_FLASH_OFF, LeProxy.uuid_char1);
                    }
                }
            }
        });
        builder.show();
    }

    /**
     * 闪烁操作
     */
    private void flash(boolean flash) {
        // Picks the on or off frame once and sends it by address through uuid_char1 to every held
        // member.
        byte[] bytes = flash ? BleData.DATA_FLASH_ON : BleData.DATA_FLASH_OFF;
        for (BluetoothGatt gatt : mGattArr) {
            if (gatt != null) {
                mLeProxy.sendMsg(gatt.getDevice().getAddress(), bytes, LeProxy.uuid_char1);
            }
        }
    }

    /**
     * Each switch's work runs on a one-shot Timer thread, so the sends and database writes happen
     * off the main thread. The main switch chooses each member's frame by its type; the side
     * switches send one frame to all.
     */
    private final InductionSwitch.OnChangeListener mChangeListener = new InductionSwitch.OnChangeListener() {
        @Override
        public void onChange(InductionSwitch view, boolean checked) {
            switch (view.getId()) {
                case R.id.control_switch_induction:
                    Timer t = new Timer();
                    t.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            int recognize;
                            LightDB db = new LightDB(getApplicationContext());
                            String address;
                            byte[] switchData;
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    address = gatt.getDevice().getAddress();
                                    // The member's type picks between the Data and BleData on/off
                                    // frames.
                                    recognize = db.getRecognize(address);
                                    switchData = getSwitchData(recognize, checked);
                                    boolean isOk = mLeProxy.sendMsg(gatt.getDevice().getAddress(), switchData, LeProxy.uuid_char1);
                                    Log.d(TAG, "主开关：" + isOk);
                                    // Records the requested state whatever the send returned;
                                    // message 7 then redraws the wheel center on the main thread.
                                    isLightTurnOn = (byte) (checked ? 0x01 : 0x00);
                                    db.updateturnOn(address, isLightTurnOn);
                                }
                            }
                            mHandler.sendEmptyMessage(7);
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight1:
                    Timer t1 = new Timer();
                    t1.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            boolean isOk;
                            String address;
                            byte[] bytes = checked ? BleData.DATA_SIDE_ON1 : BleData.DATA_SIDE_OFF1;
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    isOk = mLeProxy.sendMsg(gatt.getDevice().getAddress(), bytes, LeProxy.uuid_char1);
                                    address = gatt.getDevice().getAddress();
                                    Log.e(TAG, "侧灯1开关：" + isOk);
                                    // Stored as on only if the switch is on and this member's send
                                    // succeeded; the shared field ends with the last member's
                                    // outcome.
                                    isSide01 = (byte) (checked && isOk ? 0x01 : 0x00);
                                    db.updateSideIsOpen1(address, isSide01);
                                }
                            }
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight2:
                    Timer t2 = new Timer();
                    t2.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(getApplicationContext());
                            boolean isOk;
                            String address;
                            byte[] bytes = checked ? BleData.DATA_SIDE_ON2 : BleData.DATA_SIDE_OFF2;
                            for (BluetoothGatt gatt : mGattArr) {
                                if (gatt != null) {
                                    isOk = mLeProxy.sendMsg(gatt.getDevice().getAddress(), bytes, LeProxy.uuid_char1);
                                    address = gatt.getDevice().getAddress();
                                    Log.e(TAG, "侧灯2开关：" + isOk);
                                    // Same rule as side light 1.
                                    isSide02 = (byte) (checked && isOk ? 0x01 : 0x00);
                                    db.updateSideIsOpen2(address, isSide02);
                                }
                            }
                            db.close();
                        }
                    }, 0);
                    break;
                default:
                    break;
            }
        }
    };

    private final ColorPickView.OnColorChangedListener mColorChangedListener = new ColorPickView.OnColorChangedListener() {
        @Override
        public void onColorChange(int color) {
            // 限制发送频率，白光模式不发送
            if (sendAble && mCurrentMode != MODE_WHITE) {
                // The throttle is closed before the send; the one-shot Timer reopens it after
                // SEND_INTERVAL and cancels itself, ending its thread.
                sendAble = false;
                Timer mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                        mTimer.cancel();
                    }
                }, SEND_INTERVAL);
                // Channels are set before getColorData, which builds frames for non-MIGIC types
                // from these fields. Example: color 0xFF80FF00 stores mR 0x80, mG 0xFF as byte -1,
                // and mB 0x00.
                mR = (byte)Color.red(color);
                mG = (byte)Color.green(color);
                mB = (byte)Color.blue(color);
                Log.d(TAG, "onColorChange() - " + String.format("color=#%08x r=0x%02x g=0x%02x b=0x%02x",
                        color, mR, mG, mB));
                LightDB db = new LightDB(mContext);
                String address;
                for (int i = 0; i < mGattArr.length; i++) {
                    // 只有连接上了才进行操作
                    if (mGattArr[i] != null) {
                        address = mGattArr[i].getDevice().getAddress();
                        int recognize = db.getRecognize(address);
                        // Written on the main thread; the stored color and the current on flag are
                        // then saved for each member.
                        mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], getColorData(recognize, color));
                        db.updateColor(address, color);
                        db.updateturnOn(address, isLightTurnOn);
                    } else {
                        Log.e(TAG, "mGattArr[" + i + "] is null");
                    }
                }
                // Message 3 ticks the main switch.
                mHandler.sendEmptyMessage(3);
                db.close();
            }
        }

        @Override
        public void onStartTrackingTouch(int color) {
        }

        @Override
        public void onStopTrackingTouch(int color) {
            // On release, the final color is always sent 75 ms later, outside the throttle, so the
            // last position is sent even if the last drag update was skipped. isLightTurnOn
            // follows each send's result, with the last member deciding, and message 1 ticks the
            // main switch.
            if (mCurrentMode != MODE_WHITE) {
                mR = (byte)Color.red(color);
                mG = (byte)Color.green(color);
                mB = (byte)Color.blue(color);
                Timer mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LightDB db = new LightDB(mContext);
                        boolean check;
                        String address;
                        for (int i = 0; i < mGattArr.length; i++) {
                            // 只有连接上了才进行操作
                            if (mGattArr[i] != null) {
                                address = mGattArr[i].getDevice().getAddress();
                                int recognize = db.getRecognize(address);
                                check = mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], getColorData(recognize, color));
                                isLightTurnOn = (byte) (check ? 0x01 : 0x00);
                                db.updateColor(address, color);
                                db.updateturnOn(address, isLightTurnOn);
                            }

                        }
                        db.close();
                        mHandler.sendEmptyMessage(1);
                        mTimer.cancel();
                    }
                }, SEND_INTERVAL);
            }
        }
    };

    /**
     * 白光模式
     */
    private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {

        // Each preset button fixes a brightness and temperature pair, sets both sliders, and sends
        // one five-byte frame to every held member. Example: radio2 sends bright 7 and temperature
        // 10. Any other id keeps the current mBrightness and colorTemp.
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (group.getId()) {
                case R.id.colortemp_rg:
                    byte bright = mBrightness, colortemp = colorTemp;
                    switch (checkedId) {
                        case R.id.radio0:
                            bright = 15;
                            colortemp = 10;
                            break;
                        case R.id.radio1:
                            bright = 10;
                            colortemp = 10;
                            break;
                        case R.id.radio2:
                            bright = 7;
                            colortemp = 10;
                            break;
                        case R.id.radio3:
                            bright = 2;
                            colortemp = 10;
                            break;
                        case R.id.radio4:
                            bright = 0;
                            colortemp = 20;
                            break;
                    }
                    brightnessSeekBar.setProgress(bright);
                    // The preset is not written to mBrightness or LightDB here. This setProgress
                    // may make the temperature listener send a frame and update colorTemp, because
                    // that listener has no fromTouch check.
                    colourTempSeekBar.setProgress(colortemp);
                    byte[] whiteData = new byte[]{(byte) 0xB8, 0x06, 0x01, bright, colortemp};
                    Log.e(TAG, "圆形按键：" + DataUtil.byteArrayToHex(whiteData));
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] != null) {
                            mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], whiteData);
                        }
                    }
            }
        }
    };
    /**
     * RadioGroup 监听
     */
    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, final int id) {
            switch (id) {
                case R.id.control_radio_default: { // 默认
                    csb.resetColorPoint();
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.VISIBLE);//取色盘显示
                    mCurrentMode = MODE_DEFAULT;
                    csb.setColorEnabled(true);
                    csb.useDefault();
                    lin_colour_temp.setVisibility(View.GONE);
                    LightDB db = new LightDB(mContext);

                    // Outside single-light mode, the color is reloaded from LightDB, with the last
                    // held member's record winning.
                    if (mFlag != FLAG_LIGHT) {
                        int storedColor;
                        for (int i = 0; i < mGattArr.length; i++) {
                            if (mGattArr[i] != null) {
                                storedColor = db.selectColor(mGattArr[i].getDevice().getAddress());
                                mR = (byte)Color.red(storedColor);
                                mG = (byte)Color.green(storedColor);
                                mB = (byte)Color.blue(storedColor);
                            }
                        }
                    }
                    // The masks undo the sign of the stored bytes: mR -1 (0xFF), mG 0x80 and mB 0
                    // rebuild Color.rgb(255, 128, 0).
                    int color = Color.rgb((mR & 0xFF), (mG & 0xFF), (mB & 0xFF));
                    String address;
                    int recognize;
                    for (BluetoothGatt gatt : mGattArr) {
                        if (gatt != null) {
                            address = gatt.getDevice().getAddress();
                            recognize = db.getRecognize(address);
                            mLeProxy.sendMsg(address, getColorData(recognize, color), LeProxy.uuid_char1);
                            switch1.setChecked(true);
                        }
                        // These two lines sit outside the null check, so they run once per slot
                        // and message 7 is posted four times.
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    db.close();
                    break;
                }
                case R.id.control_radio_white: { // 白光
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.GONE);//取色盘不显示
                    mCurrentMode = MODE_WHITE;
                    csb.setColorEnabled(false);
                    // Message 2, handled after this listener, reapplies setViewVisibility, which
                    // also shows the row for groups that have type 2 but no type 5.
                    if (mLightTypeList.contains(5)) {
                        lin_colour_temp.setVisibility(View.VISIBLE);//白光模式显示色温和亮度条
                    }
                    if (mFlag == FLAG_GROUP) {
                        LightDB db = new LightDB(mContext);
                        boolean isOk;
                        String address;
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                address = gatt.getDevice().getAddress();
                                int recognize = db.getRecognize(address);
                                // getWhiteData picks the frame by type; isLightTurnOn follows the
                                // last send's result.
                                isOk = mLeProxy.sendMsg(address, getWhiteData(recognize), LeProxy.uuid_char1);
                                isLightTurnOn = (byte) (isOk ? 0x01 : 0x00);
                            }
                        }
                        mHandler.sendEmptyMessage(3);
                        mHandler.sendEmptyMessage(7);
                        db.close();
                    }
                    break;
                }
                case R.id.control_radio_custom: { // 自定义
                    csb.resetColorPoint();
                    mCurrentMode = MODE_CUSTOM;
                    mHandler.sendEmptyMessage(2);
                    csb.setColorEnabled(true);
                    lin_colour_temp.setVisibility(View.GONE);//自定义模式下隐藏色温
                    if (mFlag == FLAG_GROUP) {
                        String icon = mGroupEntity.getIcon();
                        // An icon path shorter than three characters counts as none, and the
                        // picker popup is shown instead.
                        if (icon != null && icon.length() >= 3) {
                            csb.setTargetImage(icon);
                        } else {
                            popupWindow.showAtLocation((View) findViewById(R.id.control),
                                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                        }
                        // The current color is sent to every held member, and the main switch is
                        // ticked.
                        int color = Color.rgb((mR & 0xFF), (mG & 0xFF), (mB & 0xFF));

                        String address;
                        int recognize;
                        LightDB db = new LightDB(mContext);
                        for (BluetoothGatt gatt : mGattArr) {
                            if (gatt != null) {
                                address = gatt.getDevice().getAddress();
                                recognize = db.getRecognize(address);
                                mLeProxy.sendMsg(address, getColorData(recognize, color), LeProxy.uuid_char1);
                                switch1.setChecked(true);
                            }
                        }
                        db.close();
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Album and camera need all three permissions from checkPermissions; without them a dialog
     * offers the app settings or closes the popup. Any other item only closes the popup.
     */
    private View.OnClickListener popupMenuItemClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_album:
                    if (checkPermissions()) {
                        popupWindow.dismiss();
                        // The pick result arrives in onActivityResult as REQUEST_ALBUM.
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setType("image/*");
                        startActivityForResult(intent, REQUEST_ALBUM);
                    } else {
                        showPermissionTips();
                    }
                    break;
                case R.id.text_camera:
                    if (checkPermissions()) {
                        popupWindow.dismiss();
                        takePhoto();
                    } else {
                        showPermissionTips();
                    }
                    break;
                default:
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    /**
     * 亮度SeekBar
     */
    private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar sb) {

            // The release value is captured now and sent 150 ms later on the main thread, after
            // the drag's throttled sends.
            final int progress = sb.getProgress();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendBrightnessData(progress, true);
                }
            }, 150);

        }

        public void onStartTrackingTouch(SeekBar sb) {
            // A touch start sends at once, without the throttle.
            sendBrightnessData(sb.getProgress(), true);
        }

        public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
            // Only user drags send, throttled by the shared sendAble flag; setProgress calls from
            // code are ignored here.
            if (fromTouch) {
                if (sendAble) {
                    sendAble = false;
                    Timer mTimer = new Timer();
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendAble = true;
                            mTimer.cancel();
                        }
                    }, SEND_INTERVAL);
                    sendBrightnessData(progress, true);
                }
            }
        }
    };

    /**
     * 色温SeekBar
     */
    private final SeekBar.OnSeekBarChangeListener mColorTempSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        public void onStopTrackingTouch(SeekBar sb) {
            // Sends the final temperature with the current brightness to each held member and
            // stores temperature and on flag in LightDB; messages 3 and 7 are posted once per held
            // member.
            colorTemp = (byte) sb.getProgress();
            byte[] bytes = new byte[5];
            bytes[0] = (byte) 0xB8;
            bytes[1] = 0x06;
            bytes[2] = 0x01;
            bytes[3] = mBrightness;
            bytes[4] = colorTemp;

            Log.e(TAG, "onStopTrackingTouch -- recognizeInt = " + recognizeInt + ", mCurrentMode = " + mCurrentMode);

            String address;
            LightDB db = new LightDB(mContext);
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                    address = mGattArr[i].getDevice().getAddress();
                    isLightTurnOn = 0x01;
                    db.updateColorTemp(address, colorTemp);
                    db.updateturnOn(address, isLightTurnOn);
                    mHandler.sendEmptyMessage(3);
                    mHandler.sendEmptyMessage(7);
                }
            }
            db.close();
        }

        public void onStartTrackingTouch(SeekBar sb) {
            // A touch start sends the same frame without saving it.
            colorTemp = (byte) sb.getProgress();
            byte[] bytes = new byte[5];
            bytes[0] = (byte) 0xB8;
            bytes[1] = 0x06;
            bytes[2] = 0x01;
            bytes[3] = mBrightness;
            bytes[4] = colorTemp;
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch) {
            // Unlike the brightness listener this has no fromTouch check, so setProgress calls
            // from viewState or the preset buttons also send when the value changes and the
            // throttle is open.
            if (sendAble) {
                sendAble = false;
                Timer mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                        mTimer.cancel();
                    }
                }, SEND_INTERVAL);
                colorTemp = (byte) progress;
                byte[] bytes = new byte[5];
                bytes[0] = (byte) 0xB8;
                bytes[1] = 0x06;
                bytes[2] = 0x01;
                bytes[3] = mBrightness;
                bytes[4] = colorTemp;
                for (int i = 0; i < mGattArr.length; i++) {
                    if (mGattArr[i] != null) {
                        mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], bytes);
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }
    };

    private void takePhoto() {
        // 判断是否挂载了SD卡
        String SDState = Environment.getExternalStorageState();
        // Runs only while external storage is mounted; otherwise nothing happens. If no app
        // handles the capture intent, the exception is printed and no request is started.
        if (SDState.equals(Environment.MEDIA_MOUNTED)) {
            try {
                if (mDir == null) {
                    mDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Constants.IMAGES_DIR);
                }
                //noinspection ResultOfMethodCallIgnored
                if (!mDir.exists()) mDir.mkdirs();
                // mDir and mPhotoName must be set before the camera starts, because
                // onActivityResult rebuilds the file from them.
                mPhotoName = System.currentTimeMillis() + ".png";
                Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri uri;
                File file = new File(mDir, mPhotoName);
                // From Android N, files are shared through FileProvider with the authority package
                // name plus ".provider", because file URIs may not be handed to other apps there;
                // older versions use a file URI.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
                } else {
                    uri = Uri.fromFile(file);
                }
                it.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
                it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                startActivityForResult(it, REQUEST_CAMERA);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送数据
     *
     * @param progress 进度dot
     */
    private void sendBrightnessData(int progress, boolean isUpdateDb) {
        // In single-light mode nothing is sent and only message 7 is posted. Every caller in this
        // class passes isUpdateDb true.
        LightDB db = new LightDB(mContext);
        if (mFlag != FLAG_LIGHT) {
            for (int i = 0; i < mGattArr.length; i++) {
                if (mGattArr[i] != null) {
                    String address = mGattArr[i].getDevice().getAddress();
                    // The member's stored color is reloaded first, so frames that carry color keep
                    // that member's own color rather than the last member's.
                    int selectColor = db.selectColor(address);
                    mR = (byte)Color.red(selectColor);
                    mG = (byte)Color.green(selectColor);
                    mB = (byte)Color.blue(selectColor);
                    int recognize = db.getRecognize(address);
                    Log.i(TAG, "sendBrightnessData() - 灯泡类型[" + recognize + "] mCurrentMode[" + mCurrentMode + "]");
                    byte[] dataBright = getBrightnessData(recognize, progress);
                    mLeProxy.sendMsg(mGattArr[i], mCharacteristics[i], dataBright);
                    if (isUpdateDb) {
                        // 控制当前的状态是开灯
                        isLightTurnOn = 0x01;
                        db.updateturnOn(address, isLightTurnOn);
                        // mBrightness already holds progress here, set by getBrightnessData before
                        // the send.
                        db.updateBright(address, mBrightness);
                        mHandler.sendEmptyMessage(3);
                    }
                }
            }
        }
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    /**
     * Runs on the main thread. Codes 1 and 3 both tick the main switch, 2 reapplies visibility, 6
     * sends the alarm-off frame to each held member, 4 shows the alarm dialog, and 7 colors the
     * wheel center.
     */
    private class MyHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // 主开关打开
                    switch1.setChecked(true);
                    break;
                case 2: // 显示
                    controlLlHead.setVisibility(View.VISIBLE);
                    setViewVisibility();
                    break;
                case 3:// 主开关打开
                    switch1.setChecked(true);
                    break;
                case 6:// 停止同步报警
                    for (BluetoothGatt gatt : mGattArr) {
                        if (gatt != null) {
                            mLeProxy.sendMsg(gatt.getDevice().getAddress(), BleData.DATA_ALARM_OFF, LeProxy.uuid_char1);
                        }
                    }
                    break;
                case 4:
                    // builderIsShow is false while the dialog is open, so repeated message 4 shows
                    // it once; both dialog buttons set it back to true.
                    if (builderIsShow) {
                        builderIsShow = false;
                        isStopAlarmDialog();
                    }
                    break;
                case 7:// 主开关：根据取色点颜色设置按钮颜色
                    LightDB db = new LightDB(mContext);
                    // Starts as 0xFFFFFF and takes the stored color of the last held member; the
                    // center is grey whenever isLightTurnOn is not 1.
                    int selectColor = 0xFFFFFF;
                    for (int i = 0; i < mGattArr.length; i++) {
                        if (mGattArr[i] != null) {
                            selectColor = db.selectColor(mGattArr[i].getDevice().getAddress());
                        }
                    }
                    csb.setCenterColor(isLightTurnOn == 1 ? selectColor : Color.GRAY);
                    db.close();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Not cancelable, so one of its two buttons must close it; only the positive one posts message
     * 6.
     */
    private void isStopAlarmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(this);
        title.setText(R.string.tip);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.alarm_tips));

        builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                builderIsShow = true;
                keepDialog(dialog, false);
            }
        });

        builder.setPositiveButton(getString(R.string.alarm_y),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        builderIsShow = true;
                        mHandler.sendEmptyMessage(6);
                        keepDialog(dialog, false);
                    }
                });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * TYPE_MIGIC members get Data.mkColor from the color argument. Every other type gets a
     * seven-byte frame built from mR, mG, mB and mBrightness, so callers set those fields first.
     */
    private byte[] getColorData(int recognize, int color) {
        byte[] bytes;
        if (recognize == LightEntity.TYPE_MIGIC) {
            bytes = Data.mkColor(color);
        } else {
            bytes = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, mBrightness, 0x08};
        }
        return bytes;
    }

    /**
     * Sets mBrightness to the new progress, then picks a frame by type and mode. Types 1 and 2
     * always use the five-byte form, with temperature 0 or colorTemp; types 3 to 6 depend on white
     * mode; type 7 scales the progress; any other type returns null.
     */
    private byte[] getBrightnessData(int recognize, int progress) {
        byte[] bytes = null;
        byte byteProgress = (byte) progress;
        mBrightness = byteProgress;
        switch (recognize) {
            case 1:
                bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, byteProgress, 0x00};
                break;
            case 2:
                bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, byteProgress, colorTemp};
                break;
            case 3:
                if (mCurrentMode == MODE_WHITE) {
                    bytes = new byte[]{(byte) 0xB8, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, byteProgress, 0x08};
                } else {
                    bytes = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, byteProgress, 0x08};
                }
                break;
            case 4:
            case 6:
                if (mCurrentMode == MODE_WHITE) {
                    bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, byteProgress, 0x00};
                } else {
                    bytes = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, byteProgress, 0x08};
                }
                break;
            case 5:
                if (mCurrentMode == MODE_WHITE) {
                    bytes = new byte[]{(byte) 0xB8, 0x06, 0x01, byteProgress, colorTemp};
                } else {
                    bytes = new byte[]{(byte) 0xB8, 0x01, mR, mG, mB, byteProgress, 0x08};
                }
                break;
            case 7:
                // 根据本地的亮度条进度 转化到对应的亮度范围
                bytes = Data.mkBrightness((int) (progress / 2.2857144f));
                break;
        }
        return bytes;
    }

    /**
     * TYPE_MIGIC uses Data's on/off frames; every other type uses BleData's.
     */
    private byte[] getSwitchData(int recognize, boolean checked) {
        byte[] bytes;
        if (recognize == LightEntity.TYPE_MIGIC) {
            bytes = checked ? Data.TURN_ON : Data.TURN_OFF;
        } else {
            bytes = checked ? BleData.DATA_TURN_ON : BleData.DATA_TURN_OFF;
        }
        return bytes;
    }

    /**
     * Types 4 to 6 send the current brightness and temperature, type 3 sends full channels with
     * mBrightness, and type 7 uses Data.mkColor of white; any other type returns null.
     */
    private byte[] getWhiteData(int recognize) {
        byte[] whiteData = null;
        switch (recognize) {
            case 5:
            case 4:
            case 6:
                // 白光模式的控制 加上亮度和色温
                whiteData = new byte[]{(byte) 0xB8, 0x06, 0x01, mBrightness, colorTemp};
                break;
            case 3:
                whiteData = new byte[]{(byte) 0xB8, 0x01, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, mBrightness, 0x08};
                break;
            case 7:
                whiteData = Data.mkColor(Color.WHITE);
                break;
        }
        return whiteData;
    }

    private boolean checkPermissions() {
        // Runtime permissions start at Android M, so older versions pass. The &= makes any single
        // denial return false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        String[] permissions = new String[]{
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA};
        boolean isGranted = true;
        for (String permission : permissions) {
            isGranted &= (PermissionChecker.checkSelfPermission(this, permission)
                    == PermissionChecker.PERMISSION_GRANTED);
        }
        return isGranted;
    }

    private void showPermissionTips() {
        // The positive action opens this app's details screen; the negative closes the picture
        // popup.
        showAlertDialog(R.string.pick_picture_tips, R.string.to_grant_permission,
                (dialog, which) -> goAppDetailsActivity(), (dialog, which) -> popupWindow.dismiss());
    }

    /**
     * The three actions gattReceiver handles.
     */
    private static IntentFilter makeFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        return filter;
    }
}
