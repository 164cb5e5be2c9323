/*
 * Reads EXTRA_STATE from each broadcast and calls the listener method for that one state, so off,
 * on and the two transitions each arrive as a separate call. Only the listener set last is called,
 * and nothing is called while none is set.
 */
package com.dalvovel.shop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the adapter's state changes to one listener.
 */
public class BlueToothStateReceiver extends BroadcastReceiver {

    public interface OnBlueToothStateListener {
        void onStateOff();

        void onStateOn();

        void onStateTurningOff();

        void onStateTurningOn();
    }

    /**
     * Null until it is set; while it is null, onReceive returns before it reads the intent.
     */
    private OnBlueToothStateListener onBlueToothStateListener;

    public void setOnBlueToothStateListener(OnBlueToothStateListener onBlueToothStateListener) {
        this.onBlueToothStateListener = onBlueToothStateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (onBlueToothStateListener == null) {
            return;
        }
        // A missing extra yields BluetoothAdapter.ERROR, which matches no case. Any other unknown
        // state value also matches no case, so such broadcasts call nothing.
        switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
            case BluetoothAdapter.STATE_OFF:
                onBlueToothStateListener.onStateOff();
                break;
            case BluetoothAdapter.STATE_ON:
                onBlueToothStateListener.onStateOn();
                break;
            case BluetoothAdapter.STATE_TURNING_OFF:
                onBlueToothStateListener.onStateTurningOff();
                break;
            case BluetoothAdapter.STATE_TURNING_ON:
                onBlueToothStateListener.onStateTurningOn();
                break;
        }
    }
}
