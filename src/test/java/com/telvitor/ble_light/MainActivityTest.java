/*
 * Drives MainActivity under Robolectric to check its drawer, back-key order, Bluetooth start-up
 * checks and how it keeps auto-connect lights connected. Small helpers read and tap drawer rows
 * and find the fragment on show in frame_content. settle steps the drawer animation in virtual
 * time, and setForeground fakes the process importance the app reads. autoConnectLight, comeUp and
 * drop work together: a light is stored and put on the ConnectDB list before the activity starts,
 * then the shadow GATT is told to connect or disconnect. reconnecting checks whether the app has
 * opened a GATT again.
 */
package com.telvitor.ble_light;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.ble.ble.BleService;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.dialog.JAlertDialog;
import com.telvitor.ble_light.fragment.LightFragment;
import com.telvitor.ble_light.fragment.MusicFragment;
import com.telvitor.ble_light.fragment.ServiceAgreementFragment;
import com.telvitor.ble_light.fragment.SettingFragment;
import com.telvitor.ble_light.fragment.UserGuideFragment;
import com.telvitor.ble_light.ui.PrivacyPolicyActivity;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's shell: drawer, back key, Bluetooth checks and keeping the stored lights connected. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * One Application instance serves the database helpers and the shadowed ActivityManager, so
     * the state a test sets up is the state the activity sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static ListView drawer(MainActivity main) {
        return main.findViewById(R.id.drawer_list);
    }

    private static void tapDrawer(MainActivity main, int position) {
        ListView list = drawer(main);
        // The row view is built fresh from the adapter because the ListView may have laid out no
        // children yet. Idling the main looper lets the fragment transaction the click starts
        // commit before the caller checks the page.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        ShadowLooper.idleMainLooper();
    }

    /** The page on show in the content frame. */
    private static Fragment page(MainActivity main) {
        // Switched-away fragments can stay in the manager while hidden, so only one that is added,
        // not hidden and placed in frame_content counts. Null means no page is on show.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.getId() == R.id.frame_content && f.isAdded() && !f.isHidden()) {
                return f;
            }
        }
        return null;
    }

    private static String title(MainActivity main, int position) {
        ListView list = drawer(main);
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.items_tv))
                .getText().toString();
    }

    /** Runs the drawer's slide to its end, frame by frame (Robolectric draws no frames itself). */
    private static DrawerLayout settle(MainActivity main) {
        DrawerLayout layout = main.findViewById(R.id.drawer_layout);
        // 60 steps of 16 ms give 960 ms of virtual time, and each computeScroll moves the drawer
        // one frame on toward open or closed.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            layout.computeScroll();
        }
        return layout;
    }

    private static void back(MainActivity main) {
        // The key goes straight to onKeyDown, so it tests the activity's own back handling and
        // nothing in the dispatch path.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        // IMPORTANCE_CACHED stands for a backgrounded process, so the app's own foreground check
        // reads false.
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        // The list is replaced with this single entry, so the app finds only its own process.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    /** A light on the auto-connect list, as the app stores it once its password is right. */
    private void autoConnectLight(String mac) {
        Lights.store(mac, 1, 0);
        ConnectDB db = new ConnectDB(app);
        // The light must be both stored and on the auto-connect list before MainActivity starts,
        // so the app tries to connect it on its own.
        db.insertMac(mac);
        db.close();
    }

    /** The light answers a connection the app started. */
    private static void comeUp(String mac) {
        // First wait until the app has opened a GATT for the address, then tell the shadow GATT
        // that the light has answered.
        assertTrue(Lights.waitFor(() -> LeProxy.getInstance().getBluetoothGatt(mac) != null));
        shadowOf(LeProxy.getInstance().getBluetoothGatt(mac)).notifyConnection(mac);
        assertTrue(LeProxy.getInstance().isConnected(mac));
    }

    /** The light goes out of range; with auto-connect on, the app tries again at once. */
    private static void drop(String mac) {
        BluetoothGatt gatt = LeProxy.getInstance().getBluetoothGatt(mac);
        shadowOf(gatt).notifyDisconnection(mac);
        assertFalse(LeProxy.getInstance().isConnected(mac));
    }

    private static boolean reconnecting(String mac) {
        return LeProxy.getInstance().getBluetoothGatt(mac) != null;
    }

    @Test
    public void drawerMovesBetweenPagesAndShowsMusicOnlyForColourLights() {
        MainActivity main = Lights.main().get();
        // With no stored lights the drawer has five entries. Storing a type-3 light adds Music at
        // index 2 and shifts the later entries by one, so the user guide moves from index 4 to 5.
        assertEquals(5, drawer(main).getAdapter().getCount());
        tapDrawer(main, 3);
        assertTrue(page(main) instanceof SettingFragment);
        tapDrawer(main, 0);
        assertTrue(page(main) instanceof LightFragment);

        Lights.store("C0:11:00:00:00:01", 3, 0);
        // The light is stored after the activity is already up, so the drawer is rebuilt by hand.
        main.refreshDrawerItems();
        assertEquals(6, drawer(main).getAdapter().getCount());
        assertEquals(main.getString(R.string.menu_music_text), title(main, 2));
        tapDrawer(main, 2);
        assertTrue(page(main) instanceof MusicFragment);
        tapDrawer(main, 5);
        assertTrue(page(main) instanceof UserGuideFragment);
    }

    /**
     * Under the zh qualifier the last drawer entry covers both the service agreement and the
     * privacy policy.
     */
    @Test
    @Config(qualifiers = "zh")
    public void chineseDrawerLastEntryOpensTheAgreementAndThePolicy() {
        MainActivity main = Lights.main().get();
        int last = drawer(main).getAdapter().getCount() - 1;
        assertEquals(main.getString(R.string.service_agreement_and_privacy_policy), title(main, last));
        tapDrawer(main, last);
        assertTrue(page(main) instanceof ServiceAgreementFragment);

        // The click only starts PrivacyPolicyActivity. Its intent is then built into a real
        // activity so the title and the loaded asset can be checked.
        page(main).getView().findViewById(R.id.lay_service_agreement).performClick();
        Intent agreement = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyPolicyActivity.class.getName(), agreement.getComponent().getClassName());
        PrivacyPolicyActivity screen = Robolectric.buildActivity(PrivacyPolicyActivity.class, agreement).setup().get();
        assertEquals(screen.getString(R.string.service_agreement), screen.getSupportActionBar().getTitle());
        WebView web = screen.findViewById(R.id.webView);
        assertEquals("file:///android_asset/user_agreement_zh_rcn.html", shadowOf(web).getLastLoadedUrl());

        page(main).getView().findViewById(R.id.lay_privacy_policy).performClick();
        // A default of -1 makes the check fail if the extra is missing entirely.
        assertEquals(1, shadowOf(main).getNextStartedActivity().getIntExtra(PrivacyPolicyActivity.EXTRA_FLAG, -1));
    }

    @Test
    public void backClosesTheDrawerThenLeavesDeleteModeThenAsksToExit() {
        // A stored light gives the grid a cell, so the long press below has something to act on.
        Lights.store("C0:11:00:00:00:02", 1, 0);
        MainActivity main = Lights.main().get();
        LightFragment lights = (LightFragment) page(main);
        lights.getView().findViewById(R.id.btn_drawer_menu).performClick();
        assertTrue(settle(main).isDrawerOpen(Gravity.START));
        back(main);
        assertFalse(settle(main).isDrawerOpen(Gravity.START));

        GridView grid = lights.getView().findViewById(R.id.light_gridview);
        // The long-click listener is called directly with a null view at position 0, which is
        // enough to switch on delete mode.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        assertTrue(lights.isDeleteMode());
        back(main);
        assertFalse(lights.isDeleteMode());
        // No dialog has appeared yet, which shows the back key was used up by leaving delete mode.
        assertNull(ShadowDialog.getLatestDialog());

        // Only the third back key, with the drawer closed and delete mode off, opens the exit
        // dialog.
        back(main);
        JAlertDialog exit = (JAlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.main_dialog_exit), ((TextView) exit.findViewById(R.id.tv_ok)).getText().toString());
        assertFalse(main.isFinishing());
        exit.findViewById(R.id.tv_ok).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void userGuideFollowsThePhoneLanguage() {
        // Each pair maps a resource qualifier to the suffix of the expected asset file. For
        // example zh-rTW leads to user_guide_zh_tw.html.
        String[][] cases = {{"en", "en"}, {"fr", "fr"}, {"zh-rTW", "zh_tw"}, {"zh-rCN", "zh_rcn"}};
        for (String[] c : cases) {
            // The qualifiers are set before each new MainActivity is built, so every loop run
            // inflates under its own locale.
            RuntimeEnvironment.setQualifiers(c[0]);
            MainActivity main = Lights.main().get();
            tapDrawer(main, 4);
            WebView web = page(main).getView().findViewById(R.id.webView);
            // c[0] serves as the failure message, so a failure names the locale that broke.
            assertEquals(c[0], "file:///android_asset/user_guide_" + c[1] + ".html", shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void withoutBluetoothLeTheAppSaysSoAndCloses() {
        Lights.phone();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        // Only create() runs because the feature check happens in onCreate, which shows the toast
        // and finishes the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
        assertEquals(c.get().getString(R.string.error_ble_not_supported), ShadowToast.getTextOfLatestToast());
        assertTrue(c.get().isFinishing());
        c.destroy();
    }

    @Test
    public void bluetoothOffIsAskedToBeTurnedOnOnce() {
        Lights.phone();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() runs through onResume, where the enable request is made. The pause and resume
        // that follow must not ask again.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(c.get()).getNextStartedActivity().getAction());
        c.pause().resume();
        assertNull(shadowOf(c.get()).getNextStartedActivity());
    }

    @Test
    public void backgroundStopsAutoConnectAndForegroundConnectsAgain() throws Exception {
        String mac = "C0:11:00:00:00:03";
        autoConnectLight(mac);
        ActivityController<MainActivity> c = Lights.main();
        comeUp(mac);
        BleService service = LeProxy.getInstance().getBleService();

        // The process is marked as background before pause and stop, so the activity's stop path
        // sees the app as backgrounded.
        setForeground(false);
        c.pause().stop();
        // Going to the background puts BleService in the foreground with notification id 1.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        drop(mac);
        // In the background a dropped light is not dialled again.
        assertFalse(reconnecting(mac));

        // Clearing the log leaves only the lines written by the notification tap.
        ShadowLog.clear();
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.id = 7;
        // A running task whose base intent is MainActivity is there for the notification's intent
        // handling to find.
        task.baseIntent = new Intent(app, MainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
        // Sending the content intent and idling runs the app's handling. The last IntentTools log
        // line must be the expected message, which shows which branch was taken.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("IntentTools");
        assertEquals("把历史栈移动到前台", log.get(log.size() - 1).msg);

        setForeground(true);
        // Back in the foreground, restarting stops the service's foreground state and auto-connect
        // opens a GATT for the light again.
        c.restart().resume();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(Lights.waitFor(() -> reconnecting(mac)));
    }

    @Test
    public void bluetoothOffDropsEveryLightAndOnOrUnlockConnectsAgain() {
        String mac = "C0:11:00:00:00:04";
        autoConnectLight(mac);
        Lights.main();
        comeUp(mac);

        // A STATE_OFF broadcast makes the app close every light. After idling, no GATT is left for
        // the address.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        ShadowLooper.idleMainLooper();
        assertFalse(reconnecting(mac));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        // STATE_ON makes the app connect again, and comeUp waits for that attempt.
        comeUp(mac);

        // While the screen is off a dropped light stays down. ACTION_USER_PRESENT, sent on unlock,
        // starts the reconnection.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        drop(mac);
        assertFalse(reconnecting(mac));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        comeUp(mac);
    }
}
