// Plays the part of the uni-app host under Robolectric, which can't be had here: it hands an
// Activity to the plugin's modules, turns the device's Bluetooth on, lets any sound play, loads
// the modules by name from the registration file and calls them as JS would. As Android would, it
// posts the app's own notifications to NotificationTask and starts the services the plugin asked
// for; it stands in for the printer by reading what reaches the Bluetooth socket.
package host;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.bluetooth.BlueToothUtils;
import com.dalvovel.shop.bluetooth.PrintUtil;
import com.dalvovel.shop.keep_alive.KeepAliveModule;
import com.dalvovel.shop.keep_alive.NotificationTask;
import com.dalvovel.shop.util.HttpUtil;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import static org.robolectric.Shadows.shadowOf;

public class UniHost {
    public final Activity activity;
    /** Every sound address the plugin played. */
    public final List<DataSource> sounds = new CopyOnWriteArrayList<>();
    private final Map<String, UniModule> modules = new HashMap<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /** The services started, by class name. */
    public final Set<String> running = new HashSet<>();
    /** The text that reached the printer during the last line run. */
    public String lastPrinted = "";
    private int notificationId;
    private NotificationTask listener;

    public UniHost() throws Exception {
        freshProcess();
        PrinterShadow.sockets.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sounds.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        try (InputStream in = activity.getAssets().open("dcloud_uniplugins.json")) {
            JSONObject registration = JSON.parseObject(new String(in.readAllBytes(), "UTF-8"));
            for (Object group : registration.getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) group).getJSONArray("plugins")) {
                    JSONObject module = (JSONObject) plugin;
                    UniModule instance = (UniModule) Class.forName(module.getString("class")).getDeclaredConstructor().newInstance();
                    instance.mUniSDKInstance = new UniSDKInstance(activity);
                    modules.put(module.getString("name"), instance);
                }
            }
        }
    }

    /**
     * Runs one line: "Module.method [argument as JSON]" or "notify title text". Answers what the
     * callbacks received, then the value returned, if any.
     */
    public List<Object> run(String line) throws Exception {
        System.out.println("> " + line);
        String[] words = line.trim().split("\\s+", 2);
        List<Object> results = new ArrayList<>();
        if (words[0].equals("notify")) {
            String[] notice = words[1].split("\\s+", 2);
            postNotification(notice[0], notice.length > 1 ? notice[1] : "");
        } else {
            results = call(words[0], words.length > 1 ? JSON.parse(words[1]) : null);
        }
        startServices();
        settle();
        lastPrinted = takePrinted();
        if (!lastPrinted.isEmpty()) {
            System.out.println("printer:\n" + lastPrinted);
        }
        return results;
    }

    private List<Object> call(String name, Object argument) throws Exception {
        String[] parts = name.split("\\.");
        UniModule module = modules.get(parts[0]);
        List<Object> results = new ArrayList<>();
        for (Method method : module.getClass().getMethods()) {
            if (!method.getName().equals(parts[1]) || !method.isAnnotationPresent(UniJSMethod.class)) {
                continue;
            }
            Object[] args = new Object[method.getParameterCount()];
            for (int i = 0; i < args.length; i++) {
                if (method.getParameterTypes()[i] == UniJSCallback.class) {
                    args[i] = (UniJSCallback) data -> {
                        System.out.println("callback: " + JSON.toJSONString(data));
                        results.add(data);
                    };
                } else {
                    args[i] = argument;
                }
            }
            Object returned = method.invoke(module, args);
            if (method.getReturnType() != void.class) {
                System.out.println("returned: " + JSON.toJSONString(returned));
                results.add(returned);
            }
            return results;
        }
        throw new IllegalArgumentException("no JS method " + name);
    }

    /** Posts the app's own notification to the notification listener, as Android does. */
    private void postNotification(String title, String text) {
        Notification notification = new Notification.Builder(activity, "orders")
                .setContentTitle(title).setContentText(text)
                .setSmallIcon(android.R.drawable.stat_notify_chat).build();
        StatusBarNotification sbn = new StatusBarNotification(activity.getPackageName(), activity.getPackageName(),
                ++notificationId, null, Process.myUid(), Process.myPid(), notification,
                Process.myUserHandle(), null, System.currentTimeMillis());
        if (listener == null) {
            listener = Robolectric.buildService(NotificationTask.class).create().get();
        }
        listener.onNotificationPosted(sbn);
    }

    /**
     * Creates and starts each service that was asked to start or to bind, once, as Android does
     * for a service that is not running yet.
     */
    private void startServices() throws ClassNotFoundException {
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            if (running.add(intent.getComponent().getClassName())) {
                Class<?> service = Class.forName(intent.getComponent().getClassName());
                Robolectric.buildService(service.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
    }

    /**
     * Waits for the plugin's threads, up to about 30 s, reading what they send to the printer
     * meanwhile. Robolectric's clock stands still, so rounds are counted.
     */
    public void settle() throws Exception {
        for (int round = 0; round < 3000 && pluginThreadsRunning(); round++) {
            readPrinter();
            Thread.sleep(10);
        }
        readPrinter();
    }

    /**
     * Idles the main looper, then looks for the plugin's threads in this thread's group, which
     * they join. The group's list is read under its lock, and a thread is added to it before the
     * thread that starts it ends, so a look that finds none means all are done.
     */
    private boolean pluginThreadsRunning() {
        shadowOf(Looper.getMainLooper()).idle();
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        Thread[] threads = new Thread[group.activeCount() + 16];
        int count = group.enumerate(threads, false);
        for (int i = 0; i < count; i++) {
            if (threads[i].getClass().getName().startsWith("com.dalvovel.shop")) {
                return true;
            }
        }
        return false;
    }

    /** The text that reached the printer since the last call, its ESC/POS commands left out. */
    private String takePrinted() {
        String text = new String(printed.toByteArray(), Charset.forName("GBK"));
        printed.reset();
        return text.replaceAll("(?s)\u001b@|[\u001b\u001d][aE!3].|\u001b\\$..", "");
    }

    private void readPrinter() throws IOException {
        for (BluetoothSocket socket : PrinterShadow.sockets) {
            InputStream sink = shadowOf(socket).getOutputStreamSink();
            for (int n; (n = sink.available()) > 0; ) {
                printed.write(sink.readNBytes(n));
            }
        }
    }

    /** A new app process: the plugin's statics as they start. */
    private static void freshProcess() throws Exception {
        Field instance = BlueToothUtils.class.getDeclaredField("INSTANCE");
        instance.setAccessible(true);
        instance.set(null, null);
        BlueToothUtils.bleConnected = false;
        BlueToothUtils.openBluetooth = false;
        BlueToothUtils.autoTakeOrder = false;
        BlueToothUtils.waitPrintOrder = null;
        BlueToothUtils.currentDeviceAddress = null;
        BlueToothUtils.printFontSize = 2;
        BlueToothUtils.ticketsHead = null;
        PrintUtil.mmWriter = null;
        HttpUtil.takeOrderUrl = null;
        HttpUtil.getOrdersUrl = null;
        HttpUtil.getAudioListUrl = null;
        HttpUtil.xAccessToken = null;
        KeepAliveModule.context = null;
        NotificationTask.audioMap = null;
    }
}
