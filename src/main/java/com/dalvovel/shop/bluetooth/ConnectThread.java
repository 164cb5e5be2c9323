package com.dalvovel.shop.bluetooth;

/**
 * Connects to the printer off the caller's thread, since the socket's connect blocks.
 */
public class ConnectThread extends Thread {
    private final String deviceAddress;

    public ConnectThread(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    @Override
    public void run() {
        BlueToothUtils.getInstance().connectBle(deviceAddress);
    }
}
