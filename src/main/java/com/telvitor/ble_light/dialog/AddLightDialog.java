/*
 * Shows a checkbox list of the lights that are not yet in a given group, and on confirm adds each
 * checked light to that group by its MAC through GroupDB. The constructor filters the candidates
 * once into lightData and fills checkList in step with it, one entry per row. In checkList, 1
 * means checked and 0 means unchecked. The adapter reads checkList to draw each row and writes it
 * back when a box is toggled, so ticks survive view recycling. The confirm button reads the same
 * list to decide what to insert.
 */
package com.telvitor.ble_light.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.ui.GroupActivity;
import com.telvitor.ble_light.utils.DimensUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加灯具
 */
public class AddLightDialog extends Dialog {

	private GroupActivity context;
	private String group_name;// 群组名
	private ListView lv_light;
	/**
	 * Parallel to lightData: index i holds the check state of lightData.get(i), with 0 for
	 * unchecked and 1 for checked.
	 */
	private List<Integer> checkList = new ArrayList<Integer>();
	private List<LightEntity> lightData = new ArrayList<LightEntity>();

	public AddLightDialog(GroupActivity context, List<LightEntity> list,
			String group_name, List<LightEntity> groupData) {
		super(context);
		this.context = context;
		this.group_name = group_name;
		for (int i = 0; i < list.size(); i++) {
			// Membership uses List.contains, so it depends on LightEntity's equals. An entity that
			// is not equal to any group member is listed.
			if (!groupData.contains(list.get(i))) {// 当前灯具不在群组列表中则加进列表显示
				checkList.add(0);
				lightData.add(list.get(i));
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_add_light);
		initView();
	}

	private void initView() {
		((TextView) findViewById(R.id.title))
				.setText(R.string.group_add_light_title);
		lv_light = (ListView) findViewById(R.id.add_light_lv_light);
		AddLightAdapter adapter = new AddLightAdapter();
		lv_light.setAdapter(adapter);
		findViewById(R.id.add_light_btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						cancel();
					}
				});
		findViewById(R.id.add_light_btn_sure).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A GroupDB is opened for each confirm and closed after the loop. If
						// nothing is checked, no row is inserted, but the dialog still closes.
						GroupDB db = new GroupDB(context);
						for (int i = 0; i < checkList.size(); i++) {
							if (checkList.get(i) == 1) {
								db.insertLightInGroup(group_name,
										lightData.get(i).getMac());
							}
						}
						db.close();
						cancel();
					}
				});
	}

	/** 灯具列表 */
	public class AddLightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return lightData.size();
		}

		@Override
		public Object getItem(int position) {
			return lightData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final CheckBox checkBox;
			// Styling is applied only to a newly created CheckBox. A recycled one already carries
			// it, so only its text and checked state need resetting.
			if (convertView == null) {
				checkBox = new CheckBox(context);
				checkBox.setButtonDrawable(R.drawable.check_box_selector);
				checkBox.setTextColor(context.getResources().getColor(
						R.color.dialog_msg_color));
                checkBox.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				int padding = DimensUtil.dp2Px(context, 12.0F);// 内边距
				checkBox.setPadding(padding, padding, padding, padding);
			} else {
				checkBox = (CheckBox) convertView;
			}
			checkBox.setText(lightData.get(position).getName());
			// 复用的视图仍带着上一行的监听，先移除以免改写上一行的勾选状态
			checkBox.setOnCheckedChangeListener(null);
			if (checkList.get(position) == 0) {
				checkBox.setChecked(false);
			} else {
				checkBox.setChecked(true);
			}
			// position is captured as final, so each listener writes only its own row's entry in
			// checkList.
			checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if (isChecked) {
						checkList.set(position, 1);
					} else {
						checkList.set(position, 0);
					}
				}
			});
			return checkBox;
		}
	}
}
