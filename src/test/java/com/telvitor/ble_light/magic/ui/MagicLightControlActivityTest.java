/*
 * Robolectric tests that reach the magic light's control screen the way a user does, by tapping
 * the first cell on the main page, and then drive that screen against the simulated lights in
 * Lights. open stores the light and launches the screen from the intent MainActivity asked for.
 * connecting builds on open by connecting through the menu and waiting for the services-discovered
 * broadcast, and connected then answers the password check. Results are read back from three
 * places: each characteristic's write log (through wrote), the LightDB row (through row) and the
 * views. The fields hold the application, the MACs seen in discovery broadcasts and the controller
 * of the last opened screen, which the camera test recreates.
 */
package com.telvitor.ble_light.magic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.BleData;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.GroupEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.ui.CropImageActivity;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.view.PwInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The magic light's screen, opened by tapping its cell on the light page; one light address a test. */
@RunWith(RobolectricTestRunner.class)
public class MagicLightControlActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver that connecting registers, one entry per services-discovered
     * broadcast; JUnit makes a fresh list for each test instance.
     */
    private final List<String> discovered = new ArrayList<>();
    /**
     * Set by open and kept so that a test can recreate the same screen it opened.
     */
    private ActivityController<LightControlActivity> screen;

    /** A stored magic light (60 LEDs, brightness 5), its cell tapped on the light page. */
    private LightControlActivity open(String mac) {
        // Type 7 marks a magic light and 60 is its LED count, which the LED spinner and
        // row(mac).getSideLight() later show.
        Lights.store(mac, 7, 60);
        LightDB db = new LightDB(app);
        db.updateBright(mac, 5);
        db.close();
        MainActivity main = Lights.main().get();
        ((GridView) main.findViewById(R.id.light_gridview)).performItemClick(null, 0, 0);
        // Robolectric records the started intent instead of launching it, so the intent is taken
        // from MainActivity's shadow; the test fails here if the cell opens a different screen.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LightControlActivity.class.getName(), next.getComponent().getClassName());
        screen = Robolectric.buildActivity(LightControlActivity.class, next).setup();
        // Runs what the screen posted to the main looper during setup before any view is read.
        ShadowLooper.idleMainLooper();
        return screen.get();
    }

    private void menu(LightControlActivity a, int item) {
        a.findViewById(R.id.control_txt_menu).performClick();
        // The menu is a popup window, so its items are found through the latest popup the
        // application shadow recorded, not among the activity's views.
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        pop.getContentView().findViewById(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Connect from the menu; the light comes up and MagicLightTask runs to its end. */
    private LightControlActivity connecting(String mac) {
        LightControlActivity a = open(mac);
        // Registered before the connect is triggered so that the discovery broadcast cannot be
        // missed; the receiver only records the MAC carried in the intent.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                discovered.add(intent.getStringExtra(LeProxy.EXTRA_DEVICE_MAC));
            }
        }, new IntentFilter(LeProxy.ACTION_GATT_SERVICES_DISCOVERED));
        menu(a, R.id.action_connect);
        // The menu click asks for the connection and Lights.connect lets the simulated light
        // answer; waitFor returns false if no discovery broadcast for this MAC arrives, which
        // fails the assert.
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> discovered.contains(mac)));
        return a;
    }

    private LightControlActivity connected(String mac) {
        LightControlActivity a = connecting(mac);
        // A password reply whose sixth byte is 0; with this reply the connection completes, while
        // 7 in that byte raises the password dialog in wrongPasswordIsAskedForInTheDialog.
        Lights.reply(mac, (byte) 0x4C, (byte) 0x02, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
        return a;
    }

    private static boolean wrote(String mac, String frame) {
        // Polls the light's write log so that frames sent asynchronously are still found; entries
        // read "0x1001 -> " followed by space-separated hex bytes.
        return Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> " + frame));
    }

    private LightEntity row(String mac) {
        LightDB db = new LightDB(app);
        LightEntity e = db.selectLight(mac);
        db.close();
        return e;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void touch(View v, float x, float y) {
        // Down and up at the same point, so views that act on a tap and views that act on the
        // touch position both receive a complete gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void tappingMagicLightOpensItsScreenWithLedCount() {
        String mac = "C7:00:00:00:01:01";
        LightControlActivity a = open(mac);
        assertEquals("Ble_Light", text(a, R.id.control_txt_name));
        assertEquals(a.getString(R.string.control_disconnected), text(a, R.id.control_txt_connection));
        assertEquals(View.VISIBLE, a.findViewById(R.id.control_lay_led_qty).getVisibility());
        assertEquals("60", ((Spinner) a.findViewById(R.id.control_sp_led_qty)).getSelectedItem());
        // Opening the screen leaves the stored LED count at 60.
        assertEquals(60, row(mac).getSideLight());
        // the stored brightness 5, on a bar three times the light's scale
        assertEquals(15, ((SeekBar) a.findViewById(R.id.brightness_seekBar)).getProgress());
    }

    @Test
    public void connectingRunsMagicLightTaskAndAcceptsThePassword() {
        String mac = "C7:00:00:00:01:02";
        LightControlActivity a = connected(mac);
        // A successful descriptor write on 0x1002 for this MAC must appear in LeProxy's log.
        assertTrue(ShadowLog.getLogsForTag("LeProxy").stream()
                .anyMatch(i -> i.msg.startsWith("onDescriptorWrite() - " + mac + ", status=0, uuid=0x1002")));
        // The first two writes come in a fixed order: the verification bytes on 0x1003, then the
        // password frame with password 0 on 0x1001.
        assertEquals(Arrays.asList("0x1003 -> " + DataUtil.byteArrayToHex(BleData.DATA_VERIFICATION),
                "0x1001 -> 3C 02 00 00 00 00"), Lights.writes(mac).subList(0, 2));
        assertEquals(a.getString(R.string.control_connected), text(a, R.id.control_txt_connection));
        // A completed connection also records the MAC in ConnectDB; the disconnect test checks
        // that it is removed again.
        ConnectDB db = new ConnectDB(app);
        assertTrue(db.selectAllMac().contains(mac));
        db.close();
    }

    @Test
    public void wrongPasswordIsAskedForInTheDialog() {
        String mac = "C7:00:00:00:01:03";
        LightControlActivity a = connecting(mac);
        // The same reply as in connected(), except for 7 in the sixth byte, which makes the screen
        // ask for the password instead of connecting.
        Lights.reply(mac, (byte) 0x4C, (byte) 0x02, (byte) 0, (byte) 0, (byte) 0, (byte) 7, (byte) 0);
        PwInputDialog d = (PwInputDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        EditText pw = d.findViewById(R.id.edt_pw);
        // A wrong entry only shows a toast and leaves the dialog open, so the same EditText and
        // button are reused for the second try.
        pw.setText("5");
        d.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.control_error_wrong_pw2), ShadowToast.getTextOfLatestToast());
        pw.setText("7");
        d.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        // The typed "7" is stored left-padded to six digits and sent as the last three bytes 00 00
        // 07 of the password frame.
        assertEquals("000007", row(mac).getPassword());
        assertTrue(wrote(mac, "3C 02 00 00 00 07"));
        assertEquals(a.getString(R.string.control_connected), text(a, R.id.control_txt_connection));
    }

    @Test
    public void screenControlsDriveTheLight() {
        String mac = "C7:00:00:00:01:04";
        LightControlActivity a = connected(mac);
        // The switch acts on touch rather than on click; this tap sends the off frame 3C 04 00,
        // and the row's turnOn becomes 0.
        touch(a.findViewById(R.id.control_switch_induction), 1, 1);
        assertTrue(wrote(mac, "3C 04 00"));
        assertTrue(Lights.waitFor(() -> row(mac).getTurnOn() == 0));

        ViewGroup palette = a.findViewById(R.id.control_relativeLayout_palette);
        View wheel = palette.getChildAt(0);
        // A point 0.3 of the wheel's height to the right of its centre, inside the wheel; the
        // expected frame is built by Data.mkColor from whatever colour the screen stored, so no
        // fixed colour is assumed.
        touch(wheel, wheel.getWidth() / 2f + wheel.getHeight() * 0.3f, wheel.getHeight() / 2f);
        // Advances the main looper by 100 ms so that any delayed send after the touch runs before
        // the log is polled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(wrote(mac, DataUtil.byteArrayToHex(Data.mkColor(row(mac).color))));
        // Picking a colour turns the light back on in the row.
        assertEquals(1, row(mac).getTurnOn());

        SeekBar bar = a.findViewById(R.id.brightness_seekBar);
        // The listener is called by hand around setProgress to act as a user's drag on the bar.
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(bar);
        bar.setProgress(30);
        l.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Bar progress 30 divided by the bar's factor of 3 gives brightness 10, which is sent as
        // 0A and stored in the row.
        assertTrue(wrote(mac, "3C 07 0A"));
        assertEquals(10, row(mac).bright);

        a.findViewById(R.id.control_radio_white).performClick();
        // White mode sends full white FF FF FF and hides the colour wheel's layout.
        assertTrue(wrote(mac, "3C 05 FF FF FF"));
        assertEquals(View.GONE, palette.getVisibility());

        // Set only around this one selection and cleared in finally, so no later test runs with
        // it.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) a.findViewById(R.id.control_sp_led_qty)).setSelection(2);
            ShadowLooper.idleMainLooper();
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        // Index 2 of the LED spinner is 72 LEDs, sent as 0x48 and stored as the side light count.
        assertTrue(wrote(mac, "3C 0A 48"));
        assertEquals(72, row(mac).getSideLight());
    }

    @Test
    public void renameRefusesBlankAndStoresTheName() {
        String mac = "C7:00:00:00:01:05";
        LightControlActivity a = open(mac);
        a.findViewById(R.id.control_txt_name).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Tapping the name opens an AlertDialog whose custom view is the EditText.
        EditText edt = (EditText) shadowOf(d).getView();
        edt.setText("  ");
        // A name made only of spaces counts as blank: a toast is shown and the dialog stays open
        // for another entry.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(a.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        edt.setText("Desk");
        // A valid name closes the dialog and updates both the title and the stored row.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertEquals("Desk", text(a, R.id.control_txt_name));
        assertEquals("Desk", row(mac).getName());
    }

    @Test
    public void customModePicksAPictureThroughCrop() throws Exception {
        String mac = "C7:00:00:00:01:06";
        LightControlActivity a = open(mac);
        a.findViewById(R.id.control_radio_custom).performClick();
        PopupWindow pop = shadowOf(app).getLatestPopupWindow();
        assertTrue(pop.isShowing());
        // Granted before the album entry is tapped, so that the tap can go on to start the picker.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        pop.getContentView().findViewById(R.id.text_album).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A real 20 by 20 PNG is written so that the pick result points at a file that exists for
        // the crop screen to open.
        File img = new File(app.getCacheDir(), "x.png");
        try (FileOutputStream out = new FileOutputStream(img)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(img)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        // The picked URI reaches the crop screen as a file path in the "path" extra.
        assertEquals(img.getPath(), crop.getStringExtra("path"));
        // The crop screen is run from the intent the control screen started, and its result intent
        // is handed back the way Android would deliver it.
        CropImageActivity c = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        c.findViewById(R.id.crop_btn_ok).performClick();
        Intent cropped = shadowOf(c).getResultIntent();
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, cropped);
        // The stored icon is the cropped file's path, and that file must exist on disk.
        assertEquals(cropped.getStringExtra("path"), row(mac).getIcon());
        assertTrue(new File(row(mac).getIcon()).isFile());
    }

    @Test
    public void stateReportIsShownAndStoredAndTheMenuDisconnects() {
        String mac = "C7:00:00:00:01:07";
        LightControlActivity a = connected(mac);
        // A state report: the row takes opaque red 0xFFFF0000 and brightness 10 from the final
        // byte 0A, and the bar shows 10 times 3 = 30.
        Lights.reply(mac, (byte) 0x4C, (byte) 0x04, (byte) 1, (byte) 0, (byte) 0xFF, (byte) 0, (byte) 0, (byte) 0x0A);
        assertEquals(0xFFFF0000, row(mac).color);
        assertEquals(10, row(mac).bright);
        assertEquals(30, ((SeekBar) a.findViewById(R.id.brightness_seekBar)).getProgress());
        // A report carrying only 00 after 4C 04 stores the light as off.
        Lights.reply(mac, (byte) 0x4C, (byte) 0x04, (byte) 0);
        assertEquals(0, row(mac).getTurnOn());

        // Disconnecting from the menu shows the disconnected status and removes the MAC from
        // ConnectDB.
        menu(a, R.id.action_disconnect);
        assertEquals(a.getString(R.string.control_disconnected), text(a, R.id.control_txt_connection));
        ConnectDB db = new ConnectDB(app);
        assertFalse(db.selectAllMac().contains(mac));
        db.close();
        // With the adapter switched off, connect from the menu ends in a toast instead of a
        // connection attempt.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        menu(a, R.id.action_connect);
        assertEquals(a.getString(R.string.control_toast_bt_disenabled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenIsRecreated() {
        LightControlActivity a = open("C7:00:00:00:01:08");
        // Storage is marked mounted before the camera entry is tapped.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        a.findViewById(R.id.control_radio_custom).performClick();
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.text_camera).performClick();
        Intent camera = shadowOf(a).getNextStartedActivityForResult().intent;
        // The screen is recreated while the camera is open, and the result goes to the new
        // instance with no data intent.
        LightControlActivity b = screen.recreate().get();
        shadowOf(b).receiveResult(camera, Activity.RESULT_OK, null);
        String photo = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getLastPathSegment();
        // The crop path must end in the file name from the camera intent's EXTRA_OUTPUT URI; since
        // the result carried nothing, the recreated screen must have kept where the photo was
        // written.
        assertTrue(shadowOf(b).getNextStartedActivityForResult().intent.getStringExtra("path").endsWith("/" + photo));
    }

    @Test
    public void groupOfFiveConnectedLightsOpensAndDrivesFour() {
        GroupDB g = new GroupDB(app);
        g.insertGroup("Five");
        List<String> macs = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            macs.add("C7:00:00:00:03:0" + i);
            // Each member is a magic light (type 7) with LED count 0.
            Lights.store(macs.get(i - 1), 7, 0);
            g.insertLightInGroup("Five", macs.get(i - 1));
        }
        g.close();
        // The main screen is started before the connects; its controller is not used here.
        Lights.main();
        for (String mac : macs) {
            Lights.connect(mac);
            assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        }
        // handed over as the light page hands a group to GroupControlActivity
        GroupEntity group = new GroupEntity();
        group.setName("Five");
        group.setChildren(macs);
        // The screen learns it controls a group from FLAG_GROUP under FLAG_KEY, and it takes the
        // members from the GroupEntity extra keyed by its class name.
        LightControlActivity a = Robolectric.buildActivity(LightControlActivity.class, new Intent(app, LightControlActivity.class)
                .putExtra(LightControlActivity.FLAG_KEY, LightControlActivity.FLAG_GROUP)
                .putExtra(GroupEntity.class.getName(), group)).setup().get();
        a.findViewById(R.id.control_radio_white).performClick();
        // The wait succeeds once exactly four of the five write logs hold the white frame, and it
        // fails if that count is never seen.
        assertTrue(Lights.waitFor(() -> macs.stream().filter(m -> Lights.writes(m).contains("0x1001 -> 3C 05 FF FF FF")).count() == 4));
    }
}
