/*
 * Tests the keep-alive module. beginKeepAliveService starts the local and remote foreground
 * services, schedules KeepAliveJobService, enables the NotificationTask listener, and stores the
 * token and a "location" flag in "hsps"; stopJob undoes the flag and the job. Other tests use
 * Robolectric shadows to set device state, such as granted listeners, notification and battery
 * settings, resolvable screens and the phone brand, and then check the replies and the settings
 * screens started. The businessHours and business status values saved in preferences decide
 * whether LocalForegroundService stays in the foreground, and a lost peer connection makes it bind
 * again.
 */
package com.dalvovel.shop.keep_alive;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.provider.Settings;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.HostTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class KeepAliveModuleTest extends HostTestBase {

    /**
     * Reads the system scheduler's pending jobs, so tests can see both the scheduled keep-alive
     * job and its cancellation.
     */
    private List<JobInfo> pendingJobs() {
        return ((JobScheduler) host.activity.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
    }

    /**
     * A missing key reads as false, so the flag counts as on only after beginKeepAliveService sets
     * it.
     */
    private boolean location() {
        return host.activity.getSharedPreferences("hsps", Context.MODE_PRIVATE).getBoolean("location", false);
    }

    @Test
    public void beginKeepAliveServiceStartsServicesJobAndListener() throws Exception {
        host.run("KeepAliveModule.beginKeepAliveService \"t0ken\"");
        assertTrue(host.running.contains(LocalForegroundService.class.getName()));
        assertTrue(host.running.contains(RemoteForegroundService.class.getName()));
        // The keep-alive job is expected to be the first pending job, targeting
        // KeepAliveJobService.
        assertEquals(KeepAliveJobService.class.getName(), pendingJobs().get(0).getService().getClassName());
        // The notification listener component must be switched on explicitly for NotificationTask
        // to receive notifications.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, host.activity.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(host.activity, NotificationTask.class)));
        assertEquals("t0ken", host.activity.getSharedPreferences("hsps", Context.MODE_PRIVATE).getString("token", null));
        assertTrue(location());
    }

    @Test
    public void stopJobClearsFlagAndCancelsJob() throws Exception {
        host.run("KeepAliveModule.beginKeepAliveService \"t0ken\"");
        host.run("KeepAliveModule.stopJob");
        assertFalse(location());
        assertTrue(pendingJobs().isEmpty());
    }

    @Test
    public void jobRunStartsBothServicesWhileFlagIsOn() throws Exception {
        host.run("KeepAliveModule.beginKeepAliveService \"t0ken\"");
        // The job is run directly with a null JobParameters, and the test expects the local
        // service to start before the remote one.
        Robolectric.buildService(KeepAliveJobService.class).create().get().onStartJob(null);
        Intent first = shadowOf(host.activity.getApplication()).getNextStartedService();
        Intent second = shadowOf(host.activity.getApplication()).getNextStartedService();
        assertEquals(LocalForegroundService.class.getName(), first.getComponent().getClassName());
        assertEquals(RemoteForegroundService.class.getName(), second.getComponent().getClassName());
    }

    @Test
    public void checkNotifySettingReadsGrantedListeners() throws Exception {
        // False until NotificationTask appears in the granted listener list.
        assertEquals(false, host.run("KeepAliveModule.checkNotifySetting").get(0));
        // The system keeps granted listeners as flattened component names in this secure setting.
        Settings.Secure.putString(host.activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(host.activity, NotificationTask.class).flattenToString());
        assertEquals(true, host.run("KeepAliveModule.checkNotifySetting").get(0));
    }

    @Test
    public void isNotificationEnabledAndInBatteryWhiteListReadTheDevice() throws Exception {
        // Notifications are switched off first, so isNotificationEnabled must report false.
        shadowOf((NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        assertEquals(false, host.run("KeepAliveModule.isNotificationEnabled").get(0));
        // False until the shadow PowerManager marks this package as ignoring battery
        // optimizations.
        assertEquals(false, host.run("KeepAliveModule.inBatteryWhiteList").get(0));
        shadowOf((PowerManager) host.activity.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(host.activity.getPackageName(), true);
        assertEquals(true, host.run("KeepAliveModule.inBatteryWhiteList").get(0));
    }

    @Test
    public void notifySettingScreensOpen() throws Exception {
        // goNotifySetting opens the listener access screen, and openNotifySetting opens this app's
        // own notification page, named by EXTRA_APP_PACKAGE.
        host.run("KeepAliveModule.goNotifySetting");
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());
        host.run("KeepAliveModule.openNotifySetting");
        Intent appSettings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, appSettings.getAction());
        assertEquals(host.activity.getPackageName(), appSettings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void jumpBatterySettingOpensPowerUsageWhenThePhoneHasIt() throws Exception {
        // With nothing able to handle ACTION_POWER_USAGE_SUMMARY, the reply carries false and a
        // message.
        JSONObject none = reply(host.run("KeepAliveModule.jumpBatterySetting {}"));
        assertEquals(false, none.get("jumpBatterySetting"));
        assertEquals("没有电池管理", none.get("jumpBatterySettingMsg"));
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = shadowOf(host.activity.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.android.settings", "com.android.settings.PowerUsageSummary"));
        // Once a resolvable activity exists for the intent, the module reports true and starts it.
        shadowOf(host.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_POWER_USAGE_SUMMARY), screen);
        assertEquals(true, reply(host.run("KeepAliveModule.jumpBatterySetting {}")).get("jumpBatterySetting"));
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(host.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void jumpAutoStartByBrand() throws Exception {
        // For a recognized brand whose manager activity is installed, BRAND and jumpAutoStart are
        // both true and that exact component is started.
        ShadowBuild.setBrand("Xiaomi");
        ComponentName manager = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        shadowOf(host.activity.getPackageManager()).addActivityIfNotPresent(manager);
        JSONObject opened = reply(host.run("KeepAliveModule.jumpAutoStart {}"));
        assertEquals(true, opened.get("BRAND"));
        assertEquals(true, opened.get("jumpAutoStart"));
        assertEquals(manager, shadowOf(host.activity).getNextStartedActivity().getComponent());

        // A recognized brand with no matching activity installed gives BRAND true but
        // jumpAutoStart false.
        ShadowBuild.setBrand("vivo");
        JSONObject missing = reply(host.run("KeepAliveModule.jumpAutoStart {}"));
        assertEquals(true, missing.get("BRAND"));
        assertEquals(false, missing.get("jumpAutoStart"));

        // A brand and manufacturer the module does not recognize give false for both.
        ShadowBuild.setBrand("Nokia");
        ShadowBuild.setManufacturer("HMD");
        JSONObject unlisted = reply(host.run("KeepAliveModule.jumpAutoStart {}"));
        assertEquals(false, unlisted.get("BRAND"));
        assertEquals(false, unlisted.get("jumpAutoStart"));
    }

    @Test
    public void businessHoursAndStatusDecideTheForegroundNotification() throws Exception {
        // Hours covering the whole day with the default status keep the service in the foreground.
        host.run("KeepAliveModule.setBusinessHours \"00:00-23:59:59\"");
        assertFalse(shadowOf(Robolectric.buildService(LocalForegroundService.class).create().get()).isForegroundStopped());
        // Status "1" takes the service out of the foreground even within open hours.
        host.run("KeepAliveModule.setBusinessStatus \"1\"");
        assertTrue(shadowOf(Robolectric.buildService(LocalForegroundService.class).create().get()).isForegroundStopped());
        host.run("KeepAliveModule.setBusinessStatus \"0\"");
        // Status "0" with an empty window of "00:00-00:00" also ends up out of the foreground.
        host.run("KeepAliveModule.setBusinessHours \"00:00-00:00\"");
        assertTrue(shadowOf(Robolectric.buildService(LocalForegroundService.class).create().get()).isForegroundStopped());
    }

    @Test
    public void foregroundServiceRebindsAndStartsAgainWhenItsPeerDisconnects() throws Exception {
        // With no business hours saved, the started service begins out of the foreground and binds
        // one connection to its peer.
        LocalForegroundService service = Robolectric.buildService(LocalForegroundService.class).create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isForegroundStopped());
        List<ServiceConnection> bound = shadowOf(host.activity.getApplication()).getBoundServiceConnections();
        assertEquals(1, bound.size());
        // Hours covering the whole day are saved before the simulated disconnect, so the restart
        // can move the service into the foreground.
        host.activity.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit().putString("businessHours", "00:00-23:59:59").commit();
        bound.get(0).onServiceDisconnected(new ComponentName(service, RemoteForegroundService.class));
        assertFalse(shadowOf(service).isForegroundStopped());
        // The disconnect makes the service bind again, so two connections are now recorded.
        assertEquals(2, shadowOf(host.activity.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void getNewOrdersAsksTheServer() throws Exception {
        host.run(serve(null));
        // The log is cleared after setup, so only requests made by getNewOrders remain.
        server.log.clear();
        host.run("KeepAliveModule.getNewOrders");
        assertEquals("查询订单信息", ShadowToast.getTextOfLatestToast());
        // Exactly one answered request is expected: a GET to /orders/new with status 200.
        assertEquals("[GET /orders/new 200]", server.log.toString());
    }
}
