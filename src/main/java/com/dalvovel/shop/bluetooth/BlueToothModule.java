/*
 * Exposes Bluetooth printer control to the uni-app JavaScript layer, with each annotated method
 * running off the UI thread and answering through a callback JSON object holding a code and a data
 * or msg field. initBle copies its options into static fields of HttpUtil and BlueToothUtils and
 * persists them in the "hsps" shared preferences. connectBle stores the chosen device address the
 * same way and starts a ConnectThread. printerGoodOrder reads those stored values to print at once
 * or to queue the order and connect first, and disconnectBle drops the queued order.
 */
package com.dalvovel.shop.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.util.HttpUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class BlueToothModule extends UniModule {
    String TAG = "BlueToothModule";
    /**
     * getDefaultAdapter returns null on a device without Bluetooth, and this field is read nowhere
     * in this class.
     */
    BluetoothAdapter mBluetoothAdapter= BluetoothAdapter.getDefaultAdapter();

    /*
     * 连接蓝牙
     * remoteDevice：蓝牙地址
     * */
    @UniJSMethod(uiThread = false)
    public void  connectBle(JSONObject options, UniJSCallback callback){
        Log.e(TAG,"连接蓝牙:"+options.toString());
        JSONObject data = new JSONObject();
        // The "hsps" file and its key names are shared with initBle and printerGoodOrder, so a
        // renamed key here makes printerGoodOrder fall back to the static field.
        SharedPreferences spf = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit=spf.edit();
        try {
            // fastjson's get returns null both for a missing key and for an explicit JSON null,
            // and either ends with code 500 before any state changes.
            if(options.get("remoteDevice") == null){
                AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                if (null != callback) {
                    data.put("code", 500);
                    data.put("data", "remoteDevice参数错误");
                    callback.invoke(data);
                }
                return ;
            }
            BlueToothUtils.currentDeviceAddress = options.get("remoteDevice").toString();
            Log.e(TAG,"连接蓝牙地址："+BlueToothUtils.currentDeviceAddress);
            // commit writes synchronously, so printerGoodOrder sees the address as soon as this
            // call returns.
            edit.putString("currentDeviceAddress", options.get("remoteDevice").toString());//将当前地址存到内存里
            edit.commit();
            Log.e(TAG,"蓝牙ID："+BlueToothUtils.currentDeviceAddress);
            // An empty string passes the null check above, so it is caught here; it plays the
            // prompt and skips the connection but still reaches the 200 reply below.
            if(BlueToothUtils.currentDeviceAddress.equals("")){
                AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
            }else{
                ConnectThread connectThread = new ConnectThread(BlueToothUtils.currentDeviceAddress);//将地址传递给连接线程
                connectThread.start();//连接线程启动
            }
            // Code 200 only means the connection thread was started, because the connection itself
            // proceeds on ConnectThread after this reply.
            if (null != callback) {
                data.put("code", 200);
                data.put("data", "蓝牙连接中");
                callback.invoke(data);
            }
        }catch (Exception e){
            if (null != callback) {
                data.put("code", 500);
                data.put("data", e.getMessage());
                callback.invoke(data);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public void  disconnectBle(JSONObject json, UniJSCallback callback){
        Log.e(TAG,"断开蓝牙连接:"+json.toString());
        JSONObject data = new JSONObject();
        try {
            // Clearing waitPrintOrder after disconnecting keeps an order queued by
            // printerGoodOrder from printing on a later connection.
            BlueToothUtils.getInstance().disconnectBle();
            BlueToothUtils.waitPrintOrder = null;
        }catch (Exception e){
            // The callback is invoked only on failure, so a successful disconnect sends the script
            // no reply.
            if (null != callback) {
                data.put("code", 500);
                data.put("data", e.getMessage());
                callback.invoke(data);
            }
        }
    }

    @UniJSMethod(uiThread = false)
    public JSONObject getBlueToothState(){
        Log.e(TAG,"获取蓝牙状态");
        JSONObject data = new JSONObject();
        // Both flags are read directly from the static fields and returned synchronously instead
        // of through a callback.
        data.put("blueToothState", BlueToothUtils.bleConnected);//蓝牙连接状态
        data.put("openState", BlueToothUtils.openBluetooth);//蓝牙开启状态
        return data;
    }

    /*
     * 初始化蓝牙
     * takOrderUrl：进行接单的url
     * getOrderUrl：查询订单的url
     * autoPrint：是否启用自动打印
     * printFontSize：打印字体大小
     * ticketsHead：小票头
     *
     * */
    @UniJSMethod(uiThread = false)
    public void  initBle(JSONObject options, UniJSCallback callback){
        Log.e(TAG,"蓝牙初始化:"+options.toString());
        JSONObject data = new JSONObject();
        try {
            //蓝牙状态
            BlueToothUtils.getInstance().unregisterBlueToothStateReceiver((Activity) mUniSDKInstance.getContext());
            BlueToothUtils.getInstance().registerBlueToothStateReceiver((Activity) mUniSDKInstance.getContext());//注册蓝牙状态广播
            //蓝牙连接的广播
            BlueToothUtils.getInstance().unregisterBlueToothConnectReceiver((Activity) mUniSDKInstance.getContext());
            BlueToothUtils.getInstance().registerBlueToothConnectReceiver((Activity) mUniSDKInstance.getContext());//注册蓝牙连接广播

            SharedPreferences sharedPreferences = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Every option is optional, and a missing key leaves both the static field and the
            // stored preference at their previous values.
            if(options.get("takOrderUrl") != null){
                Log.e(TAG,"接单URL："+options.get("takOrderUrl"));
                HttpUtil.takeOrderUrl = options.get("takOrderUrl").toString();
                edit.putString("takeOrderUrl", options.get("takOrderUrl").toString());//接单URL存到内存里
            }
            if(options.get("getOrderUrl") != null){
                Log.e(TAG,"查询新订单："+options.get("getOrderUrl"));
                HttpUtil.getOrdersUrl = options.get("getOrderUrl").toString();
                edit.putString("getOrdersUrl", options.get("getOrderUrl").toString());//查询订单URL存到内存里
            }


            // The token is set before the audio list is fetched, since that request carries it.
            if(options.get("xAccessToken") != null){
                HttpUtil.xAccessToken = options.get("xAccessToken").toString();
                Log.e(TAG,"xAccessToken：已设置");
                edit.putString("xAccessToken", options.get("xAccessToken").toString());
            }

            if(options.get("getAudioListUrl") != null){
                Log.e(TAG,"查询音频文件列表："+options.get("getAudioListUrl"));
                HttpUtil.getAudioListUrl = options.get("getAudioListUrl").toString();
                edit.putString("getAudioListUrl", options.get("getAudioListUrl").toString());//音频列表URL存到内存里
                // The audio list request runs synchronously on this worker thread, and an empty
                // result leaves the previously stored list in place.
                String audioListStr =  HttpUtil.getAudioList();
                if(!audioListStr.equals("")){
                    edit.putString("audioListStr",audioListStr);
                }
            }

            if(options.get("openBluetooth") != null){
                BlueToothUtils.openBluetooth = options.getBoolean("openBluetooth");
                Log.e(TAG,"openBluetooth："+options.get("openBluetooth"));
                edit.putBoolean("openBluetooth", options.getBoolean("openBluetooth"));
            }


            if(options.get("autoPrint") != null){//是否启用自动打印
                Log.e(TAG,"自动打印autoPrint："+options.get("autoPrint"));
                // The script-side key autoPrint is stored under the field and preference name
                // autoTakeOrder.
                BlueToothUtils.autoTakeOrder = options.getBoolean("autoPrint");
                edit.putBoolean("autoTakeOrder", options.getBoolean("autoPrint"));//自动接单存到内存里
            }

            if(options.get("printFontSize") != null){
                Log.e(TAG,"打印字体大小printFontSize："+options.get("printFontSize"));
                // The cast accepts only an Integer: a value like 12.5 or "12" throws
                // ClassCastException, so the call returns 500, commit is skipped and nothing from
                // this call is saved, although statics set above it keep their new values.
                BlueToothUtils.printFontSize =  (Integer)options.get("printFontSize");
                edit.putString("printFontSize", options.get("printFontSize").toString());
            }

            if(options.get("ticketsHead") != null){
                Log.e(TAG,"小票头ticketsHead："+options.get("ticketsHead"));
                BlueToothUtils.ticketsHead =  options.getString("ticketsHead");
                edit.putString("ticketsHead", options.getString("ticketsHead"));
            }
            // A single commit saves all edits together, so an exception anywhere above discards
            // every preference change from this call.
            edit.commit();
            if (null != callback) {
                data.put("code", 200);
                data.put("msg", "初始化成功");
                callback.invoke(data);
            }
        }catch (Exception e){
            if (null != callback) {
                data.put("code", 500);
                data.put("msg", e.getMessage());
                callback.invoke(data);
            }
        }
    }

    /*
     * 手动打印
     * 只需要传一个订单对象的json
     * */
    @UniJSMethod(uiThread = false)
    public void  printerGoodOrder(JSONObject json, UniJSCallback callback) throws Exception {
        // Unlike the other methods this one does not catch exceptions, so a parse failure
        // propagates to the bridge and no callback is sent.
        Log.e(TAG,"打印订单："+json);
        JSONObject data = new JSONObject();
        boolean result = false;
        if(json.get("id") != null) {
            Log.e(TAG, "打印订单2");
            // The incoming object is serialized and parsed again to bind its fields onto Order.
            Order order = JSON.parseObject(json.toJSONString(), Order.class);
            Log.e(TAG, "order==" + order.getShopName());
            SharedPreferences spf = mUniSDKInstance.getContext().getSharedPreferences("hsps", Context.MODE_PRIVATE);
            String ticketsHead = spf.getString("ticketsHead", "");
            // An open writer means a printer is already connected, so the order prints
            // immediately.
            if (PrintUtil.mmWriter != null) {
                OrderPrint.printerGoodOrder(order);
            } else {
                // The static value is used only when the preference was never written.
                boolean openBluetooth = spf.getBoolean("openBluetooth", BlueToothUtils.openBluetooth);

                if (openBluetooth) {
                    String currentDeviceAddress = spf.getString("currentDeviceAddress", BlueToothUtils.currentDeviceAddress);//取出首选蓝牙地址
                    if (currentDeviceAddress == null || currentDeviceAddress.equals("")) {//没有设置首选蓝牙
                        AudioUtils.playSound("https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                    } else {
                        BlueToothUtils.waitPrintOrder = order;//先把订单存为待打印订单，连接后打印
                        // The ticket head from preferences is copied to the static field so that
                        // the deferred print after connection uses it.
                        BlueToothUtils.ticketsHead = ticketsHead;
                        ConnectThread connectThread = new ConnectThread(currentDeviceAddress);//将地址传递给连接线程
                        connectThread.start();
                    }
                }


            }
            // result becomes true whenever an id is present, even if the order was only queued or
            // skipped because Bluetooth is off or no address is stored.
            result = true;
        }
        if (null != callback) {
            data.put("result", result);
            callback.invoke(data);
        }
    }

}
