/*
 * Gives each test a new UniHost before it runs, and stops any ShopServer it started once it ends.
 * A test calls serve to start the server and gets back an initBle line that points the plugin at
 * that server; CONNECT is the line that connects to the fixed printer address.
 */
package com.dalvovel.shop;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import host.UniHost;
import shopserver.ShopServer;

/** Each test runs the plugin in a fresh host, as the example does, beside the shop's server. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected static final String CONNECT = "BlueToothModule.connectBle {\"remoteDevice\":\"" + ADDRESS + "\"}";
    protected UniHost host;
    protected ShopServer server;

    @Before
    public void startHost() throws Exception {
        // Building a UniHost resets the plugin's statics and the shared socket list, so no state
        // carries over from one test to the next.
        host = new UniHost();
    }

    @After
    public void stopServer() {
        // Null when the test never called serve.
        if (server != null) {
            server.stop();
        }
    }

    /** Serves the given orders (the example's when null); answers the initBle line for it. */
    protected String serve(String orders) throws IOException {
        Path ordersFile = Paths.get("example/orders.json");
        if (orders != null) {
            // Orders given as text are written to a temp file so that the server can read them the
            // same way it reads the example's file.
            ordersFile = Files.createTempFile("orders", ".json");
            Files.write(ordersFile, orders.getBytes(StandardCharsets.UTF_8));
        }
        // Started with port 0, so the addresses below are built from the port the server reports.
        server = ShopServer.start(0, "t0ken", ordersFile, Paths.get("example/audio.json"));
        String base = "http://127.0.0.1:" + server.getPort();
        return "BlueToothModule.initBle {\"takOrderUrl\":\"" + base + "/orders/take\",\"getOrderUrl\":\"" + base
                + "/orders/new\",\"getAudioListUrl\":\"" + base + "/audio/list\",\"xAccessToken\":\"t0ken\","
                + "\"openBluetooth\":true,\"autoPrint\":true,\"ticketsHead\":\"Corner Shop\"}";
    }

    /** The example's first order, as JSON text. */
    protected static String exampleOrder() throws IOException {
        // getString(0) gives the first element as JSON text, ready to put into a call line or into
        // an orders array.
        return JSON.parseArray(Files.readString(Paths.get("example/orders.json"))).getString(0);
    }

    protected static JSONObject reply(List<Object> results) {
        // Casts the first entry that run answered; a call that answered nothing, or answered
        // something other than an object first, fails here with an exception.
        return (JSONObject) results.get(0);
    }
}
