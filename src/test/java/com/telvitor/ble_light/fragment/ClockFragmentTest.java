/*
 * Tests the clock page reached from the drawer. clock() writes ClockEntity rows straight into
 * ClockDB, and clockPage connects the given lights before opening the page. One test checks how
 * each row shows its light, times, repeat days and scene, or magic mode for a type-7 light. The
 * other deletes clocks in edit mode and checks what is written to each light and what is left in
 * the database.
 */
package com.telvitor.ble_light.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ClockFragmentTest {

    /** Connects the stored lights, starts the app and opens Clocks from the drawer. */
    private static MainActivity clockPage(String... macs) {
        // The activity starts before the lights connect, and the Clocks page opens only after each
        // given light reports connected.
        MainActivity main = Lights.main().get();
        for (String mac : macs) {
            Lights.connect(mac);
            assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        }
        Lights.open(main, R.string.menu_clock_text);
        return main;
    }

    /**
     * Every clock starts at 07:05 and stops at 08:00. The minute is left at its default, which the
     * row shows as 08:00.
     */
    private static void clock(String mac, int number, int period, int stopSwitch, int scene) {
        ClockEntity c = new ClockEntity();
        c.setMac(mac);
        c.setNumber(number);
        c.setPeriod(period);
        c.setStart_hour(7);
        c.setStart_minute(5);
        c.setStop_hour(8);
        c.setStop_switch(stopSwitch);
        c.setScene_id_primary(scene);
        ClockDB db = new ClockDB(RuntimeEnvironment.getApplication());
        db.insertClock(c);
        db.close();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void thePageListsEachClockWithItsLightTimesDaysAndSceneOrMagicMode() {
        String mac = "5C:00:00:00:12:01";
        String magic = "5C:00:00:00:12:04";
        Lights.store(mac, 3, 0);
        Lights.store(magic, 7, 0);
        // Period 0x7f sets seven bits and shows as every day. 0x11 sets two bits and shows as Mon
        // Fri, as the row checks expect.
        clock(mac, 1, 0x7f, 1, 3);
        clock(mac, 2, 0x11, 0, 5);
        // The clock on the type-7 light shows the magic-mode string formatted with 4 in place of a
        // scene name.
        clock(magic, 0, 0x01, 1, 3);
        MainActivity main = clockPage();
        ListView list = main.findViewById(R.id.clock_listview);
        assertEquals(3, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Ble_Light", text(first, R.id.item_clock_tv_light_name));
        assertEquals("07:05", text(first, R.id.item_clock_tv_start_time));
        assertEquals("08:00", text(first, R.id.item_clock_tv_stop_time));
        assertEquals(main.getString(R.string.clock_everyday_text), text(first, R.id.item_clock_tv_repeat));
        assertEquals(main.getString(R.string.scene_text_sunup), text(first, R.id.item_clock_scene_name));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Mon Fri ", text(second, R.id.item_clock_tv_repeat));
        assertEquals(main.getString(R.string.scene_text_orange), text(second, R.id.item_clock_scene_name));
        // Clock 2 has stop switch 0, so its end-time block is kept but made invisible.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.item_clock_lin_end).getVisibility());
        assertEquals(main.getString(R.string.scene_magic_mode, 4),
                text(list.getAdapter().getView(2, null, list), R.id.item_clock_scene_name));
        assertTrue(main.findViewById(R.id.clock_btn_edit).isEnabled());
    }

    @Test
    public void deletingClearsTheClockEnableBitButAsksAMagicLightNothing() {
        String mac = "5C:00:00:00:12:02";
        String magic = "5C:00:00:00:12:03";
        Lights.store(mac, 3, 0);
        Lights.store(magic, 7, 0);
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        // The clock state is seeded as 0x03 before the page opens, so the write made after the
        // deletion starts from a known value.
        db.updateColokState(mac, 0x03);
        db.close();
        clock(mac, 2, 0x01, 1, 3);
        clock(magic, 0, 0x01, 1, 9);
        MainActivity main = clockPage(mac, magic);
        ToggleButton edit = main.findViewById(R.id.clock_btn_edit);
        ListView list = main.findViewById(R.id.clock_listview);
        edit.performClick();
        // After each delete the looper is idled and the top row is read again, because the list
        // re-renders. The count drops from 2 to 1 to 0.
        for (int left = 2; left > 0; left--) {
            ShadowLooper.idleMainLooper();
            View delete = list.getChildAt(0).findViewById(R.id.item_clock_btn_delete);
            assertEquals(View.VISIBLE, delete.getVisibility());
            delete.performClick();
            assertEquals(left - 1, list.getAdapter().getCount());
        }
        // Only the ordinary light gets the clock-state write, and it is waited for because the
        // write runs off the test thread.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 05 01 01")));
        // No write to the magic light may start with the clock-state prefix.
        for (String w : Lights.writes(magic)) {
            assertFalse(w, w.startsWith("0x1003 -> B8 05"));
        }
        // Once the last clock is gone the edit toggle is unchecked and disabled, and ClockDB is
        // empty.
        assertFalse(edit.isChecked());
        assertFalse(edit.isEnabled());
        ClockDB clocks = new ClockDB(RuntimeEnvironment.getApplication());
        assertEquals(0, clocks.selectAllClock().size());
        clocks.close();
    }
}
