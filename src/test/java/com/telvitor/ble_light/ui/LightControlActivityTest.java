/*
 * Drives the light control screen for single lights and for a group, reached by clicking a cell in
 * one of the main screen's grids and building the activity from the intent that click starts. A
 * light is stored, connected through the Lights helper, and made to answer the password handshake
 * with a reply set here. Frames the app then writes are read from Lights.writes, either as the
 * last one or as an ordered run of regular expressions matched by sent. Each control is pressed,
 * and the result is checked in written frames, the light database row, the connection database and
 * on-screen text. Popup menus and pickers sit in their own windows, which window searches across
 * every root view.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.view.PwInputDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** The control screen of an ordinary light or group, opened from the light page as a user opens it. */
@RunWith(RobolectricTestRunner.class)
public class LightControlActivityTest {
    /** The light's password reply: "000000" and "123456" as the light encodes them. */
    private static final byte[] PW_0 = {(byte) 0xB8, 2, 5, 0x04, 0, 0, 0, 0};
    /**
     * Its last five bytes match what the app writes in the B8 03 05 frame once 123456 is entered,
     * and they differ from PW_0, so the stored "000000" does not match this reply.
     */
    private static final byte[] PW_123456 = {(byte) 0xB8, 2, 5, 0x44, (byte) 0xE2, 1, 0, 0};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by connectedLight or directly by a test; open and controller click cells in its grids.
     */
    private MainActivity main;

    /** The light page, with mac stored, connected and its stored password accepted. */
    private void connectedLight(String mac, int type, int sides) {
        Lights.store(mac, type, sides);
        main = Lights.main().get();
        accepted(mac);
    }

    /** mac comes up, answers the handshake with "000000", and the light page has sent it the time. */
    private static void accepted(String mac) {
        Lights.connect(mac);
        // B8 02 00 is the request the password reply answers, so the reply is sent only once the
        // app has asked.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        Lights.reply(mac, PW_0);
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 01 07( ..){7}", "0x1003 -> B8 05 01 00")));
    }

    private LightControlActivity open(int grid, int position) {
        return controller(grid, position).get();
    }

    private ActivityController<LightControlActivity> controller(int grid, int position) {
        GridView cells = main.findViewById(grid);
        // The clicked view comes from the adapter, since the grid may have no laid-out children;
        // the intent the click starts is then built into the screen.
        cells.performItemClick(cells.getAdapter().getView(position, null, cells), position, position);
        return Robolectric.buildActivity(LightControlActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static View window(int id) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        // Dialogs and popups are attached as separate root views, so every root is searched and
        // the first match is returned.
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name).findViewById(id);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no window shows " + id);
    }

    private static void menu(Activity screen, int item) {
        screen.findViewById(R.id.control_txt_menu).performClick();
        ShadowLooper.idleMainLooper();
        // The item must be visible before it is clicked, so a hidden menu entry fails here.
        assertEquals(View.VISIBLE, window(item).getVisibility());
        window(item).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down and up at the same instant and point, so views that read the touch position, such
        // as the switches and the colour wheel, get a tap at x, y.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    private LightEntity row(String mac) {
        LightDB db = new LightDB(app);
        LightEntity e = db.selectLight(mac);
        db.close();
        return e;
    }

    private static String last(String mac) {
        List<String> w = Lights.writes(mac);
        // Returns an empty string when nothing was written, so comparisons fail instead of
        // throwing.
        return w.isEmpty() ? "" : w.get(w.size() - 1);
    }

