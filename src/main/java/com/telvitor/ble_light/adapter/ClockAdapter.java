/*
 * Shows the saved clocks as list rows and lets the user delete them while edit mode is on. Each
 * row formats a ClockEntity's light name, start time, optional stop time, repeat days, scene name
 * and scene icon. Toggling isEditing slides a delete button in or out on the next refresh.
 * Deleting a row removes it from ClockDB, sends the device a state frame through LeProxy unless it
 * is a magic light, and calls the OnEmptyListener once the list is empty. updateClock and setData
 * replace the whole list, while addClock and updateName change it in place.
 */
package com.telvitor.ble_light.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvitor.ble_light.R;
import com.telvitor.ble_light.db.ClockDB;
import com.telvitor.ble_light.db.LightDB;
import com.telvitor.ble_light.entity.ClockEntity;
import com.telvitor.ble_light.utils.DataHelper;
import com.telvitor.ble_light.utils.ImageUtil;
import com.telvitor.ble_light.utils.LeProxy;

import java.util.List;

/**
 * 闹钟列表适配器
 */
public class ClockAdapter extends BaseAdapter {

    // 内容
    private Context context;
    /**
     * Backing list for the rows. getCount calls size() on it, so it must be non-null while the
     * adapter is attached to a list view.
     */
    public List<ClockEntity> clockList;
    /**
     * When true, each refreshed row shows its delete button. setIsEditing changes only the flag,
     * so rows animate only after a refresh such as notifyDataSetChanged.
     */
    public boolean isEditing;

    /**
     * Told when a delete leaves the list empty; while it is null, nothing is notified.
     */
    private OnEmptyListener listener;

    private final String TAG = "ClockAdapter";

    public ClockAdapter(Context context, List<ClockEntity> clockList, boolean isEditing) {
        this.context = context;
        this.clockList = clockList;
        this.isEditing = isEditing;
    }

    /**
     * Reloads every clock from the database and replaces the list rather than merging, so a row
     * added only through addClock and not saved to the database disappears.
     */
    public void updateClock() {
        ClockDB db = new ClockDB(context);
        clockList = db.selectAllClock();
        notifyDataSetChanged();
    }

    /**
     * Sends the device at this MAC the state for clock number clockNumber over uuid_char3.
     */
    public void updateClockState(String address, int clockNumber) {
        byte[] val = DataHelper.updateClockState(context, address, clockNumber, 0);
        LeProxy.getInstance().sendMsg(address, val, LeProxy.uuid_char3);
    }

    /**
     * A light can own several clocks, so every clock with a matching MAC is renamed and the list
     * refreshes once after the loop. A null list does nothing.
     */
    public void updateName(String address, String name) {
        if (clockList != null) {
            for (ClockEntity clock : clockList) {
                if (clock.getMac().equals(address)) {
                    clock.setLight_name(name);
                }
            }
            notifyDataSetChanged();
        }
    }

    public void setIsEditing(boolean b) {
        this.isEditing = b;
    }

    public void addClock(ClockEntity c) {
        clockList.add(c);
        notifyDataSetChanged();
    }

    public ClockEntity getClock(int position) {
        return clockList.get(position);
    }

    @Override
    public long getItemId(int location) {
        return location;
    }

    public void setData(List<ClockEntity> data) {
        clockList.clear();
        clockList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return clockList.size();
    }

