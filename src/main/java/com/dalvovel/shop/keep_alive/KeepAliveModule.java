/*
 * Exposes keep-alive and device-settings actions to the uni-app JavaScript side as @UniJSMethod
 * calls on the module's SDK instance context. beginKeepAliveService starts the local and remote
 * services, schedules a job on Lollipop and later, toggles NotificationTask and stores the token.
 * stopJob clears the location flag and cancels the job. Those two methods and the business setters
 * all write to the private SharedPreferences file hsps, the state these calls share. The other
 * methods report permission or whitelist status as booleans, or open system settings pages and
 * report through a JSON callback.
 */
package com.dalvovel.shop.keep_alive;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.util.HttpUtil;
import com.dalvovel.shop.util.PhoneUtil;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

//保活模块
public class KeepAliveModule extends UniModule {
    String TAG = "KeepAliveModule";
    /**
     * Holds the context from the latest beginKeepAliveService call; it is null until that method
     * has run.
     */
    public static Context context;

    /**
     * 开启保活服务并保存token
     */
    @UniJSMethod(uiThread = false)
    public void beginKeepAliveService(String token) {
        Log.e(TAG, "启动保活服务");

        context = mUniSDKInstance.getContext();
        //启动本地服务
        mUniSDKInstance.getContext().startService(new Intent(mUniSDKInstance.getContext(), LocalForegroundService.class));
        //启动远程服务
        mUniSDKInstance.getContext().startService(new Intent(mUniSDKInstance.getContext(), RemoteForegroundService.class));

        //如果安卓版本是5+，开启job任务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.e(TAG, "开启job任务");
            //启动JobService
            KeepAliveJobService.startJob(mUniSDKInstance.getContext(), false);
        }

        PackageManager pm = mUniSDKInstance.getContext().getPackageManager();

