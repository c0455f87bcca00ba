/*
 * Drives the clock edit screen the way a user reaches it. Clocks are written straight into the
 * clock database, the main screen's clock page is opened for a light, and a row tap yields the
 * intent that builds the editor. Day cells, the stop-time wheel dialog and the save button are
 * then pressed. The outcome is read from the toast or finishing state, from the row stored back in
 * the database, and from the frames recorded by Lights.writes. Each test uses its own light
 * address, so recorded writes never mix.
 */
package com.telvitor.ble_light.ui;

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

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.fragment.ClockFragment;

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

/** The edit screen is 475 dp tall to the day row, so the screen is a 640 dp phone's. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h640dp")
public class ClockEditActivityTest {

    /**
     * Inserts the clock before returning it, so a page opened afterwards, or told to reload, can
     * list it; period is a mask of day bits, e.g. 0x02 below.
     */
    private static ClockEntity clock(String mac, int number, int period, int sh, int sm, int eh, int em, int scene) {
        ClockEntity c = new ClockEntity();
        c.setMac(mac);
        c.setNumber(number);
        c.setPeriod(period);
        c.setStart_hour(sh);
        c.setStart_minute(sm);
        c.setStop_hour(eh);
        c.setStop_minute(em);
        c.setScene_id_primary(scene);
        ClockDB db = new ClockDB(RuntimeEnvironment.getApplication());
        db.insertClock(c);
        db.close();
        return c;
    }

    /** Taps the clock's row on the clock page and opens the edit screen it starts. */
    private static ClockEditActivity edit(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.clock_listview);
        // Robolectric does not start the editor from the tap, so the started intent is taken from
        // the shadow and built with setup, carrying the same extras the page put in.
        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ClockEditActivity.class, intent).setup().get();
    }

    private static void day(Activity a, int position) {
        // Pending layout runs first so the grid has child views; without it getChildAt can return
        // null.
        ShadowLooper.idleMainLooper();
        ((GridView) a.findViewById(R.id.clock_period_grid)).getChildAt(position).performClick();
    }

    /**
     * Indexes follow the order selectAllClock returns, read through a fresh connection that is
     * closed again.
     */
    private static ClockEntity stored(int index) {
        ClockDB db = new ClockDB(RuntimeEnvironment.getApplication());
        ClockEntity c = db.selectAllClock().get(index);
        db.close();
        return c;
    }

    @Test
    public void editingAJustAddedClockChecksTheNewDaysThenSendsItsFrameAndState() {
        String mac = "5C:00:00:00:11:01";
        // Clock 1 runs 07:00–08:00 on day bit 0x01 and is stored before the page opens, so it is
        // listed from the start.
        clock(mac, 1, 0x01, 7, 0, 8, 0, 3);
        MainActivity main = Lights.page(mac, 3, R.string.menu_clock_text);
        // Clock 2, 07:30–08:30 on bit 0x02, is added after the page is up; message 1001 to the
        // page's handler, run by idling the looper, is what makes it row 1 for the tap below.
        clock(mac, 2, 0x02, 7, 30, 8, 30, 5);
        ClockFragment.getHandler().sendEmptyMessage(1001);
        ShadowLooper.idleMainLooper();

        ClockEditActivity edit = edit(main, 1);
        // Day 0 adds bit 0x01 to clock 2, so its 07:30–08:30 span overlaps clock 1 on that day;
        // save is refused with the overlap toast and the editor stays open.
        day(edit, 0);
        edit.findViewById(R.id.clock_edit_btn_save).performClick();
        assertEquals(edit.getString(R.string.clock_overlap), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        // Day 0 is toggled back off and day 2 on: 0x02 plus 0x04 gives the 0x06 checked below.
        day(edit, 0);
        day(edit, 2);
        // Hour item 9 moves the stop time from 08:30 to 09:30, which shows up as 09 1E in the
        // frame.
        edit.findViewById(R.id.clock_edit_btn_stop_time).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        ((AbstractWheel) d.findViewById(R.id.wheel_hour)).setCurrentItem(9);
        d.findViewById(R.id.tv_ok).performClick();
        edit.findViewById(R.id.clock_edit_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        assertEquals(0x06, stored(1).getPeriod());
        assertEquals(2, stored(1).getNumber());
        // 07 1E and 09 1E are the start 07:30 and stop 09:30 in hex, followed by period 06 and
        // scene 05.
        String frame = "0x1003 -> B8 07 0A 07 1E 09 1E 06 05 00 00 00 00";
        String state = "0x1003 -> B8 05 01 02";
        // Writes reach the recorded list asynchronously, so the state frame is awaited before the
        // two frames' order is compared.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains(state)));
        assertTrue(Lights.writes(mac).indexOf(frame) >= 0);
        assertTrue(Lights.writes(mac).indexOf(frame) < Lights.writes(mac).indexOf(state));
    }

    @Test
    public void editingAMagicClockSendsItsClockOn1001AndNoState() {
        String mac = "5C:00:00:00:11:02";
        clock(mac, 0, 0x40, 7, 0, 8, 0, 20);
        MainActivity main = Lights.page(mac, 7, R.string.menu_clock_text);
        // Scene id 20 is shown as magic mode 21, one higher than the stored id.
        ClockEditActivity edit = edit(main, 0);
        assertEquals(edit.getString(R.string.scene_magic_mode, 21),
                ((TextView) edit.findViewById(R.id.clock_edit_tv_scene)).getText().toString());
        day(edit, 0);
        edit.findViewById(R.id.clock_edit_btn_save).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(edit.isFinishing());
        // Sent on 0x1001 rather than 0x1003: 07 00 08 00 are the times and the final 14 is scene
        // 20 in hex, while the stored period becomes 0x41 once day 0 is added.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> 3C 03 07 00 08 00 C1 01 14")));
        assertEquals(0x41, stored(0).getPeriod());
        assertEquals(20, stored(0).getScene_id_primary());
        // No write to this light may start with the B8 05 state frame that the first test expects
        // after a save.
        for (String w : Lights.writes(mac)) {
            assertFalse(w, w.startsWith("0x1003 -> B8 05"));
        }
    }
}
