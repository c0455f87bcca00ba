/*
 * Feeds a grid of lighting scenes: entries from SceneDB.selectFixedScene, then a trailing null
 * entry that stands for the add-custom tile. The first FIXED_SCENE_COUNT positions are drawn with
 * built-in icons and names, and later ones by their stored name. select marks one entity and
 * getSelectedScene reads it back. toggleEditState switches getView into a mode where user scenes
 * show a delete button, which removes the row from both the database and the list. Every state
 * change calls notifyDataSetChanged so the grid rebinds, and recognizeScene, fixed at
 * construction, can cap how many tiles getCount exposes.
 */
package com.telvitor.ble_light.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.constant.Constants;
import com.telvitor.ble_light.db.SceneDB;
import com.telvitor.ble_light.entity.SceneEntity;

import java.util.List;

public class SceneGridViewAdapter extends BaseAdapter {
    // 删除编辑状态
    private boolean isEditing = false;
    /**
     * Icon for each built-in position, read as IMG_RES_IDS[position] only while position <
     * Constants.FIXED_SCENE_COUNT, so its 14 entries must stay in step with that count and with
     * the scene_modes names.
     */
    private final int[] IMG_RES_IDS = {R.mipmap.scene_sunup, R.mipmap.scene_sunset,
            R.mipmap.scene_colorful, R.mipmap.scene_tea,
            R.mipmap.scene_orange, R.mipmap.scene_yoga,
            R.mipmap.scene_paty, R.mipmap.scene_rain,
            R.mipmap.scene_sea, R.mipmap.scene_read,
            R.mipmap.scene_candle, R.mipmap.scene_colorful_gradient,
            R.mipmap.scene_colorful_jump, R.mipmap.scene_colorful_strobe};
    /**
     * Built-in display names, indexed by position the same way as IMG_RES_IDS; the entity's own
     * name is used only for later positions.
     */
    private final String[] mSceneNames;
    private Context context;
    private List<SceneEntity> data;
    /**
     * Set by the caller; only getCount reads it, where values 1 to 5 shrink the visible grid.
     */
    private int recognizeScene;

    public SceneGridViewAdapter(Context context, int recognizeScene) {
        this.context = context;
        this.recognizeScene = recognizeScene;
        this.mSceneNames = context.getResources().getStringArray(R.array.scene_modes);
        // The helper is closed right after the read; the list it returned is then changed in place
        // by this adapter, both here and by delete clicks.
        SceneDB db = new SceneDB(context);
        data = db.selectFixedScene(); // 固定的情景模式
        // The null must stay last: getView, select and the delete handler all treat index
        // data.size() - 1 as the custom tile.
        data.add(null); // 增加一个自定义的位置
        db.close();
    }

    /**
     * 切换删除状态
     */
    public void toggleEditState() {
        isEditing = !isEditing;
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return isEditing;
    }

    /**
     * 选择场景模式，选择后没有取消选择
     *
     * @param position 选中的场景模式
     */
    public void select(int position) {
        for (int i = 0; i < data.size(); i++) {
            // The last index is skipped because it holds the null custom slot; so passing that
            // index, or any out-of-range one, leaves every scene unselected.
            if (i < data.size() - 1) {
                data.get(i).setSelected(position == i);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * 获取选择的场景模式
     *
     * @return 选择的场景模式
     */
    public SceneEntity getSelectedScene() {
        // Skips the null custom slot and returns the first selected entity, or null when nothing
        // is selected.
        SceneEntity entity = null;
        for (SceneEntity e : data) {
            if (e != null && e.isSelected()) {
                entity = e;
                break;
            }
        }
        return entity;
    }

    @Override
    public int getCount() {
        // Cases 1 and 2 show only the first two tiles and cases 3 to 5 the first eleven, hiding
        // the custom tile and any user scenes; any other value shows the whole list, e.g. 14
        // built-ins plus 2 user scenes plus the custom slot gives 17.
        switch (recognizeScene) {
            case 1:
            case 2:
                return 2;
            case 3:
            case 4:
            case 5:
                return 11;
        }
        return data.size();
    }

    @Override
    public Object getItem(final int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_gridview_scene, parent, false);
            holder = new ViewHolder();
            holder.iv_scene = (ImageView) convertView.findViewById(R.id.item_scene_iv_icon);
            holder.tv_scene = (TextView) convertView.findViewById(R.id.item_scene_tv_name);
            holder.bg = (RelativeLayout) convertView.findViewById(R.id.item_scene_bg);
            holder.btn_delete = (Button) convertView.findViewById(R.id.item_scene_btn_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SceneEntity entity = data.get(position);

        // Recycled rows keep their old state, so each visual property is set again on every bind.
        holder.iv_scene.setBackgroundResource(R.drawable.transparency);
        if (position < Constants.FIXED_SCENE_COUNT) {
            holder.iv_scene.setImageResource(IMG_RES_IDS[position]);
            holder.tv_scene.setText(mSceneNames[position]);
        } else if (position == data.size() - 1) {
            holder.iv_scene.setImageResource(R.mipmap.scene_custom);
            holder.tv_scene.setText(R.string.scene_text_custom);
        } else {
            // Clears any icon left from a recycled built-in row; user scenes are shown by name
            // only.
            holder.iv_scene.setImageDrawable(null);
            holder.tv_scene.setText(entity.getName());
        }

        if (isEditing) { // 编辑状态
            // 13 is the last built-in index (FIXED_SCENE_COUNT - 1), so only user scenes get a
            // delete button; with 17 entries, positions 14 and 15 do and the custom tile at 16
            // does not.
            if (position > 13 && position != data.size() - 1) {
                holder.btn_delete.setVisibility(View.VISIBLE);
            } else {
                holder.btn_delete.setVisibility(View.GONE);
            }
            holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
        } else {
            // The null custom slot has no selection state, so it gets the normal background.
            if (entity != null) {
                if (entity.isSelected()) {
                    holder.bg.setBackgroundResource(R.drawable.item_scene_bg_selected);
                } else {
                    holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
                }
            } else {
                holder.bg.setBackgroundResource(R.drawable.item_scene_bg_normal);
            }
            holder.btn_delete.setVisibility(View.GONE);
        }

        // A fresh listener is set on every bind so it captures this row's current position and
        // entity; the button is visible only for user scenes, so entity is non-null when it fires.
        holder.btn_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SceneDB db = new SceneDB(context);
                db.delete(entity.get_id());
                db.close();
                // Removing shifts later entries down one index; notifyDataSetChanged rebinds every
                // row so the new listeners capture the updated positions.
                data.remove(position);
                // Edit mode ends by itself once no user scene is left (built-ins and custom slot).
                if (data.size() == Constants.FIXED_SCENE_COUNT + 1) {
                    isEditing = false;
                }
                notifyDataSetChanged();
            }
        });
        return convertView;
    }

    /**
     * Caches the row's child views in the view tag so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView iv_scene = null;
        TextView tv_scene = null;
        RelativeLayout bg;
        Button btn_delete;
    }
}
