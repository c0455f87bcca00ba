/*
 * Runs the custom scene screens end to end. The main screen's scene page opens the custom scene
 * list, and the list starts the editor for a result, which is fed back by hand because Robolectric
 * does not deliver it. Two stored lights are connected, one with scene applying switched off in
 * the light database, so a send from the list must reach only the other. Frames are checked in
 * Lights.writes on 0x1001, and the list is reopened from a fresh intent to show the data outlives
 * the screen. A second test covers the editor's refusals before anything is stored.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.db.SceneDB;
import com.telvitor.ble_light.entity.SceneEntity;
import com.telvitor.ble_light.utils.LeProxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomSceneActivityTest {

    /**
     * Queued main-looper work runs after setup, so adapters filled by posted tasks are populated
     * before the caller reads them.
     */
    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Fills the editor as a user would; colours go where the palette paints the checked slot. */
    private static void fill(CustomSceneActivity editor, String name, int... slotColours) {
        ((EditText) editor.findViewById(R.id.custom_scene_et_name)).setText(name);
        RadioGroup slots = editor.findViewById(R.id.custom_scene_rg_colors);
        // Zero skips a slot; e.g. {red, 0, 0, blue} sets slots 0 and 3 and leaves 1 and 2 empty.
        for (int i = 0; i < slotColours.length; i++) {
            if (slotColours[i] != 0) {
                slots.getChildAt(i).performClick();
                slots.getChildAt(i).setBackgroundColor(slotColours[i]);
            }
        }
    }

    /** Saves and hands the editor's result back to the list, as Android does. */
    private static void save(CustomSceneListActivity list, ShadowActivity.IntentForResult request,
                             CustomSceneActivity editor) {
        editor.findViewById(R.id.tv_save).performClick();
        assertEquals(editor.getString(R.string.scene_saved), ShadowToast.getTextOfLatestToast());
        assertTrue(editor.isFinishing());
        // The editor's result code and intent are handed to the list against the request that
        // started it, then the looper runs so the list can refresh.
        shadowOf(list).receiveResult(request.intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, float... xs) {
        long t = SystemClock.uptimeMillis();
        // The first x is ACTION_DOWN, the last ACTION_UP and any between ACTION_MOVE, 50 ms apart
        // at y 10; two values make a press and release, and 300, 200, 100, 20 is a 280 px swipe to
        // the left.
        for (int i = 0; i < xs.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50 * i, action, xs[i], 10, 0));
        }
        ShadowLooper.idleMainLooper();
    }

    private static void pressSend(ListView rows, int position) {
        // Touched rather than clicked, so the send view gets the raw down and up events a finger
        // would give it.
        touch(rows.getChildAt(position).findViewById(R.id.item_custom_scene_send), 1, 1);
    }

    private static boolean wrote(String mac, String frame) {
        return Lights.waitFor(() -> Lights.writes(mac).contains("0x1001 -> " + frame));
    }

    @Test
    public void aCustomSceneIsCreatedEditedSentToTheChosenLightsAndDeleted() {
        String chosen = "5C:00:00:00:09:01", other = "5C:00:00:00:09:02";
        Lights.store(chosen, 6, 0);
        Lights.store(other, 6, 0);
        LightDB lightDB = new LightDB(RuntimeEnvironment.getApplication());
        // The second light stays connected but has scene applying switched off; the last send must
        // not reach it.
        lightDB.updateApplyScene(other, false);
        lightDB.close();
        MainActivity main = Lights.main().get();
        Lights.connect(chosen);
        Lights.connect(other);
        // Sends are checked per light below, so both connections are awaited first.
        assertTrue(Lights.waitFor(() -> LeProxy.getInstance().isConnected(chosen)
                && LeProxy.getInstance().isConnected(other)));
        // Drawer item 1 shows the scene grid, and its cell 14 opens the custom scene list.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(1);
        ShadowLooper.idleMainLooper();
        ((GridView) main.findViewById(R.id.scene_gridview)).performItemClick(null, 14, 14);
        Intent toList = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomSceneListActivity.class.getName(), toList.getComponent().getClassName());

        CustomSceneListActivity list = open(CustomSceneListActivity.class, toList);
        list.findViewById(R.id.btn_add).performClick();
        ShadowActivity.IntentForResult add = shadowOf(list).getNextStartedActivityForResult();
        CustomSceneActivity editor = open(CustomSceneActivity.class, add.intent);
        // Name Party, red in slot 0 and blue in slot 3; the speed set below reaches the editor
        // only through onStopTrackingTouch, which setProgress does not call.
        fill(editor, "Party", 0xFFFF0000, 0, 0, 0xFF0000FF);
        editor.findViewById(R.id.style_radio1).performClick();
        SeekBar speed = editor.findViewById(R.id.speed_seekBar);
        speed.setProgress(25);
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        save(list, add, editor);
        ListView rows = list.findViewById(R.id.custom_scene_list);
        assertEquals(1, rows.getAdapter().getCount());
        pressSend(rows, 0);
        // The frame ends with FF 00 00 and 00 00 FF, the two colours in slot order.
        assertTrue(wrote(chosen, "B8 07 02 01 03 FF 00 00 00 00 FF"));

        // A row click reopens the editor on the saved scene under its own request, so saving
        // replaces row 0 instead of adding a row.
        shadowOf(rows).performItemClick(0);
        ShadowActivity.IntentForResult edit = shadowOf(list).getNextStartedActivityForResult();
        editor = open(CustomSceneActivity.class, edit.intent);
        fill(editor, "Calm");
        // The long click on slot 3 drops the blue, so the next frame carries only FF 00 00.
        editor.findViewById(R.id.color_radio3).performLongClick();
        save(list, edit, editor);
        assertEquals("Calm", ((SceneEntity) rows.getAdapter().getItem(0)).getName());

        // The list as it is read back from the database after a restart.
        list = open(CustomSceneListActivity.class, new Intent());
        rows = list.findViewById(R.id.custom_scene_list);
        assertEquals("Calm", ((SceneEntity) rows.getAdapter().getItem(0)).getName());
        pressSend(rows, 0);
        assertTrue(wrote(chosen, "B8 07 01 01 03 FF 00 00"));
        // Only the chosen light received a scene frame; the light with scene applying off received
        // none.
        assertFalse(Lights.writes(other).toString().contains("B8 07"));

        View row = rows.getChildAt(0), delete = row.findViewById(R.id.item_iv_delete);
        // A leftward swipe scrolls the row by exactly the delete button's width, uncovering the
        // button that is clicked next.
        touch(rows, 300, 200, 100, 20);
        assertEquals(delete.getWidth(), row.getScrollX());
        delete.performClick();
        assertEquals(0, rows.getAdapter().getCount());
        SceneDB db = new SceneDB(RuntimeEnvironment.getApplication());
        List<SceneEntity> stored = db.selectCustomScene();
        db.close();
        // Deleting the row also removes the scene from the scene database, not only from the
        // adapter.
        assertTrue(stored.isEmpty());
    }

    @Test
    public void saveRefusesAnEmptyNameAndAMissingColour() {
        // The empty name is reported first; once a name is given, the missing colour is reported,
        // and nothing reaches the scene database.
        CustomSceneActivity editor = open(CustomSceneActivity.class, new Intent());
        editor.findViewById(R.id.tv_save).performClick();
        assertEquals(editor.getString(R.string.scene_name_not_be_null), ShadowToast.getTextOfLatestToast());
        fill(editor, "Empty");
        editor.findViewById(R.id.tv_save).performClick();
        assertEquals(editor.getString(R.string.scene_select_colors), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        SceneDB db = new SceneDB(RuntimeEnvironment.getApplication());
        assertTrue(db.selectCustomScene().isEmpty());
        db.close();
    }
}
