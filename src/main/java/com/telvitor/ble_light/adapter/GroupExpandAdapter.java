/*
 * Shows light groups as expandable rows, with a group's children being the lights in it and a
 * checkbox for each light. Group names and child lists are passed in at construction and re-read
 * from GroupActivity on every updateData, which also rebuilds the parallel childCheckData matrix
 * of 0/1 flags. Checkboxes write into that matrix. A group's delete button walks the matrix to
 * remove checked lights through GroupDB, and its add button opens AddLightDialog and reloads when
 * the dialog is cancelled. The matrix is indexed by the same group and child positions as
 * childData, so it must be rebuilt whenever childData changes.
 */
package com.telvitor.ble_light.adapter;

import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.dialog.AddLightDialog;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.ui.GroupActivity;
import com.telvitor.ble_light.utils.Utoast;

import java.util.ArrayList;
import java.util.List;

public class GroupExpandAdapter extends BaseExpandableListAdapter {

	private static final String TAG = "GroupExpandAdapter";

	private GroupActivity context;
	private LayoutInflater inflater;

	private List<String> groupData;
	private List<List<LightEntity>> childData;
	/**
	 * One 0/1 flag per child, shaped exactly like childData; 1 means that light's checkbox is
	 * ticked.
	 */
	private List<List<Integer>> childCheckData = new ArrayList<>();
	/**
	 * Every known light, used both to test whether a group already holds all of them and as the
	 * pool the add dialog offers.
	 */
	private List<LightEntity> allLights;


	public GroupExpandAdapter(GroupActivity context, List<String> groupListData,
							  List<List<LightEntity>> childListData, List<LightEntity> lightEntities) {
		this.context = context;
		groupData = groupListData;
		childData = childListData;
		allLights = lightEntities;
		inflater = LayoutInflater.from(context);

		initCheckData();
	}

	/**
	 * Resets every flag to 0 with the same group and child sizes as childData; for example, child
	 * sizes [2, 0, 3] give [[0,0],[],[0,0,0]], so all ticks are lost on each rebuild.
	 */
	private void initCheckData() {
		childCheckData.clear();
		//为CheckBox的监听创建数组：
		for (int i = 0; i < childData.size(); i++) {
			List<Integer> listGroup = new ArrayList<>();
			for (int j = 0; j < childData.get(i).size(); j++) {
				listGroup.add(0);
			}
			childCheckData.add(listGroup);
		}
	}

	public void updateData() {
		// The old lists are cleared and then replaced with what the activity returns; the flags
		// are rebuilt afterwards so their shape matches the new childData before the views redraw.
		groupData.clear();
		childData.clear();
		groupData = context.getGroupData();
		childData = context.getChildData();
		initCheckData();
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groupData.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return childData.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupData.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return childData.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids are the child position, so the same id repeats in every group.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		GroupHolder holder;
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.item_expand_group, parent, false);
			holder = new GroupHolder();
			holder.tv_name = (TextView) convertView.findViewById(R.id.item_group_tv_name);
			holder.btn_add = convertView.findViewById(R.id.item_group_btn_add);
			holder.btn_delete = convertView.findViewById(R.id.item_group_btn_delete);
			convertView.setTag(holder);
		} else {
			holder = (GroupHolder) convertView.getTag();
		}

		final String groupTitle = groupData.get(groupPosition);
		final List<LightEntity> lightEntityList = childData.get(groupPosition);


		holder.btn_add.setVisibility(View.VISIBLE);
		holder.btn_delete.setVisibility(View.VISIBLE);
		holder.tv_name.setText(groupTitle);
		holder.btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// 已添加的数量是否等于全部数量
				if( allLights.size() > 0 && (allLights.size() == lightEntityList.size()) ) {
					Utoast.show(context, R.string.group_all_added);
				}else {
					AddLightDialog dialog = new AddLightDialog(context, allLights, groupTitle, lightEntityList);
					// Changes made in the dialog reach this adapter only through updateData, which
					// runs when the dialog is cancelled.
					dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							updateData();
						}
					});
					dialog.show();
				}
			}
		});
		holder.btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				GroupDB db = new GroupDB(context);
				boolean flag = false;
				// Walks from the last child to the first and deletes each checked light's MAC from
				// this group in the database, while flag records whether any was checked; the
				// reload afterwards rebuilds the matrix, so all ticks are cleared either way.
				for( int i = lightEntityList.size()-1; i >= 0; i-- ) {
					if( childCheckData.get(groupPosition).get(i) == 1 ) {
						Log.i(TAG, "remove:" + groupPosition + "," + i);
						db.deleteLightInGroup(groupTitle, lightEntityList.get(i).getMac());
						flag = true;
					}
				}
				db.close();
				updateData();
				// The toast comes after the reload and only when nothing in this group was ticked.
				if( !flag ) {
					Utoast.show(context, R.string.group_none_selected);
				}

			}
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ChildHolder holder;
		if( convertView == null ) {
			convertView = inflater.inflate(R.layout.item_expand_child, parent, false);
			holder = new ChildHolder();
			holder.check_box = (CheckBox) convertView.findViewById(R.id.item_expand_child_checkBox1);
			convertView.setTag(holder);
		} else {
			holder = (ChildHolder) convertView.getTag();
		}

		holder.check_box.setText(childData.get(groupPosition).get(childPosition).getName());
		// The listener is set before the setChecked call below, so restoring a recycled checkbox
		// fires it for this position and writes back the same value, leaving the previous
		// position's flag untouched.
		holder.check_box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				if (b) {
					childCheckData.get(groupPosition).set(childPosition, 1);
				} else {
					childCheckData.get(groupPosition).set(childPosition, 0);
				}
			}
		});

		// The checked state comes from the matrix, not the recycled view, so each light shows its
		// own tick after scrolling or collapsing.
		if (childCheckData.get(groupPosition).get(childPosition) == 0) {
			holder.check_box.setChecked(false);
		} else {
			holder.check_box.setChecked(true);
		}
		Log.e(TAG, "group id = " + groupPosition);
		holder.check_box.setButtonDrawable(R.drawable.check_box_selector);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}


	class GroupHolder {
		TextView tv_name;
		View btn_add;
		View btn_delete;
	}
	class ChildHolder {
		CheckBox check_box;
	}
}
