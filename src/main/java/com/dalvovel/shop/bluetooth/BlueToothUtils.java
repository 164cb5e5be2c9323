/*
 * Keeps one RFCOMM connection to a Bluetooth printer through a lazily created singleton, with the
 * connection state held in static fields that other classes read and set. connectBle opens a new
 * socket or reuses the current one, wraps its output stream as a GBK writer in PrintUtil.mmWriter,
 * starts a GetGoodOrderThread and prints any order parked in waitPrintOrder. Two broadcast
 * receivers registered on an Activity watch link connect and disconnect events and adapter power
 * changes. On loss they clear bleConnected and close the shared writer, and the power-on path
 * starts a ConnectThread to reconnect. handleClose marks a disconnect the app itself caused, so
 * the next disconnect sound is skipped once.
 */
package com.dalvovel.shop.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.IntentFilter;
import android.util.Log;

import com.dalvovel.shop.bean.Order;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.UUID;

public class BlueToothUtils {

    String TAG = "BlueToothUtils";

    BluetoothAdapter mBluetoothAdapter;

    //当前操作APP是否连接蓝牙
    public static boolean bleConnected;

    //是否开启蓝牙
    public static boolean openBluetooth;

    //是否自动接单
    public static boolean autoTakeOrder;

    //等待打印的订单
    public static Order waitPrintOrder;

    //当前连接的设备
    public static String currentDeviceAddress;

    //打印字体大小
    public static int printFontSize = 2;

    //小票头部
    public static String ticketsHead;

    /**
     * Address from the last connectBle call that rebuilt the socket; the next call compares
     * against it to decide whether a new socket is needed.
     */
    private static String lastDeviceAddress;

    //根据设备地址获取的蓝牙设备
    private BluetoothDevice mmDevice ;


