/*
 * Exercises the group editor reached from the light page's edit button, with two lights stored and
 * at most one group seeded in the group database. The editor's list is inspected through its
 * adapter. Group buttons are pressed on a fresh group view that the adapter builds for position 0,
 * not on a laid-out row. Results are checked in toasts, in whether dialogs are showing, in the
 * light page's group grid and in the membership read back from the database.
 */
package com.telvitor.ble_light.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;


import com.telvitor.ble_light.Lights;
import com.telvitor.ble_light.MainActivity;
import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.entity.GroupEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The group editor, opened from the light page's edit button. */
@RunWith(RobolectricTestRunner.class)
public class GroupActivityTest {
    private static final String A = "F5:00:00:00:00:01";
    private static final String B = "F5:00:00:00:00:02";
    /**
     * main and list are set only by editor(), so groupRow and the assertions need it called first.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity main;
    private ExpandableListView list;

    /**
     * The first argument names a group and each later one is a light address added to it, e.g.
     * editor("Kitchen", A, B) makes a group holding both; no arguments seeds no group.
     */
    private GroupActivity editor(String... group) {
        Lights.store(A, 3, 0);
        Lights.store(B, 1, 0);
        GroupDB db = new GroupDB(app);
        for (int i = 0; i < group.length; i++) {
            if (i == 0) {
                db.insertGroup(group[0]);
            } else {
                db.insertLightInGroup(group[0], group[i]);
            }
        }
        db.close();
        main = Lights.main().get();
        main.findViewById(R.id.light_btn_edit).performClick();
        GroupActivity editor = Robolectric.buildActivity(GroupActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        list = editor.findViewById(R.id.group_expandablelistview);
        return editor;
    }

    private View groupRow(int id) {
        // A fresh view from the adapter carries the same click handlers as the on-screen row, so
        // its buttons act on group 0 without the list being laid out.
        return list.getExpandableListAdapter().getGroupView(0, true, null, list).findViewById(id);
    }

    private List<String> members(String group) {
        GroupDB db = new GroupDB(app);
        List<String> macs = db.selectLightMacInGroup(group);
        db.close();
        // Sorted so the assertions do not depend on the order the database returns members in.
        Collections.sort(macs);
        return macs;
    }

    private void ok(Dialog dialog, String name) {
        ((EditText) dialog.findViewById(R.id.edt_input)).setText(name);
        dialog.findViewById(R.id.tv_ok).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void groupIsAddedUnlessBlankOrTakenAndGetsLights() {
        GroupActivity editor = editor();
        editor.findViewById(R.id.group_btn_add).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A single space counts as blank: the toast appears and the dialog stays open.
        ok(dialog, " ");
        assertEquals(app.getString(R.string.group_add_group_null), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(R.id.edt_input);
        input.setText("Kien");
        // Typing at the caret from index 2 of "Kien": "Kit", then the apostrophe is not kept, then
        // "Kitc" and "Kitch", leaving "Kitchen", so the input filters the apostrophe out.
        input.setSelection(2);
        for (String key : new String[]{"t", "'", "c", "h"}) {
            input.getText().insert(input.getSelectionStart(), key);
        }
        assertEquals("Kitchen", input.getText().toString());
        ok(dialog, "Kitchen");
        assertFalse(dialog.isShowing());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        GridView page = main.findViewById(R.id.light_group_gridview);
        // The new group reaches the main screen's group grid as well as the editor's list.
        assertEquals("Kitchen", ((GroupEntity) page.getAdapter().getItem(0)).getName());

        editor.findViewById(R.id.group_btn_add).performClick();
        dialog = ShadowDialog.getLatestDialog();
        // A name already in use is refused with its own toast, and the dialog stays open.
        ok(dialog, "Kitchen");
        assertEquals(app.getString(R.string.group_add_group_exist), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        groupRow(R.id.item_group_btn_add).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ListView lights = add.findViewById(R.id.add_light_lv_light);
        // Both stored lights are offered because the new group is empty; the view for position 0
        // is itself the CheckBox, and ticking it picks light A.
        assertEquals(2, lights.getAdapter().getCount());
        ((CheckBox) lights.getAdapter().getView(0, null, lights)).setChecked(true);
        add.findViewById(R.id.add_light_btn_sure).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming stores only A in the group, and the editor shows one child under it.
        assertEquals(Collections.singletonList(A), members("Kitchen"));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }

    @Test
    public void tickedLightsAreRemovedAndEmptyChoicesRefused() {
        editor("Kitchen", A, B);
        groupRow(R.id.item_group_btn_add).performClick();
        // With every stored light already in the group, the add button shows a toast instead of
        // the picker.
        assertEquals(app.getString(R.string.group_all_added), ShadowToast.getTextOfLatestToast());
        groupRow(R.id.item_group_btn_delete).performClick();
        // Delete with nothing ticked is refused and leaves both members in place.
        assertEquals(app.getString(R.string.group_none_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(A, B), members("Kitchen"));

        // Child 0 is light A, as the remaining member B shows; only ticked children are removed.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        ((CheckBox) adapter.getChildView(0, 0, false, null, list).findViewById(R.id.item_expand_child_checkBox1))
                .setChecked(true);
        groupRow(R.id.item_group_btn_delete).performClick();
        assertEquals(Collections.singletonList(B), members("Kitchen"));
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
    }
}
