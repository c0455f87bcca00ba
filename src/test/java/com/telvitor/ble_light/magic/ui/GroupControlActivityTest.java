/*
 * Tests the group control screen for a group "Hall" with one magic light (type 7) and one white
 * light (type 5). hall() stores both lights and the group, starts the main screen, optionally
 * connects both, taps the group's cell and builds the GroupControlActivity from the intent the
 * main screen started. A local receiver collects the macs whose services were discovered, and
 * hall() waits for both before returning. The tests check the frames each member gets in its own
 * format, renaming, a member that reconnects, and a camera result that arrives after recreation.
 */
package com.telvitor.ble_light.magic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Group "Hall" of a magic light and a white light (type 5, two side lights), opened from the light page. */
@RunWith(RobolectricTestRunner.class)
public class GroupControlActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver registered in hall(); a test can clear it to wait for a new
     * discovery.
     */
    private final List<String> discovered = new ArrayList<>();
    /**
     * Kept so a test can recreate the same screen.
     */
    private ActivityController<GroupControlActivity> screen;

    private GroupControlActivity hall(boolean connect, String magic, String white) {
        Lights.store(magic, 7, 0);
        Lights.store(white, 5, 2);
        GroupDB g = new GroupDB(app);
        g.insertGroup("Hall");
        g.insertLightInGroup("Hall", magic);
        g.insertLightInGroup("Hall", white);
        g.close();
        MainActivity main = Lights.main().get();
        // Registered before connecting, so no discovery broadcast for either light is missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discovered.add(intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC));
            }
        }, new IntentFilter(LeProxy.ACTION_GATT_SERVICES_DISCOVERED));
        for (String mac : connect ? new String[]{magic, white} : new String[0]) {
            Lights.connect(mac);
            assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        }
        ((GridView) main.findViewById(R.id.light_group_gridview)).performItemClick(null, 0, 0);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupControlActivity.class.getName(), next.getComponent().getClassName());
        // The started intent is built by hand, because Robolectric only records startActivity
        // without launching it.
        screen = Robolectric.buildActivity(GroupControlActivity.class, next).setup();
        GroupControlActivity a = screen.get();
        if (connect) {
            // The screen is only driven once both members have finished discovery, so no write is
            // lost.
            assertTrue(Lights.waitFor(() -> discovered.contains(magic) && discovered.contains(white)));
        }
        return a;
    }

    private static boolean wrote(String mac, String frame) {
        return Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> " + frame));
    }

    private static void touch(View v, float x, float y) {
        // Event time 0 and meta state 0; a down then an up at the same point act as a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void release(SeekBar bar, int progress) {
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        bar.setProgress(progress);
        // The screens send on release, so setProgress alone sends nothing.
        l.onStopTrackingTouch(bar);
        // Advances the clock by 200 ms so work the release posted with a delay also runs.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    @Test
    public void groupControlsReachEachMemberInItsOwnProtocol() {
        String magic = "C7:00:00:00:02:01", white = "C5:00:00:00:02:02";
        GroupControlActivity a = hall(true, magic, white);
        // A tap on the switch turns the group off: the magic light gets TURN_OFF and the white
        // light its own off frame.
        touch(a.findViewById(R.id.control_switch_induction), 1, 1);
        assertTrue(wrote(magic, "3C 04 00"));
        assertTrue(wrote(white, "B8 03 00 02"));

        View wheel = ((ViewGroup) a.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
        // 0.3 of the height to the right of centre lands inside the wheel, away from its centre.
        touch(wheel, wheel.getWidth() / 2f + wheel.getHeight() * 0.3f, wheel.getHeight() / 2f);
        LightDB db = new LightDB(app);
        // The colour the touch picked is read back from the database, so the test doesn't depend
        // on the wheel's exact mapping.
        int color = db.selectColor(magic);
        // substring(6) drops "3C 05 ", leaving the three colour bytes both lights must receive.
        String rgb = DataUtil.byteArrayToHex(Data.mkColor(color)).substring(6);
        assertTrue(wrote(magic, "3C 05 " + rgb));
        assertTrue(wrote(white, "B8 01 " + rgb + " 00 08"));

        release(a.findViewById(R.id.brightness_seekBar), 8);
        // Progress 8 goes out as 03 to the magic light and as 08 to the white light, in its own
        // colour frame.
        assertTrue(wrote(magic, "3C 07 03"));
        assertTrue(wrote(white, "B8 01 " + rgb + " 08 08"));
        assertEquals(8, db.selectBright(white));

        assertEquals(View.VISIBLE, a.findViewById(R.id.control_rel_sidelight1).getVisibility());
        // The white light is stored with two side lights, so the side-light row is shown; a tap at
        // x 1000 lands at the far right of the switch.
        touch(a.findViewById(R.id.control_switch_sidelight1), 1000, 1);
        assertTrue(wrote(white, "B8 07 01"));

        a.findViewById(R.id.control_radio_white).performClick();
        // White mode sends full white to the magic light and a colour-temperature frame to the
        // white light.
        assertTrue(wrote(magic, "3C 05 FF FF FF"));
        assertTrue(wrote(white, "B8 06 01 08 00"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.lin_color_temp).getVisibility());
        release(a.findViewById(R.id.color_temp_seekBar), 20);
        // 20 goes out as 0x14 and is saved for the white light.
        assertTrue(wrote(white, "B8 06 01 08 14"));
        assertEquals(20, db.selectColorTemp(white));
        db.close();
    }

    @Test
    public void renameRefusesBlankAndTakenNames() {
        GroupControlActivity a = hall(false, "C7:00:00:00:02:03", "C5:00:00:00:02:04");
        GroupDB g = new GroupDB(app);
        g.insertGroup("Porch");
        a.findViewById(R.id.control_txt_name).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the name field.
        EditText edt = (EditText) shadowOf(d).getView();
        // A name of only a space counts as blank.
        edt.setText(" ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        edt.setText("Porch");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An existing group name is refused and the dialog stays open.
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.control_toast_groupname_already_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        edt.setText("Den");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals("Den", ((TextView) a.findViewById(R.id.control_txt_name)).getText().toString());
        // Both members are now listed under the new name.
        assertEquals(2, g.selectLightMacInGroup("Den").size());
        g.close();
    }

    @Test
    public void memberThatReconnectsIsDrivenOnce() {
        String magic = "C7:00:00:00:02:05", white = "C5:00:00:00:02:06";
        GroupControlActivity a = hall(true, magic, white);
        // The shadow GATT reports the disconnect of the magic light.
        shadowOf(LeProxy.getInstance().getBluetoothGatt(magic)).notifyDisconnection(magic);
        ShadowLooper.idleMainLooper();
        discovered.clear();
        Lights.connect(magic);
        // Waits for a new discovery before driving the group.
        assertTrue(Lights.waitFor(() -> discovered.contains(magic)));
        a.findViewById(R.id.control_radio_white).performClick();
        // Exactly one full-white frame after the reconnect: a second discovery of the same light
        // must not register it twice.
        assertEquals(1, Collections.frequency(Lights.writes(magic), "0x1001 -> 3C 05 FF FF FF"));
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() {
        GroupControlActivity a = hall(false, "C7:00:00:00:02:07", "C5:00:00:00:02:08");
        // Mounted storage lets the custom colour screen offer the camera.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.control_radio_custom).performClick();
        // Granted only after the popup opens, before the camera item is tapped.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // Recreating between starting the camera and getting its result checks that the photo path
        // survives the new instance.
        GroupControlActivity b = screen.recreate().get();
        shadowOf(b).receiveResult(camera, Activity.RESULT_OK, null);
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The crop screen's "path" extra ends with the file name the camera was told to write.
        assertTrue(shadowOf(b).getNextStartedActivityForResult().intent.getStringExtra("path").endsWith("/" + photo));
    }
}
