/*
 * Tests the notification listener through host.run("notify <title> <text>"). A new-order notice
 * plays the sound from the saved audio list, reconnects to the printer saved as
 * currentDeviceAddress, and prints the served orders. A repeat within five seconds and a refund
 * notice with a stale timestamp play nothing, and without an audio list a toast reports that it is
 * missing.
 */
package com.dalvovel.shop.keep_alive;

import android.content.Context;

import com.dalvovel.shop.HostTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class NotificationTaskTest extends HostTestBase {
    /**
     * The entry from the served audio list that initBle saves into audioListStr.
     */
    private static final DataSource NEW_ORDER_SOUND = DataSource.toDataSource("https://media.example/audio/new-order.mp3");

    @Test
    public void newOrderPlaysSoundConnectsAndPrintsNewOrders() throws Exception {
        host.run(serve(null));
        // The printer chosen in an earlier session, not connected now.
        host.activity.getSharedPreferences("hsps", Context.MODE_PRIVATE).edit()
                .putString("currentDeviceAddress", ADDRESS).commit();
        host.run("notify 新订单 您有新订单");
        assertTrue(host.sounds.contains(NEW_ORDER_SOUND));
        assertTrue(host.lastPrinted.contains("订单编号：1001"));
        assertTrue(host.lastPrinted.contains("订单编号：1002"));
    }

    @Test
    public void repeatWithinFiveSecondsAndStaleMessagesAreDropped() throws Exception {
        host.run(serve("[]"));
        host.run("notify 新订单 您有新订单");
        host.run("notify 新订单 您有新订单");
        // The second identical notice comes within five seconds, so the sound plays only once.
        assertEquals(1, Collections.frequency(host.sounds, NEW_ORDER_SOUND));
        int played = host.sounds.size();
        // The timestamp in this refund text is long past, so the notice is ignored and no sound is
        // added.
        host.run("notify 退款单 退款/2020-01-01 08:00:00");
        assertEquals(played, host.sounds.size());
    }

    @Test
    public void withoutAudioListItSaysSo() throws Exception {
        // With no serve call, no audio list was saved, so a toast appears and nothing plays.
        host.run("notify 新订单 您有新订单");
        assertEquals("音频文件未配置", ShadowToast.getTextOfLatestToast());
        assertTrue(host.sounds.isEmpty());
    }
}
