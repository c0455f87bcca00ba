/*
 * Shows every saved light in a grid, loaded from LightDB when the adapter is built, with an icon
 * chosen by each light's connection state. changeDeleteMode toggles a delete mode that shows a
 * delete icon on each cell. Tapping that icon removes the light's MAC from the light, auto-connect
 * and clock databases, sends ACTION_DELETE_DEVICE as a local broadcast and asks LeProxy to
 * disconnect. It then drops the cell and calls the empty listener when no lights remain. addLight
 * and changeDeleteMode do not redraw, so callers must call notifyDataSetChanged afterwards.
 */
package com.telvitor.ble_light.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.ConnectDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.LightEntity;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.ArrayList;
import java.util.List;

public class LightGridViewAdapter extends BaseAdapter {

	/**
	 * Local broadcast action sent after a light is deleted; the MAC travels in the
	 * LeProxy.EXTRA_DEVICE_MAC extra.
	 */
	public static final String ACTION_DELETE_DEVICE = "com.telvitor.ble_light.adapter.LightGridViewAdapter.ACTION_DELETE_DEVICE";

	private Context context;
	private List<LightEntity> lightList;    //灯光的数据列表
	private LocalBroadcastManager mLocalBroadcastManager;

	private boolean isDeleteMode;
	private OnEmptyListener listener;

	public LightGridViewAdapter(Context mContext) {
		this.context = mContext;

		mLocalBroadcastManager = LocalBroadcastManager.getInstance(context);

		LightDB db = new LightDB(mContext);
		lightList = db.selectAllLight();
		db.close();

		// Falls back to an empty list when the query returns null, so the count and lookups below
		// can treat "no lights" as size 0.
		if( lightList == null ) {
			lightList = new ArrayList<>();
		}
	}

	public void addLight(LightEntity light) {
		// Lights equal by LightEntity.equals are skipped, so the same light is never listed twice.
		if( !lightList.contains(light) ) {
			lightList.add(light);
			Log.e("LightGridViewAdapter", "addLight() - " + light.mac);
		}
	}

	public boolean isDeleteMode() {
		return isDeleteMode;
	}

	public void changeDeleteMode() {
		isDeleteMode = !isDeleteMode;
	}

	/**
	 * Linear search comparing MACs with String.equals, so the match is case-sensitive; returns
	 * null when no light has that address.
	 */
	public LightEntity getLightEntity(String mac) {
		for( LightEntity light: lightList ) {
			if( light.getMac().equals(mac) ) {
				return light;
			}
		}
		return null;
	}

	@Override
	public int getCount() {
		return lightList.size();
	}

	@Override
	public Object getItem(int position) {
		return lightList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder viewHolder;
		if( convertView == null ) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_light_gridview, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.txt_name);
			viewHolder.head = (ImageView) convertView.findViewById(R.id.img_head);
			viewHolder.delete = (ImageView) convertView.findViewById(R.id.img_delete);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final LightEntity light = lightList.get(position);

		viewHolder.name.setText(light.getName());

		if( light.isConnected() ) {
			//灯是连接状态
			viewHolder.head.setImageResource(R.mipmap.light_conn);
		} else {
			//灯是断开连接状态
			viewHolder.head.setImageResource(R.mipmap.light_discon);
		}

		// Both branches set the click listener, so a recycled cell never keeps a delete action
		// bound to another light.
		if( isDeleteMode ) {
			viewHolder.delete.setVisibility(View.VISIBLE);
			viewHolder.delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The MAC comes from the bound light, while the entry removed from the list is
					// the position captured at bind time; the redraw below rebinds every cell so
					// positions line up again.
					String mac = light.getMac();
					deleteFormLightDB(mac);
					deleteFormAutoDB(mac);
					deleteFormClockDB(mac);
					sendDeleteBroadcast(mac);
					LeProxy.getInstance().disconnect(mac);
					lightList.remove(position);

					// The empty callback runs before the redraw, and only when this deletion
					// emptied the list and a listener is set.
					if (lightList.size() == 0 && listener != null) {    //列表为空
						listener.empty();
					}

					notifyDataSetChanged();
					Log.i("", "删除灯：" + position);
				}
			});
		} else {
			viewHolder.delete.setVisibility(View.GONE);
			viewHolder.delete.setOnClickListener(null);
		}

		return convertView;
	}

	/**
	 * 发出删除设备广播
	 * @param mac 设备的MAC地址
	 */
	private void sendDeleteBroadcast(String mac) {
		Intent intent = new Intent(ACTION_DELETE_DEVICE);
		intent.putExtra(LeProxy.EXTRA_DEVICE_MAC, mac);
		mLocalBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * 将灯光设备从自动连接数据库中删除
	 * @param mac 设备的MAC地址
	 */
	private void deleteFormAutoDB(String mac) {
		ConnectDB db  = new ConnectDB(context);
		db.deleteMac(mac);
		db.close();
	}

	/**
	 * 将灯光设备从闹钟数据库中删除
	 * @param mac 设备的MAC地址
	 */
	private void deleteFormClockDB(String mac) {
		ClockDB db  = new ClockDB(context);
		db.deleteClock(mac);
		db.close();
	}

	/**
	 * 将灯光设备从灯光数据库中删除
	 * @param mac 设备的MAC地址
	 */
	private void deleteFormLightDB(String mac) {
		LightDB db = new LightDB(context);
		db.deleteLight(mac);
		db.close();
	}

	class ViewHolder {
		TextView name;
		ImageView head;
		ImageView delete;
	}


	/**
	 * Only one listener is held; a later call replaces it, and null turns the callback off.
	 */
	public void setOnEmptyListener(OnEmptyListener l) {
		listener = l;
	}


	public interface OnEmptyListener {
		void empty();
	}

}
