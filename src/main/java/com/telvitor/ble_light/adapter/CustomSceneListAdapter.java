/*
 * Backs a list of user-made light scenes. The constructor loads the scenes and the target MAC
 * addresses from the scene and light databases, and getView binds each row with a color preview, a
 * name and a style label. Releasing a row's send button builds one scene payload and writes it to
 * every loaded MAC. Tapping a row's delete icon removes the scene from the database and the
 * in-memory list, then notifies the optional right-item listener. add and refresh change the
 * cached list and redraw it, so callers must route edits through them for the rows to match.
 */
package com.telvitor.ble_light.adapter;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.db.SceneDB;
import com.telvitor.ble_light.entity.SceneEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.LeProxy;
import com.telvitor.ble_light.view.CustomSceneImage;
import com.telvitor.ble_light.view.SwipeListView;

import java.util.List;

public class CustomSceneListAdapter extends BaseAdapter {

	private static final String TAG = "CustomSceneListAdapter";

	private Activity mContext;
	private List<SceneEntity> mCustomScene;
	/**
	 * MAC addresses are read only in the constructor and never reloaded here, so send targets
	 * exactly this list.
	 */
	private List<String> mMacs;


	public CustomSceneListAdapter(Activity context) {
		mContext = context;
		SceneDB db = new SceneDB(context);
		mCustomScene = db.selectCustomScene();
		db.close();

		LightDB lightDB = new LightDB(context);
		mMacs = lightDB.selectSceneMacs();
		lightDB.close();
	}

	/**
	 * Optional callback fired after a row's delete has finished; when it is null the notification
	 * is skipped.
	 */
	private SwipeListView.OnRightItemClickListener mListener;
	public void setOnRightItemClickListener( SwipeListView.OnRightItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * 添加一个scene对象
	 * @param scene
	 */
	public void add(SceneEntity scene) {
		// contains relies on SceneEntity.equals, so a scene equal to one already listed is ignored
		// and no redraw happens.
		if( !mCustomScene.contains(scene)) {
			mCustomScene.add(scene);
			notifyDataSetChanged();
		}
	}

	/**
	 * 刷新一个scene对象
	 * @param scene
	 */
	public void refresh(SceneEntity scene) {
		// Replaces the first entry equal to scene, so an edited copy takes the old one's slot and
		// keeps its row position; if none matches, the list is unchanged but the view still
		// redraws.
		for( int i = 0; i < mCustomScene.size(); i++ ) {
			if( mCustomScene.get(i).equals(scene) ) {
				mCustomScene.set(i, scene);
				break;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mCustomScene.size();
	}

	@Override
	public SceneEntity getItem(int position) {
		return mCustomScene.get(position);
	}

	@Override
	public long getItemId(int i) {
		// The id is just the row position, so ids shift when a scene above is deleted.
		return i;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup viewGroup) {
		ViewHolder holder;
		if( convertView == null ) {
			// New rows are inflated and their child views cached in a ViewHolder tag, so recycled
			// rows skip the findViewById lookups.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_custom_scene_list, null);
			holder = new ViewHolder();
			holder.image = (CustomSceneImage) convertView.findViewById(R.id.item_custom_scene_image);
			holder.name = (TextView) convertView.findViewById(R.id.item_custom_scene_name);
			holder.style = (TextView) convertView.findViewById(R.id.item_custom_scene_style);
			holder.send = (TextView) convertView.findViewById(R.id.item_custom_scene_send);
			holder.delete = (ImageView) convertView.findViewById(R.id.item_iv_delete);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		final SceneEntity scene = getItem(position);

		holder.image.setColors(scene.getColorArray());
		holder.name.setText(scene.getName());
		holder.style.setText(getStyleStringId(scene.getStyle()));
		// A new touch listener is set on every bind, so the captured scene matches the row's
		// current data even when the view is recycled.
		holder.send.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						view.setBackgroundResource(R.mipmap.send_btn_pressed);
						break;
					// The scene is sent only on ACTION_UP; on a cancelled gesture, such as the
					// list taking over to scroll, the normal image is restored and nothing is
					// sent.
					case MotionEvent.ACTION_UP:
						view.setBackgroundResource(R.mipmap.send_btn_normal);
						send(scene);
						break;
					case MotionEvent.ACTION_CANCEL:
						view.setBackgroundResource(R.mipmap.send_btn_normal);
						break;
				}
				// Returning true consumes the gesture from ACTION_DOWN on, which is what lets the
				// later ACTION_UP reach this listener.
				return true;
			}
		});
		// Captured so the delete listener can hand the whole row view to mListener along with the
		// tapped icon.
		final View itemView = convertView;
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Log.e(TAG, "删除" + position);
				// The database row goes first, then the in-memory entry is removed by equals; the
				// position passed to the listener is the one bound when this row was last drawn.
				SceneDB db = new SceneDB(mContext);
				db.delete(scene.get_id());
				db.close();
				mCustomScene.remove(scene);
				notifyDataSetChanged();
				if( mListener != null ) {
					mListener.onRightItemClick(itemView, view, position);
				}
			}
		});
		return convertView;
	}

	/**
	 * 发送编辑好的灯光场景
	 * @param entity
	 */
	private void send(SceneEntity entity) {
		// One payload is built and the same bytes are written through LeProxy.uuid_char1 to each
		// MAC in turn; an empty MAC list sends nothing.
		byte[] msg = DataHelper.getCustomSceneData(entity);
		for( String mac: mMacs ) {
			LeProxy.getInstance().sendMsg(mac, msg, LeProxy.uuid_char1);
		}
	}

	/**
	 * 获取灯光场景的样式名字
	 * @param style 样式id
	 * @return
	 */
	private int getStyleStringId(int style) {
		// Style 1 maps to jump and 2 to strobe; every other value, including 0 or any unknown
		// code, falls back to gradient.
		switch(style) {
			case 1:
				return R.string.scene_jump;
			case 2:
				return R.string.scene_strobe;
			default:
				return R.string.scene_gradient;
		}
	}

	private static class ViewHolder {
		CustomSceneImage image;
		TextView name;
		TextView style;
		TextView send;
		ImageView delete;
	}
}
