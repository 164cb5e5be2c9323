// Stand-in for the shop's order server, which can't be had here: a small working server on
// 127.0.0.1 for HttpUtil's three calls. It serves the orders of a JSON file given at its start
// (an array of orders, each with an id) and the audio list of another ([{id, audioRoute}]).
//   GET  /orders/new   the orders not taken yet, a JSON array
//   POST /orders/take  form body id=<order id>; answers 1 for the first take, 2 after that
//   GET  /audio/list   the audio list
// Every request must carry the token in its x-access-token header, else it is refused with 401.
// Each request answered is printed and kept in log.
package shopserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class ShopServer {
    private final HttpServer server;
    private final String token;
    private final List<JSONObject> orders;
    private final String audioList;
    private final Set<String> taken = new HashSet<>();
    /** One line a request answered: method, path and status. */
    public final List<String> log = new CopyOnWriteArrayList<>();

    private ShopServer(int port, String token, Path ordersFile, Path audioFile) throws IOException {
        this.token = token;
        this.orders = JSON.parseArray(new String(Files.readAllBytes(ordersFile), StandardCharsets.UTF_8), JSONObject.class);
        this.audioList = JSON.parseArray(new String(Files.readAllBytes(audioFile), StandardCharsets.UTF_8)).toJSONString();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/orders/new", exchange -> answer(exchange, "GET", this::newOrders));
        server.createContext("/orders/take", exchange -> answer(exchange, "POST", this::take));
        server.createContext("/audio/list", exchange -> answer(exchange, "GET", body -> audioList));
        server.start();
    }

    /** Starts serving; port 0 takes a free one (see getPort). */
    public static ShopServer start(int port, String token, Path ordersFile, Path audioFile) throws IOException {
        return new ShopServer(port, token, ordersFile, audioFile);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized String newOrders(String body) {
        return JSON.toJSONString(orders.stream()
                .filter(order -> !taken.contains(order.getString("id")))
                .collect(Collectors.toList()));
    }

    private synchronized String take(String body) {
        String id = URLDecoder.decode(body.replaceFirst("^id=", ""), StandardCharsets.UTF_8);
        if (orders.stream().noneMatch(order -> id.equals(order.getString("id")))) {
            return null;
        }
        return taken.add(id) ? "1" : "2";
    }

    private interface Handler {
        String handle(String body);
    }

    private void answer(HttpExchange exchange, String method, Handler handler) throws IOException {
        int status = 200;
        String text;
        if (!token.equals(exchange.getRequestHeaders().getFirst("x-access-token"))) {
            status = 401;
            text = "token refused";
        } else if (!method.equals(exchange.getRequestMethod())) {
            status = 405;
            text = method + " only";
        } else {
            text = handler.handle(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (text == null) {
                status = 404;
                text = "no such order";
            }
        }
        String entry = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status;
        log.add(entry);
        System.out.println(entry);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Arguments: port token orders.json audio.json */
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: ShopServer <port> <token> <orders.json> <audio.json>");
            System.exit(2);
        }
        ShopServer shop = start(Integer.parseInt(args[0]), args[1], Paths.get(args[2]), Paths.get(args[3]));
        System.out.println("shop server on http://127.0.0.1:" + shop.getPort());
    }
}
