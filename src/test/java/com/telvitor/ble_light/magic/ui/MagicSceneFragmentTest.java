/*
 * Robolectric tests of the scene page, reached through the drawer's second entry after one magic
 * light (type 7) and one ordinary light (type 3) are stored and connected. scenePage does that
 * setup and returns MainActivity; wrote polls a light's 0x1001 write log for a frame, and row
 * reads a checkbox from the light-picker list once its item views exist. The tests check that a
 * scene or speed choice is sent to the chosen lights, that the picker keeps its last chosen light,
 * and that an alarm report from a light raises a prompt whose confirm button sends a stop frame to
 * both lights.
 */
package com.telvitor.ble_light.magic.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The scene page with a magic light and an ordinary one (type 3) stored and connected. */
@RunWith(RobolectricTestRunner.class)
public class MagicSceneFragmentTest {

    private static MainActivity scenePage(String magic, String other) {
        Lights.store(magic, 7, 0);
        Lights.store(other, 3, 0);
        MainActivity main = Lights.main().get();
        for (String mac : new String[]{magic, other}) {
            Lights.connect(mac);
            // Both lights must be connected before the page opens, or there would be no write log
            // to check.
            assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        }
        // Drawer position 1 opens the scene page; idling lets it lay out before its grid is read.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static boolean wrote(String mac, String frame) {
        return Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> " + frame));
    }

    private static CheckBox row(ListView lv, int i) {
        // Builds the list's item views so that child i exists before its checkbox is looked up.
        shadowOf(lv).populateItems();
        return lv.getChildAt(i).findViewById(R.id.item_expand_child_checkBox1);
    }

    @Test
    public void magicModesAndSpeedPlayOnTheSceneLights() {
        String magic = "C7:00:00:00:03:01", other = "C3:00:00:00:03:02";
        MainActivity main = scenePage(magic, other);
        GridView grid = main.findViewById(R.id.scene_gridview);
        // The scene grid holds 47 cells.
        assertEquals(47, grid.getAdapter().getCount());
        grid.performItemClick(null, 5, 5);
        // Cell 5 is sent as 3C 06 05 to both lights, magic and ordinary alike, and the magic
        // light's row is marked on.
        assertTrue(wrote(magic, "3C 06 05"));
        assertTrue(wrote(other, "3C 06 05"));
        LightDB db = new LightDB(main);
        assertEquals(1, db.selectLight(magic).getTurnOn());
        db.close();

        SeekBar bar = main.findViewById(R.id.speed_seekBar);
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is called by hand around setProgress; progress 40 ends up as speed 05 in
        // the frame.
        l.onStartTrackingTouch(bar);
        bar.setProgress(40);
        l.onStopTrackingTouch(bar);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(wrote(magic, "3C 08 05"));
    }

    @Test
    public void lastChosenLightCannotBeUnticked() {
        String magic = "C7:00:00:00:03:03", other = "C3:00:00:00:03:04";
        MainActivity main = scenePage(magic, other);
        main.findViewById(R.id.scene_btn_light).performClick();
        ShadowLooper.idleMainLooper();
        ListView lv = ShadowDialog.getLatestDialog().findViewById(R.id.scene_select_light_lv_light);
        // Both lights start ticked, so unticking the first leaves the ordinary light as the only
        // choice; tapping its box afterwards leaves it checked.
        row(lv, 0).performClick();
        CheckBox last = row(lv, 1);
        last.performClick();
        assertTrue(last.isChecked());
        LightDB db = new LightDB(main);
        assertEquals(Collections.singletonList(other), db.selectSceneMacs());
        db.close();

        ((GridView) main.findViewById(R.id.scene_gridview)).performItemClick(null, 3, 3);
        // Only the remaining scene light receives cell 3's frame; the magic light's log is checked
        // once the other light's frame has arrived.
        assertTrue(wrote(other, "3C 06 03"));
        assertFalse(Lights.writes(magic).contains("0x1001 -> 3C 06 03"));
    }

    @Test
    public void alarmPromptStopsTheAlarm() {
        String magic = "C7:00:00:00:03:05", other = "C3:00:00:00:03:06";
        scenePage(magic, other);
        // B8 0B 01 from the magic light raises the alarm prompt; confirming it sends B8 09 on
        // 0x1001 to both connected lights.
        Lights.reply(magic, (byte) 0xB8, (byte) 0x0B, (byte) 0x01);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(d.isShowing());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(wrote(magic, "B8 09"));
        assertTrue(wrote(other, "B8 09"));
    }
}
