/*
 * Shows Bluetooth-style device entries in a ListView, each row giving the device name and a status
 * label chosen from the entry's numeric state code. setDeviceList swaps in a new list and redraws.
 * Rows are recycled through an ItemHolder kept as the view tag. isConnecting is only stored and
 * returned for callers.
 */
package com.caltadex.recordvtr8062.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltadex.recordvtr8062.R;
import com.caltadex.recordvtr8062.bean.DeviceEntry;

import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
    final String TAG = DeviceListAdapter.class.getSimpleName();

    private List<DeviceEntry> mItems;
    private Context mActivity;
    private LayoutInflater mInflater;

    private boolean isConnecting = false;

    /**
     * The list is kept as given; getCount calls size on it, so it must not be null.
     */
    public DeviceListAdapter(Context activity, List<DeviceEntry> items) {
        super();
        this.mItems = items;
        this.mActivity = activity;
        this.mInflater = LayoutInflater.from(mActivity);
    }


    /**
     * Set device list
     *
     */
    public void setDeviceList(List<DeviceEntry> items) {
        this.mItems = items;
        this.notifyDataSetChanged();
    }

    public boolean isConnecting() {
        return isConnecting;
    }

    public void setConnecting(boolean connecting) {
        isConnecting = connecting;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public final class ItemHolder {
        public ImageView image = null;  //图片
        public TextView name = null;  //名字
        public TextView state = null;//状态
        public ImageButton shutdown = null;
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row looks up only the name and state views; image and shutdown stay null.
        ItemHolder holder = null;
        if (convertView == null) {
            holder = new ItemHolder();
            convertView = mInflater.inflate(R.layout.device_list_item_tmp, null);
            holder.name = convertView.findViewById(R.id.deviceName);
            holder.state = convertView.findViewById(R.id.deviceState);

        } else {
            holder = (ItemHolder) convertView.getTag();
        }

        DeviceEntry deviceEntry = mItems.get(position);
        holder.name.setText(deviceEntry.device.getName());
        // For 14 and any other unlisted code the state label is hidden, as in a new row, so a
        // recycled view does not keep the previous device's state.
        switch (deviceEntry.state) {

            // Code 11 shows the connected text; codes 2, 12 and 1 show the connecting text, and 5
            // shows the media-pairing text.
            case 11: {

                holder.state.setVisibility(View.VISIBLE);
                holder.state.setText(R.string.notice_device_connected);
                break;
            }

            // Code 3 sets the disconnected text but hides the label, so nothing shows for it.
            case 3: {
                holder.state.setVisibility(View.GONE);
                holder.state.setText(R.string.notice_device_disconnected);
                break;
            }

            case 2:
            case 12:
            case 1:
                holder.state.setVisibility(View.VISIBLE);
                holder.state.setText(R.string.notice_device_connecting);
                break;

            case 14:
                holder.state.setVisibility(View.GONE);
                break;

            case 5:
                holder.state.setVisibility(View.VISIBLE);
                holder.state.setText(R.string.notice_device_media_pairing);
                break;
            default:
                holder.state.setVisibility(View.GONE);
                break;
        }

        holder.name.setEllipsize(TextUtils.TruncateAt.END);

        // The holder is tagged on every call, for new and recycled rows alike, so the next recycle
        // finds it.
        convertView.setTag(holder);
        return convertView;

    }

    /**
     * Cuts the name at its last "_BLE", found case-insensitively, when it contains an underscore;
     * for example "Rec_ble" becomes "Rec". A name without an underscore is returned unchanged.
     */
    private String subName(String name) {
        String str = "";
        if (name.contains("_")) {
            str = name.substring(0, name.toUpperCase().lastIndexOf("_BLE"));
        } else {
            str = name;
        }
        return str;
    }
}
