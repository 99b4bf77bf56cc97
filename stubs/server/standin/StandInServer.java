// Stand-in for the app's own server and for the camera platform's open API (neither can be had
// here): one small HTTP server on a free loopback port, with users, projects and their cameras
// from seed.json beside it.
package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

public class StandInServer {
    private static final Set<String> DIRECTIONS = Set.of("0", "1", "2", "3");

    /** The open API calls that changed a camera, as "path serial direction-or-index". */
    public final List<String> openApiCalls = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final String appKey;
    private final Map<String, String> tokens = new HashMap<>();
    private final List<Map<String, String>> devices;
    private final Set<String> openApiTokens = new HashSet<>();
    private final Map<String, TreeSet<Integer>> presets = new HashMap<>();

    public StandInServer() throws IOException {
        Map<String, Object> seed = new Gson().fromJson(new InputStreamReader(
                StandInServer.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() { }.getType());
        appKey = (String) seed.get("appKeyEz");
        for (Object u : (List<?>) seed.get("users")) {
            Map<?, ?> user = (Map<?, ?>) u;
            tokens.put((String) user.get("userId"), (String) user.get("token"));
        }
        devices = new ArrayList<>();
        for (Object d : (List<?>) seed.get("devices")) {
            Map<String, String> device = new LinkedHashMap<>();
            ((Map<?, ?>) d).forEach((k, v) -> device.put((String) k, (String) v));
            devices.add(device);
            TreeSet<Integer> saved = new TreeSet<>();
            if (device.get("licValues6") != null) {
                saved.add(Integer.parseInt(device.get("licValues6")));
            }
            presets.put(device.get("serialno"), saved);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Issues a new token and refresh token to the user; the old token fails from then on. */
    public synchronized Map<String, String> renewToken(String userId) {
        Map<String, String> data = new LinkedHashMap<>();
        data.put("token", UUID.randomUUID().toString());
        data.put("refreshToken", UUID.randomUUID().toString());
        tokens.put(userId, data.get("token"));
        return data;
    }

    public synchronized Map<String, String> device(String serialno) {
        for (Map<String, String> d : devices) {
            if (d.get("serialno").equals(serialno)) {
                return d;
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        // Only the query string is read, whatever the method and body. The platform's open API
        // takes its parameters as a POST form, so a form body is not seen here and such a request
        // fails its token check.
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath();
        Object answer;
        synchronized (this) {
            answer = path.startsWith("/api/lapp/") ? openApi(path.substring(10), q) : appServer(path, q);
        }
        byte[] body = (answer == null ? "no such path" : new Gson().toJson(answer)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", (answer == null ? "text/plain" : "application/json") + "; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object appServer(String path, Map<String, String> q) {
        if (path.equals("/holdMy/getInitAccessToken")) {
            if (!tokens.containsKey(q.get("userId"))) {
                return result(1, "用户不存在");
            }
            Map<String, Object> r = result(0, "刷新成功");
            r.put("userdata", renewToken(q.get("userId")));
            return r;
        }
        if (!path.equals("/login/getEzAccessToken") && !path.equals("/driver/getProjectDevice")
                && !path.equals("/driver/savePresetPositionForEZ")) {
            return null;
        }
        String token = tokens.get(q.get("userId"));
        if (token == null || !token.equals(q.get("token"))) {
            return result(99, "登录已失效");
        }
        if (path.equals("/login/getEzAccessToken")) {
            String accessToken = "at." + UUID.randomUUID();
            // These open API tokens never lapse and are never removed while the server runs,
            // unlike the platform's access tokens, which expire after a set time.
            openApiTokens.add(accessToken);
            Map<String, Object> r = result(0, "获取成功");
            r.put("map", Map.of("appKeyEz", appKey, "accessTokenEZ", accessToken));
            return r;
        }
        if (path.equals("/driver/getProjectDevice")) {
            List<Map<String, String>> rows = new ArrayList<>();
            for (Map<String, String> d : devices) {
                if (d.get("projectId").equals(q.get("projectId")) && d.get("deviceType").equals(q.get("deviceType"))
                        && d.get("deleteFlag").equals(q.get("deleteFlag"))) {
                    rows.add(d);
                }
            }
            Map<String, Object> r = result(0, "查询成功");
            r.put("rows", rows);
            return r;
        }
        Map<String, String> d = device(q.get("ezCamSerial"));
        if (d == null || !d.get("projectId").equals(q.get("projectId"))) {
            return result(1, "摄像头不存在");
        }
        d.put("licValues6", q.get("presetIndex"));
        return result(0, "保存成功");
    }

    private Object openApi(String path, Map<String, String> q) {
        if (!path.equals("device/ptz/start") && !path.equals("device/ptz/stop")
                && !path.equals("device/preset/add") && !path.equals("device/preset/move")) {
            return null;
        }
        String serial = q.get("deviceSerial");
        if (!openApiTokens.contains(q.get("accessToken"))) {
            return code("10002", "accessToken异常或过期");
        }
        if (serial == null || !presets.containsKey(serial)) {
            return code("20002", "设备不存在");
        }
        TreeSet<Integer> saved = presets.get(serial);
        if (path.startsWith("device/ptz/")) {
            // Only directions 0 to 3 pass here, and channelNo and speed are never read. The
            // platform's ptz calls also take diagonal, zoom and focus directions, along with a
            // channel and a speed.
            if (!DIRECTIONS.contains(q.get("direction"))) {
                return code("10001", "参数错误");
            }
            openApiCalls.add(path + " " + serial + " " + q.get("direction"));
            return code("200", "操作成功");
        }
        if (path.equals("device/preset/add")) {
            int index = saved.isEmpty() ? 1 : saved.last() + 1;
            saved.add(index);
            openApiCalls.add(path + " " + serial + " " + index);
            Map<String, Object> r = code("200", "操作成功");
            r.put("data", Map.of("index", index));
            return r;
        }
        String index = q.get("index");
        if (index == null || !index.matches("\\d+") || !saved.contains(Integer.parseInt(index))) {
            return code("60001", "预置点不存在");
        }
        openApiCalls.add(path + " " + serial + " " + index);
        return code("200", "操作成功");
    }

    private static Map<String, Object> result(int result, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", result);
        r.put("msg", msg);
        return r;
    }

    private static Map<String, Object> code(String code, String msg) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }
}
