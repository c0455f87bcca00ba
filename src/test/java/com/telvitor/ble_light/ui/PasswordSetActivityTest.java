/*
 * Walks a light's password change and reset through the settings drawer, with Lights simulating
 * stored and connected lights, the frames written to them and their replies. settings() opens the
 * password screen and keeps its list in a field, so it must run before pick(), which taps the
 * first light listed. The dialog that opens is then filled in through submit() or through its own
 * input field. Each test checks the frames written to the light with sent(), replies as the light
 * would, and checks the password LightDB keeps for that address.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;


import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;


/** Settings → change or reset a light's password. */
@RunWith(RobolectricTestRunner.class)
public class PasswordSetActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by settings() and used by pick() and the count checks.
     */
    private ListView list;

    /** Opens the password screen from the drawer's Settings page, by the row with this id. */
    private PasswordSetActivity settings(MainActivity main, int row) {
        Lights.open(main, R.string.menu_setting_text);
        main.findViewById(row).performClick();
        // Builds the password screen from the intent the settings row started, as Android would.
        PasswordSetActivity screen = Robolectric.buildActivity(PasswordSetActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        list = screen.findViewById(R.id.pw_set_list);
        return screen;
    }

    private void pick() {
        // getView with a null convertView builds a fresh row view for position 0, which is passed
        // as the clicked view.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ShadowLooper.idleMainLooper();
    }

    private static void submit(Dialog dialog, String old, String pw) {
        ((EditText) dialog.findViewById(R.id.password_et_old)).setText(old);
        ((EditText) dialog.findViewById(R.id.password_et_new)).setText(pw);
        dialog.findViewById(R.id.password_btn_submit).performClick();
    }

    private String password(String mac) {
        LightDB db = new LightDB(app);
        String pw = db.selectPassword(mac);
        db.close();
        return pw;
    }

    /** The frames were written to mac in this order, maybe with others between them. */
    private static boolean sent(String mac, String... frames) {
        // Counts how many of the frames have been matched in turn; a write moves the count only
        // when it equals the next awaited frame. Writes [A, X, B] match frames A, B, but not B, A,
        // since no A follows the B.
        int found = 0;
        for (String w : Lights.writes(mac)) {
            if (found < frames.length && w.equals(frames[found])) {
                found++;
            }
        }
        return found == frames.length;
    }

    @Test
    public void connectedLightsPasswordIsChangedAfterChecks() {
        String mac = "A7:00:00:00:00:01";
        // Two lights are stored but only the first is connected, so the screen lists just one.
        Lights.store(mac, 3, 0);
        Lights.store("A7:00:00:00:00:09", 3, 0);
        MainActivity main = Lights.main().get();
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        // The light's reply to the password read, sent once the handshake frame has been seen.
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 4, 0, 0, 0, 0});
        PasswordSetActivity screen = settings(main, R.id.setting_lay_pw_modify);
        assertEquals(main.getString(R.string.setting_pw_modify),
                ((TextView) screen.findViewById(R.id.pw_set_title)).getText().toString());
        assertEquals(1, list.getAdapter().getCount());
        pick();
        // Picking the light writes this frame.
        assertTrue(sent(mac, "0x1001 -> B8 04 01"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each row holds an old password, a new password and the expected toast. The rows cover an
        // empty old password, an old password other than 000000, a five-character new password and
        // a new password containing a letter; each leaves the dialog open.
        Object[][] refused = {{"", "123456", R.string.setting_oldpw_null},
                {"111111", "123456", R.string.setting_toast_pw}, {"000000", "12345", R.string.setting_illegal_pw},
                {"000000", "12345a", R.string.setting_illegal_pw}};
        for (Object[] r : refused) {
            submit(dialog, (String) r[0], (String) r[1]);
            assertEquals(main.getString((Integer) r[2]), ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        submit(dialog, "000000", "123456");
        assertFalse(dialog.isShowing());
        // After a valid entry these frames must go out in this order, with other writes allowed
        // between them.
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 02 05 44 E2 01 00 00", "0x1003 -> B8 02 00",
                "0x1001 -> B8 04 00")));
        // Once the light confirms, the new password is stored, the success toast shows it, and the
        // light stays in ConnectDB.
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 0x44, (byte) 0xE2, 1, 0, 0});
        assertEquals("123456", password(mac));
        assertEquals(main.getString(R.string.setting_pw_success) + "123456", ShadowToast.getTextOfLatestToast());
        assertTrue(new ConnectDB(app).selectAllMac().contains(mac));
    }

    @Test
    public void passwordIsChangedWhileEightStoredLightsAreAllConnected() {
        List<String> macs = new ArrayList<>();
        ConnectDB auto = new ConnectDB(app);
        // Creates eight addresses, each stored as a light and also listed in ConnectDB.
        for (int i = 1; i <= 8; i++) {
            macs.add("A7:00:00:00:01:0" + i);
            Lights.store(macs.get(i - 1), 3, 0);
            auto.insertMac(macs.get(i - 1));
        }
        MainActivity main = Lights.main().get();
        macs.forEach(Lights::connect);
        for (String m : macs) {
            // m is a fresh variable on each pass, so each lambda waits on its own light.
            assertTrue(Lights.waitFor(() -> Lights.writes(m).contains("0x1003 -> B8 02 00")));
            Lights.reply(m, new byte[]{(byte) 0xB8, 2, 5, 4, 0, 0, 0, 0});
        }
        settings(main, R.id.setting_lay_pw_modify);
        // The first listed light is the one changed; which light that is depends on the adapter's
        // order.
        String mac = ((LightEntity) list.getAdapter().getItem(0)).getMac();
        pick();
        submit(ShadowDialog.getLatestDialog(), "000000", "123456");
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 02 05 44 E2 01 00 00", "0x1003 -> B8 02 00")));
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 0x44, (byte) 0xE2, 1, 0, 0});
        assertEquals("123456", password(mac));
        // All eight ConnectDB entries survive the change.
        assertEquals(8, auto.selectAllMac().size());
    }

    @Test
    public void forgottenPasswordIsResetOnALightInResetMode() {
        String mac = "A7:00:00:00:00:02";
        Lights.store(mac, 3, 0);
        MainActivity main = Lights.main().get();
        // The reset screen lists the stored light even though it is not connected yet, and picking
        // it opens a dialog before any connection.
        settings(main, R.id.setting_lay_pw_reset);
        assertEquals(1, list.getAdapter().getCount());
        pick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        // This reply differs from the refusal test's reply only in its last byte. With 1 here, the
        // screen writes the B8 03 frame and asks for a new password; with 0, it shows the reset
        // error.
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 0x44, (byte) 0xE2, 1, 0, 1});
        assertTrue(sent(mac, "0x1003 -> B8 03 05 44 E2 01 00 00"));

        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText input = dialog.findViewById(R.id.edt_input);
        // A two-digit entry and an entry containing a letter are both refused with the same toast.
        for (String refused : new String[]{"12", "12345a"}) {
            input.setText(refused);
            dialog.findViewById(R.id.tv_ok).performClick();
            assertEquals(main.getString(R.string.setting_illegal_pw), ShadowToast.getTextOfLatestToast());
        }
        input.setText("654321");
        dialog.findViewById(R.id.tv_ok).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(Lights.waitFor(() -> sent(mac, "0x1003 -> B8 03 05 44 E2 01 00 00",
                "0x1003 -> B8 02 05 F5 FB 09 00 00", "0x1003 -> B8 02 00")));
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, (byte) 0xF5, (byte) 0xFB, 9, 0, 1});
        assertEquals("654321", password(mac));
        // After the reset the light drops out of the screen's list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void resetIsRefusedWhenTheLightIsNotInResetMode() {
        String mac = "A7:00:00:00:00:03";
        Lights.store(mac, 3, 0);
        settings(Lights.main().get(), R.id.setting_lay_pw_reset);
        pick();
        Lights.connect(mac);
        assertTrue(Lights.waitFor(() -> Lights.writes(mac).contains("0x1003 -> B8 02 00")));
        Lights.reply(mac, new byte[]{(byte) 0xB8, 2, 5, 0x44, (byte) 0xE2, 1, 0, 0});
        assertEquals(app.getString(R.string.setting_pw_reset_error), ShadowToast.getTextOfLatestToast());
        // The refused light is disconnected and keeps its stored password 000000.
        assertFalse(LeProxy.getInstance().isConnected(mac));
        assertEquals("000000", password(mac));
    }
}
