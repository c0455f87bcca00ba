/*
 * Controls one Bluetooth LE light or a group of lights, chosen by an intent flag, and keeps their
 * state in the local database. onCreate loads the light or group row and fills mAddressList with
 * the MAC addresses that every control then writes to. Each control builds a packet through
 * DataHelper or BleData, sends it with LeProxy to each address, and usually mirrors the new state
 * into LightDB. Replies and connection changes come back through a local broadcast receiver, which
 * updates fields, database rows and widgets. Code running on Timer threads posts numbered messages
 * to mHandler so that widget work happens on the main thread.
 */
package com.telvitor.ble_light.ui;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.dialog.InputDialog;
import com.telvitor.ble_light.entity.GroupEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.DimensUtil;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.utils.Utoast;
import com.telvitor.ble_light.view.ColorPickView;
import com.telvitor.ble_light.view.CtrlMenuPopupWindow;
import com.telvitor.ble_light.view.InductionSwitch;
import com.telvitor.ble_light.view.PwInputDialog;
import com.telvitor.ble_light.view.SelectPicPopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 控制界面, 用户对灯泡进行操作的界面.
 */
public class LightControlActivity extends BaseActivity {
    private static final String TAG = "LightControlActivity";

    /**
     * Intent extra key whose int value is FLAG_LIGHT or FLAG_GROUP; onCreate falls back to
     * FLAG_LIGHT when the extra is absent.
     */
    public static final String FLAG_KEY = "light_or_group";
    public static final int FLAG_LIGHT = 6;
    public static final int FLAG_GROUP = 7;

    /** 密码校验通过广播 */
    public static final String ACTION_CORRECT_PW = "com.telvitor.ble_light.ui."
            + "LightControlActivity.ACTION_CORRECT_PW";
    /** 设备名称修改广播 EXTRA_NAME-名称 EXTRA_DEVICE_MAC/EXTRA_GROUP_ID-设备MAC/群组ID */
    public static final String ACTION_NAME_CHANGED = "com.telvitor.ble_light.ui."
            + "LightControlActivity.ACTION_NAME_CHANGED";
    /** 设备图标地址修改广播 EXTRA_ICON-图标路径 EXTRA_DEVICE_MAC/EXTRA_GROUP_ID-设备MAC/群组ID */
    public static final String ACTION_ICON_CHANGED = "com.telvitor.ble_light.ui."
            + "LightControlActivity.ACTION_ICON_CHANGED";
    /** 设备名称修改广播Extra */
    public static final String EXTRA_NAME = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_NAME";
    /** 设备图标地址修改广播Extra */
    public static final String EXTRA_ICON = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_ICON";
    /** 群组ID广播Extra */
    public static final String EXTRA_GROUP_ID = "com.telvitor.ble_light.ui.LightControlActivity.EXTRA_GROUP_ID";

    /** 从相册中选择 */
    public static final int REQUEST_ALBUM = 0;
    /** 拍照 */
    public static final int REQUEST_CAMERA = 1;
    /** 选择/拍摄结束并且截图结束 */
    public static final int REQUEST_FINISH = 2;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and matched again in
     * onRequestPermissionsResult to resume the album or camera action.
     */
    private static final int REQ_RW_EXTERNAL_STORAGE = 23;
    private static final int REQ_CAMERA = 24;
    /** 连接超时 */
    private static final int CONNECT_DELAY = 8 * 1000;
    /**
     * Values of mCurrentMode. The mode decides which packet builder sendBrightnessData uses,
     * whether the colour wheel reacts, and which panels setViewVisibility shows.
     */
    private static final int MODE_DEFAULT = 3;
    private static final int MODE_CUSTOM = 4;
    private static final int MODE_WHITE = 5;

    /** 界面控制按钮发包间隔，单位毫秒 */
    public static final int SEND_INTERVAL = 75;
    /** 当前模式 */
    private int mCurrentMode = MODE_DEFAULT;
    /**
     * Built once in showConnectingDialog and reused afterwards; null until the first connect
     * attempt from the menu.
     */
    private Dialog connectingDialog;
    private InductionSwitch switch1;
    private InductionSwitch sideSwitch1;
    private InductionSwitch sideSwitch2;
    private TextView txt_name;
    private TextView txt_connection;
    /**
     * Colour wheel created in code by initView and added to rel_palette; it is not inflated from
     * the layout.
     */
    private ColorPickView csb;
    /**
     * Created by initMenu at the end of initView, so any updateMenus call must come after initView
     * has run.
     */
    private CtrlMenuPopupWindow pop_menu;
    private TextView txt_menu;
    private RadioGroup radioGroup;
    private SelectPicPopupWindow popupWindow;

    private LinearLayout lin_sideLight1;
    private LinearLayout lin_sideLight2;
    private LinearLayout lin_side;
    private LinearLayout controlLlHead;
    private LinearLayout lin_colour_temp;
    private RelativeLayout rel_palette;
    /** 密码输入对话框 */
    private PwInputDialog mPwInputDialog;
    /**
     * isConnected follows GATT connect and disconnect events, while isRealConnect turns true only
     * after the device password matched or ACTION_CORRECT_PW arrived. The password dialog's
     * countdown disconnects only while isRealConnect is still false.
     */
    private boolean isConnected;
    private boolean isRealConnect;
    /**
     * Induction state of a single light, read from LightDB or from byte 10 of a 14-byte state
     * packet; it decides which entries pop_menu offers.
     */
    private boolean isInductionOn;
    private String name;
    private SeekBar brightnessSeekBar;
    private SeekBar colourTempSeekBar;
    /**
     * Every MAC that control packets go to: exactly one entry for a light, the group's children
     * for a group. It is filled only in initLightData or initGroupData.
     */
    private List<String> mAddressList = new ArrayList<String>();
    /** 界面控制按钮发包间隔 */
    private boolean sendAble = true;
    /** 拍照 */
    private String mPhotoName;
    /** 拍照 */
    private File mDir;

    /**
     * Last colour used for packets. Several handlers reload it from LightDB; for a group it ends
     * up holding the colour of the last address read.
     */
    private int mColor = Color.YELLOW;
    /**
     * Brightness as a byte; seek bar progress is cast into it, and the initial value 15 is
     * replaced by viewState on resume.
     */
    private byte mBrightness = 15;
    private byte mColorTemp;
    /**
     * 0x01 means on, 0x00 off. It mirrors the turnOn column and makes message 7 paint the wheel
     * centre grey when off.
     */
    private byte isLightTurnOn = 0x00;
    private byte isSide01 = 0x00;
    private byte isSide02 = 0x00;
    private boolean isAlarm;
    /**
     * Cleared when the user cancels the password dialog, so that connRunnable shows no failure
     * toast for that attempt; connRunnable sets it back to true.
     */
    private boolean isNeedToast = true;
    /**
     * Bulb type. Values 1 to 6 select the packet builder in sendBrightnessData and the panels in
     * setViewVisibility; for a group it is the largest type among the children.
     */
    private int recognizeInt = 1;
    /**
     * Number of side lights: 1 shows the first side row, 2 shows both rows, any other value hides
     * them.
     */
    private int sideCount = 0;
    private int mFlag;
    private LightControlActivity mContext;
    private LightEntity mLightEntity;
    private GroupEntity mGroupEntity;
    private LeProxy mLeProxy;
    /**
     * Lets only one stop-alarm dialog exist at a time: cleared when the dialog opens, set again by
     * either of its buttons.
     */
    private boolean builderIsShow = true;

