/*
 * Tests the scene page opened from the drawer: stored and connected lights receive the frame for a
 * tapped scene, the grid's cell count depends on the highest stored light type, and a type 7 light
 * switches in the magic scene screen. It also covers a recreated page, the light selection dialog,
 * and the alarm prompt. scenePage() stores lights, waits for each to connect, then opens drawer
 * item 1; wrote() polls the recorded writes, since frames go out asynchronously.
 */
package com.telvitor.ble_light.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;

import androidx.fragment.app.Fragment;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.SceneGridViewAdapter;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SceneFragmentTest {

    /** Stores and connects the lights, starts the app and opens Scenes from the drawer. */
    private static MainActivity scenePage(int type, String... macs) {
        for (String mac : macs) {
            // All lights are stored before Lights.main(), so the new screen finds them from the
            // start.
            Lights.store(mac, type, 0);
        }
        MainActivity main = Lights.main().get();
        for (String mac : macs) {
            Lights.connect(mac);
            // Connecting is asynchronous; the test waits so that no frame is sent before the link
            // is up.
            assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(mac)));
        }
        ListView drawer = main.findViewById(R.id.drawer_list);
        // Drawer index 1 is Scenes.
        shadowOf(drawer).performItemClick(1);
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static void tap(GridView grid, int position) {
        // Position doubles as the id, and the listener needs no view.
        grid.performItemClick(null, position, position);
        ShadowLooper.idleMainLooper();
    }

    private static boolean wrote(String mac, String frame) {
        // Polls because a tapped scene reaches the light only after the write completes.
        return Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> " + frame));
    }

    @Test
    public void builtInAndDynamicScenesGoToTheConnectedLights() {
        String mac = "5C:00:00:00:08:01";
        MainActivity main = scenePage(6, mac);
        GridView grid = main.findViewById(R.id.scene_gridview);
        View speed = main.findViewById(R.id.speed_llayout);
        SeekBar bar = main.findViewById(R.id.speed_seekBar);
        // Type 6 lights get all 15 cells.
        assertEquals(15, grid.getAdapter().getCount());

        // Cells follow the icons, which are not in scene id order.
        int[][] cellToId = {{0, 3}, {1, 9}, {2, 1}, {8, 2}, {4, 5}};
        for (int[] c : cellToId) {
            tap(grid, c[0]);
            // For example, cell 1 maps to id 9 and must write "B8 02 09 00 00 00 00".
            assertTrue(wrote(mac, String.format("B8 02 %02X 00 00 00 00", c[1])));
        }
        // None of the scenes tapped so far shows the speed row.
        assertEquals(View.GONE, speed.getVisibility());

        // Set before the tap, so the dynamic scene at cell 12 reads speed 25 from the bar and
        // sends 03.
        bar.setProgress(25);
        tap(grid, 12);
        assertEquals(View.VISIBLE, speed.getVisibility());
        assertTrue(wrote(mac, "B8 07 07 01 03"));
        bar.setProgress(41);
        // A release with 41 sends 05; only stopping the touch sends a new speed.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertTrue(wrote(mac, "B8 07 07 01 05"));
    }

    @Test
    public void theGridShowsScenesByTheHighestLightType() {
        Context app = RuntimeEnvironment.getApplication();
        // Pairs of light type and cell count: types 1 and 2 give 2 cells, 3 and 5 give 11, 6 gives
        // 15.
        int[][] typeToCells = {{1, 2}, {2, 2}, {3, 11}, {5, 11}, {6, 15}};
        for (int[] t : typeToCells) {
            assertEquals(t[1], new SceneGridViewAdapter(app, t[0]).getCount());
        }
        // The last cell of the full grid has no item.
        assertNull(new SceneGridViewAdapter(app, 6).getItem(14));
        // A type 7 light only stored, never connected, still decides which screen the page shows.
        Lights.store("5C:00:00:00:08:06", 7, 0);
        MainActivity main = scenePage(3, "5C:00:00:00:08:07");
        // The scene page puts its scene screen in a child fragment manager under the same
        // container id.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.frame_content)
                .getChildFragmentManager().findFragmentById(R.id.frame_content)
                instanceof com.telvitor.ble_light.magic.ui.SceneFragment);
    }

    @Test
    public void aRecreatedScenePageHoldsOneSceneScreen() {
        Lights.store("5C:00:00:00:08:08", 3, 0);
        ActivityController<MainActivity> c = Lights.main();
        shadowOf((ListView) c.get().findViewById(R.id.drawer_list)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        // Recreating restores the page and its child fragments from saved state; the check is that
        // this leaves one child, not two.
        c.recreate();
        ShadowLooper.idleMainLooper();
        Fragment page = null;
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            // No break, so the last matching page is kept; page stays null and the assertion
            // throws if none is found.
            if (f instanceof SceneFragment) {
                page = f;
            }
        }
        assertEquals(1, page.getChildFragmentManager().getFragments().size());
    }

    @Test
    public void theLastLightApplyingScenesCannotBeUnticked() {
        MainActivity main = scenePage(3, "5C:00:00:00:08:02", "5C:00:00:00:08:03");
        main.findViewById(R.id.scene_btn_light).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = dialog.findViewById(R.id.scene_select_light_lv_light);
        // Idling lets the list lay out its rows before the test reads children 0 and 1.
        ShadowLooper.idleMainLooper();
        CheckBox first = list.getChildAt(0).findViewById(R.id.item_expand_child_checkBox1);
        // The first light can be unticked while the second is still ticked.
        first.performClick();
        CheckBox second = list.getChildAt(1).findViewById(R.id.item_expand_child_checkBox1);
        // The second is then the only ticked light, so its click leaves it ticked.
        second.performClick();
        assertFalse(first.isChecked());
        assertTrue(second.isChecked());
        LightDB db = new LightDB(RuntimeEnvironment.getApplication());
        List<String> macs = db.selectSceneMacs();
        db.close();
        // Only the ticked light is saved as applying scenes.
        assertEquals(Arrays.asList("5C:00:00:00:08:03"), macs);
    }

    @Test
    public void anAlarmReportAsksOnceAndYesSilencesTheLights() {
        String mac = "5C:00:00:00:08:05";
        MainActivity main = scenePage(3, mac);
        // Two identical reports in a row should still show just one prompt on this screen.
        Lights.reply(mac, (byte) 0xB8, (byte) 0x0B, (byte) 0x01);
        Lights.reply(mac, (byte) 0xB8, (byte) 0x0B, (byte) 0x01);
        // Earlier tests' pages still listen (LocalBroadcastManager is a singleton): take this page's.
        List<Dialog> prompts = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (((ContextWrapper) d.getContext()).getBaseContext() == main) {
                prompts.add(d);
            }
        }
        assertEquals(1, prompts.size());
        AlertDialog dialog = (AlertDialog) prompts.get(0);
        assertTrue(dialog.isShowing());
        // Yes closes the prompt and writes "B8 09" to the light.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertTrue(wrote(mac, "B8 09"));
    }
}