        // Disables and then re-enables NotificationTask with DONT_KILL_APP, so the process keeps
        // running and the component ends enabled after each call.
        pm.setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(), NotificationTask.class),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // 禁用后立即启用
        pm.setComponentEnabledSetting(new ComponentName(mUniSDKInstance.getContext(), NotificationTask.class),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        Log.e(TAG, "保存token");
        // commit writes synchronously and its boolean result is ignored; the location value of
        // true written here is the flag that stopJob sets back to false.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Activity.MODE_PRIVATE).edit();
        editor.putString("token", token);
        editor.putBoolean("location", true);
        editor.commit();
    }

    /**
     * 判断是否开启通知使用权限
     */
    @UniJSMethod(uiThread = false)
    public boolean checkNotifySetting() {
        Log.e(TAG, "判断是否开启通知使用权限");
        // Returns false unless there is an instance whose context is an Activity, and also false
        // when the setting is unset.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            String packageNames = Settings.Secure.getString(mUniSDKInstance.getContext().getContentResolver(), "enabled_notification_listeners");
            if (packageNames != null) {
                // The setting lists listener component names, so a substring test finds any
                // listener of this app; an entry that merely contains the package name also
                // matches.
                return packageNames.contains(mUniSDKInstance.getContext().getPackageName());
            }
            return false;
        }
        return false;
    }

    /**
     * 判断是否在电池白名单
     */
    @UniJSMethod(uiThread = false)
    @RequiresApi(api = Build.VERSION_CODES.M)
    public boolean inBatteryWhiteList() {
        Log.e(TAG, "判断是否在电池白名单");
        boolean inBattery = false;
        // inBattery stays false when the context is not an Activity or no PowerManager is
        // returned.
        if (mUniSDKInstance != null && mUniSDKInstance.getContext() instanceof Activity) {
            PowerManager pm = (PowerManager) mUniSDKInstance.getContext().getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                inBattery = pm.isIgnoringBatteryOptimizations(mUniSDKInstance.getContext().getPackageName());
                Log.e(TAG, "判断是否在电池白名单===" + mUniSDKInstance.getContext().getPackageName());
            }
        }
        Log.e(TAG, "判断是否在电池白名单===" + inBattery);
        return inBattery;
    }


    /**
     * 判断是否开启通知栏
     */
    @UniJSMethod(uiThread = false)
    public boolean isNotificationEnabled() {
        Log.e(TAG, "判断是否开启通知栏");

        // Reads the app-wide notification switch, not the listener access that checkNotifySetting
        // checks.
        NotificationManagerCompat notification = NotificationManagerCompat.from(mUniSDKInstance.getContext());
        boolean isOpened = notification.areNotificationsEnabled();
        Log.e(TAG, "判断是否开启通知栏" + isOpened);
        return isOpened;
    }

    /**
     * 跳转通知使用权限设置页面
     */
    @UniJSMethod(uiThread = false)
    public void goNotifySetting() {
        try {//如果存在通知使用权限设置页面
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
            // Activity.
            Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mUniSDKInstance.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {//否则
            try {
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The fallback names the system settings activity directly and asks for the
                // NotificationAccessSettings fragment; any failure here is only printed, and the
                // JS side sees no error.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity");
                intent.setComponent(cn);
                intent.putExtra(":settings:show_fragment", "NotificationAccessSettings");
                mUniSDKInstance.getContext().startActivity(intent);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 打开应用的通知设置页面
     */
    @UniJSMethod(uiThread = false)
    public void openNotifySetting() {

        // Below Android O nothing opens and no error is reported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            //打开对应APP的通知界面，进一步操作
            Intent localIntent = new Intent();
            localIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, mUniSDKInstance.getContext().getPackageName());
            localIntent.putExtra(Settings.EXTRA_CHANNEL_ID, mUniSDKInstance.getContext().getApplicationInfo().uid);
            mUniSDKInstance.getContext().startActivity(localIntent);
        }
    }

    /**
     * 跳转电池设置页面
     */
    @UniJSMethod(uiThread = false)
    public void jumpBatterySetting(JSONObject params, UniJSCallback callback) {
        Log.e(TAG, "跳转电池设置页面");
        boolean flag = false;//是否打开成功
        JSONObject callbackObj = new JSONObject();
        Intent intent = new Intent(Intent.ACTION_POWER_USAGE_SUMMARY);
        // resolveActivity confirms that a handler exists before startActivity, so a device without
        // the power usage screen gets a message instead of ActivityNotFoundException.
        if (
                mUniSDKInstance.getContext().getPackageManager().resolveActivity(
                        intent,
                        0
                ) != null
        ) {
            mUniSDKInstance.getContext().startActivity(intent);
            flag = true;
        } else {
            callbackObj.put("jumpBatterySettingMsg", "没有电池管理");
        }
        // With a null callback nothing is reported. Otherwise success sends {jumpBatterySetting:
        // true}, and failure sends false plus jumpBatterySettingMsg.
        if (callback != null) {
            callbackObj.put("jumpBatterySetting", flag);
            callback.invoke(callbackObj);
        }
    }

    /**
     * 跳转自启动管理页面
     */
    @UniJSMethod(uiThread = false)
    public void jumpAutoStart(JSONObject params, UniJSCallback callback) {
        Log.e(TAG, "跳转自启动页面");

        // flag starts false, so an unrecognised brand reports jumpAutoStart false with BRAND false.
        // Brands are tested in order and the first match wins.
        boolean flag = false;//是否打开成功
        boolean brand = false;//手机品牌是否收录
        JSONObject callbackObj = new JSONObject();
        // Each branch passes the context to that brand's PhoneUtil helper and uses its boolean
        // result as flag.
        if (PhoneUtil.isVIVO()) {// vivo
            Log.e(TAG, "VIVO手机");

            flag = PhoneUtil.goVIVOAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isHuawei()) {//华为
            Log.e(TAG, "华为手机");
            flag = PhoneUtil.goHuaweiAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isOPPO()) {//oppo
            Log.e(TAG, "OPPO手机");

            flag = PhoneUtil.goOPPOAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isXiaomi()) {//小米
            Log.e(TAG, "小米手机");
            flag = PhoneUtil.goXiaomiAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isMeizu()) {//魅族
            Log.e(TAG, "魅族手机");
            flag = PhoneUtil.goMeizuAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isLeTV()) {//乐视
            Log.e(TAG, "乐视手机");
            flag = PhoneUtil.goLetvAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isSamsung()) {//三星
            Log.e(TAG, "三星手机");
            flag = PhoneUtil.goSamsungAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else if (PhoneUtil.isSmartisan()) {//锤子
            Log.e(TAG, "锤子手机");
            flag = PhoneUtil.goSmartisanAutoStartSetting(mUniSDKInstance.getContext());
            brand = true;
        } else {
            callbackObj.put("BRANDMsg", "手机品牌未收录，请联系开发者");
        }
        // This message is added whenever flag is false, so a listed brand whose helper returns
        // false still gets it, with BRAND true. An unlisted brand gets both messages and false for
        // both values.
        if (!flag) {
            callbackObj.put("jumpAutoStartMsg", "跳转方式未收录，请联系开发者");
        }
        // Messages are built even when the callback is null, but then they are never sent.
        if (callback != null) {
            callbackObj.put("BRAND", brand);
            callbackObj.put("jumpAutoStart", flag);
            callback.invoke(callbackObj);
        }
    }

    /**
     * 关闭任务
     */
    @UniJSMethod(uiThread = false)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public void stopJob() {
        Log.e(TAG, "关闭任务");

        // location is set to false and committed before the job is cancelled, so the flag is
        // already stored when stopJob runs.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("location", false);
        editor.commit();

        KeepAliveJobService.stopJob(mUniSDKInstance.getContext());
    }

    /**
     * 设置营业时间
     */
    @UniJSMethod(uiThread = false)
    public void setBusinessHours(String businessHours) {
        Log.e(TAG, "设置营业时间：" + businessHours);

        // Stores the string as given under businessHours with no parsing; each call overwrites the
        // previous value.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Activity.MODE_PRIVATE).edit();
        editor.putString("businessHours", businessHours);
        editor.commit();
    }

    /**
     * 设置营业状态
     */
    @UniJSMethod(uiThread = false)
    public void setBusinessStatus(String businessStatus) {
        Log.e(TAG, "设置营业状态：" + businessStatus);

        // Stores the string as given under businessStatus; each call replaces the previous value.
        SharedPreferences.Editor editor = mUniSDKInstance.getContext().getSharedPreferences("hsps", Activity.MODE_PRIVATE).edit();
        editor.putString("businessStatus", businessStatus);
        editor.commit();
    }

    /**
     * 查询订单信息
     */
    @UniJSMethod(uiThread = false)
    public void getNewOrders() {
        Log.e(TAG, "查询订单信息");
        Toast.makeText(mUniSDKInstance.getContext(), "查询订单信息", Toast.LENGTH_LONG).show();

        // Any exception from HttpUtil.getNewOrders is printed and swallowed, so the JS call
        // returns normally either way.
        try {
            HttpUtil.getNewOrders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
