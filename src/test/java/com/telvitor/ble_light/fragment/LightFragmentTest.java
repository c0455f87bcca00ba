/*
 * Tests MainActivity's light page. Lights and groups are stored, the activity starts, and the
 * light and group grids are checked. Deleting in delete mode must clear the light from the group,
 * clock and auto-connect tables and disconnect it. A light added through ScanActivity must be
 * stored, shown, connected and must bring the Music drawer entry. The all on/off toggle is checked
 * against the writes it sends.
 */
package com.telvitor.ble_light.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.ui.ScanActivity;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The light page of MainActivity: stored lights and groups, delete mode, adding by scan, all on/off. */
@RunWith(RobolectricTestRunner.class)
public class LightFragmentTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static View cell(GridView grid, int position) {
        return grid.getAdapter().getView(position, null, grid);
    }

    private static String name(GridView grid, int position) {
        return ((TextView) cell(grid, position).findViewById(R.id.txt_name)).getText().toString();
    }

    /**
     * Gives an empty string when the light has had no writes, so the equals checks fail rather
     * than throw.
     */
    private static String last(String mac) {
        List<String> w = Lights.writes(mac);
        return w.isEmpty() ? "" : w.get(w.size() - 1);
    }

    /**
     * Reads every drawer title from freshly inflated rows. Tests use it to see whether Music is
     * listed.
     */
    private List<String> drawer(MainActivity main) {
        ListView list = main.findViewById(R.id.drawer_list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.items_tv)).getText().toString());
        }
        return items;
    }

    @Test
    public void pageShowsStoredLightsAndGroupsAndDeleteModeDeletesThem() {
        String a = "D1:00:00:00:00:01";
        // The light is put in a group, given a clock and added to the auto-connect list, so one
        // delete can be checked against all three tables.
        Lights.store(a, 3, 0);
        Lights.store("D1:00:00:00:00:02", 1, 0);
        GroupDB groups = new GroupDB(app);
        groups.insertGroup("Hall");
        groups.insertLightInGroup("Hall", a);
        ClockEntity clock = new ClockEntity();
        clock.setMac(a);
        ClockDB clocks = new ClockDB(app);
        clocks.insertClock(clock);
        ConnectDB auto = new ConnectDB(app);
        auto.insertMac(a);
        MainActivity main = Lights.main().get();
        Lights.connect(a);
        GridView lightGrid = main.findViewById(R.id.light_gridview);
        GridView groupGrid = main.findViewById(R.id.light_group_gridview);
        assertEquals(2, lightGrid.getAdapter().getCount());
        assertEquals("Ble_Light", name(lightGrid, 0));
        assertEquals("Hall", name(groupGrid, 0));
        // Outside delete mode the delete icon is hidden.
        assertEquals(View.GONE, cell(lightGrid, 0).findViewById(R.id.img_delete).getVisibility());

        // A long press turns on delete mode for both grids, and the next cell's delete icon works.
        lightGrid.getOnItemLongClickListener().onItemLongClick(lightGrid, null, 0, 0);
        cell(lightGrid, 0).findViewById(R.id.img_delete).performClick();
        LightDB lights = new LightDB(app);
        // selectLight returns an entity whose MAC is null once the row is gone, not null itself.
        assertEquals(null, lights.selectLight(a).getMac());
        assertTrue(groups.selectLightMacInGroup("Hall").isEmpty());
        assertEquals(0, clocks.getClockCount(a));
        assertFalse(auto.selectAllMac().contains(a));
        assertFalse(LeProxy.getInstance().isConnected(a));
        assertEquals(1, lightGrid.getAdapter().getCount());

        // The group's delete icon works right away, because delete mode is still on while the
        // group grid has an item.
        cell(groupGrid, 0).findViewById(R.id.img_delete).performClick();
        assertTrue(groups.selectAllGroups().isEmpty());
        assertEquals(0, groupGrid.getAdapter().getCount());
    }

    @Test
    public void scannedLightsAreStoredShownAndConnectedAndColourLightsBringMusic() {
        String mac = "D2:00:00:00:00:01";
        // Scanning and connecting need these runtime permissions, so they are granted before the
        // activity starts.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Lights.main().get();
        assertFalse(drawer(main).contains(main.getString(R.string.menu_music_text)));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Two advertisements whose local names are spelled out as characters: the first names the
        // light Ble_Light, the second Other.
        byte[] light = {2, 1, 6, 10, 9, 'B', 'l', 'e', '_', 'L', 'i', 'g', 'h', 't', 3, (byte) 0xFF, 5, 2};
        byte[] other = {2, 1, 6, 6, 9, 'O', 't', 'h', 'e', 'r', 3, (byte) 0xFF, 5, 2};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(adapter.getRemoteDevice(mac),
                ScanRecord.parseFromBytes(light), -50, 0));
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(
                adapter.getRemoteDevice("D2:00:00:00:00:02"), ScanRecord.parseFromBytes(other), -50, 0));

        main.findViewById(R.id.light_btn_scan).performClick();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), started.intent.getComponent().getClassName());
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, started.intent).setup().get();
        ListView found = scan.findViewById(R.id.scan_list);
        // Only the Ble_Light device is listed. The device named Other is left out.
        assertEquals(1, found.getAdapter().getCount());
        ((CheckBox) found.getAdapter().getView(0, null, found).findViewById(R.id.item_scan_check)).setChecked(true);
        scan.findViewById(R.id.scan_btn_ok).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        // ScanActivity's result is handed back to MainActivity by hand, which runs its result
        // handling.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());

        LightDB db = new LightDB(app);
        LightEntity row = db.selectLight(mac);
        // The stored type and side-light values must come from the advertisement data.
        assertEquals(Arrays.asList("Ble_Light", 5, 2), Arrays.asList(row.getName(), row.type, row.sideLight));
        GridView grid = main.findViewById(R.id.light_gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid shows the app's ble_name string, not the name from the advertisement.
        assertEquals(main.getString(R.string.ble_name), name(grid, 0));
        assertTrue(drawer(main).contains(main.getString(R.string.menu_music_text)));

        Lights.comeUp(mac);
        // After the light answers, the page sends the query write to it. The wait covers writes
        // made off the test thread.
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 4, 0, 0, 0, 0});
        ImageView head = cell(grid, 0).findViewById(R.id.img_head);
        // Once the light replies, its cell shows the connected icon.
        assertEquals(R.mipmap.light_conn, shadowOf(head.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void deleteModeEndsOnlyWhenBothGridsAreEmpty() {
        Lights.store("D3:00:00:00:00:01", 1, 0);
        GroupDB groups = new GroupDB(app);
        groups.insertGroup("Solo");
        groups.insertGroup("Duo");
        MainActivity main = Lights.main().get();
        GridView lightGrid = main.findViewById(R.id.light_gridview);
        GridView groupGrid = main.findViewById(R.id.light_group_gridview);
        lightGrid.getOnItemLongClickListener().onItemLongClick(lightGrid, null, 0, 0);
        // Group Duo at index 1 is deleted first, then the light, leaving one group.
        cell(groupGrid, 1).findViewById(R.id.img_delete).performClick();
        cell(lightGrid, 0).findViewById(R.id.img_delete).performClick();
        assertEquals("Solo", name(groupGrid, 0));
        // Delete mode stays on while the group grid still has an item, even though the light grid
        // is empty.
        assertEquals(View.VISIBLE, cell(groupGrid, 0).findViewById(R.id.img_delete).getVisibility());

        cell(groupGrid, 0).findViewById(R.id.img_delete).performClick();
        // Once both grids are empty delete mode ends and the normal click listeners are set again.
        assertNotNull(lightGrid.getOnItemClickListener());
        assertNotNull(groupGrid.getOnItemClickListener());
    }

    @Test
    public void aConnectingLightNotOnThePageIsLeftAlone() {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Any exception thrown on any thread is collected here rather than killing the run. The
        // old handler is put back in the finally block.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            String a = "D5:00:00:00:00:01";
            Lights.store(a, 1, 0);
            Lights.main();
            // A light that is not stored connects first, so the page has to deal with an address
            // it does not show.
            Lights.connect("D5:00:00:00:00:09");
            Lights.connect(a);
            // The page asks a light for its password 4 s after it connects, after the handshake.
            assertTrue(Lights.waitFor(() -> Collections.frequency(Lights.writes(a), "0x1003 -> B8 02 00") == 2));
            // No thread crashed, and the unknown light never got the query write.
            assertEquals(Arrays.asList(), crashes);
            assertFalse(Lights.writes("D5:00:00:00:00:09").contains("0x1003 -> B8 02 00"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void turnAllSwitchesEveryConnectedLight() {
        String a = "D4:00:00:00:00:01";
        // Only the first light is connected below. The second stays stored but unconnected.
        Lights.store(a, 3, 2);
        Lights.store("D4:00:00:00:00:02", 3, 0);
        MainActivity main = Lights.main().get();
        Lights.connect(a);
        assertTrue(Lights.waitFor(() -> Lights.writes(a).contains("0x1003 -> B8 02 00")));
        ToggleButton all = main.findViewById(R.id.light_tog_turn_all);
        Lights.reply(a, new byte[]{(byte) 0xB8, 2, 5, 4, 0, 0, 0, 0});
        // The light's reply alone turns the all switch on, and the writes that follow use no
        // 0x1001 write.
        assertTrue(all.isChecked());
        assertTrue(Lights.waitFor(() -> last(a).equals("0x1003 -> B8 05 01 00")));
        assertFalse(Lights.writes(a).toString().contains("0x1001"));

        // Switching the toggle sends the off write at once, which is why the check needs no wait,
        // and stores turnOn as 0.
        all.setChecked(false);
        assertEquals("0x1001 -> B8 03 00 00", last(a));
        LightDB db = new LightDB(app);
        assertEquals(0, db.selectLight(a).getTurnOn());
        all.setChecked(true);
        assertEquals("0x1001 -> B8 03 01 01", last(a));
        LightEntity on = db.selectLight(a);
        // Turning everything on stores 1 for turnOn and for both side-light flags.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(on.getTurnOn(), on.getSideisopen1(), on.getSideisopen2()));
        // The unconnected light keeps turnOn 0 and gets no writes at all.
        assertEquals(0, db.selectLight("D4:00:00:00:00:02").getTurnOn());
        assertTrue(Lights.writes("D4:00:00:00:00:02").isEmpty());
    }
}
