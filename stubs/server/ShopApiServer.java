/*
 * Stand-in for the shop's API server that the deerprinter app calls at fixed https addresses under
 * *.example (login by SMS code, shop list, account info, orders, print tasks, print reports,
 * keep-alive, suggestions). It serves the same paths over plain http on 127.0.0.1, from the
 * accounts, shops, orders and waiting print tasks in shop-data.json, loaded at start and then kept
 * in memory. Text messages are not sent: codes are printed on the console instead.
 *
 * Point the app at it with -Ddeerprinter.server=http://127.0.0.1:<port> (see HttpUtil).
 */
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every answer is HTTP 200 with JSON {resultCode, resultMsg, data}; resultCode 200 means ok. All
 * calls except the two login calls need a token it issued, in the "token" request header (else
 * 401). Shops are checked against the token's account (else 403). Requests are handled one at a
 * time (synchronized), so the accessors below are safe to call from test threads.
 */
public class ShopApiServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_DATA = "stubs/server/shop-data.json";

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Random random = new SecureRandom();

    // Loaded data
    private final Map<String, JSONObject> accounts = new LinkedHashMap<>();   // phone -> account
    private final List<JSONObject> orders = new ArrayList<>();                // in file order
    private final Map<Long, Deque<JSONObject>> printQueues = new HashMap<>(); // shopId -> tasks

    // What it records
    private final Map<String, String> codes = new HashMap<>();                // phone -> last code
    private final Map<String, String> tokens = new HashMap<>();               // token -> phone
    private final List<String> suggestions = new ArrayList<>();
    private final Map<Long, JSONObject> printRecords = new LinkedHashMap<>(); // orderId -> record
    private String lastKeepAliveTime;
    private long nextTaskId = 1000;

    private ShopApiServer(int port, String dataFile) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8),
                Feature.OrderedField);
        for (JSONObject account : data.getJSONArray("accounts").toJavaList(JSONObject.class)) {
            accounts.put(account.getString("phoneNums"), account);
        }
        orders.addAll(data.getJSONArray("orders").toJavaList(JSONObject.class));
        for (JSONObject task : data.getJSONArray("printTasks").toJavaList(JSONObject.class)) {
            queue(task.getLongValue("sysShopId")).add(task);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts a server on the port (0 = any free port) with the data file, and returns it running. */
    public static ShopApiServer start(int port, String dataFile) throws IOException {
        return new ShopApiServer(port, dataFile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        String dataFile = args.length > 1 ? args[1] : DEFAULT_DATA;
        ShopApiServer server = start(port, dataFile);
        System.out.println("ShopApiServer listening on " + server.baseUrl() + " with " + dataFile);
        System.out.println("Run the app with -Ddeerprinter.server=" + server.baseUrl());
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** The value for the system property deerprinter.server, e.g. http://127.0.0.1:18080. */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    // ---- accessors for tests ----

    /** The last code issued for the phone number, or null. */
    public synchronized String lastCode(String phone) {
        return codes.get(phone);
    }

    public synchronized List<String> suggestions() {
        return new ArrayList<>(suggestions);
    }

    /** Ids of the orders whose print was reported done, in first-report order. */
    public synchronized List<Long> finishedOrderIds() {
        return new ArrayList<>(printRecords.keySet());
    }

    /** The lastTime of the last keep-alive query, as sent (yyyy-MM-dd HH:mm:ss), or null. */
    public synchronized String lastKeepAliveTime() {
        return lastKeepAliveTime;
    }

    /** Queues one more print task for the shop's order, as the real server does for a new order. */
    public synchronized void addPrintTask(long shopId, long orderId) {
        queue(shopId).add(new JSONObject().fluentPut("id", nextTaskId++).fluentPut("sysShopId", shopId)
                .fluentPut("sysOrderId", orderId).fluentPut("pushCount", 1).fluentPut("ctime", new Date()));
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        // The server drops a connection idle for 30 s; the app's client would reuse it and not retry.
        exchange.getResponseHeaders().set("Connection", "close");
        if (exchange.getRequestURI().getPath().startsWith("/static/avatar/")) {
            sendAvatar(exchange);
            return;
        }
        JSONObject answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()),
                    exchange.getRequestHeaders().getFirst("token"), body);
        } catch (NumberFormatException e) {
            answer = result(400, "参数错误: " + e.getMessage(), null);
        } catch (Exception e) {
            answer = result(500, "服务器错误: " + e, null);
        }
        byte[] bytes = JSON.toJSONString(answer, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A shop's avatar: a plain square in the app's blue. */
    private static void sendAvatar(HttpExchange exchange) throws IOException {
        BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x1E6FD9));
        graphics.fillRect(0, 0, 48, 48);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private synchronized JSONObject answer(String path, Map<String, String> q, String token, String body) {
        if (path.equals("/api/merchant//login/phone/code")) {
            String phone = q.get("phoneNums");
            if (phone == null || !accounts.containsKey(phone)) {
                return result(400, "手机号未注册", null);
            }
            String code = String.format("%06d", random.nextInt(1000000));
            codes.put(phone, code);
            System.out.println("[ShopApiServer] 验证码 " + phone + ": " + code);
            return result(200, "ok", null);
        }
        if (path.equals("/api/merchant//login/phone")) {
            JSONObject p = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
            String phone = p.getString("phoneNums");
            String code = p.getString("code");
            if (phone == null || code == null || !code.equals(codes.get(phone))) {
                return result(400, "验证码错误", null);
            }
            if (p.getBooleanValue("delKey")) {
                codes.remove(phone);
            }
            String newToken = UUID.randomUUID().toString().replace("-", "");
            tokens.put(newToken, phone);
            return ok(new JSONObject().fluentPut("token", newToken));
        }

        String phone = token == null ? null : tokens.get(token);
        if (phone == null) {
            return result(401, "登录已失效，请重新登录", null);
        }
        JSONObject account = accounts.get(phone);
        switch (path) {
            case "/chasedeer/shopManage/shop/list": {
                JSONArray list = new JSONArray();
                for (JSONObject shop : account.getJSONArray("shops").toJavaList(JSONObject.class)) {
                    // An avatar kept here as a path is answered as an address of this server.
                    String avatar = shop.getString("sysAvatarKey");
                    list.add(new JSONObject().fluentPut("sysShop", avatar == null ? shop
                            : shop.clone().fluentPut("sysAvatarKey", baseUrl() + avatar)));
                }
                return ok(list);
            }
            case "/chasedeer/merchant/info":
            case "/api/merchant/info":
                return ok(new JSONObject().fluentPut("id", account.get("id")).fluentPut("phoneNums", phone));
            case "/api/merchant/logout":
                tokens.remove(token);
                return ok(null);
            case "/api/shop/suggest/shop/app/save": {
                String text = body.isEmpty() ? null : JSON.parseObject(body).getString("text");
                suggestions.add(text);
                System.out.println("[ShopApiServer] 建议 from " + phone + ": " + text);
                return ok(null);
            }
            case "/app/order/one":
                lastKeepAliveTime = q.get("lastTime");
                System.out.println("[ShopApiServer] 保活查询 from " + phone + ": " + lastKeepAliveTime);
                return ok(null);
            case "/taketripod/craApi/finishOrderPrint": {
                JSONObject order = findOrder(Long.parseLong(q.get("orderId")));
                if (order == null || !ownsShop(account, order.getLongValue("sysShopId"))) {
                    return result(404, "订单不存在", null);
                }
                JSONObject record = new JSONObject().fluentPut("sysOrderId", order.getLong("id"))
                        .fluentPut("sysShopId", order.getLong("sysShopId"))
                        .fluentPut("printSuccess", true).fluentPut("successTime", new Date());
                printRecords.put(order.getLong("id"), record);
                System.out.println("[ShopApiServer] 打印完成 from " + phone + ": 订单 " + order.getLong("id"));
                return ok(record);
            }
            default:
                break;
        }

        // The remaining calls are about one shop, which must be the account's
        if (!path.equals("/chasedeer/order/shop/get") && !path.equals("/chasedeer/order/shop/pageAll")
                && !path.equals("/chasedeer/print/order/shop/get")) {
            return result(404, "接口不存在: " + path, null);
        }
        long shopId = Long.parseLong(q.get("shopId"));
        if (!ownsShop(account, shopId)) {
            return result(403, "无权访问该店铺", null);
        }
        if (path.equals("/chasedeer/print/order/shop/get")) {
            return ok(queue(shopId).poll());
        }
        if (path.equals("/chasedeer/order/shop/get")) {
            JSONObject order = findOrder(Long.parseLong(q.get("orderId")));
            return ok(order != null && order.getLongValue("sysShopId") == shopId ? order : null);
        }
        // pageAll: pageNo from 1; an empty orderStatuses matches every status
        List<String> statuses = new ArrayList<>();
        for (String s : q.getOrDefault("orderStatuses", "").split(",")) {
            if (!s.trim().isEmpty()) {
                statuses.add(s.trim());
            }
        }
        int pageNo = Math.max(1, Integer.parseInt(q.getOrDefault("pageNo", "1")));
        int pageSize = Math.max(1, Integer.parseInt(q.getOrDefault("pageSize", "10")));
        List<JSONObject> matching = new ArrayList<>();
        for (JSONObject order : orders) {
            if (order.getLongValue("sysShopId") == shopId
                    && (statuses.isEmpty() || statuses.contains(order.getString("orderStatus")))) {
                matching.add(order);
            }
        }
        int from = Math.min(matching.size(), (pageNo - 1) * pageSize);
        return ok(new JSONObject().fluentPut("records", matching.subList(from, Math.min(matching.size(), from + pageSize)))
                .fluentPut("total", matching.size()).fluentPut("pageNo", pageNo).fluentPut("pageSize", pageSize));
    }

    // ---- helpers ----

    private static JSONObject result(int code, String msg, Object data) {
        return new JSONObject(true).fluentPut("resultCode", code).fluentPut("resultMsg", msg).fluentPut("data", data);
    }

    private static JSONObject ok(Object data) {
        return result(200, "ok", data);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private Deque<JSONObject> queue(long shopId) {
        return printQueues.computeIfAbsent(shopId, id -> new ArrayDeque<>());
    }

    private JSONObject findOrder(long orderId) {
        for (JSONObject order : orders) {
            if (order.getLongValue("id") == orderId) {
                return order;
            }
        }
        return null;
    }

    private static boolean ownsShop(JSONObject account, long shopId) {
        for (Object shop : account.getJSONArray("shops")) {
            if (((JSONObject) shop).getLongValue("id") == shopId) {
                return true;
            }
        }
        return false;
    }
}
