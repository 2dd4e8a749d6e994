/*
 * Binds each WifiP2pDevice of a shared list to a row showing its name, address, a status label and
 * a status icon, the last two from SendFileActivity's static helpers. A click passes the row's
 * position to an optional listener. Item count and binding read the list at call time, so the
 * owner's changes appear after it notifies.
 */
package com.galdanix.main.filetransfer.adapter;

import android.net.wifi.p2p.WifiP2pDevice;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galdanix.main.R;
import com.galdanix.main.filetransfer.SendFileActivity;

import java.util.List;

/**
 * The nearby Wi-Fi Direct peers. It shows the list it was given; the owner changes that list in
 * place and notifies.
 */
public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    /**
     * Holds the same reference the owner passed in; the constructor does not copy it.
     */
    private final List<WifiP2pDevice> wifiP2pDeviceList;
    /**
     * May stay null, and clicks are then ignored.
     */
    private OnClickListener clickListener;

    public interface OnClickListener {
        /**
         * position indexes the list given to the adapter.
         */
        void onItemClick(int position);
    }

    public DeviceAdapter(List<WifiP2pDevice> wifiP2pDeviceList) {
        this.wifiP2pDeviceList = wifiP2pDeviceList;
    }

    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_item_wifi_device, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // One listener per holder, set at creation. The position is read at click time because the
        // holder may be rebound to another item. NO_POSITION, for a row being removed or not yet
        // laid out, sends no click.
        view.setOnClickListener(v -> {
            int position = holder.getBindingAdapterPosition();
            if (clickListener != null && position != RecyclerView.NO_POSITION) {
                clickListener.onItemClick(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        WifiP2pDevice device = wifiP2pDeviceList.get(position);
        // An empty or null device name shows as "未知设备".
        holder.tvDeviceName.setText(TextUtils.isEmpty(device.deviceName) ? "未知设备" : device.deviceName);
        holder.tvDeviceAddress.setText(device.deviceAddress);
        // device.status is the WifiP2pDevice status constant, turned into text and an icon by
        // SendFileActivity.
        holder.tvDeviceStatus.setText(SendFileActivity.getDeviceStatus(device.status));
        holder.ivDeviceStatus.setImageResource(SendFileActivity.getDeviceStatusColor(device.status));
    }

    @Override
    public int getItemCount() {
        return wifiP2pDeviceList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView ivDeviceStatus;
        final TextView tvDeviceName;
        final TextView tvDeviceAddress;
        final TextView tvDeviceStatus;

        ViewHolder(View itemView) {
            super(itemView);
            ivDeviceStatus = itemView.findViewById(R.id.ivDeviceStatus);
            tvDeviceName = itemView.findViewById(R.id.tvDeviceName);
            tvDeviceAddress = itemView.findViewById(R.id.tvDeviceAddress);
            tvDeviceStatus = itemView.findViewById(R.id.tvDeviceStatus);
        }
    }
}