    @Override
    public Object getItem(int location) {
        return clockList.get(location);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v;
        // Row views are recycled. A new row is inflated, and its views are looked up once into a
        // ViewHolder stored as the tag; a reused convertView gets its holder back from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            v = LayoutInflater.from(context).inflate(R.layout.item_clock, null);

            viewHolder.lay_left = (RelativeLayout) v.findViewById(R.id.item_clock_lay_left);
            viewHolder.lay_right = (RelativeLayout) v.findViewById(R.id.item_clock_lay_right);
            viewHolder.lin_end = (LinearLayout) v.findViewById(R.id.item_clock_lin_end);
            viewHolder.btn_delete = (Button) v.findViewById(R.id.item_clock_btn_delete);
            viewHolder.tv_scene_name = (TextView) v.findViewById(R.id.item_clock_scene_name);
            viewHolder.tv_light_name = (TextView) v.findViewById(R.id.item_clock_tv_light_name);
            viewHolder.tv_start_time = (TextView) v.findViewById(R.id.item_clock_tv_start_time);
            viewHolder.tv_stop_time = (TextView) v.findViewById(R.id.item_clock_tv_stop_time);
            viewHolder.tv_repeat = (TextView) v.findViewById(R.id.item_clock_tv_repeat);
            viewHolder.iv_secene = (ImageView) v.findViewById(R.id.item_clock_iv_scene);

            v.setTag(viewHolder);
        } else {
            v = convertView;
            viewHolder = (ViewHolder) convertView.getTag();
        }
        final ClockEntity clock = clockList.get(position);
        Log.e(TAG, "### " + clock.getMac() + " 闹钟" + clock.getNumber());
        // 如果是编辑模式
        if (isEditing) {
            // The animations run only when the delete button's visibility actually changes, so
            // rebinding a recycled row that is already in the right state does not replay them.
            // setFillAfter keeps the left part where its animation ends.
            if (viewHolder.btn_delete.getVisibility() == View.GONE) {
                viewHolder.btn_delete.setVisibility(View.VISIBLE);
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.cell_del_btn_right_on);
                viewHolder.btn_delete.startAnimation(anim);
                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.cell_edit_all_off);
                anim2.setFillAfter(true);
                viewHolder.lay_left.startAnimation(anim2);
            }
        } else {
            if (viewHolder.btn_delete.getVisibility() == View.VISIBLE) {
                Animation anim = AnimationUtils.loadAnimation(context, R.anim.cell_del_btn_right_off);
                viewHolder.btn_delete.startAnimation(anim);
                viewHolder.btn_delete.setVisibility(View.GONE);
                Animation anim2 = AnimationUtils.loadAnimation(context, R.anim.cell_edit_all_on);
                anim2.setFillAfter(true);
                viewHolder.lay_left.startAnimation(anim2);
            }
        }
        // The listener is set again on every bind, so a recycled button always deletes the clock
        // of the row it now shows.
        viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ClockDB db = new ClockDB(context);
                // The number returned by the database delete is what gets sent to the device. The
                // database is closed before sending. A magic light gets no state frame.
                int number = db.deleteClock(clock.get_id());
                db.close();
                if (!LightDB.isMagicLight(context, clock.getMac())) {
                    updateClockState(clock.getMac(), number);
                }
                clockList.remove(position);
                notifyDataSetChanged();
                // The check runs after the removal, so the listener fires when the last clock has
                // just been deleted.
                if (clockList == null || clockList.size() == 0) {
                    if (listener != null) {
                        listener.empty();
                    }
                }
            }
        });
        viewHolder.tv_light_name.setText(clock.getLight_name());
        // fillZeroToStr pads the hour and minute, so a start at hour 7 and minute 5 shows as
        // "07:05".
        viewHolder.tv_start_time.setText(fillZeroToStr(clock.getStart_hour()) + ":"
                + fillZeroToStr(clock.getStart_minute()));
        viewHolder.tv_stop_time.setText(fillZeroToStr(clock.getStop_hour()) + ":"
                + fillZeroToStr(clock.getStop_minute()));
        // INVISIBLE rather than GONE keeps the stop-time area's space, so rows line up whether or
        // not a stop time is set.
        if (clock.isStopTimeEnabled()) {
            viewHolder.lin_end.setVisibility(View.VISIBLE);
        } else {
            viewHolder.lin_end.setVisibility(View.INVISIBLE);
        }
        // i counts the selected days and s collects their labels in Monday-to-Sunday order, each
        // followed by a space except Sunday. All seven days show the everyday text and none shows
        // the no-repeat text. For example, Monday and Friday give the Monday label, a space, the
        // Friday label and a trailing space.
        int i = 0;
        boolean no_repeat = true;
        String s = "";
        if (clock.getMonday() == 1) {
            no_repeat = false;
            s = context.getString(R.string.clock_monday_text) + " ";
            i++;
        }
        if (clock.getTuesday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_tuesday_text) + " ";
            i++;
        }
        if (clock.getWednesday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_wednesday_text) + " ";
            i++;
        }
        if (clock.getThursday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_thursday_text) + " ";
            i++;
        }
        if (clock.getFriday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_friday_text) + " ";
            i++;
        }
        if (clock.getSaturday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_saturday_text) + " ";
            i++;
        }
        if (clock.getSunday() == 1) {
            no_repeat = false;
            s += context.getString(R.string.clock_sunday_text);
            i++;
        }
        if (i == 7) {
            viewHolder.tv_repeat.setText(context.getString(R.string.clock_everyday_text));
        } else if (no_repeat) {
            viewHolder.tv_repeat.setText(context.getString(R.string.clock_norepeat_text));
        } else {
            viewHolder.tv_repeat.setText(s);
        }
        int scene_id = clock.getScene_id();
        // Ids 1 to 11 name the built-in scenes from string resources; 12 and any other id show the
        // name stored with the clock.
        switch (scene_id) {
            case 1:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_colorful));
                break;
            case 2:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_sea));
                break;
            case 3:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_sunup));
                break;
            case 4:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_tea));
                break;
            case 5:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_orange));
                break;
            case 6:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_yoga));
                break;
            case 7:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_paty));
                break;
            case 8:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_rain));
                break;
            case 9:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_sunset));
                break;
            case 10:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_read));
                break;
            case 11:
                viewHolder.tv_scene_name.setText(context.getString(R.string.scene_text_candle));
                break;
            case 12:
                viewHolder.tv_scene_name.setText(clock.getScene_name());
                break;
            default:
                viewHolder.tv_scene_name.setText(clock.getScene_name());
                break;
        }
        // A magic light's clock names its mode instead, as ClockEditActivity does.
        if (LightDB.isMagicLight(context, clock.getMac())) {
            // The shown mode number is the stored primary scene id plus one, so a primary id of 0
            // appears as mode 1.
            viewHolder.tv_scene_name.setText(context.getString(R.string.scene_magic_mode, clock.getScene_id_primary() + 1));
        }

        boolean is_on = clock.isTurnOn();
        // Scenes with an id below 12 load an image chosen by the id minus one, so scene 3 loads
        // image "2". Higher ids show the clock's stored colour as the background instead.
        if (scene_id < 12){
            ImageUtil.setHeadIcon(context, viewHolder.iv_secene, String.valueOf(clock.getScene_id() - 1), false);
        }else{
            viewHolder.iv_secene.setBackgroundColor(clock.getColor());
        }
        // Drawn over the scene image: the transparency drawable for a clock that is turned on, the
        // gray50 drawable for one that is off.
        if (is_on) {
            viewHolder.iv_secene.setImageResource(R.drawable.transparency);
        } else {
            viewHolder.iv_secene.setImageResource(R.drawable.gray50);
        }
        return v;
    }

    /**
     * Pads single-digit values only: 9 becomes "09", while 10 stays "10".
     */
    private String fillZeroToStr(int value) {
        String result = value + "";
        if (value < 10) {
            result = "0" + value;
        }
        return result;
    }

    public void setOnEmptyListener(OnEmptyListener l) {
        this.listener = l;
    }

    /**
     * empty() is called by the delete handler after the last row has been removed.
     */
    public interface OnEmptyListener {
        void empty();
    }

    /**
     * Holds a row's child views so getView does not look them up again when the row is reused.
     */
    class ViewHolder {
        RelativeLayout lay_left;
        RelativeLayout lay_right;
        LinearLayout lin_end;
        ImageView iv_secene;
        Button btn_delete;
        TextView tv_scene_name;
        TextView tv_light_name;
        TextView tv_start_time;
        TextView tv_stop_time;
        TextView tv_repeat;
    }
}
