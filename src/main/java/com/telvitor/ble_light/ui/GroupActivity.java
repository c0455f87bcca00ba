/*
 * Shows light groups in an expandable list, with each group name as a parent and the lights in
 * that group as children. initData reads all group names from GroupDB, resolves each group's
 * member MACs to LightEntity rows through LightDB, and builds a new adapter with every light as
 * well. Adding a group through the input dialog inserts it, rebuilds the whole list with initData
 * and sends ACTION_GROUP_CHANGED through the local broadcast manager. getGroupData and
 * getChildData read the same data fresh, each opening and closing its own database helpers.
 */
package com.telvitor.ble_light.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.adapter.GroupExpandAdapter;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.dialog.InputDialog;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.Utoast;

import java.util.ArrayList;
import java.util.List;

public class GroupActivity extends BaseActivity {
    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get it.
     */
    public static final String ACTION_GROUP_CHANGED = "com.telvitor.ble_light.ui.GroupActivity.ACTION_GROUP_CHANGED";
    private GroupExpandAdapter adapter;
    private ExpandableListView mExpandableListView;
    private List<String> groupData;
    private List<List<LightEntity>> childData;
    private Button btn_back;
    private LocalBroadcastManager mLocalBroadcastManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        // initView must run first because initData sets its adapter on mExpandableListView.
        initView();

        initData();
    }

    private void initView() {
        mExpandableListView = (ExpandableListView) findViewById(R.id.group_expandablelistview);
        btn_back = (Button) findViewById(R.id.group_btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
        findViewById(R.id.group_btn_add).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showAddGroupDialog();
            }
        });
    }

    public void initData() {
        groupData = new ArrayList<>();
        childData = new ArrayList<>();

        GroupDB gdb = new GroupDB(this);
        groupData = gdb.selectAllGroups();

        LightDB ldb = new LightDB(this);
        List<LightEntity> allLights = ldb.selectAllLight();

        // childData index i holds the lights of groupData index i, e.g. groups ["A", "B"] where A
        // has two MACs and B none give childData [[light1, light2], []].
        for (int i = 0; i < groupData.size(); i++) {
            List<String> macs = gdb.selectLightMacInGroup(groupData.get(i));
            List<LightEntity> lights = new ArrayList<>();
            for (int j = 0; j < macs.size(); j++) {
                // One database lookup per member MAC.
                LightEntity light = ldb.selectLight(macs.get(j));
                lights.add(light);
            }
            childData.add(lights);
        }
        // A new adapter replaces the old one on each call, so a rebuild reflects the database as
        // it is now.
        this.adapter = new GroupExpandAdapter(this, groupData, childData, allLights);
        this.mExpandableListView.setAdapter(this.adapter);
        // Both helpers are closed once the lists are built; the adapter receives only the lists.
        ldb.close();
        gdb.close();
    }

    public List<String> getGroupData() {
        List<String> groupData = new ArrayList<>();
        GroupDB gdb = new GroupDB(this);
        groupData = gdb.selectAllGroups();
        gdb.close();
        return groupData;
    }

    /**
     * Builds the per-group light lists in the same order as initData, without touching the
     * adapter.
     */
    public List<List<LightEntity>> getChildData() {
        List<List<LightEntity>> childData = new ArrayList<>();
        List<String> groups = new ArrayList<>();
        GroupDB gdb = new GroupDB(this);
        groups = gdb.selectAllGroups();

        LightDB ldb = new LightDB(this);
        for (int i = 0; i < groups.size(); i++) {
            List<String> macs = gdb.selectLightMacInGroup(groups.get(i));
            List<LightEntity> lights = new ArrayList<>();
            for (int j = 0; j < macs.size(); j++) {
                LightEntity light = ldb.selectLight(macs.get(j));
                lights.add(light);
            }
            childData.add(lights);
        }
        ldb.close();
        gdb.close();
        return childData;
    }

    private void showAddGroupDialog() {
        new InputDialog(this).setCustomTitle(R.string.group_add_group_title).setHintText(R.string.group_add_group_hint)
                .setListener(new InputDialog.Listener() {
            // The dialog stays open when adding fails, so the user can correct the name.
            public void ok(InputDialog inputDialog, String s) {
                if (addGroup(s)) {
                    inputDialog.dismiss();
                }
            }

            public void cancel(InputDialog inputDialog) {
            }
        }).show();
    }

    /**
     * Returns true only when a new group row is inserted; null or whitespace-only names such as "
     * " are rejected with a toast, and a failed insert shows the group-exists toast, while an
     * accepted name is stored untrimmed.
     */
    private boolean addGroup(String name) {
        boolean added = false;
        if (name != null) {
            if (name.trim().length() != 0) {
                GroupDB db = new GroupDB(this);
                if (db.insertGroup(name)) {
                    initData();
                    added = true;
                    // The broadcast goes out only after a successful insert and after the list is
                    // rebuilt.
                    mLocalBroadcastManager.sendBroadcast(new Intent(ACTION_GROUP_CHANGED));
                } else {
                    Utoast.show(this, R.string.group_add_group_exist);
                }
                db.close();
            } else {
                Utoast.show(this, R.string.group_add_group_null);
            }
        } else {
            Utoast.show(this, R.string.group_add_group_null);
        }
        return added;
    }
}
