/*
 * Runs as one half of a pair of services that bind to each other, the other half being
 * RemoteForegroundService. On creation it enters the foreground, and each start command binds to
 * the peer with BIND_AUTO_CREATE, so the system creates the peer if it is not running. When that
 * binding drops, Connection re-runs the foreground setup and binds again, which has the peer
 * recreated. On Android O and later the foreground notification stays only while the stored
 * business hours count the shop as open; older versions post a blank notification instead.
 */
package com.dalvovel.shop.keep_alive;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.dalvovel.shop.IMyAidlInterface;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LocalForegroundService extends Service {
    private static String TAG = "LocalForegroundService";
    /**
     * Created in onCreate and handed out by onBind, so the peer gets a binder to hold; its one
     * AIDL method is empty.
     */
    private MyBinder myBinder;
    /**
     * Created lazily on the first bindService call and reused for every later bind, so onDestroy
     * unbinds the same object; it stays null if no start command ever arrived.
     */
    private Connection connection;

    /**
     * Class for interacting with the main interface of the service.
     */
    class Connection implements ServiceConnection {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Reached when the bound peer goes away. Running startService refreshes the foreground
            // state, and binding again with BIND_AUTO_CREATE brings the peer back.
            Log.e(TAG, "onServiceDisconnected");
            //解绑后重新启动并绑定服务
            startService();
            bindService();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
        }
    }

    /**
     * 绑定守护进程
     */
    private void bindService() {
        // Reusing one Connection keeps repeated start commands from leaving several distinct
        // bindings that onDestroy could not release.
        if (connection == null) {
            connection = new Connection();
        }
        Intent i = new Intent(this, RemoteForegroundService.class);
        bindService(i, connection, Context.BIND_AUTO_CREATE);
    }

    private void startService() {
        Log.i(TAG, "本地进程开启");
        NotificationCompat.Builder builder = null;
        SharedPreferences sharedPreferences = null;
        boolean isOpen = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The context saved by KeepAliveModule is preferred when set, with this service as the
            // fallback; both read the same "hsps" preferences file.
            if (KeepAliveModule.context != null) {
                builder = new NotificationCompat.Builder(KeepAliveModule.context, "service");
                sharedPreferences = KeepAliveModule.context.getSharedPreferences("hsps", Context.MODE_PRIVATE);
            } else {
                builder = new NotificationCompat.Builder(this, "service");
                sharedPreferences = getSharedPreferences("hsps", Context.MODE_PRIVATE);
            }
            String businessHours = sharedPreferences.getString("businessHours", "");
            String businessStatus = sharedPreferences.getString("businessStatus", "");
            Log.i("营业时间", businessHours);
            Log.i("营业状态", businessStatus);
            // A businessStatus of "1" skips the hours check and leaves isOpen false, so the
            // notification is removed below. Any other value, including the empty default, tests
            // the hours.
            if(!businessStatus.equals("1")){
                String[] businessHoursArr;
                // An empty businessHours becomes a single empty entry, which has no "-" and is
                // skipped, so the service counts as closed.
                if(businessHours.contains(",")){
                    businessHoursArr = businessHours.split(",");
                }else{
                    businessHoursArr = new String[]{businessHours};
                }
                // Times are compared as HH:mm:ss strings, so text order matches clock order only
                // when the stored hours are zero-padded in that same form.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                String current = formatter.format(new Date());
                for (String arr:businessHoursArr) {
                    if(arr.contains("-")){
                        String start = arr.split("-")[0];
                        String end = arr.split("-")[1];
                        // Hours that end earlier than they start run past midnight.
                        if(start.compareTo(current)<0 && end.compareTo(current)>0
                                || start.compareTo(end)>0 && (start.compareTo(current)<0 || end.compareTo(current)>0)){
                            // Example: for the window 22:00:00-02:00:00 at 01:00:00, the first
                            // test fails because start is after current. But start is greater than
                            // end and end is greater than current, so the shop counts as open.
                            // Both bounds are exclusive: at exactly 08:00:00, the window
                            // 08:00:00-22:00:00 does not match.
                            isOpen = true;
                            break;
                        }
                    }
                }
            }
            NotificationChannel channel = new NotificationChannel("service", "service", NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            builder.setOngoing(true)
                    .setContentTitle("运行状态")
                    .setContentText("后台运行中")
                    .setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory("service");
            Notification notification = builder.build();
            // startForeground runs before the open check so the foreground call is always made.
            // When the shop is closed, stopForeground(true) then removes the notification and
            // returns the service to the background.
            startForeground(10, notification);
            if(!isOpen){
                stopForeground(true);
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // A blank Notification is posted under id 10, then CancelNotificationService starts,
            // takes the same id and stops itself.
            startForeground(10, new Notification());
            startService(new Intent(this, CancelNotificationService.class));
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForeground(10, new Notification());
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(TAG, "onCreate");
        myBinder = new MyBinder();
        startService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        bindService();
        // START_STICKY asks the system to recreate this service after it is killed, which is what
        // lets onCreate re-run the foreground setup.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.e(TAG, "onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        if (connection != null) {
            // Releases the binding made in bindService; when no start command ran, connection is
            // null and nothing was bound.
            unbindService(connection);
        }
        super.onDestroy();
    }

    class MyBinder extends IMyAidlInterface.Stub {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }
    }

    /**
     * Enters the foreground with id 10, the same id the outer service uses before Android O, then
     * stops at once; onBind returns null, so it can only be started.
     */
    public static class CancelNotificationService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(10, new Notification());
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
