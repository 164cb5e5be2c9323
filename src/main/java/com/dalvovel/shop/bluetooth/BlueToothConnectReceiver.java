/*
 * Sorts each broadcast by its action and calls the listener's matching method with the device
 * taken from EXTRA_DEVICE; a broadcast with any other action is dropped.
 */
package com.dalvovel.shop.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the ACL connected and disconnected broadcasts, with their device, to one listener.
 */
public class BlueToothConnectReceiver extends BroadcastReceiver {

    public interface OnBleConnectListener {
        void onConnect(BluetoothDevice device);

        void onDisConnect(BluetoothDevice device);
    }

    /**
     * Each set call replaces the listener rather than adding one; while it is null, every
     * broadcast is ignored.
     */
    private OnBleConnectListener onBleConnectListener;

    public void setOnBleConnectListener(OnBleConnectListener onBleConnectListener) {
        this.onBleConnectListener = onBleConnectListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onBleConnectListener == null) {
            return;
        }
        // Read before the action is checked; a broadcast without the extra gives null, and the
        // listener is then handed null.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // An action other than the two ACL ones fails both tests, and no method is called.
        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            onBleConnectListener.onConnect(device);
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction())) {
            onBleConnectListener.onDisConnect(device);
        }
    }
}
