/*
 * Lets code tell the phone's brand and send the user to that brand's auto-start screen. The is…
 * checks compare fixed names, ignoring case, against both Build.BRAND and Build.MANUFACTURER. Each
 * go… method passes its candidate screens, in order, to openFirst, which starts the first one the
 * package manager can resolve.
 */
package com.dalvovel.shop.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Tells the phone's brand and opens that brand's auto-start manager. Each go…AutoStartSetting
 * answers false when the phone has none of the brand's screens.
 */
public class PhoneUtil {

    /**
     * Either name is enough, so a phone whose brand or maker is honor also counts as Huawei.
     */
    public static boolean isHuawei() {
        return isBrand("huawei", "honor");
    }

    /**
     * Likewise, a redmi brand or maker counts as Xiaomi.
     */
    public static boolean isXiaomi() {
        return isBrand("xiaomi", "redmi");
    }

    public static boolean isOPPO() {
        return isBrand("oppo");
    }

    public static boolean isVIVO() {
        return isBrand("vivo");
    }

    public static boolean isMeizu() {
        return isBrand("meizu");
    }

    public static boolean isSamsung() {
        return isBrand("samsung");
    }

    public static boolean isLeTV() {
        return isBrand("letv");
    }

    public static boolean isSmartisan() {
        return isBrand("smartisan");
    }

    /**
     * Tried in the order listed: the startup list first, then the protect screen only when the
     * phone has no startup list.
     */
    public static boolean goHuaweiAutoStartSetting(Context context) {
        return openFirst(context,
                "com.huawei.systemmanager/.startupmgr.ui.StartupNormalAppListActivity",
                "com.huawei.systemmanager/.optimize.process.ProtectActivity");
    }

    public static boolean goXiaomiAutoStartSetting(Context context) {
        return openFirst(context,
                "com.miui.securitycenter/com.miui.permcenter.autostart.AutoStartManagementActivity");
    }

    /**
     * Three candidates; only the first one that resolves is opened, even on a phone that has more
     * than one.
     */
    public static boolean goOPPOAutoStartSetting(Context context) {
        return openFirst(context,
                "com.coloros.safecenter/.permission.startup.StartupAppListActivity",
                "com.coloros.safecenter/.startupapp.StartupAppListActivity",
                "com.oppo.safe/.permission.startup.StartupAppListActivity");
    }

    public static boolean goVIVOAutoStartSetting(Context context) {
        return openFirst(context,
                "com.vivo.permissionmanager/.activity.BgStartUpManagerActivity",
                "com.iqoo.secure/.ui.phoneoptimize.AddWhiteListActivity");
    }

    public static boolean goMeizuAutoStartSetting(Context context) {
        return openFirst(context, "com.meizu.safe/.permission.SmartBGActivity");
    }

    public static boolean goSamsungAutoStartSetting(Context context) {
        return openFirst(context,
                "com.samsung.android.sm_cn/com.samsung.android.sm.ui.ram.AutoRunActivity");
    }

    public static boolean goLetvAutoStartSetting(Context context) {
        return openFirst(context, "com.letv.android.letvsafe/.AutobootManageActivity");
    }

    public static boolean goSmartisanAutoStartSetting(Context context) {
        return openFirst(context,
                "com.smartisanos.security/.invokeHistory.InvokeHistoryActivity");
    }

    private static boolean isBrand(String... names) {
        for (String name : names) {
            // A match on either field is enough. A null BRAND or MANUFACTURER makes
            // equalsIgnoreCase return false rather than throw.
            if (name.equalsIgnoreCase(Build.BRAND) || name.equalsIgnoreCase(Build.MANUFACTURER)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the first of the screens ("package/activity") that the phone has.
     */
    private static boolean openFirst(Context context, String... screens) {
        for (String screen : screens) {
            // unflattenFromString puts the package in front of a class part that starts with a
            // dot, so "com.meizu.safe/.permission.SmartBGActivity" names
            // com.meizu.safe.permission.SmartBGActivity.
            Intent intent = new Intent().setComponent(ComponentName.unflattenFromString(screen));
            // Resolving first keeps startActivity from throwing ActivityNotFoundException for a
            // screen this phone lacks, and lets the loop move on to the next candidate.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                // NEW_TASK lets a context that is not an Activity, such as a service or the
                // application, start the screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            }
        }
        return false;
    }
}