    /**
     * Created on the main thread during field initialisation, so it handles messages on the main
     * looper. Timer tasks use it to reach widgets. Codes: 1 and 3 check the main switch, 2
     * refreshes panels and menu, 4 asks about an alarm, 6 sends alarm-off, 7 redraws the wheel
     * centre.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 1:
                switch1.setChecked(true);
                break;
            case 2:
                // setViewVisibility hides the head first and shows it again only for types 3 to 6,
                // so this line alone does not keep it visible.
                controlLlHead.setVisibility(View.VISIBLE);
                setViewVisibility();
                if (mFlag == FLAG_LIGHT)
                {
                    pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                } else if (mFlag == FLAG_GROUP)
                {
                    pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
                }
                break;
            case 3:
                switch1.setChecked(true);
                break;
            case 4:
                // 设备处于报警状态, 询问是否停止报警
                if (builderIsShow)
                {
                    builderIsShow = false;
                    isStopAlarmDialog();
                }
                break;
            case 6:
                // Reached from the positive button of the stop-alarm dialog; alarm-off goes to
                // every address on uuid_char1.
                for (String mac : mAddressList)
                {
                    mLeProxy.sendMsg(mac, BleData.DATA_ALARM_OFF, LeProxy.uuid_char1);
                }
                break;
            case 7:
                // The wheel centre shows the stored colour while the lights are on and grey while
                // off. In a group the loop keeps the colour of the last address, and an empty list
                // keeps the starting value.
                LightDB db = new LightDB(mContext);
                if (mFlag == FLAG_LIGHT)
                {
                    csb.setCenterColor(isLightTurnOn == 0x01 ? db.selectColor(mLightEntity.mac) : Color.GRAY);
                } else
                {
                    int color = 0xFFFFFF;
                    for (int i = 0; i < mAddressList.size(); i++)
                    {
                        color = db.selectColor(mAddressList.get(i));
                    }
                    csb.setCenterColor(isLightTurnOn == 0x01 ? color : Color.GRAY);
                }
                db.close();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Resets the head, colour-temperature and palette panels to GONE, then shows them by type: 2
     * shows only colour temperature; 3, 4 and 6 show head and palette; 5 shows head and palette,
     * plus colour temperature in white mode. White mode then hides the palette again. For example,
     * type 5 in MODE_WHITE ends with head and colour temperature visible and the palette hidden.
     */
    private void setViewVisibility()
    {
        controlLlHead.setVisibility(View.GONE);
        lin_colour_temp.setVisibility(View.GONE);
        rel_palette.setVisibility(View.GONE);
        switch (recognizeInt)
        {
        case 2:
            lin_colour_temp.setVisibility(View.VISIBLE);
            break;
        case 3:
        case 4:
            controlLlHead.setVisibility(View.VISIBLE);
            rel_palette.setVisibility(View.VISIBLE);
            lin_colour_temp.setVisibility(View.GONE);
            break;
        case 5:
            if (mCurrentMode == MODE_WHITE)
            {
                lin_colour_temp.setVisibility(View.VISIBLE);
            }
            controlLlHead.setVisibility(View.VISIBLE);
            rel_palette.setVisibility(View.VISIBLE);
            break;
        case 6:
            controlLlHead.setVisibility(View.VISIBLE);
            rel_palette.setVisibility(View.VISIBLE);
            lin_colour_temp.setVisibility(View.GONE);
            break;
        default:
            break;
        }
        if (mCurrentMode == MODE_WHITE)
        {
            rel_palette.setVisibility(View.GONE);
        }
        switch (sideCount)
        {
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

    /** 从数据库中更新页面最新数据 */
    private void viewState()
    {
        // Reads the row for each address in turn, so in a group every field ends with the last
        // address's values. The widgets are then set from those fields, and message 7 repaints the
        // wheel centre. onResume calls this so changes saved elsewhere appear.
        LightDB db = new LightDB(LightControlActivity.this);
        for (int i = 0; i < mAddressList.size(); i++)
        {
            String mac = mAddressList.get(i);
            LightEntity entity = db.selectLight(mac);
            mColor = entity.getColor();
            isLightTurnOn = (byte) entity.getTurnOn();
            isSide01 = (byte) entity.getSideisopen1();
            isSide02 = (byte) entity.getSideisopen2();
            mBrightness = (byte) entity.getBright();
            mColorTemp = (byte) db.selectColorTemp(mac);
        }
        if (mFlag == FLAG_LIGHT)
        {
            // Only a single light has its own induction row; groups always get updateMenus2 with
            // induction off.
            isInductionOn = db.selectInduction(mLightEntity.mac);
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        } else
        {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
        }
        switch1.setChecked(isLightTurnOn == 0x01);
        sideSwitch1.setChecked(isSide01 == 0x01);
        sideSwitch2.setChecked(isSide02 == 0x01);
        brightnessSeekBar.setProgress(mBrightness);
        if (mCurrentMode == MODE_WHITE)
        {
            // The colour-temperature bar is only meaningful for types 2 and 5 in white mode, the
            // same rule used by setCurrentState.
            if (recognizeInt == 2 || recognizeInt == 5)
            {
                colourTempSeekBar.setProgress(mColorTemp);
            }
        }
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    private void initLightData()
    {
        // Copies type, side-light count, name and connection state from the entity, then asks the
        // device for its state with DATA_READ_STATE on uuid_char3. The reply arrives as GATT data
        // and ends in setCurrentState. Any exception is printed and the screen keeps the field
        // defaults.
        try
        {
            recognizeInt = mLightEntity.type;
            sideCount = mLightEntity.getSideLight();
            Log.i(TAG, "initLightData() - 灯泡类型[" + recognizeInt + "] 侧灯个数[" + sideCount + "]");
            name = mLightEntity.getName();
            isConnected = mLightEntity.isConnected();
            mAddressList.add(mLightEntity.getMac());
            mLeProxy.sendMsg(mLightEntity.getMac(), BleData.DATA_READ_STATE, LeProxy.uuid_char3);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initGroupData()
    {
        // Takes the largest type and the largest side-light count over all children, so the screen
        // shows the widest set of controls. For example, children of type 2 and 5 give
        // recognizeInt 5, starting from the field defaults 1 and 0. No state request is sent for a
        // group.
        try
        {
            name = mGroupEntity.getName();
            List<String> children = mGroupEntity.getChildren();
            LightDB db = new LightDB(this);
            for (String mac : children)
            {
                if (children.contains(mac))
                {
                    if (recognizeInt < db.getRecognize(mac))
                    {
                        recognizeInt = db.getRecognize(mac);
                    }
                    if (sideCount < db.getSideCount(mac))
                    {
                        sideCount = db.getSideCount(mac);
                    }
                }
            }
            db.close();
            mAddressList.addAll(children);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters: the window feature is requested before setContentView, the entity is
        // loaded and mAddressList filled before the views, and the receiver is registered before
        // initView.
        super.onCreate(savedInstanceState);
        // A screen made again while the camera app ran gets back the photo's folder and name.
        if (savedInstanceState != null)
        {
            mDir = (File) savedInstanceState.getSerializable("photo_dir");
            mPhotoName = savedInstanceState.getString("photo_name");
        }
        // Android accepts requestWindowFeature only before content is set, so this line must stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_light_control);
        mContext = LightControlActivity.this;
        mLeProxy = LeProxy.getInstance();
        mFlag = getIntent().getIntExtra(FLAG_KEY, FLAG_LIGHT);
        if (mFlag == FLAG_LIGHT)
        {
            LightEntity entity = getIntent().getParcelableExtra(LightEntity.KEY_PARCELABLE);
            LightDB db = new LightDB(getApplicationContext());
            // The database row replaces the parcel, but the connected flag is taken from the
            // parcel because the caller knows the live connection.
            mLightEntity = db.selectLight(entity.getMac());
            isConnected = entity.isConnected();
            mLightEntity.setConnected(isConnected ? 1 : 0);
            db.close();
            initLightData();
        } else if (mFlag == FLAG_GROUP)
        {
            GroupEntity entity = getIntent().getParcelableExtra("com.telvitor.ble_light.entity.GroupEntity");
            GroupDB db = new GroupDB(getApplicationContext());
            // The group row is found by name, and its children list is then replaced with the one
            // carried in the intent.
            mGroupEntity = db.selectGroupByName(entity.getName());
            mGroupEntity.setChildren(entity.getChildren());
            db.close();
            initGroupData();
        }
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        // Registered for the whole life of the activity and unregistered in onDestroy; makeFilter
        // lists the actions it handles.
        lbm.registerReceiver(gattReceiver, makeFilter());
        initView();
        if (mFlag == FLAG_LIGHT)
        {
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        } else if (mFlag == FLAG_GROUP)
        {
            pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
        }
    }

    protected void onResume()
    {
        // Visibility is recomputed before viewState reloads the stored values into the widgets.
        super.onResume();
        setViewVisibility();
        viewState();
    }

    protected void onDestroy()
    {
        // Pairs with the registration in onCreate so the receiver stops touching this activity's
        // views once it is gone.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The keys "photo_dir" and "photo_name" must match those read in onCreate, or the camera
        // result cannot rebuild the photo path.
        super.onSaveInstanceState(outState);
        outState.putSerializable("photo_dir", mDir);
        outState.putString("photo_name", mPhotoName);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back closes an open menu first instead of leaving the screen.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && pop_menu.isShowing())
        {
            pop_menu.dismiss();
            return true;
        } else
        {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Image flow: album or camera result goes to CropImageActivity with a "path" extra, and
        // its REQUEST_FINISH result carries the cropped path. Results other than RESULT_OK are
        // ignored.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
            case REQUEST_ALBUM: {
                // 从相册里选择图片, 返回可能是无效返回, 那么要重新选择
                if (data == null)
                {
                    break;
                }
                Uri uri = data.getData();
                String path = "";
                // A URI with an authority is a content URI, so the file path is read from the DATA
                // column. Without one, the URI path is used directly. A null cursor or missing
                // column returns at once and no crop starts.
                if (!TextUtils.isEmpty(uri.getAuthority()))
                {
                    Cursor cursor = getContentResolver().query(uri,
                            new String[] { MediaStore.Images.Media.DATA },
                            null, null, null);
                    if (cursor == null)
                    {
                        return;
                    } else
                    {
                        cursor.moveToFirst();
                        int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        if (columnIndex < 0)
                        {
                            cursor.close();
                            return;
                        }
                        path = cursor.getString(columnIndex);
                        cursor.close();
                    }
                    Log.i(TAG, "path=" + path);
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.putExtra("path", path);
                    startActivityForResult(intent, REQUEST_FINISH);
                } else
                {
                    Log.i(TAG, "path=" + uri.getPath());
                    Intent intent = new Intent(this, CropImageActivity.class);
                    intent.putExtra("path", uri.getPath());
                    startActivityForResult(intent, REQUEST_FINISH);
                }
            }
            break;
            case REQUEST_CAMERA: {
                // The photo path is rebuilt from mDir and mPhotoName, which takePhoto sets before
                // starting the camera and onCreate restores if the screen was made again.
                File file = new File(mDir, mPhotoName);
                Log.e(TAG, "拍摄的照片路径 " + file.getAbsolutePath());
                Intent intent = new Intent(this, CropImageActivity.class);
                intent.putExtra("path", file.getAbsolutePath());
                startActivityForResult(intent, REQUEST_FINISH);
            }
            break;
            case REQUEST_FINISH: {
                if (data == null)
                {
                    break;
                }
                String path = data.getStringExtra("path");
                // The cropped image becomes the wheel's picture, is saved as the icon, and is
                // announced so other screens can refresh it.
                csb.setTargetImage(path);
                // Receivers tell the target apart by EXTRA_DEVICE_MAC for a light or
                // EXTRA_GROUP_ID for a group; both cases add EXTRA_ICON below.
                Intent intent = new Intent(ACTION_ICON_CHANGED);
                switch (mFlag)
                {
                case FLAG_LIGHT:
                    mLightEntity.setIcon(path);
                    LightDB ldb = new LightDB(getApplicationContext());
                    ldb.updateIcon(mLightEntity.getMac(), path);
                    ldb.close();
                    // 图标路径修改广播
                    intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, mLightEntity.getMac());
                    break;
                case FLAG_GROUP:
                    mGroupEntity.setIcon(path);
                    GroupDB gdb = new GroupDB(getApplicationContext());
                    gdb.updateIcon(mGroupEntity.getName(), path);
                    gdb.close();
                    // 图标路径修改广播
                    intent.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                    break;
                }
                intent.putExtra(EXTRA_ICON, path);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            break;
            default:
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initView()
    {
        controlLlHead = (LinearLayout) findViewById(R.id.control_ll_head);
        rel_palette = (RelativeLayout) findViewById(R.id.control_relativeLayout_palette);
        lin_sideLight1 = (LinearLayout) findViewById(R.id.control_rel_sidelight1);
        lin_sideLight2 = (LinearLayout) findViewById(R.id.control_rel_sidelight2);
        lin_side = (LinearLayout) findViewById(R.id.lin_side);
        sideSwitch1 = (InductionSwitch) findViewById(R.id.control_switch_sidelight1);
        sideSwitch2 = (InductionSwitch) findViewById(R.id.control_switch_sidelight2);
        sideSwitch1.setOnChangeListener(mChangeListener);
        sideSwitch2.setOnChangeListener(mChangeListener);

        // The wheel is sized from the screen width and an overlay image is centred on it. Int
        // casts truncate: on a 1080-pixel-wide screen the wheel is 1080 by 648 and the overlay 799
        // by 642.
        ImageView imgTop = new ImageView(this);
        int width = DimensUtil.getScreenWidth(this);
        csb = new ColorPickView(this, (int) (width * 1f), (int) (width * 0.6f));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int) (width * 1f), (int) (width * 0.60f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        csb.setLayoutParams(params);

        params = new RelativeLayout.LayoutParams(
                (int) (width * 0.74f), (int) (width * 0.595f));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        imgTop.setLayoutParams(params);
        imgTop.setImageResource(R.mipmap.control_palette_center);

        rel_palette.addView(csb);
        rel_palette.addView(imgTop);
        csb.setOnColorChangedListener(mColorChangedListener);
        // 返回
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 名字
        txt_name = (TextView) findViewById(R.id.control_txt_name);
        radioGroup = (RadioGroup) findViewById(R.id.control_radiogroup);
        switch1 = (InductionSwitch) findViewById(R.id.control_switch_induction);
        txt_name.setText(name);
        // Only a disconnected single light gets a grey name; a group's name always uses the
        // primary colour.
        if (!isConnected && (mFlag != FLAG_GROUP))
        {
            txt_name.setTextColor(Color.GRAY);
        } else
        {
            txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
        // Tapping the name opens the rename dialog and makes every address flash so the user can
        // see which lights are meant. A successful rename or a cancel sends flash-off.
        txt_name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (mFlag)
                {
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
        // 感应
        switch1.setOnChangeListener(mChangeListener);
        radioGroup.setOnCheckedChangeListener(mCheckedChangeListener);
        // 选择图片
        popupWindow = new SelectPicPopupWindow(mContext, popupMenuItemClickListener);
        brightnessSeekBar = (SeekBar) findViewById(R.id.brightness_seekBar);
        brightnessSeekBar.setOnSeekBarChangeListener(mBrightnessSeekBarlListener);
        colourTempSeekBar = (SeekBar) findViewById(R.id.color_temp_seekBar);
        colourTempSeekBar
                .setOnSeekBarChangeListener(mColorTempSeekBarChangeListener);
        // 连接状态
        txt_connection = (TextView) findViewById(R.id.control_txt_connection);
        // The colour temperature is read here for a single light only; groups have no connection
        // line, so it is hidden.
        if (mFlag == FLAG_LIGHT)
        {
            LightDB db = new LightDB(this);
            mColorTemp = (byte) db.selectColorTemp(mLightEntity.getMac());
            db.close();
            if (mCurrentMode == MODE_WHITE)
            {
                if (recognizeInt == 2 || recognizeInt == 5)
                {
                    colourTempSeekBar.setProgress(mColorTemp);
                }
            }
            if (isConnected)
            {
                txt_connection.setText(R.string.control_connected);
            } else
            {
                txt_connection.setText(R.string.control_disconnected);
            }
        } else if (mFlag == FLAG_GROUP)
        {
            txt_connection.setVisibility(View.GONE);
        }
        // 编辑菜单
        txt_menu = (TextView) findViewById(R.id.control_txt_menu);
        txt_menu.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (pop_menu.isShowing())
                {
                    pop_menu.dismiss();
                } else
                {
                    pop_menu.showAsDropDown(txt_menu);
                }
            }
        });
        // pop_menu is created here before any menu click can use it. lin_colour_temp is assigned
        // last; setViewVisibility first needs it in onResume, after onCreate has finished.
        initMenu();
        lin_colour_temp = (LinearLayout) findViewById(R.id.lin_color_temp);
        RadioGroup colourTemp_rg = (RadioGroup) findViewById(R.id.colortemp_rg);
        colourTemp_rg.setOnCheckedChangeListener(mCheckedChangeListener2);
    }

    private void initMenu()
    {
        pop_menu = new CtrlMenuPopupWindow(this, mMenuClickListener);
    }

    private void showEditNameDialog()
    {
        // The dialog stays open when updateName returns false, so the user can correct an empty
        // name or a group name already taken.
        new InputDialog(this)
                .setCustomTitle(R.string.control_dialog_edit_name_title)
                .setListener(new InputDialog.Listener() {
                    @Override
                    public void ok(InputDialog dialog, String name) {
                        if (updateName(name))
                        {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void cancel(InputDialog dialog) {
                        flash(false);
                    }
                }).show();
    }

    private boolean updateName(String name)
    {
        // A name that is null or only spaces is refused: "  " trims to length 0, a toast is shown
        // and false returned.
        if (name == null || name.trim().length() <= 0)
        {
            Utoast.show(mContext, R.string.group_add_group_null);
            return false;
        } else
        {
            boolean result = false;
            Intent intent = new Intent(ACTION_NAME_CHANGED);
            // A light's name is always written; a group rename depends on GroupDB's result, and a
            // false result shows the already-exists toast while flashing continues.
            switch (mFlag)
            {
            case FLAG_LIGHT:
                txt_name.setText(name);
                LightDB ldb = new LightDB(getApplicationContext());
                ldb.updateName(mLightEntity.getMac(), name);
                ldb.close();
                mLightEntity.setName(name);
                intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, mLightEntity.getMac());
                flash(false);
                result = true;
                break;
            case FLAG_GROUP:
                GroupDB gdb = new GroupDB(getApplicationContext());
                result = gdb.updateGroupName(mGroupEntity.getName(), name);
                gdb.close();
                if (result)
                {
                    txt_name.setText(name);
                    mGroupEntity.setName(name);
                    intent.putExtra(EXTRA_GROUP_ID, mGroupEntity.getId());
                    flash(false);
                } else
                {
                    Utoast.show(mContext, R.string.control_toast_groupname_already_exist);
                }
                break;
            }
            // The broadcast carries the new name plus the MAC or group id set in the matching
            // case, and is sent only on success.
            if (result)
            {
                // 昵称修改广播
                intent.putExtra(EXTRA_NAME, name);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            return result;
        }
    }

    private void flash(boolean flash)
    {
        // One packet is chosen, then sent to every address on uuid_char1.
        byte[] data = flash ? BleData.DATA_FLASH_ON : BleData.DATA_FLASH_OFF;
        for (String mac : mAddressList)
        {
            mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
        }
    }

    // *************************************************************************
    // ***********************************Handler Data**************************
    // *************************************************************************

    private void handleData(final String mac, byte[] data)
    {
        // Packets shorter than 3 bytes are dropped. Byte 1 holds the command: 2 is a password
        // reply, CMD3_CURRENT_STATE a state report, CMD3_ALARM_STATE an alarm that opens the
        // dialog through message 4. Only single-light screens get here.
        if (data == null || data.length < 3)
        {
            return;
        }
        switch (data[1])
        {
        case 2:
            handlePw(mac, data);
            break;
        case BleData.CMD3_CURRENT_STATE:
            Log.e(TAG, "Alarm Stop");
            setCurrentState(mac, data);
            break;
        case BleData.CMD3_ALARM_STATE:
            mHandler.sendEmptyMessage(4);
            break;
        }
    }

    private void setCurrentState(String mac, byte[] data)
    {
        // Layout as the code reads it: byte 3 power, bytes 4 to 6 red, green and blue when byte 7
        // is 0, byte 8 brightness. A 14-byte packet adds colour temperature, induction, alarm and
        // the two side lights in bytes 9 to 13. Fewer than 9 bytes are rejected.
        LightDB db = new LightDB(LightControlActivity.this.getApplicationContext());
        // 处理返回的当前状态
        int color = Color.WHITE;
        if (data.length < 9)
        {
            Log.e(TAG, "数据长度有误");
            db.close();
            return;
        }
        if (data[7] == 0x00)
        {
            // RGB
            int[] rgb = { 0, 0, 0 };
            for (int i = 0; i < rgb.length; i++)
            {
                // Java bytes are signed, so values above 127 come in negative: 0xC8 reads as -56
                // and becomes -56 + 256 = 200.
                if (data[4 + i] < 0)
                {
                    rgb[i] = data[4 + i] + 0x100;
                } else
                {
                    rgb[i] = data[4 + i];
                }
            }
            color = Color.rgb(rgb[0], rgb[1], rgb[2]);
        }
        db.updateturnOn(mac, data[3]);
        // The colour is stored only while the light reports on, so an off report keeps the last
        // colour. When byte 7 is not 0, Color.WHITE is stored.
        if (data[3] == 0x01)
        {
            db.updateColor(mac, color);
            mColor = color;
            csb.setCenterColor(color);
            Log.i(TAG, "setCurrentState() - " + String.format("color=#%06x r=0x%02x g=0x%02x b=0x%02x", color, Color.red(color), Color.green(color), Color.blue(color)));
        }
        mBrightness = data[8];
        db.updateBright(mac, data[8]);
        brightnessSeekBar.setProgress(data[8]);
        isLightTurnOn = data[3];
        switch1.setChecked(isLightTurnOn == 0x01);
        // 顶部button小圆圈
        mHandler.sendEmptyMessage(7);
        // Only the full 14-byte report carries the extra fields; a 9 to 13 byte report updates
        // power, colour and brightness alone.
        if (data.length == 14)
        {
            mColorTemp = data[9];
            db.updateColorTemp(mac, mColorTemp);
            isInductionOn = data[10] == 0x01;
            db.updateInduction(mac, data[10]);
            if (mFlag == FLAG_LIGHT)
            {
                mHandler.sendEmptyMessage(5);
                pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
            }
            isAlarm = data[11] == 0x01;
            // An alarm flag goes through message 4, where builderIsShow keeps a second dialog from
            // opening.
            if (isAlarm)
            {
                mHandler.sendEmptyMessage(4);
            }
            isSide01 = data[12];
            sideSwitch1.setChecked(isSide01 == 0x01);
            db.updateSideIsOpen1(mac, isSide01);
            isSide02 = data[13];
            sideSwitch2.setChecked(isSide02 == 0x01);
            db.updateSideIsOpen2(mac, isSide02);
            if (recognizeInt == 2 || (mCurrentMode == MODE_WHITE && recognizeInt == 5))
            {
                colourTempSeekBar.setProgress(mColorTemp);
            }
            Log.e(TAG, "获取的亮度：" + data[8] + "，色温：" + mColorTemp);
        }
        db.close();
    }

    private void handlePw(String mac, byte[] data)
    {
        // Bytes 3 to 6 hold the device password, compared with the stored one parsed as an int; a
        // stored value that is not a number makes Integer.parseInt throw.
        int pw = DataHelper.decodePw(Arrays.copyOfRange(data, 3, 7));
        LightDB db = new LightDB(getApplicationContext());
        String password = db.selectPassword(mac);
        dismissConnectingDialog();
        Log.i(TAG, "读取的密码：" + pw + ", 数据库密码：" + password);
        // On a match the state is requested at once, clock data follows after 500 ms and clock
        // state after 1000 ms, so the three writes go out one after another. The MAC is also saved
        // for reconnecting. On a mismatch the password dialog opens with the device value.
        if (pw == Integer.parseInt(password))
        {
            isRealConnect = true;
            handleConnect();
            mLeProxy.sendMsg(mac, BleData.DATA_READ_STATE, LeProxy.uuid_char3);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    mLeProxy.sendMsg(mac, DataHelper.getRtcData(), LeProxy.uuid_char3);
                }
            }, 500);
            addToAutoList(mac);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    byte[] data = DataHelper.getClockState(mContext, mac);
                    mLeProxy.sendMsg(mac, data, LeProxy.uuid_char3);
                }
            }, 1000);
        } else
        {
            showPwInputDialog(mac, pw);
        }
        db.close();
    }

    private void dismissConnectingDialog()
    {
        // Safe to call when no dialog was ever created.
        if (connectingDialog != null)
        {
            if (connectingDialog.isShowing())
            {
                connectingDialog.dismiss();
            }
        }
    }

    private void handleConnect()
    {
        // Runs only after the password check, so controls are enabled and the light marked on
        // here, not at the plain GATT connect.
        sideSwitch1.setEnabled(true);
        sideSwitch2.setEnabled(true);
        txt_name.setTextColor(getResources().getColor(R.color.colorPrimary));
        isConnected = true;
        switch1.setEnabled(isConnected);
        isLightTurnOn = 0x01;
        switch1.setChecked(true);
        mHandler.sendEmptyMessage(7);
        if (mFlag == FLAG_LIGHT)
        {
            txt_connection.setText(R.string.control_connected);
            // Removing the pending timeout keeps connRunnable from running after a connect that
            // succeeded.
            mHandler.removeCallbacks(connRunnable);
            pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
        }
    }

    /** 断开后重新连接 */
    private void addToAutoList(String mac)
    {
        // The MAC stays in ConnectDB until the menu's disconnect action deletes it.
        ConnectDB db = new ConnectDB(this);
        db.insertMac(mac);
        db.close();
    }

    /**
     * 显示密码输入框
     * @param mac MAC地址
     * @param devPwd 密码(由设备上的的4个字节转化)
     */
    private void showPwInputDialog(final String mac, final int devPwd)
    {
        // At most one password dialog exists; the dismiss listener clears the field so a later
        // wrong password can open a new one.
        if (mPwInputDialog == null)
        {
            mPwInputDialog = new PwInputDialog(mContext, mac, devPwd);
            mPwInputDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    mPwInputDialog = null;
                }
            });
            mPwInputDialog.setListener(new PwInputDialog.OnClickListener() {
                @Override
                public void onTimeChanged(PwInputDialog dialog, int cutdownTime) {
                    // A countdown below 0 disconnects the light only while no correct password has
                    // been confirmed.
                    if (cutdownTime < 0)
                    {
                        if (mLightEntity != null && !isRealConnect)
                        {
                            Log.e(TAG, "倒计时结束，尚未输入正确密码，断开连接");
                            mLeProxy.disconnect(mLightEntity.getMac());
                        }
                    }
                }

                @Override
                public void cancel(PwInputDialog dialog) {
                    if (mLightEntity != null)
                    {
                        Log.e(TAG, "用户放弃输入密码，断开连接");
                        mLeProxy.disconnect(mLightEntity.getMac());
                        // Clearing isNeedToast keeps connRunnable from also reporting a failed
                        // connection after the user gave up.
                        isNeedToast = false;
                    }
                }
            }).show();
        }
    }

    /**
     * 超时
     */
    private final Runnable connRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs CONNECT_DELAY (8000 ms) after the connecting dialog appears. A failure toast
            // shows only if the light is still not connected and toasts are not suppressed; the
            // flag is reset and the dialog closed in every case.
            if (!isConnected)
            {
                if (isNeedToast)
                {
                    Utoast.show(mContext, R.string.control_toast_connec_fail);
                }
            }
            isNeedToast = true;
            dismissConnectingDialog();
        }
    };

    // *************************************************************************
    // ************************Connecting Dialog********************************
    // *************************************************************************

    private void showConnectingDialog()
    {
        // The dialog is built once and cannot be cancelled by the user, so only
        // dismissConnectingDialog closes it.
        if (connectingDialog == null)
        {
            connectingDialog = new Dialog(this);
            connectingDialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            connectingDialog.getWindow().setBackgroundDrawableResource(R.drawable.dialog_bg);
            WindowManager.LayoutParams wl = connectingDialog.getWindow().getAttributes();
            wl.alpha = 0.6f;
            connectingDialog.setContentView(R.layout.dialog_connecting);
            connectingDialog.setCancelable(false);
        }
        // The timeout is posted only when the dialog goes from hidden to shown, so repeated
        // connect taps do not stack timeouts.
        if (!connectingDialog.isShowing())
        {
            connectingDialog.show();
            mHandler.postDelayed(connRunnable, CONNECT_DELAY);
        }
    }

    // *************************************************************************
    // ***********************************Broadcast*****************************
    // *************************************************************************

    /** 底层真实连接变更广播接收处理函数 */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Events for other devices are ignored: a light screen compares its own MAC, and a
            // group screen checks whether the MAC is one of its children.
            String mac = intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC);
            switch (mFlag)
            {
            case FLAG_LIGHT:
                if (!mac.equals(mLightEntity.getMac()))
                {
                    return;
                }
                break;
            case FLAG_GROUP:
                if (!mGroupEntity.getChildren().contains(mac))
                {
                    return;
                }
                break;
            }
            if (intent.getAction().equals(LeProxy.ACTION_GATT_CONNECTED))
            {
                // A plain connect only sets the flag; the UI waits for the password reply, which
                // leads to handleConnect.
                isConnected = true;
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DISCONNECTED))
            {
                // Disconnect changes the UI only on a single-light screen; a group screen keeps
                // its state.
                if (mFlag == FLAG_LIGHT)
                {
                    txt_name.setTextColor(Color.GRAY);
                    isConnected = false;
                    isRealConnect = false;
                    switch1.setEnabled(isConnected);
                    txt_connection.setText(R.string.control_disconnected);
                    pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode == MODE_CUSTOM);
                }
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_SERVICES_DISCOVERED))
            {
                // 服务发现后无需处理
            } else if (ACTION_CORRECT_PW.equals(intent.getAction()))
            {
                isRealConnect = true;
                handleConnect();
            } else if (intent.getAction().equals(LeProxy.ACTION_GATT_DATA_AVAILABLE))
            {
                // Data packets are handled only for a single light, so group screens never run
                // handleData.
                if (mFlag == FLAG_LIGHT)
                {
                    byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
                    if (data != null)
                    {
                        handleData(mac, data);
                        Log.i(TAG, "收到数据：" + DataUtil.byteArrayToHex(data));
                    }
                }
            }
        }
    };

    private IntentFilter makeFilter() {
        // Every action tested in gattReceiver must be listed here, or the broadcast never reaches
        // it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(LeProxy.ACTION_GATT_CONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_DISCONNECTED);
        filter.addAction(LeProxy.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(LeProxy.ACTION_GATT_DATA_AVAILABLE);
        filter.addAction(ACTION_CORRECT_PW);
        return filter;
    }

    // *************************************************************************
    // ***********************************Listener******************************
    // *************************************************************************

    private void takePhoto()
    {
        popupWindow.dismiss();
        try
        {
            // mDir is kept when restored from saved state; otherwise it is built under the app's
            // external files folder.
            if (mDir == null)
            {
                mDir = new File(getExternalFilesDir(null) + Constants.IMAGES_DIR);
            }
            if (!mDir.exists())
            {
                boolean result = mDir.mkdirs();
                if (result)
                {
                    Log.e(TAG, "创建目录: " + mDir.getAbsolutePath());
                }
            }
            // The millisecond clock makes each photo name new, and the field must be set before
            // the camera starts because onActivityResult rebuilds the path from it.
            mPhotoName = System.currentTimeMillis() + ".png";
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = new File(mDir, mPhotoName);
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                uri = FileProvider.getUriForFile(LightControlActivity.this, getPackageName() + ".provider",
                        file);
            } else
            {
                uri = Uri.fromFile(file);
            }
            // With EXTRA_OUTPUT the camera writes the full image to this file and the result
            // intent need not carry it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.putExtra(MediaStore.Images.Media.ORIENTATION, 0);
            startActivityForResult(intent, REQUEST_CAMERA);
        } catch (ActivityNotFoundException ex)
        {
            // Thrown when no camera app can handle the intent; the screen then simply stays as it
            // was.
            ex.printStackTrace();
        }
    }

    private void sendBrightnessData(final int alpha, final boolean sendMode)
    {
        // May run on a Timer thread from onStopTrackingTouch, so widget changes go through
        // mHandler. mColor is reloaded from LightDB, the last address winning for a group.
        mBrightness = (byte) alpha;
        LightDB db = new LightDB(mContext);
        if (mFlag == FLAG_LIGHT)
        {
            mColor = db.selectColor(mLightEntity.mac);
        } else
        {
            for (int i = 0; i < mAddressList.size(); i++)
            {
                mColor = db.selectColor(mAddressList.get(i));
            }
        }
        byte[] orderData = null;
        // Type and mode pick the packet: 1 white with temperature 0; 2 white with mColorTemp; 3
        // colour, using white in white mode; 4 and 6 colour, or white with temperature 0 in white
        // mode; 5 white with mColorTemp in white mode, else colour. Example: type 5, white mode,
        // progress 10 builds getWhiteData(true, 10, mColorTemp).
        switch (recognizeInt)
        {
        case 1:
            orderData = DataHelper.getWhiteData(true, mBrightness, 0);
            break;
        case 2:
            orderData = DataHelper.getWhiteData(true, mBrightness, mColorTemp);
            break;
        case 3:
            orderData = mCurrentMode == MODE_WHITE ? DataHelper.getToningData(Color.WHITE, mBrightness,
                    8) : DataHelper.getToningData(mColor, mBrightness, 8);
            break;
        case 4:
        case 6:
            orderData = mCurrentMode != MODE_WHITE ? DataHelper.getToningData(mColor, mBrightness,
                    8) : DataHelper.getWhiteData(true, mBrightness, 0);
            break;
        case 5:
            orderData = mCurrentMode == MODE_WHITE ? DataHelper.getWhiteData(true, mBrightness,
                    mColorTemp) : DataHelper.getToningData(mColor, mBrightness, 8);
            break;
        default:
            break;
        }
        Log.i(TAG, "sendBrightnessData() - " + "灯泡类型[" + recognizeInt + "] mCurrentMode[" + mCurrentMode + "]");
        for (int i = 0; i < mAddressList.size(); i++)
        {
            String mac = mAddressList.get(i);
            mLeProxy.sendMsg(mac, orderData, LeProxy.uuid_char1);
            // With sendMode each address is also marked on and its brightness saved, and message 3
            // checks the main switch.
            if (sendMode)
            {
                isLightTurnOn = 0x01;
                db.updateturnOn(mac, 1);
                db.updateBright(mac, mBrightness);
                mHandler.sendEmptyMessage(3);
            }
        }
        mHandler.sendEmptyMessage(7);
        db.close();
    }

    private void isStopAlarmDialog()
    {
        // The dialog cannot be dismissed by tapping outside; both buttons reset builderIsShow, and
        // only the positive one sends alarm-off through message 6.
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        TextView title = new TextView(this);
        title.setText(R.string.tip);
        title.setTextSize(20);
        title.setGravity(Gravity.CENTER);
        builder.setCustomTitle(title);
        builder.setMessage(getString(R.string.alarm_tips));
        builder.setNegativeButton(getString(R.string.alarm_n), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int i)
            {
                builderIsShow = true;
                keepDialog(dialog, false);
            }
        });
        builder.setPositiveButton(getString(R.string.alarm_y), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int i)
            {
                builderIsShow = true;
                mHandler.sendEmptyMessage(6);
                keepDialog(dialog, false);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Each switch schedules a Timer task with no delay, so the Bluetooth writes and database
     * updates run off the main thread. The main switch stores its checked state as on or off and
     * posts message 7.
     */
    private InductionSwitch.OnChangeListener mChangeListener = new InductionSwitch.OnChangeListener() {
        @Override
        public void onChange(final InductionSwitch switchView, final boolean isChecked) {
            // 开关打开/关闭
            switch (switchView.getId()) {
                case R.id.control_switch_induction:
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(LightControlActivity.this.getApplicationContext());
                            byte[] data = isChecked ? BleData.DATA_TURN_ON : BleData.DATA_TURN_OFF;
                            for (int i = 0; i < mAddressList.size(); i++) {
                                String mac = mAddressList.get(i);
                                mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                                isLightTurnOn = (byte) (isChecked ? 1 : 0);
                                db.updateturnOn(mac, isLightTurnOn);
                            }
                            mHandler.sendEmptyMessage(7);
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight1:
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(LightControlActivity.this.getApplicationContext());
                            byte[] data = isChecked ? BleData.DATA_SIDE_ON1 : BleData.DATA_SIDE_OFF1;
                            for (int i = 0; i < mAddressList.size(); i++) {
                                String mac = mAddressList.get(i);
                                boolean result = mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                                // A side light is stored as on only when it was switched on and
                                // sendMsg reported success; in a group the field ends with the
                                // last address's outcome.
                                isSide01 = (byte) (isChecked && result ? 1 : 0);
                                db.updateSideIsOpen1(mac, isSide01);
                            }
                            db.close();
                        }
                    }, 0);
                    break;
                case R.id.control_switch_sidelight2:
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            LightDB db = new LightDB(LightControlActivity.this.getApplicationContext());
                            byte[] data = isChecked ? BleData.DATA_SIDE_ON2 : BleData.DATA_SIDE_OFF2;
                            for (int i = 0; i < mAddressList.size(); i++) {
                                String mac = mAddressList.get(i);
                                boolean result = mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                                isSide02 = (byte) (isChecked && result ? 1 : 0);
                                db.updateSideIsOpen2(mac, isSide02);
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

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The menu is dismissed after any item, including unknown ones.
            switch (v.getId()) {
                case R.id.action_change_picture:
                    Log.e(TAG, "action_change_picture");
                    popupWindow.showAtLocation((View) findViewById(R.id.control), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                    break;
                case R.id.action_connect:
                    // Auto-connect is cancelled before a manual connect. The connecting dialog and
                    // its timeout start only when LeProxy.connect returns true, and only a single
                    // light can be connected from here.
                    mLeProxy.cancelAutoConnect();
                    if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                        if (mFlag == FLAG_LIGHT) {
                            String mac = mLightEntity.getMac();
                            if (mLeProxy.connect(mac)) {
                                showConnectingDialog();
                            }
                        }
                    } else {
                        Utoast.show(mContext, R.string.control_toast_bt_disenabled);
                    }
                    break;
                case R.id.action_turn_off:
                    if (mFlag == FLAG_LIGHT) {
                        isInductionOn = false;
                        // On a light screen the first entry is the only address. Induction is
                        // sent, saved, and the menu rebuilt; a group just redraws its menu.
                        String mac = mAddressList.get(0);
                        mLeProxy.sendMsg(mac, BleData.DATA_INDUCTION_OFF, LeProxy.uuid_char1);
                        LightDB db = new LightDB(mContext);
                        db.updateInduction(mac, 0);
                        db.close();
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode != MODE_CUSTOM ? false
                                : true);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
                    }
                    break;
                case R.id.action_turn_on:
                    if (mFlag == FLAG_LIGHT) {
                        isInductionOn = true;
                        String mac = mAddressList.get(0);
                        mLeProxy.sendMsg(mac, BleData.DATA_INDUCTION_ON, LeProxy.uuid_char1);
                        LightDB db = new LightDB(mContext);
                        db.updateInduction(mac, 1);
                        db.close();
                        pop_menu.updateMenus(isConnected, isInductionOn, mCurrentMode != MODE_CUSTOM ? false
                                : true);
                    } else if (mFlag == FLAG_GROUP) {
                        pop_menu.updateMenus2(false, mCurrentMode == MODE_CUSTOM);
                    }
                    break;
                case R.id.action_disconnect:
                    if (mFlag == FLAG_LIGHT) {
                        // The MAC is removed from the reconnect list first, then the light is
                        // disconnected.
                        String mac = mLightEntity.getMac();
                        ConnectDB db = new ConnectDB(mContext);
                        db.deleteMac(mac);
                        db.close();
                        mLeProxy.disconnect(mac);
                    }
                    break;
                default:
                    break;
            }
            pop_menu.dismiss();
        }
    };

    private ColorPickView.OnColorChangedListener mColorChangedListener = new ColorPickView.OnColorChangedListener() {
        @Override
        public void onColorChange(int color) {
            // At most one colour packet goes out per SEND_INTERVAL (75 ms): sendAble is cleared
            // and a Timer sets it back, and changes in between are dropped. White mode ignores the
            // wheel.
            if (sendAble && mCurrentMode != MODE_WHITE)
            {
                sendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                mColor = color;
                Log.d(TAG, "onColorChange() - " + String.format("color=#%08x r=0x%02x g=0x%02x b=0x%02x", color, Color.red(color), Color.green(color), Color.blue(color)));
                byte[] data = DataHelper.getToningData(color, mBrightness, 8);
                // 获取数据库对象
                LightDB db = new LightDB(mContext);
                for (int i = 0; i < mAddressList.size(); i++) {
                    String mac = mAddressList.get(i);
                    mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                    db.updateColor(mac, color);
                    db.updateturnOn(mac, isLightTurnOn);
                }
                mHandler.sendEmptyMessage(3);
                db.close();
            }
        }

        @Override
        public void onStartTrackingTouch(int color) {

        }

        @Override
        public void onStopTrackingTouch(int color) {
            // Unlike onColorChange this ignores sendAble, so the colour where the drag stops is
            // always sent, 75 ms later on a Timer thread, and stored as on only if sendMsg
            // succeeded.
            if (mCurrentMode != MODE_WHITE) {
                mColor = color;
                final byte[] data = DataHelper.getToningData(color, mBrightness, 8);
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        LightDB db = new LightDB(mContext);
                        for (int i = 0; i < mAddressList.size(); i++) {
                            String mac = mAddressList.get(i);
                            boolean result = mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                            isLightTurnOn = (byte) (result ? 1 : 0);
                            db.updateColor(mac, color);
                            db.updateturnOn(mac, isLightTurnOn);
                        }
                        db.close();
                        mHandler.sendEmptyMessage(1);
                    }
                }, SEND_INTERVAL);
            }
        }
    };

    private final RadioGroup.OnCheckedChangeListener mCheckedChangeListener2 = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Preset buttons map to brightness and temperature: radio0 15 and 10, radio1 10 and
            // 10, radio2 7 and 10, radio3 2 and 10, radio4 0 and 20. An unknown id keeps the
            // current values. Nothing is written to LightDB here.
            if (group.getId() == R.id.colortemp_rg) {
                byte brightness = mBrightness;
                byte colorTemp = mColorTemp;
                switch (checkedId) {
                    case R.id.radio0:
                        brightness = 15;
                        colorTemp = 10;
                        break;
                    case R.id.radio1:
                        brightness = 10;
                        colorTemp = 10;
                        break;
                    case R.id.radio2:
                        brightness = 7;
                        colorTemp = 10;
                        break;
                    case R.id.radio3:
                        brightness = 2;
                        colorTemp = 10;
                        break;
                    case R.id.radio4:
                        brightness = 0;
                        colorTemp = 20;
                        break;
                    default:
                        break;
                }
                mBrightness = brightness;
                // setProgress fires onProgressChanged with fromUser false; the brightness listener
                // ignores that, while the colour-temperature listener does not check fromUser and
                // may send its own white packet when sendAble is true.
                brightnessSeekBar.setProgress(brightness);
                colourTempSeekBar.setProgress(colorTemp);
                byte[] orderData = DataHelper.getWhiteData(true, brightness, colorTemp);
                Log.e(TAG, "圆形按键：" + DataUtil.byteArrayToHex(orderData));
                for (int i = 0; i < mAddressList.size(); i++) {
                    mLeProxy.sendMsg(mAddressList.get(i), orderData, LeProxy.uuid_char1);
                }
            }
        }
    };

    private RadioGroup.OnCheckedChangeListener mCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Each mode first posts message 2; it is handled after this listener returns, so it
            // sees the new mCurrentMode even where the message is posted before the assignment.
            switch (checkedId) {
                case R.id.control_radio_custom:
                    csb.resetColorPoint();
                    mCurrentMode = MODE_CUSTOM;
                    mHandler.sendEmptyMessage(2);
                    csb.setColorEnabled(true);
                    lin_colour_temp.setVisibility(View.GONE);
                    byte[] data = DataHelper.getToningData(mColor, mBrightness, 8);
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            String uri = mLightEntity.getIcon();
                            // A stored icon path of at least 3 characters becomes the wheel
                            // picture; otherwise the picture chooser opens so one can be picked.
                            if (uri != null && uri.length() >= 3) {
                                csb.setTargetImage(uri);
                            } else {
                                Log.e(TAG, "icon == null || icon.length() < 3");
                                popupWindow.showAtLocation((View) findViewById(R.id.control),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                            // A single light is written only while connected; a group always sends
                            // to every address.
                            if (isConnected) {
                                mLeProxy.sendMsg(mAddressList.get(0), data, LeProxy.uuid_char1);
                                switch1.setChecked(true);
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        case FLAG_GROUP:
                            String uri2 = mGroupEntity.getIcon();
                            if (uri2 != null && uri2.length() >= 3) {
                                csb.setTargetImage(uri2);
                            } else {
                                popupWindow.showAtLocation((View) findViewById(R.id.control),
                                        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                            }
                            for (int i = 0; i < mAddressList.size(); i++) {
                                mLeProxy.sendMsg(mAddressList.get(i), data, LeProxy.uuid_char1);
                                switch1.setChecked(true);
                            }
                            isLightTurnOn = 1;
                            mHandler.sendEmptyMessage(7);
                            break;
                    }
                    break;
                case R.id.control_radio_default:
                    csb.resetColorPoint();
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.VISIBLE);
                    mCurrentMode = MODE_DEFAULT;
                    csb.setColorEnabled(true);
                    csb.useDefault();
                    lin_colour_temp.setVisibility(View.GONE);
                    int color1 = 0;
                    LightDB db = new LightDB(mContext);
                    // A light restores its stored colour and brightness; a group takes the colour
                    // of its last address and keeps the current brightness.
                    if (mFlag == FLAG_LIGHT) {
                        color1 = db.selectLight(mLightEntity.mac).getColor();
                        mBrightness = (byte) db.selectLight(mLightEntity.mac).getBright();
                        mColor = color1;
                    } else {
                        for (int i = 0; i < mAddressList.size(); i++) {
                            color1 = db.selectColor(mAddressList.get(i));
                            mColor = color1;
                        }
                    }
                    db.close();
                    byte[] data1 = DataHelper.getToningData(mColor, mBrightness, 8);
                    for (int i = 0; i < mAddressList.size(); i++) {
                        mLeProxy.sendMsg(mAddressList.get(i), data1, LeProxy.uuid_char1);
                        switch1.setChecked(true);
                        isLightTurnOn = 1;
                        mHandler.sendEmptyMessage(7);
                    }
                    break;
                case R.id.control_radio_white:
                    mHandler.sendEmptyMessage(2);
                    rel_palette.setVisibility(View.GONE);
                    mCurrentMode = MODE_WHITE;
                    csb.setColorEnabled(false);
                    byte[] data2 = null;
                    // Type 3 gets a colour packet with white. Types 4 to 6 get a white packet, a
                    // single light first reloading brightness and temperature. Other types leave
                    // data2 null.
                    switch (recognizeInt) {
                        case 3:
                            data2 = DataHelper.getToningData(Color.WHITE, mBrightness, 8);
                            break;
                        case 4:
                        case 5:
                        case 6:
                            if (mFlag == FLAG_LIGHT)
                            {
                                LightDB dbb = new LightDB(mContext);
                                mBrightness = (byte) dbb.selectLight(mLightEntity.mac).getBright();
                                mColorTemp = (byte) dbb.selectColorTemp(mLightEntity.mac);
                                dbb.close();
                                brightnessSeekBar.setProgress(mBrightness);
                                colourTempSeekBar.setProgress(mColorTemp);
                            }
                            data2 = DataHelper.getWhiteData(true, mBrightness, mColorTemp);
                            break;
                        default:
                            break;
                    }
                    if (recognizeInt == 5) {
                        lin_colour_temp.setVisibility(View.VISIBLE);
                    }
                    switch (mFlag) {
                        case FLAG_LIGHT:
                            if (isConnected) {
                                mLeProxy.sendMsg(mAddressList.get(0), data2, LeProxy.uuid_char1);
                                boolean result = mLeProxy.sendMsg(mAddressList.get(0), data2,
                                        LeProxy.uuid_char1);
                                // The main switch follows the boolean returned by sendMsg.
                                switch1.setChecked(result);
                                isLightTurnOn = 1;
                                mHandler.sendEmptyMessage(3);
                                mHandler.sendEmptyMessage(7);
                            }
                            break;
                        case FLAG_GROUP:
                            for (int i = 0; i < mAddressList.size(); i++) {
                                boolean result = mLeProxy.sendMsg(mAddressList.get(i), data2,
                                        LeProxy.uuid_char1);
                                // In a group isLightTurnOn ends with the result for the last
                                // address.
                                isLightTurnOn = (byte) (result ? 1 : 0);
                            }
                            mHandler.sendEmptyMessage(3);
                            mHandler.sendEmptyMessage(7);
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener popupMenuItemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Camera and album each pass a permission check first; any other view closes the
            // popup.
            switch (v.getId()) {
                case R.id.text_camera:
                    takePhotoWithPermissionCheck();
                    break;
                case R.id.text_album:
                    startAlbumWithPermissionCheck();
                    break;
                default:
                    popupWindow.dismiss();
                    break;
            }
        }
    };

    private void startAlbum() {
        popupWindow.dismiss();
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_ALBUM);
    }

    private void startAlbumWithPermissionCheck() {
        int readExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeExternalStorage = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Only the read permission is requested. If Android says a rationale should be shown, the
        // dialog explains first; otherwise the system prompt appears at once. Either way the
        // answer reaches onRequestPermissionsResult.
        if (readExternalStorage == PackageManager.PERMISSION_GRANTED) {
            startAlbum();
        } else {
            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
            boolean deniedRead = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE);
            boolean deniedWrite = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (deniedRead) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.pick_picture_tips)
                        .setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, permissions, REQ_RW_EXTERNAL_STORAGE);
                        })
                        .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                            popupWindow.dismiss();
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQ_RW_EXTERNAL_STORAGE);
            }
        }
    }

    private void takePhotoWithPermissionCheck() {
        // Same pattern as the album check, with the camera permission and REQ_CAMERA.
        int state = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        if (state == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        } else {
            String[] permissions = {Manifest.permission.CAMERA};
            boolean denied = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA);
            if (denied) {
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setMessage(R.string.pick_picture_tips_camera)
                        .setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
                            ActivityCompat.requestPermissions(this, permissions, REQ_CAMERA);
                        })
                        .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                            popupWindow.dismiss();
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(this, permissions, REQ_CAMERA);
            }

        }
    }

    private void showPermissionRequest(int messageResID) {
        // Shown after a denial the system will not ask about again; the positive button goes to
        // the app's details screen, the negative one closes the picture popup.
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(messageResID)
                .setPositiveButton(R.string.to_grant_permission, (dialog, which) -> {
                    goAppDetailsActivity();
                })
                .setNegativeButton(R.string.dialog_cancel, (dialog, which) -> {
                    popupWindow.dismiss();
                })
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean isGranted = true;
        // Any denied permission clears isGranted. After a denial, a false rationale check means
        // the user chose not to be asked again, so the settings dialog for that request code
        // appears.
        for (int index = 0; index < permissions.length; index++) {
            String name = permissions[index];
            int result = grantResults[index];
            if (result == PackageManager.PERMISSION_DENIED) {
                isGranted = false;
                boolean canAskAgain = ActivityCompat.shouldShowRequestPermissionRationale(this, name);
                if (canAskAgain) {
                    Log.e(TAG, "用户拒绝了权限 " + name);
                } else {
                    Log.e(TAG, "用户拒绝了权限 " + name + " 且不再提醒");
                    if (requestCode == REQ_RW_EXTERNAL_STORAGE) {
                        showPermissionRequest(R.string.pick_picture_tips);
                    } else if (requestCode == REQ_CAMERA) {
                        showPermissionRequest(R.string.pick_picture_tips_camera);
                    }
                }
            }
        }
        // When every requested permission was granted, the album or camera action the request code
        // belongs to continues.
        if (isGranted) // 用户全部同意了权限
        {
            Log.i(TAG, "用户允许相关权限，开始xxx");
            if (requestCode == REQ_RW_EXTERNAL_STORAGE) {
                startAlbum();
            } else if (requestCode == REQ_CAMERA) {
                takePhoto();
            }
        }
    }

    private final SeekBar.OnSeekBarChangeListener mBrightnessSeekBarlListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Touching the bar sends the current brightness at once, before any drag.
            int alpha = seekBar.getProgress();
            sendBrightnessData(alpha, true);
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags send, and at most one per SEND_INTERVAL; progress set by code is
            // ignored.
            if (fromUser) {
                if (sendAble) {
                    sendAble = false;
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            sendAble = true;
                        }
                    }, SEND_INTERVAL);
                    sendBrightnessData(progress, true);
                }
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The final position is sent 150 ms later on a Timer thread, so it also reaches the
            // lights when the last drag step was dropped.
            final int alpha = seekBar.getProgress();
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    sendBrightnessData(alpha, true);
                }
            }, 150);
        }
    };

    private final SeekBar.OnSeekBarChangeListener mColorTempSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Throttled by the same sendAble flag as the wheel and brightness bar; message 3 is
            // posted once for each address.
            if (sendAble) {
                sendAble = false;
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        sendAble = true;
                    }
                }, SEND_INTERVAL);
                mColorTemp = (byte) progress;
                byte[] data = DataHelper.getWhiteData(true, mBrightness, mColorTemp);
                for (int i = 0; i < mAddressList.size(); i++) {
                    mLeProxy.sendMsg(mAddressList.get(i), data, LeProxy.uuid_char1);
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            mColorTemp = (byte) seekBar.getProgress();
            byte[] data = DataHelper.getWhiteData(true, mBrightness, mColorTemp);
            for (int i = 0; i < mAddressList.size(); i++) {
                mLeProxy.sendMsg(mAddressList.get(i), data, LeProxy.uuid_char1);
                mHandler.sendEmptyMessage(3);
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Drag end sends the final temperature and, unlike the other callbacks, saves it and
            // the on state to LightDB for each address.
            mColorTemp = (byte) seekBar.getProgress();
            byte[] data = DataHelper.getWhiteData(true, mBrightness, mColorTemp);
            Log.e(TAG, "onStopTrackingTouch -- recognizeInt = " + recognizeInt + ", mCurrentMode = " + mCurrentMode);
            LightDB db = new LightDB(mContext);
            for (int i = 0; i < mAddressList.size(); i++) {
                String mac = mAddressList.get(i);
                mLeProxy.sendMsg(mac, data, LeProxy.uuid_char1);
                isLightTurnOn = 0x01;
                db.updateColorTemp(mac, mColorTemp);
                db.updateturnOn(mac, 0x01);
                mHandler.sendEmptyMessage(3);
                mHandler.sendEmptyMessage(7);
            }
            db.close();
        }
    };

}
