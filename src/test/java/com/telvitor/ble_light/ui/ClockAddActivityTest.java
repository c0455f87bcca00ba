/*
 * Robolectric tests of the screen that adds a timed clock to a light, opened from the clock page's
 * add button, plus a direct check of the two clock frame builders. The helpers fill the screen as
 * a user would: time sets hour and minute wheels in a dialog, day taps a weekday cell, light picks
 * from the dialog of connected lights, and scene runs the scene picker activity and feeds its
 * result back. storeClock and clocks work on ClockDB directly, so tests can seed clocks a light
 * already holds and count what a save added. The tests check what is stored and written for
 * ordinary and magic lights, and the toasts that refuse incomplete, overlapping or surplus clocks.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.ble.api.DataUtil;
import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.magic.ble.Data;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import antistatic.spinnerwheel.AbstractWheel;

import java.util.List;

/** The add screen is 475 dp tall to the day row, so the screen is a 640 dp phone's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ClockAddActivityTest {

    private static ClockAddActivity addScreen(MainActivity main) {
        main.findViewById(R.id.clock_btn_add).performClick();
        // Robolectric records the intent the clock page started, and the add screen is built from
        // it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ClockAddActivity.class, intent).setup().get();
    }

    private static void time(Activity a, int id, int hour, int minute) {
        a.findViewById(id).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AbstractWheel) d.findViewById(R.id.wheel_hour)).setCurrentItem(hour);
        ((AbstractWheel) d.findViewById(R.id.wheel_minute)).setCurrentItem(minute);
        d.findViewById(R.id.tv_ok).performClick();
    }

    private static void day(Activity a, int position) {
        GridView grid = a.findViewById(R.id.clock_period_grid);
        // Idling lets the grid lay out its children before one is tapped; each tap toggles that
        // day.
        ShadowLooper.idleMainLooper();
        grid.getChildAt(position).performClick();
    }

    private static void light(Activity a, String mac) {
        a.findViewById(R.id.clock_add_btn_light).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.light_list);
        // The dialog's rows follow LeProxy's connected-device order, so the MAC's index there is
        // the row to tap.
        shadowOf(list).performItemClick(LeProxy.getInstance().getConnectedDevices().indexOf(mac));
    }

    /** Opens the scene picker the screen starts and taps a cell; the result comes back as Android returns it. */
    private static void scene(Activity a, int row, Class<? extends Activity> picker, int position) {
        a.findViewById(row).performClick();
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(picker.getName(), intent.getComponent().getClassName());
        Activity p = Robolectric.buildActivity(picker, intent).setup().get();
        GridView grid = p.findViewById(R.id.scene_se_gridview);
        grid.performItemClick(null, position, position);
        // Returns the picker's own result code and intent to the add screen, as Android does when
        // the picker finishes.
        shadowOf(a).receiveResult(intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    private static String save(Activity a) {
        a.findViewById(R.id.clock_add_btn_save).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Seeds a clock with primary scene 3; period is a bit set of days, bit 0 for day 0 up to bit 6
     * (0x40) for day 6.
     */
    static void storeClock(String mac, int number, int period, int sh, int sm, int eh, int em) {
        ClockEntity c = new ClockEntity();
        c.setMac(mac);
        c.setNumber(number);
        c.setPeriod(period);
        c.setStart_hour(sh);
        c.setStart_minute(sm);
        c.setStop_hour(eh);
        c.setStop_minute(em);
        c.setScene_id_primary(3);
        ClockDB db = new ClockDB(RuntimeEnvironment.getApplication());
        db.insertClock(c);
        db.close();
    }

    private static List<ClockEntity> clocks() {
        ClockDB db = new ClockDB(RuntimeEnvironment.getApplication());
        List<ClockEntity> list = db.selectAllClock();
        db.close();
        return list;
    }

    @Test
    public void aClockForAnOrdinaryLightIsStoredAndSentThenEnabled() {
        String mac = "5C:00:00:00:10:01";
        // Numbers 1 and 3 are taken, so the new clock should get the free number 2.
        storeClock(mac, 1, 0x40, 20, 0, 21, 0);
        storeClock(mac, 3, 0x40, 22, 0, 23, 0);
        MainActivity main = Lights.page(mac, 3, R.string.menu_clock_text);
        ClockAddActivity add = addScreen(main);
        time(add, R.id.clock_add_btn_start_time, 7, 30);
        time(add, R.id.clock_add_btn_stop_time, 8, 0);
        // Days 0 and 2 give period 1 + 4 = 5.
        day(add, 0);
        day(add, 2);
        light(add, mac);
        // Cell 4 of the ordinary picker is stored as scene id 5.
        scene(add, R.id.clock_add_lay_scene, SceneSelectActivity.class, 4);
        add.findViewById(R.id.clock_add_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(add.isFinishing());
        // Index 2 is the new row, after the two seeded ones.
        ClockEntity c = clocks().get(2);
        assertEquals(2, c.getNumber());
        assertEquals(5, c.getPeriod());
        assertEquals(5, c.getScene_id());
        assertEquals(3, ((ListView) main.findViewById(R.id.clock_listview)).getAdapter().getCount());
        // Sent on 0x1003: start 07 1E (7:30), stop 08 00 (8:00), then period 05 and scene 05.
        String frame = "0x1003 -> B8 07 0A 07 1E 08 00 05 05 00 00 00 00";
        String enable = "0x1003 -> B8 05 01 02";
        // The enable frame is waited for first, and the clock frame must then sit earlier in the
        // log.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains(enable)));
        assertTrue(Lights.writes(mac).indexOf(frame) >= 0);
        assertTrue(Lights.writes(mac).indexOf(frame) < Lights.writes(mac).indexOf(enable));
    }

    @Test
    public void badTimesNoSceneNoLightOverlapsAndAFifthClockAreRefused() {
        String mac = "5C:00:00:00:10:02";
        // Clock 1 runs on day 0 (0x01) from 7:00 to 8:00, and the other three on day 6 (0x40);
        // this light already holds four clocks.
        storeClock(mac, 1, 0x01, 7, 0, 8, 0);
        storeClock(mac, 2, 0x40, 7, 0, 8, 0);
        storeClock(mac, 3, 0x40, 9, 0, 10, 0);
        storeClock(mac, 4, 0x40, 11, 0, 12, 0);
        MainActivity main = Lights.page(mac, 3, R.string.menu_clock_text);
        ClockAddActivity add = addScreen(main);
        // The scene row refuses to open until a light is chosen.
        add.findViewById(R.id.clock_add_lay_scene).performClick();
        assertEquals(add.getString(R.string.clock_lights_unselected_text), ShadowToast.getTextOfLatestToast());
        // The save checks come in order: times, then scene, then overlap, then count; each step
        // below clears the previous cause.
        assertEquals(add.getString(R.string.alarm_time_tips), save(add));
        time(add, R.id.clock_add_btn_start_time, 7, 30);
        time(add, R.id.clock_add_btn_stop_time, 8, 30);
        assertEquals(add.getString(R.string.clock_scene_unselected_text), save(add));
        light(add, mac);
        scene(add, R.id.clock_add_lay_scene, SceneSelectActivity.class, 0);
        // Day 0 at 7:30 to 8:30 overlaps clock 1's 7:00 to 8:00 on the same day.
        day(add, 0);
        assertEquals(add.getString(R.string.clock_overlap), save(add));
        // Tapping day 0 again clears it, and day 1 overlaps nothing, so the save now fails on the
        // clock count and nothing is stored.
        day(add, 0);
        day(add, 1);
        assertEquals(add.getString(R.string.clock_light_toomore_text), save(add));
        assertFalse(add.isFinishing());
        assertEquals(4, clocks().size());
    }

    @Test
    public void theScenePickerOffersOnlyTheBuiltInScenesAClockNames() {
        String mac = "5C:00:00:00:10:04";
        // For a type 6 light the picker offers 11 scenes.
        ClockAddActivity add = addScreen(Lights.page(mac, 6, R.string.menu_clock_text));
        light(add, mac);
        add.findViewById(R.id.clock_add_lay_scene).performClick();
        Intent intent = shadowOf(add).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(SceneSelectActivity.class, intent).setup().get();
        assertEquals(11, ((GridView) picker.findViewById(R.id.scene_se_gridview)).getAdapter().getCount());
    }

    @Test
    public void aMagicLightTakesOneClockWithItsModeAndDaysOn1001() {
        String mac = "5C:00:00:00:10:03";
        MainActivity main = Lights.page(mac, 7, R.string.menu_clock_text);
        ClockAddActivity add = addScreen(main);
        time(add, R.id.clock_add_btn_start_time, 7, 30);
        time(add, R.id.clock_add_btn_stop_time, 8, 0);
        // Day 6 is bit 0x40, which is what gets stored as the period.
        day(add, 6);
        light(add, mac);
        // A magic light uses the magic package's scene picker, whose cell 0 is shown as magic mode
        // 1.
        scene(add, R.id.clock_add_lay_scene, com.telvitor.ble_light.magic.ui.SceneSelectActivity.class, 0);
        assertEquals(add.getString(R.string.scene_magic_mode, 1),
                ((TextView) add.findViewById(R.id.clock_add_tv_scene)).getText().toString());
        save(add);

        assertTrue(add.isFinishing());
        // The magic clock frame goes to 0x1001: 3C 03, start 07 1E, stop 08 00, then C0 01 00.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> 3C 03 07 1E 08 00 C0 01 00")));
        ClockEntity c = clocks().get(0);
        assertEquals(0x40, c.getPeriod());
        assertEquals(0, c.getScene_id_primary());

        // A second clock for the same magic light is refused with its own toast, leaving one
        // stored clock.
        ClockAddActivity again = addScreen(main);
        again.findViewById(R.id.clock_add_checkbox_stoptime_switch).performClick();
        light(again, mac);
        scene(again, R.id.clock_add_lay_scene, com.telvitor.ble_light.magic.ui.SceneSelectActivity.class, 46);
        assertEquals(again.getString(R.string.clock_light_toomore_text2), save(again));
        assertEquals(1, clocks().size());
    }

    @Test
    public void aSceneForTheOtherLightTypeIsDroppedWhenTheLightChanges() {
        String mac = "5C:00:00:00:10:05", magic = "5C:00:00:00:10:06";
        Lights.store(magic, 7, 0);
        ClockAddActivity add = addScreen(Lights.page(mac, 3, R.string.menu_clock_text));
        // Connected after the add screen opens, and still offered in the light dialog that opens
        // later.
        Lights.connect(magic);
        assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(magic)));
        time(add, R.id.clock_add_btn_start_time, 7, 30);
        time(add, R.id.clock_add_btn_stop_time, 8, 0);
        light(add, mac);
        scene(add, R.id.clock_add_lay_scene, SceneSelectActivity.class, 4);
        // Switching to the magic light drops the ordinary scene chosen before, so the save reports
        // no scene and stores nothing.
        light(add, magic);
        assertEquals(add.getString(R.string.clock_scene_unselected_text), save(add));
        assertTrue(clocks().isEmpty());
    }

    @Test
    public void clockFramesSendEveryDayAndNoStopTimeAndScene12ColoursAsTheLightReadsThem() {
        ClockEntity c = new ClockEntity();
        c.setNumber(4);
        c.setStart_hour(6);
        c.setStart_minute(5);
        // Stop and clock switches off, period 0x7f for all seven days, primary scene 12.
        c.setStop_switch(0);
        c.setClock_switch(0);
        c.setPeriod(0x7f);
        c.setScene_id_primary(12);
        byte[] frame = DataHelper.getClockData(RuntimeEnvironment.getApplication(), c);
        // Both frames carry start 06 05, and with the stop switch off the stop reads 0x18 00, that
        // is 24:00; DataHelper's frame has period FF and scene 0D, while Data.mkClock keeps 0x7f
        // and 12.
        assertEquals("B8 09 0A 06 05 18 00 FF 0D 00 00 00 00", DataUtil.byteArrayToHex(frame));
        assertArrayEquals(new byte[]{0x3c, 0x03, 6, 5, 24, 0, 0x7f, 1, 12}, Data.mkClock(c));
    }
}
