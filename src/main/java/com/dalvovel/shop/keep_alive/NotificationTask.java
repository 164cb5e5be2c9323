/*
 * Reacts to posted notifications only when they come from this app or their extras name this app
 * as target_package. It drops any message whose text carries a send time more than 30 seconds old,
 * then plays a sound looked up in audioMap according to the notification title. For order and
 * booking titles it also suppresses repeats within 5 seconds, removes the notification and, when
 * auto-take is on, either starts a GetGoodOrderThread if a printer writer exists or starts a
 * ConnectThread to the saved Bluetooth device. Static fields on HttpUtil and BlueToothUtils are
 * filled from the "hsps" preferences while still null.
 */
package com.dalvovel.shop.keep_alive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;

import com.alibaba.fastjson.JSON;
import com.dalvovel.shop.bluetooth.AudioUtils;
import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.ConnectThread;
import com.dalvovel.shop.bluetooth.GetGoodOrderThread;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.util.DateUtils;
import com.dalvovel.shop.util.HttpUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("OverrideAbstract")
@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationTask extends NotificationListenerService {

    String TAG = "NotificationTask";
    /**
     * Epoch milliseconds of the last order or booking notification that passed the 5-second
     * filter. It is kept per service instance and is null until the first one arrives.
     */
    private Long notificationTime = null;
    /**
     * Maps audio id strings to audioRoute values. It is static and rebuilt only when null or
     * empty, so a changed audioListStr preference is not picked up while the map still holds
     * entries.
     */
    public static Map<String,String> audioMap;


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try{
            // Falls back to this listener when KeepAliveModule has not stored a context, so the
            // same "hsps" preferences are read either way.
            Context context = KeepAliveModule.context == null ? this : KeepAliveModule.context;
            SharedPreferences sharedPreferences = context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
            // Filled only while null; a stored value that is missing becomes "", so the preference
            // is not read again on later notifications.
            if(HttpUtil.xAccessToken == null){
                HttpUtil.xAccessToken = sharedPreferences.getString("xAccessToken", "");
            }
            Bundle extras = sbn.getNotification().extras;
            String targetPackage = extras.getString("target_package");
            // Notifications from other apps pass straight to super without any sound or preference
            // work.
            if (sbn.getPackageName().equals(getPackageName()) || getPackageName().equals(targetPackage)) {
                String notificationTitle = extras.get("android.title") == null ? "" : extras.getString("android.title");
                String notificationText = extras.get("android.text") == null ? "" : extras.getString("android.text");
                Log.e("本应用通知", notificationTitle + "," + notificationText);
                // Text is read as body/sendTime. The part after the first "/" is parsed by
                // DateUtils.strToDate. If diffSeconds reports more than 30, for example 45, the
                // method returns before playing a sound or cancelling the notification.
                if(notificationText.split("/").length>1){
                    String str = notificationText.split("/")[1];
                    long timeStamp = DateUtils.diffSeconds(DateUtils.strToDate(str), new Date());
                    Log.e(TAG, "消息发送时长:"+str+",间隔："+timeStamp);
                    if(timeStamp>30){
                        Log.e(TAG, "消息超时送达，舍弃");
                        return;
                    }
                }
                // Like the token, these URLs and the ticket header are copied from preferences
                // into static fields only when unset, for use by code elsewhere.
                if(HttpUtil.takeOrderUrl == null){
                    HttpUtil.takeOrderUrl = sharedPreferences.getString("takeOrderUrl", "");
                }
                Log.e("takeOrderUrl===",HttpUtil.takeOrderUrl);
                if(HttpUtil.getOrdersUrl == null){
                    HttpUtil.getOrdersUrl = sharedPreferences.getString("getOrdersUrl", "");
                }
                Log.e("getOrdersUrl===",HttpUtil.getOrdersUrl);
                if(BlueToothUtils.ticketsHead == null){
                    BlueToothUtils.ticketsHead = sharedPreferences.getString("ticketsHead", "");
                }
                Log.e("ticketsHead===",BlueToothUtils.ticketsHead);
                String audioListStr = sharedPreferences.getString("audioListStr", "");
                // With no audio list configured, only a toast is shown: no sound plays, no
                // notification is cancelled and no order is taken.
                if(audioListStr.equals("")){
                    Toast.makeText(context,"音频文件未配置", Toast.LENGTH_LONG).show();
                }else{
                    boolean flag = true;
                    if(audioMap==null || audioMap.size()==0) {
                        audioMap = new HashMap<>();
                        // Parses the JSON into maps through a raw ArrayList class; entries missing
                        // either "id" or "audioRoute" are skipped below.
                        List<Map<String,Object>> list = JSON.parseObject(audioListStr,new ArrayList<Map<String, Object>>().getClass());
                        for (Map<String,Object> map:list) {
                            if(map.get("id") != null && map.get("audioRoute")!= null){
                                audioMap.put(map.get("id").toString(), map.get("audioRoute").toString());
                            }
                        }
                    }
                    // Example of the repeat filter: the first order at t=0 passes, one at 3000 ms
                    // is dropped, and one at 6000 ms passes because 6000 - 0 > 5000. Dropped
                    // notifications do not move notificationTime, so the window counts from the
                    // last one that passed.
                    if("新订单".equals(notificationTitle) || "预订通知".equals(notificationTitle)){
                        // 5 秒内重复的订单通知只提示一次
                        if(notificationTime == null){
                            notificationTime = new Date().getTime();
                        }else {
                            long timeInLong = new Date().getTime();
                            if(timeInLong - notificationTime>5000){
                                notificationTime = timeInLong;
                            }else{
                                flag = false;
                            }
                        }
                        if(flag){
                            if("新订单".equals(notificationTitle)){
                                AudioUtils.playSound(audioMap.get("22"));
                            }else if("预订通知".equals(notificationTitle)){
                                AudioUtils.playSound(audioMap.get("29"));
                            }
                            // The order notification is removed only after its sound has been
                            // started, and only on this path and the duplicate path below.
                            cancelNotification(sbn.getKey());
                            // The stored preference wins; the static BlueToothUtils value is used
                            // only when the key was never saved.
                            boolean autoTakeOrder = sharedPreferences.getBoolean("autoTakeOrder", BlueToothUtils.autoTakeOrder);
                            Log.e(TAG, "autoTakeOrder="+autoTakeOrder);
                            if(autoTakeOrder){
                                // A non-null mmWriter leads straight to GetGoodOrderThread.
                                // Otherwise, when Bluetooth is enabled in preferences, a
                                // ConnectThread is started for the saved device address.
                                if(PrintUtil.mmWriter !=null ){
                                    Log.e(TAG, "开始进行打印");
                                    Thread gt = new GetGoodOrderThread();
                                    gt.start();
                                }else {
                                    boolean openBluetooth = sharedPreferences.getBoolean("openBluetooth", BlueToothUtils.openBluetooth);
                                    if(openBluetooth){
                                        String currentDeviceAddress = sharedPreferences.getString("currentDeviceAddress",BlueToothUtils.currentDeviceAddress);
                                        // With no saved device, a fixed remote audio clip is
                                        // played instead of trying to connect.
                                        if(currentDeviceAddress == null || currentDeviceAddress.equals("")){
                                            AudioUtils.playSound("https://static.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3");
                                        }else{
                                            ConnectThread t = new ConnectThread(currentDeviceAddress);
                                            t.start();
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            Log.e("舍弃通知", notificationTitle + "," + notificationText);
                            // A repeat inside the 5-second window is still removed from the shade,
                            // but it plays nothing.
                            cancelNotification(sbn.getKey());
                        }
                    }else if("退款单".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("23"));
                    }else if("取消单".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("26"));
                    }else if("异常单".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("27"));
                    }else if("预订单".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("24"));
                    }else if("库存预警".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("30"));
                    }else if("用户进入无人超市".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("33"));
                    }else if("用户申请离开无人超市".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("34"));
                    }else if("用户申请无购物开门".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("35"));
                    }else if("新消息".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("38"));
                    }else if("库存预警".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("30"));
                    }else if("库存售罄".equals(notificationTitle)) {
                        AudioUtils.playSound(audioMap.get("40"));
                    }
                }
            }
        }catch (Exception e){
            // Any failure, such as a JSON parse error or a send time that cannot be parsed, is
            // only printed, and super is still called below.
            System.err.print(e.getMessage());
        }
        super.onNotificationPosted(sbn);
    }
}
