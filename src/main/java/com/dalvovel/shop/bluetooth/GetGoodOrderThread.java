package com.dalvovel.shop.bluetooth;

/**
 * Fetches, takes and prints the new orders off the caller's thread.
 */
public class GetGoodOrderThread extends Thread {

    @Override
    public void run() {
        try {
            OrderPrint.getGoodOrder();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
