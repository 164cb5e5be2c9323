/*
 * Tests the Bluetooth printer module by sending commands through the host and checking the JSON
 * replies, the "hsps" preferences and the static connection fields of BlueToothUtils and
 * PrintUtil. Most tests first run serve(...) so the module has settings, an audio list and orders
 * to fetch, and then connect to the printer at ADDRESS. Printed text is read from host.lastPrinted
 * and played audio from host.sounds, compared as DataSource values. Adapter and link broadcasts go
 * through broadcast(), which sends the Intent and then calls host.settle() before anything is
 * asserted.
 */
package com.dalvovel.shop.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.HostTestBase;
import com.dalvovel.shop.bean.Order;
import com.dalvovel.shop.util.HttpUtil;

import org.junit.Test;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BlueToothModuleTest extends HostTestBase {
    /**
     * The sound expected when no printer address is stored; the notification path expects the same
     * file under a host with "static" in place of "media".
     */
    private static final String NOT_CONFIGURED = "https://media.example/audio/%E8%93%9D%E7%89%99%E8%BF%9E%E6%8E%A5%E6%9C%AA%E9%85%8D%E7%BD%AE.mp3";
    /**
     * The sound expected when the server answers that an order was already taken.
     */
    private static final String TAKEN_ELSEWHERE = "https://media.example/audio/%E5%B7%B2%E8%A2%AB%E5%85%B6%E4%BB%96%E8%AE%BE%E5%A4%87%E6%8E%A5%E5%8D%95.mp3";

    /**
     * The private preferences file where the module keeps its settings and state, such as
     * audioListStr, xAccessToken, autoTakeOrder and currentDeviceAddress.
     */
    private SharedPreferences hsps() {
        return host.activity.getSharedPreferences("hsps", Context.MODE_PRIVATE);
    }

    @Test
    public void initBleStoresSettingsAndCachesAudioList() throws Exception {
        // With null, serve gives the default setup, whose orders include 1001 and 1002 as
        // connectBleTakesAndPrintsNewOrders shows.
        assertEquals(200, reply(host.run(serve(null))).get("code"));
        assertTrue(hsps().getString("audioListStr", "").contains("new-order.mp3"));
        assertEquals("t0ken", hsps().getString("xAccessToken", null));
        assertTrue(hsps().getBoolean("autoTakeOrder", false));
        assertEquals("Corner Shop", BlueToothUtils.ticketsHead);
    }

    @Test
    public void initBleRefusesNonIntegerFontSizeAndSavesNothing() throws Exception {
        // A font size of 12.5 is refused with code 500, and autoTakeOrder is still absent, so the
        // check comes before any setting is written.
        JSONObject reply = reply(host.run("BlueToothModule.initBle {\"autoPrint\":true,\"printFontSize\":12.5}"));
        assertEquals(500, reply.get("code"));
        assertFalse(hsps().contains("autoTakeOrder"));
    }

    @Test
    public void connectBleTakesAndPrintsNewOrders() throws Exception {
        host.run(serve(null));
        assertEquals(200, reply(host.run(CONNECT)).get("code"));
        assertTrue(host.lastPrinted.contains("订单编号：1001"));
        assertTrue(host.lastPrinted.contains("订单编号：1002"));
        // Once both orders are taken and printed, HttpUtil.getNewOrders() is expected to be null.
        assertNull(HttpUtil.getNewOrders());
        // The connected address is stored so that a later new-order notification can reconnect,
        // which NotificationTaskTest relies on.
        assertEquals(ADDRESS, hsps().getString("currentDeviceAddress", null));
    }

    @Test
    public void connectBleWithoutRemoteDeviceReplies500() throws Exception {
        // An empty argument names no remote device, so the connect fails with 500.
        assertEquals(500, reply(host.run("BlueToothModule.connectBle {}")).get("code"));
    }

    @Test
    public void orderTakenByAnotherDevicePlaysSoundAndPrintsNothing() throws Exception {
        // The same order twice: the server answers 1 to the first take and 2 to the second, so
        // only one copy should print.
        host.run(serve("[" + exampleOrder() + "," + exampleOrder() + "]"));
        host.run(CONNECT);
        // A split with limit -1 keeps trailing empty parts, so the part count minus one is the
        // number of occurrences; for example, "x1001y1001" splits into 3 parts, which means 2
        // occurrences.
        assertEquals(1, host.lastPrinted.split("订单编号：1001", -1).length - 1);
        assertTrue(host.sounds.contains(DataSource.toDataSource(TAKEN_ELSEWHERE)));
    }

    @Test
    public void disconnectBleClosesPrinterAndDropsWaitingOrder() throws Exception {
        host.run(serve("[]"));
        host.run(CONNECT);
        // A pending order is planted so the test can show that disconnecting drops it.
        BlueToothUtils.waitPrintOrder = new Order();
        host.run("BlueToothModule.disconnectBle {}");
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
        assertNull(BlueToothUtils.waitPrintOrder);
    }

    @Test
    public void getBlueToothStateReportsConnectionAndOpenSetting() throws Exception {
        host.run(serve("[]"));
        // Before any connect the state is false; after CONNECT both the link and the open setting
        // read true.
        assertEquals(false, reply(host.run("BlueToothModule.getBlueToothState")).get("blueToothState"));
        host.run(CONNECT);
        JSONObject state = reply(host.run("BlueToothModule.getBlueToothState"));
        assertEquals(true, state.get("blueToothState"));
        assertEquals(true, state.get("openState"));
    }

    @Test
    public void printerGoodOrderPrintsAtOnceWhenConnected() throws Exception {
        host.run(serve("[]"));
        host.run(CONNECT);
        assertEquals(true, reply(host.run("BlueToothModule.printerGoodOrder " + exampleOrder())).get("result"));
        assertTrue(host.lastPrinted.contains("订单编号：1001"));
    }

    @Test
    public void printerGoodOrderWaitsConnectsThenPrintsWhenNotConnected() throws Exception {
        host.run(serve("[]"));
        host.run(CONNECT);
        host.run("BlueToothModule.disconnectBle {}");
        // After a disconnect the call still answers true, and the test expects the module to
        // reconnect, print, and leave waitPrintOrder null.
        assertEquals(true, reply(host.run("BlueToothModule.printerGoodOrder " + exampleOrder())).get("result"));
        assertTrue(host.lastPrinted.contains("订单编号：1001"));
        assertTrue(BlueToothUtils.bleConnected);
        assertNull(BlueToothUtils.waitPrintOrder);
    }

    @Test
    public void printerGoodOrderWithoutIdAnswersFalse() throws Exception {
        // An order without an id is refused with result false.
        assertEquals(false, reply(host.run("BlueToothModule.printerGoodOrder {\"shopName\":\"x\"}")).get("result"));
    }

    @Test
    public void adapterOffDisconnectsAndAdapterOnReconnects() throws Exception {
        host.run(serve("[]"));
        host.run(CONNECT);
        // Turning the adapter off has to clear bleConnected and release the printer writer.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
        // The receiver runs on the main thread and leaves the blocking connect to a thread of its
        // own, which waits here for the lock that getInstance takes.
        synchronized (BlueToothUtils.class) {
            host.activity.sendBroadcast(stateOn());
            shadowOf(Looper.getMainLooper()).idle();
            // Still false while the lock is held, which shows that the main-thread receiver
            // returned without connecting by itself.
            assertFalse(BlueToothUtils.bleConnected);
        }
        // Releasing the lock lets the connecting thread finish, so after settling the link and the
        // writer are back.
        host.settle();
        assertTrue(BlueToothUtils.bleConnected);
        assertNotNull(PrintUtil.mmWriter);
    }

    @Test
    public void withoutAPrinterAddressOrdersAndPowerOnPlayNotConfigured() throws Exception {
        // Without CONNECT no currentDeviceAddress is stored, yet printerGoodOrder still answers
        // true.
        host.run(serve("[]"));
        assertEquals(true, reply(host.run("BlueToothModule.printerGoodOrder " + exampleOrder())).get("result"));
        broadcast(stateOn());
        // One sound comes from the order and one from the power-on broadcast, so the count is 2.
        assertEquals(2, host.sounds.stream().filter(DataSource.toDataSource(NOT_CONFIGURED)::equals).count());
        host.run("notify 新订单 您有新订单");
        assertTrue(host.sounds.contains(DataSource.toDataSource(NOT_CONFIGURED.replace("media", "static"))));
    }

    @Test
    public void lostAclLinkMarksDisconnected() throws Exception {
        host.run(serve("[]"));
        host.run(CONNECT);
        // The same device object that was connected, passed as EXTRA_DEVICE so the receiver
        // matches the printer's link.
        BluetoothDevice printer = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, printer));
        assertFalse(BlueToothUtils.bleConnected);
        assertNull(PrintUtil.mmWriter);
    }

    /**
     * Shared by broadcast() and by the adapter-on test, which must send this Intent without
     * settling while it holds the lock.
     */
    private static Intent stateOn() {
        return new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON);
    }

    /**
     * Settling after each send lets the receivers' work end before the caller asserts.
     */
    private void broadcast(Intent intent) throws Exception {
        host.activity.sendBroadcast(intent);
        host.settle();
    }
}