    //socket对象
    private BluetoothSocket mmSocket;
    /**
     * Takes the default adapter once for the lifetime of the instance; every socket is created
     * through it.
     */
    public BlueToothUtils(){
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private static volatile BlueToothUtils INSTANCE;
    /**
     * Synchronized so concurrent first calls cannot each create an instance.
     */
    public static synchronized BlueToothUtils getInstance(){
        if (INSTANCE == null) {
            INSTANCE = new BlueToothUtils();
        }
        return INSTANCE;
    }

    /**
     * Returns true when the socket was already connected or connect() succeeded. Returns false
     * when no socket exists or when any step throws; in that case the failure sound is played and
     * the writer and socket are closed.
     */
    public boolean connectBle(String deviceAddress){

        try{
            Log.e(TAG,"获取socket对象");
            // The socket is rebuilt only for a different address or when the flag says
            // disconnected. For example, a second call with the same address while bleConnected is
            // true skips straight to reusing the existing socket. A null deviceAddress throws here
            // and ends in the catch block.
            if(!deviceAddress.equals(lastDeviceAddress) || !bleConnected){
                Log.e(TAG,"currentDeviceAddress==="+deviceAddress);
                if(mmSocket != null){
                    Log.e(TAG,"mmSocket=!=null======="+mmSocket.getRemoteDevice().getAddress());
                    // Set before closing so the disconnect broadcast this close triggers plays no
                    // disconnect sound.
                    handleClose = true;
                    mmSocket.close();
                }
                lastDeviceAddress = deviceAddress;
                // Once currentDeviceAddress is set it wins over deviceAddress, so the socket is
                // built for currentDeviceAddress even when the caller passed another address.
                if(currentDeviceAddress == null){
                    //尚未设置当前设备时，使用传入的地址
                    currentDeviceAddress = deviceAddress;
                }
                Log.e(TAG,"根据设备地址获取设备，设备号："+currentDeviceAddress);
                mmDevice = mBluetoothAdapter.getRemoteDevice(currentDeviceAddress);
                Log.e(TAG,"蓝牙创建socket链接");
                // Standard Serial Port Profile UUID, used to open a serial stream to the printer.
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
                Log.e(TAG,"mmSocket==="+ mmSocket);
            }else{
                Log.e(TAG,"同一设备，无需重复初始化");
            }
            // Discovery is cancelled before connecting because an active scan slows down RFCOMM
            // connections.
            mBluetoothAdapter.cancelDiscovery();
            Log.e(TAG,"进行连接");
            if(mmSocket==null){
                Log.e(TAG,"mmSocket==null");
                return false;
            }else{
                boolean isConnected = mmSocket.isConnected();
                Log.e(TAG,"当前是否已连接=="+isConnected);
                Log.e(TAG,"currentAddress=="+currentDeviceAddress);
                Log.e(TAG,"currentAddress2=="+mmSocket.getRemoteDevice().getAddress());
                if(isConnected){
                    Log.e(TAG,"当前已连接,无需重复连接");
                    AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%88%90%E5%8A%9F.mp3");
                }else{
                    // Blocks until the link is up or throws IOException, so the caller's thread
                    // waits here.
                    mmSocket.connect();

                    bleConnected = true;
                    AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%88%90%E5%8A%9F.mp3");

                    Log.e(TAG,"初始化打印");


                    // All later PrintUtil output goes through this shared writer, encoded as GBK
                    // so Chinese text reaches the printer in that charset.
                    PrintUtil.mmWriter = new OutputStreamWriter(mmSocket.getOutputStream(), "GBK");
                    Log.e(TAG,"PrintUtil.mmWriter=="+PrintUtil.mmWriter);
                    if(PrintUtil.mmWriter!=null){
                        // Each fresh connection starts its own order-polling thread.
                        GetGoodOrderThread getGoodOrderThread = new GetGoodOrderThread();
                        getGoodOrderThread.start();
                        Log.e(TAG,"waitPrintOrder=="+waitPrintOrder);
                        // An order saved while disconnected is printed once here and then cleared
                        // so it is not printed again.
                        if(waitPrintOrder!=null){
                            OrderPrint.printerGoodOrder(waitPrintOrder);
                            waitPrintOrder = null;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.e(TAG,"连接异常，进行处理");
            // Errors while closing are swallowed, so this path always ends in returning false.
            try {
                bleConnected = false;
                AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%BC%82%E5%B8%B8.mp3");
                if(PrintUtil.mmWriter!=null){
                    PrintUtil.mmWriter.close();
                    PrintUtil.mmWriter = null;
                }
                if (mmSocket != null){
                    mmSocket.close();
                }
            } catch (IOException inner) {
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing unless the socket is open. handleClose is set so the broadcast that follows
     * does not play the disconnect sound a second time.
     */
    void disconnectBle(){
        try{
            if(mmSocket!=null){
                if(mmSocket.isConnected()){
                    mmSocket.close();
                    bleConnected = false;
                    handleClose = true;
                    AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                    if(PrintUtil.mmWriter!=null){
                        PrintUtil.mmWriter.close();
                        PrintUtil.mmWriter = null;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private BlueToothConnectReceiver blueToothConnectReceiver;

    /**
     * True from an app-started close until the next disconnect or power-off callback consumes it
     * and resets it.
     */
    private boolean handleClose = false;

    /**
     * Registers one receiver for both the connected and the disconnected action, then attaches the
     * listener that reacts to them.
     */
    public void registerBlueToothConnectReceiver(Activity activity){
        //配对成功 断开连接的广播
        blueToothConnectReceiver = new BlueToothConnectReceiver();
        //蓝牙设备建立连接
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        activity.registerReceiver(blueToothConnectReceiver, filter);
        //蓝牙设备断开连接
        filter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        activity.registerReceiver(blueToothConnectReceiver, filter);

        blueToothConnectReceiver.setOnBleConnectListener(new BlueToothConnectReceiver.OnBleConnectListener() {
            @Override
            public void onConnect(BluetoothDevice device) {
                // Only logs; the writer is set up by connectBle, not by this callback.
                Log.e(TAG,"建立连接"+device.toString());
                try {
                    Log.e(TAG,"初始化打印");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisConnect(BluetoothDevice device) {
                Log.e(TAG,"失去连接"+device.toString());
                try {
                    bleConnected = false;
                    // Plays the sound only for disconnects the app did not start itself; otherwise
                    // it consumes the flag.
                    if(!handleClose){
                        AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                    }else{
                        handleClose = false;
                    }
                    if(PrintUtil.mmWriter!=null){
                        PrintUtil.mmWriter.close();
                        PrintUtil.mmWriter=null;
                    }
                } catch (IOException e) {
                    Log.e(TAG,"关闭输出流");
                    e.printStackTrace();
                }
            }
        });
    }



    private BlueToothStateReceiver blueToothStateReceiver;
    /**
     * Registers a receiver for adapter power changes; turning Bluetooth off is handled like a lost
     * link.
     */
    public void registerBlueToothStateReceiver(Activity activity){
        blueToothStateReceiver = new BlueToothStateReceiver();
        //蓝牙状态变化
        IntentFilter  filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        activity.registerReceiver(blueToothStateReceiver, filter);
        blueToothStateReceiver.setOnBlueToothStateListener(new BlueToothStateReceiver.OnBlueToothStateListener() {
            @Override
            public void onStateOff() {
                Log.e(TAG,"蓝牙已关闭");
                try {
                    bleConnected = false;
                    if(!handleClose){
                        AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E5%B7%B2%E6%96%AD%E5%BC%80.mp3");
                    }else{
                        handleClose = false;
                    }
                    if(PrintUtil.mmWriter!=null){
                        PrintUtil.mmWriter.close();
                        PrintUtil.mmWriter=null;
                    }
                } catch (IOException e) {
                    Log.e(TAG,"关闭输出流");
                    e.printStackTrace();
                }
            }

            @Override
            public void onStateOn() {
                Log.e(TAG,"蓝牙已开启");
                // Reconnects on Bluetooth power-on only when openBluetooth is set, on a thread of its
                // own since the connect blocks.
                if(BlueToothUtils.openBluetooth){
                    // With no saved address there is nothing to reconnect to, so only a prompt
                    // sound is played.
                    if (BlueToothUtils.currentDeviceAddress == null || BlueToothUtils.currentDeviceAddress.equals("")){
                        try {
                            AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // A separate thread is used because connecting blocks.
                        new ConnectThread(BlueToothUtils.currentDeviceAddress).start();
                    }
                }
            }

            @Override
            public void onStateTurningOff() {
                Log.e(TAG,"蓝牙正在关闭");
            }

            @Override
            public void onStateTurningOn() {
                Log.e(TAG,"蓝牙正在打开");
            }
        });
    }


    //解绑监听
    public void unregisterBlueToothConnectReceiver(Activity activity){
        // The null check covers calls made before registration; calls made after registration
        // always unregister the last receiver stored.
        if(blueToothConnectReceiver!=null){
            activity.unregisterReceiver(blueToothConnectReceiver);
        }
    }
    //解绑监听
    public void unregisterBlueToothStateReceiver(Activity activity){
        if(blueToothStateReceiver!=null){
            activity.unregisterReceiver(blueToothStateReceiver);
        }
    }

}
