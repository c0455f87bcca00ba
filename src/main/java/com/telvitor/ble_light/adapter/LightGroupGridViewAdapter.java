/*
 * Shows saved light groups in a grid, loaded from GroupDB on construction or replaced wholesale
 * through setData. In delete mode each cell shows a delete icon. Tapping it removes the group by
 * id from the database and from the list, then calls the empty listener if no groups are left.
 * changeDeleteMode only flips the flag, so the caller must call notifyDataSetChanged to show or
 * hide the icons.
 */
package com.telvitor.ble_light.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.GroupDB;
import com.telvitor.ble_light.entity.GroupEntity;

import java.util.ArrayList;
import java.util.List;

public class LightGroupGridViewAdapter extends BaseAdapter {

    private Context context;
    private List<GroupEntity> groupList;
    private boolean isDeleteMode;
    private OnEmptyListener listener;

    public LightGroupGridViewAdapter(Context mContext) {
        this.context = mContext;
        // This empty list is replaced straight away by the query result below.
        groupList = new ArrayList<>();
        
        GroupDB db = new GroupDB(context);
        groupList = db.selectAllGroupsByEntity();
        db.close();
    }

    /**
     * Looks up by the group's id, not its grid position; returns null when no group matches.
     */
    public GroupEntity getGroupEntity(int id) {
    	for( GroupEntity group: groupList ) {
    		if( group.getId() == id ) {
    			return group;
			}
		}
    	return null;
	}

	public void setData(List<GroupEntity>  list) {
        // Stores the caller's list reference itself, so deletions made in this adapter also remove
        // entries from that list.
        groupList = list;
        notifyDataSetChanged();
    }

    public boolean isDeleteMode() {
        return isDeleteMode;
    }

    /**
     * 切换模式
     */
    public void changeDeleteMode() {
        isDeleteMode = !isDeleteMode;
    }

    @Override
    public int getCount() {
        return groupList.size();
    }

    @Override
    public Object getItem(int position) {
        return groupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift after a delete.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_light_group_gridview, null);
            viewHolder.groupName = (TextView) convertView.findViewById(R.id.txt_name);
            viewHolder.delete = (ImageView) convertView.findViewById(R.id.img_delete);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        final GroupEntity group = groupList.get(position);
        viewHolder.groupName.setText(group.getName());

        // Both branches set the click listener, so a recycled cell in normal mode carries no stale
        // delete action.
        if (isDeleteMode) {
            viewHolder.delete.setVisibility(View.VISIBLE);
            viewHolder.delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupDB db = new GroupDB(context);
                    // Deletes by the group's id, then removes the list entry at the position this
                    // cell was bound to; the redraw that follows rebinds every cell.
                    db.deleteGroupById(group.getId());
                    db.close();
                    groupList.remove(position);
                    if (groupList.size() == 0 && listener != null) {
                        listener.empty();
                    }
                    notifyDataSetChanged();
                }
            });
        } else {
            viewHolder.delete.setVisibility(View.GONE);
            viewHolder.delete.setOnClickListener(null);
        }

        return convertView;
    }

    class ViewHolder {
        TextView groupName;
        ImageView head;
        ImageView delete;
    }

    /**
     * A single listener is held; when it is null, no callback is made.
     */
    public void setOnEmptyListener(OnEmptyListener l) {
        listener = l;
    }

    public interface OnEmptyListener {
        void empty();
    }

}