    /** Frames matching these patterns were written to mac in this order, maybe with others between. */
    private static boolean sent(String mac, String... frames) {
        int found = 0;
        for (String w : Lights.writes(mac)) {
            // found advances only on a match, so the patterns must appear in order with other
            // frames allowed between; e.g. writes B8 02 00, X, B8 0A 00 satisfy patterns B8 02 00
            // then B8 0A 00 with found reaching 2.
            if (found < frames.length && w.matches(frames[found])) {
                found++;
            }
        }
        return found == frames.length;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void connectFromMenuRunsHandshakeAndAcceptsTheStoredPassword() {
        String mac = "E3:00:00:00:00:01";
        Lights.store(mac, 3, 0);
        main = Lights.main().get();
        LightControlActivity screen = open(R.id.light_gridview, 0);
        // Stored but not yet connected, the screen shows the disconnected text.
        assertEquals(main.getString(R.string.control_disconnected), text(screen, R.id.control_txt_connection));

        menu(screen, R.id.action_connect);
        // Connecting from the menu shows a dialog that stays up until the password reply arrives.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 02 00")));
        // The first three writes must be exactly these, ending with the password request.
        assertEquals(Arrays.asList("0x1003 -> B8 04 04 E3 24 A8 69", "0x1003 -> B8 03 05 04 00 00 00 00",
                "0x1003 -> B8 02 00"), Lights.writes(mac).subList(0, 3));
        Lights.reply(mac, PW_0);
        // The matching reply closes the dialog, marks the screen connected and records the address
        // in the connection database.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(main.getString(R.string.control_connected), text(screen, R.id.control_txt_connection));
        assertTrue(new ConnectDB(app).selectAllMac().contains(mac));
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 0A 00", "0x1003 -> B8 01 07( ..){7}",
                "0x1003 -> B8 05 01 00")));
    }

    @Test
    public void differentPasswordIsAskedForAndOnlyTheRightOneAccepted() {
        String mac = "E3:00:00:00:00:02";
        Lights.store(mac, 3, 0);
        main = Lights.main().get();
        LightControlActivity screen = open(R.id.light_gridview, 0);
        menu(screen, R.id.action_connect);
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        // A reply that does not match the stored password opens the password input dialog.
        Lights.reply(mac, PW_123456);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PwInputDialog);

        EditText pw = dialog.findViewById(R.id.edt_pw);
        // Both an empty entry and a wrong one show the same toast and keep the dialog up.
        for (String wrong : new String[]{"", "1"}) {
            pw.setText(wrong);
            dialog.findViewById(R.id.btn_ok).performClick();
            assertEquals(main.getString(R.string.control_error_wrong_pw2), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        pw.setText("123456");
        dialog.findViewById(R.id.btn_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        // The accepted password replaces the stored one.
        assertEquals("123456", row(mac).getPassword());
        assertTrue(new ConnectDB(app).selectAllMac().contains(mac));
        assertEquals(main.getString(R.string.control_connected), text(screen, R.id.control_txt_connection));
        // The new password is written, the request B8 02 00 is sent again, and the usual connected
        // frames follow.
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 03 05 44 E2 01 00 00", "0x1003 -> B8 02 00",
                "0x1003 -> B8 0A 00", "0x1003 -> B8 01 07( ..){7}", "0x1003 -> B8 05 01 00")));
    }

    @Test
    public void controlsSendTheirFramesAndKeepTheLightsState() {
        String mac = "E6:00:00:00:00:01";
        // Type 3 with two side lights, left connected with its password accepted.
        connectedLight(mac, 3, 2);
        LightControlActivity screen = open(R.id.light_gridview, 0);
        assertEquals(main.getString(R.string.control_connected), text(screen, R.id.control_txt_connection));

        tap(screen.findViewById(R.id.control_switch_induction), 1, 1);
        // A tap at the switch's left edge writes B8 03 00 02 and stores turnOn 0.
        assertTrue(Lights.waitFor(() -> last(mac).equals("0x1001 -> B8 03 00 02") && row(mac).getTurnOn() == 0));
        // x 59 gives 01 where x 1 gives 00 on the other switches, so where the tap lands picks the
        // state.
        tap(screen.findViewById(R.id.control_switch_sidelight1), 59, 1);
        assertTrue(Lights.waitFor(() -> last(mac).equals("0x1001 -> B8 07 01") && row(mac).getSideisopen1() == 1));
        tap(screen.findViewById(R.id.control_switch_sidelight2), 1, 1);
        assertTrue(Lights.waitFor(() -> last(mac).equals("0x1001 -> B8 08 00")));

        SeekBar bright = screen.findViewById(R.id.brightness_seekBar);
        // onStopTrackingTouch is called by hand since setProgress does not call it; it sends the
        // colour frame with brightness 05 and stores turnOn 1 again.
        bright.setProgress(5);
        shadowOf(bright).getOnSeekBarChangeListener().onStopTrackingTouch(bright);
        assertTrue(Lights.waitFor(() -> last(mac).matches("0x1001 -> B8 01 .. .. .. 05 08")
                && row(mac).getBright() == 5 && row(mac).getTurnOn() == 1));

        View wheel = ((ViewGroup) screen.findViewById(R.id.control_relativeLayout_palette)).getChildAt(0);
        int sent = Lights.writes(mac).size();
        // 60 px right of the wheel's centre; two frames are written, the last again a colour frame
        // keeping brightness 05.
        tap(wheel, wheel.getLayoutParams().width / 2f + 60, wheel.getLayoutParams().height / 2f);
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).size() == sent + 2));
        assertTrue(last(mac).matches("0x1001 -> B8 01 .. .. .. 05 08"));
        assertEquals(1, row(mac).getTurnOn());
    }

    @Test
    public void whiteModeAndPresetsSendWhiteFramesWithColourTemperature() {
        String mac = "E6:00:00:00:00:02";
        // Type 5 offers white mode, and the colour temperature row starts hidden.
        connectedLight(mac, 5, 0);
        LightControlActivity screen = open(R.id.light_gridview, 0);
        assertEquals(View.GONE, screen.findViewById(R.id.lin_color_temp).getVisibility());
        // Switching to white hides the palette, shows the temperature row and writes B8 06 01 00
        // 00.
        screen.findViewById(R.id.control_radio_white).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.lin_color_temp).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.control_relativeLayout_palette).getVisibility());
        assertEquals("0x1001 -> B8 06 01 00 00", last(mac));

        screen.findViewById(R.id.radio0).performClick();
        // The last byte is the colour temperature in hex: the preset gives 0A, which is 10, and
        // the seek bar at 20 gives 14, which is also stored.
        assertEquals("0x1001 -> B8 06 01 0F 0A", last(mac));
        SeekBar temp = screen.findViewById(R.id.color_temp_seekBar);
        temp.setProgress(20);
        shadowOf(temp).getOnSeekBarChangeListener().onStopTrackingTouch(temp);
        assertEquals("0x1001 -> B8 06 01 0F 14", last(mac));
        LightDB db = new LightDB(app);
        assertEquals(20, db.selectColorTemp(mac));
        db.close();
    }

    @Test
    public void renameRefusesABlankNameAndRenamesTheLightsCell() {
        String mac = "E6:00:00:00:00:03";
        connectedLight(mac, 3, 0);
        LightControlActivity screen = open(R.id.light_gridview, 0);
        screen.findViewById(R.id.control_txt_name).performClick();
        // Clicking the name writes B8 04 01 before the dialog is used; a successful rename is
        // followed by B8 04 00.
        assertEquals("0x1001 -> B8 04 01", last(mac));
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.edt_input);
        name.setText(" ");
        dialog.findViewById(R.id.tv_ok).performClick();
        // A blank name gets the same blank-name toast as the group dialog.
        assertEquals(main.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Desk");
        dialog.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals("0x1001 -> B8 04 00", last(mac));
        assertEquals("Desk", row(mac).getName());
        assertEquals("Desk", text(screen, R.id.control_txt_name));
        GridView cells = main.findViewById(R.id.light_gridview);
        // The main screen's light grid shows the new name as well.
        assertEquals("Desk", ((LightEntity) cells.getAdapter().getItem(0)).getName());
    }

    @Test
    public void cameraPictureIsCroppedIntoTheLightsIcon() throws Exception {
        String mac = "E6:00:00:00:00:04";
        connectedLight(mac, 3, 0);
        // Camera permission is granted first so the custom icon picker can start the capture
        // intent.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<LightControlActivity> controller = controller(R.id.light_gridview, 0);
        LightControlActivity screen = controller.get();
        screen.findViewById(R.id.control_radio_custom).performClick();
        window(R.id.text_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The photo is written to the uri the screen passed as EXTRA_OUTPUT, as a camera app
        // would, since the result below carries no data.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = app.getContentResolver().openOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The system makes the screen again while the camera app is in front.
        screen = controller.recreate().get();
        // RESULT_OK with a null intent, so the recreated screen still has to know the output uri
        // to start cropping.
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);

        ShadowActivity.IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        cropper.findViewById(R.id.crop_btn_ok).performClick();
        Intent cropped = shadowOf(cropper).getResultIntent();
        shadowOf(screen).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);
        ShadowLooper.idleMainLooper();
        // The cropper returns the icon's file path under "path"; the file must be non-empty,
        // stored as the light's icon and shown in the main grid.
        String icon = cropped.getStringExtra("path");
        assertTrue(new java.io.File(icon).length() > 0);
        assertEquals(icon, row(mac).getIcon());
        GridView cells = main.findViewById(R.id.light_gridview);
        assertEquals(icon, ((LightEntity) cells.getAdapter().getItem(0)).getIcon());
    }

    @Test
    public void menuSwitchesTheMotionSensorAndDisconnects() {
        String mac = "E6:00:00:00:00:05";
        connectedLight(mac, 3, 0);
        // The address is recorded as connected so that its removal on disconnect can be seen.
        new ConnectDB(app).insertMac(mac);
        LightControlActivity screen = open(R.id.light_gridview, 0);
        // The motion sensor entries write B8 05 01 and B8 05 00 and store induction 1 and 0.
        menu(screen, R.id.action_turn_on);
        assertEquals("0x1001 -> B8 05 01", last(mac));
        assertEquals(1, row(mac).getInduction());
        menu(screen, R.id.action_turn_off);
        assertEquals("0x1001 -> B8 05 00", last(mac));
        assertEquals(0, row(mac).getInduction());

        menu(screen, R.id.action_disconnect);
        // Disconnect drops the link, removes the address from the connection database and updates
        // the status text.
        assertFalse(LeProxy.getInstance().isConnected(mac));
        assertFalse(new ConnectDB(app).selectAllMac().contains(mac));
        assertEquals(main.getString(R.string.control_disconnected), text(screen, R.id.control_txt_connection));
    }

    @Test
    public void stateReportIsStoredAndARingingAlarmCanBeStopped() {
        String mac = "E6:00:00:00:00:06";
        connectedLight(mac, 5, 2);
        LightControlActivity screen = open(R.id.light_gridview, 0);
        // In this B8 0A report, 1 is stored as turnOn, C8 10 20 as colour 0xFFC81020 with full
        // alpha, 9 as brightness and 5 as colour temperature; the brightness bar moves to 9.
        Lights.reply(mac, new byte[]{(byte) 0xB8, 0x0A, 0x0B, 1, (byte) 0xC8, 0x10, 0x20, 0, 9, 5, 1, 1, 1, 0});
        LightEntity state = row(mac);
        assertEquals(Arrays.asList(1, 0xFFC81020, 9, 1, 1, 0), Arrays.asList(state.getTurnOn(), state.getColor(),
                state.getBright(), state.getInduction(), state.getSideisopen1(), state.getSideisopen2()));
        LightDB db = new LightDB(app);
        assertEquals(5, db.selectColorTemp(mac));
        db.close();
        assertEquals(9, ((SeekBar) screen.findViewById(R.id.brightness_seekBar)).getProgress());

        // The same report also brings up the alarm dialog, and its positive button writes B8 09.
        AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.alarm_tips), shadowOf(alarm).getMessage().toString());
        alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("0x1001 -> B8 09", last(mac));
    }

    @Test
    public void groupScreenControlsEveryMemberAndAnEmptyGroupIsRefused() {
        String a = "E6:00:00:00:00:07";
        String b = "E6:00:00:00:00:08";
        // b is stored here; a is stored by connectedLight, after both groups are created.
        Lights.store(b, 3, 0);
        GroupDB groups = new GroupDB(app);
        groups.insertGroup("Empty");
        groups.insertGroup("Desk");
        groups.insertLightInGroup("Desk", a);
        groups.insertLightInGroup("Desk", b);
        groups.close();
        connectedLight(a, 3, 0);
        accepted(b);

        GridView cells = main.findViewById(R.id.light_group_gridview);
        cells.performItemClick(cells.getAdapter().getView(0, null, cells), 0, 0);
        // Group cell 0 is the empty group, so the click gives a toast and starts no screen.
        assertEquals(main.getString(R.string.light_group_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        LightControlActivity screen = open(R.id.light_group_gridview, 1);
        assertEquals("Desk", text(screen, R.id.control_txt_name));
        // A group screen is titled with the group name and hides the connection status.
        assertEquals(View.GONE, screen.findViewById(R.id.control_txt_connection).getVisibility());
        tap(screen.findViewById(R.id.control_switch_induction), 1, 1);
        // The switch frame goes to each member, and each member's row stores turnOn 0.
        assertTrue(Lights.waitFor(() -> last(a).equals("0x1001 -> B8 03 00 02")
                && last(b).equals("0x1001 -> B8 03 00 02") && row(a).getTurnOn() == 0 && row(b).getTurnOn() == 0));
    }
}
