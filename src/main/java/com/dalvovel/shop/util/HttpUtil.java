package com.dalvovel.shop.util;

import com.alibaba.fastjson.JSON;
import com.dalvovel.shop.bean.Order;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Calls to the shop's server. initBle sets the addresses and the token; NotificationTask reads
 * them back from the "hsps" preferences when the process was restarted.
 */
public class HttpUtil {

    //接单URL
    public static String takeOrderUrl;

    //查询新订单URL
    public static String getOrdersUrl;

    //音频列表URL
    public static String getAudioListUrl;

    //请求头 x-access-token
    public static String xAccessToken;

    /**
     * The new orders, a JSON array; null when there are none.
     */
    public static List<Order> getNewOrders() throws IOException {
        List<Order> orders = JSON.parseArray(request(getOrdersUrl, null), Order.class);
        return orders == null || orders.isEmpty() ? null : orders;
    }

    /**
     * Posts id=the order's id. The server answers 1 when this device took the order, 2 when
     * another device had taken it.
     */
    public static int takeOrder(String id) throws IOException {
        String body = "id=" + URLEncoder.encode(id, "UTF-8");
        return Integer.parseInt(request(takeOrderUrl, body).trim());
    }

    /**
     * The audio list's JSON text, an array of {id, audioRoute}; "" when it can't be had.
     */
    public static String getAudioList() {
        try {
            return request(getAudioListUrl, null);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * A GET, or a form POST when there is a body. Any status but 200 throws.
     */
    private static String request(String url, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            if (xAccessToken != null) {
                conn.setRequestProperty("x-access-token", xAccessToken);
            }
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    text.write(buffer, 0, n);
                }
                return text.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}
