// Stand-in for the business server (the app's TmrApiService.getBaseUrl() + "/tmr.ashx") and for
// the vehicle's camera (a JPEG snapshot at the vehicle's xpdz URL). HTTP on 127.0.0.1, data from
// stubs/seed.json, really changed by the app's submissions.
package com.taldazo.tmr.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 业务服务器替身：/tmr.ashx 按 action 处理 GET 查询串、JSON 请求体和表单请求体；/camera* 返回单色 JPEG。
 * 测试用法：{@code new StubServer().start()}，{@link #baseUrl()} 写入 login_pref/server_url。
 */
public class StubServer {

    /** 应用调用的全部 action */
    private static final Set<String> ACTIONS = Set.of("xtcs", "clzl", "yhlz", "yhmm", "rlgd", "jggd",
            "swld", "swgd", "cpjg", "cpxl", "rlxl", "cpsw", "jgxp", "tlns", "tlup", "yhcd", "gprz", "cpdw", "gps");
    /** 不校验 keym 的 action（gprz 在未登录时以空密钥上传） */
    private static final Set<String> OPEN = Set.of("yhlz", "clzl", "yhmm", "gprz");
    /** 逗号拼接的并列字段：每个下标存一行 */
    private static final Map<String, String[]> LISTS = Map.of(
            "cpjg", new String[]{"mxid", "spsl", "jgsj"},
            "cpxl", new String[]{"spsl", "jgsj"},
            "cpsw", new String[]{"nsid", "spsl", "swsj"},
            "gprz", new String[]{"gpsl", "gpsj", "rzms"},
            "gps", new String[]{"dwsj", "dwjd", "dwwd"},
            "cpdw", new String[]{"lydm", "lysj", "lyjl", "lymc", "lydl", "dwjd", "dwwd", "lywd", "lysd", "nsid",
                    "dqzl", "dm1", "jl1", "wd1", "sd1", "dl1", "dm2", "jl2", "wd2", "sd2", "dl2",
                    "dm3", "jl3", "wd3", "sd3", "dl3"});
    /** /map.json 送出的地图（BeaconMapActivity 的网络引入） */
    public static final String MAP_JSON = "{\"walls\":[],\"gpsPoints\":[{\"index\":1,\"name\":\"网络门\",\"gridX\":3,\"gridY\":4}],\"blePoints\":[]}";
    private static final Pattern TODAY = Pattern.compile("today(?:-(\\d+))?");

    private final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    private final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private final Map<String, Double> barnBase = new HashMap<>();
    private final AtomicInteger snapshots = new AtomicInteger();
    private volatile int cameraRgb = 0x3366CC;
    private volatile boolean down = false;
    private HttpServer http;
    private ExecutorService pool;
    private int lastPort;

    /** 读取 stubs/seed.json（相对工程目录） */
    public StubServer() throws IOException {
        this(Paths.get("stubs", "seed.json"));
    }

    public StubServer(Path seed) throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)).getAsJsonObject();
        resolveDates(data);
    }

    /** 在 127.0.0.1 的空闲端口启动；stop() 之后再 start() 用原端口（服务器恢复） */
    public synchronized StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), lastPort), 0);
        lastPort = port();
        http.createContext("/tmr.ashx", this::handleApi);
        http.createContext("/camera", this::handleCamera);
        http.createContext("/map.json", ex -> send(ex, "application/json; charset=utf-8", MAP_JSON.getBytes(StandardCharsets.UTF_8)));
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** 如 http://127.0.0.1:PORT，即应用的服务器地址 */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** 全部数据（users/vehicles/config/dietOrders/feedOrders/channels），可读可改；服务运行时在 synchronized (server) 中改 */
    public JsonObject data() {
        return data;
    }

    /** 某 action 收到并存下的行（逗号列表按下标拆成多行），按到达顺序 */
    public synchronized List<Map<String, String>> records(String action) {
        return new ArrayList<>(records.getOrDefault(action, new ArrayList<>()));
    }

    /** 所有车辆的秤和 LED 指向 127.0.0.1 的这两个端口 */
    public synchronized void pointVehiclesAt(int scalePort, int ledPort) {
        for (JsonElement e : data.getAsJsonArray("vehicles")) {
            JsonObject v = e.getAsJsonObject();
            v.addProperty("ipdz", "127.0.0.1");
            v.addProperty("ipdk", String.valueOf(scalePort));
            v.addProperty("leddz", "127.0.0.1");
            v.addProperty("leddk", String.valueOf(ledPort));
        }
    }

    /** 像登录一样发一个 keym */
    public synchronized String keyFor(String yhbh, String clbh, String rlbc) {
        String keym = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
        JsonObject s = new JsonObject();
        s.addProperty("yhbh", yhbh);
        s.addProperty("clbh", clbh);
        s.addProperty("rlbc", rlbc);
        sessions.put(keym, s);
        return keym;
    }

    /** 让已发的 keym 全部失效（之后的调用得 errcode 2） */
    public synchronized void expireKeys() {
        sessions.clear();
    }

    /** 为 true 时 /tmr.ashx 一律回 HTTP 503（服务器宕机），不处理也不记录 */
    public void setDown(boolean down) {
        this.down = down;
    }

    public void setCameraColor(int rgb) {
        cameraRgb = rgb;
    }

    /** 已送出的快照数 */
    public int snapshots() {
        return snapshots.get();
    }

    // ==================== HTTP ====================

    private void handleApi(HttpExchange ex) throws IOException {
        if (down) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        JsonObject reply;
        try {
            Map<String, String> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            if (body.startsWith("{")) {
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body).getAsJsonObject().entrySet()) {
                    JsonElement v = e.getValue();
                    p.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
                }
            } else {
                parseForm(body, p);
            }
            reply = handle(p);
        } catch (RuntimeException e) {
            reply = message(0, "请求错误: " + e.getMessage());
        }
        send(ex, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void handleCamera(HttpExchange ex) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                img.setRGB(x, y, cameraRgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        snapshots.incrementAndGet();
        send(ex, "image/jpeg", out.toByteArray());
    }

    private static void send(HttpExchange ex, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ==================== actions ====================

    private synchronized JsonObject handle(Map<String, String> p) {
        String action = p.getOrDefault("action", "");
        System.out.println("[StubServer] " + action + " " + p.keySet());
        if (!ACTIONS.contains(action)) return message(0, "未知的操作: " + action);
        JsonObject session = sessions.get(p.getOrDefault("keym", ""));
        if (session == null && !OPEN.contains(action)) return message(2, "密钥已失效，请重新登录");
        List<Map<String, String>> rows = split(action, p);
        if (rows == null) return message(0, "参数个数不一致");
        records.computeIfAbsent(action, k -> new ArrayList<>()).addAll(rows);
        switch (action) {
            case "xtcs": return list(copies(data.getAsJsonArray("config"), null));
            case "clzl": return vehicles(p);
            case "yhlz": return login(p);
            case "yhmm": return password(p);
            case "rlgd": return orders("dietOrders", "lines", p.get("rlrq"), str(session, "rlbc"));
            case "swld": return orders("feedOrders", "barns", p.get("rlrq"), str(session, "rlbc"));
            case "jggd": {
                JsonObject order = find("dietOrders", "rlid", p.get("rlid"));
                return list(order == null ? new JsonArray() : copies(order.getAsJsonArray("lines"), order));
            }
            case "swgd": return barns(p);
            case "cpjg": return loaded(rows);
            case "cpxl": return unloaded(p, rows.size(), "下料中");
            case "rlxl": return unloaded(p, 1, "下料完成");
            case "cpsw": return fed(p, rows);
            case "tlns": return list(copies(data.getAsJsonArray("channels"), null));
            case "tlup": return pushed(p);
            case "yhcd": return menus(p, session);
            default: return message(1, "");  // jgxp, gprz, cpdw, gps: 已存入 records
        }
    }

    private JsonObject vehicles(Map<String, String> p) {
        if (checkPassword(p) == null) return message(0, "用户名或密码错误");
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("vehicles")) {
            JsonObject row = new JsonObject();
            row.addProperty("clbh", str(e.getAsJsonObject(), "clbh"));
            row.addProperty("clmc", str(e.getAsJsonObject(), "clmc"));
            rows.add(row);
        }
        return list(rows);
    }

    private JsonObject login(Map<String, String> p) {
        JsonObject u = checkPassword(p);
        if (u == null) return message(0, "用户名或密码错误");
        JsonObject v = find("vehicles", "clbh", p.get("clbh"));
        if (v == null) return message(0, "车辆不存在");
        JsonObject row = new JsonObject();
        for (String f : new String[]{"yhid", "yhbh", "yhmc", "ztbh"}) row.addProperty(f, str(u, f));
        for (String f : new String[]{"clbh", "clmc", "cllx", "clxh", "mac", "ipdz", "ipdk", "leddz", "leddk",
                "xpdz", "xpdk", "version", "cnet", "cpwd"}) {
            row.addProperty(f, str(v, f));
        }
        if (str(v, "xpdz").startsWith("/")) row.addProperty("xpdz", baseUrl() + str(v, "xpdz"));
        String rlbc = p.getOrDefault("rlbc", "1");
        row.addProperty("rlbc", rlbc);
        row.addProperty("keym", keyFor(str(u, "yhbh"), str(v, "clbh"), rlbc));
        return list(one(row));
    }

    /** 改密码（ymm/xmm）、注销账号（ymm=xmm=logout，带 keym）、找回密码（只有 yhbh） */
    private JsonObject password(Map<String, String> p) {
        JsonObject u = find("users", "yhbh", p.get("yhbh"));
        if (u == null) return message(0, "用户不存在");
        String ymm = p.get("ymm");
        String xmm = p.get("xmm");
        if (ymm == null && xmm == null) return message(1, "已通知管理员重置用户" + str(u, "yhbh") + "的密码");
        if ("logout".equals(ymm) && "logout".equals(xmm)) {
            JsonObject s = sessions.get(p.getOrDefault("keym", ""));
            if (s == null || !str(s, "yhbh").equals(str(u, "yhbh"))) return message(2, "密钥已失效，请重新登录");
            data.getAsJsonArray("users").remove(u);
            sessions.values().removeIf(x -> str(x, "yhbh").equals(str(u, "yhbh")));
            return message(1, "注销成功");
        }
        if (!str(u, "yhmm").equals(ymm)) return message(0, "原密码错误");
        if (xmm == null || xmm.isEmpty()) return message(0, "新密码不能为空");
        u.addProperty("yhmm", xmm);
        return message(1, "修改成功");
    }

    /** 某日期、本班次（工单无班次时不限）的日粮单或饲喂单 */
    private JsonObject orders(String kind, String children, String date, String shift) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (!str(o, "rlrq").equals(date)) continue;
            if (!str(o, "rlbc").isEmpty() && !str(o, "rlbc").equals(shift)) continue;
            JsonObject row = o.deepCopy();
            row.remove(children);
            rows.add(row);
        }
        return list(rows);
    }

    /** rlid 为 0 时取 rlrq 当天全部饲喂单的牛舍，否则取该单的牛舍 */
    private JsonObject barns(Map<String, String> p) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("feedOrders")) {
            JsonObject o = e.getAsJsonObject();
            boolean hit = "0".equals(p.get("rlid")) ? str(o, "rlrq").equals(p.get("rlrq")) : str(o, "rlid").equals(p.get("rlid"));
            if (hit) rows.addAll(copies(o.getAsJsonArray("barns"), o));
        }
        return list(rows);
    }

    /**
     * cpjg：spsl 为上料时的秤读数（累计）。每条料的起点是它第一条读数到来时全单已装量 jgzs 减去它已装的 jgsl，
     * jgsl = 读数 - 起点，djgs = spsl - jgsl，djgs 不超过 cysl 时 jgzt=2；全单的 jgzs 记为最新读数。
     * 全部料完成且工单未开始时 rlzt 置"上料完成"。
     */
    private JsonObject loaded(List<Map<String, String>> rows) {
        int n = 0;
        for (Map<String, String> r : rows) {
            for (JsonElement oe : data.getAsJsonArray("dietOrders")) {
                JsonObject order = oe.getAsJsonObject();
                JsonObject line = find(order.getAsJsonArray("lines"), "mxid", r.get("mxid"));
                if (line == null) continue;
                double reading = num(r.get("spsl"));
                double base = num(str(line, "jgzs")) - num(str(line, "jgsl"));
                double jgsl = Math.max(0, reading - base);
                double djgs = num(str(line, "spsl")) - jgsl;
                line.addProperty("jgsl", fmt(jgsl));
                line.addProperty("djgs", fmt(djgs));
                line.addProperty("jgzt", djgs <= num(str(line, "cysl")) ? "2" : "0");
                boolean allDone = true;
                for (JsonElement le : order.getAsJsonArray("lines")) {
                    le.getAsJsonObject().addProperty("jgzs", fmt(reading));
                    allDone &= "2".equals(str(le.getAsJsonObject(), "jgzt"));
                }
                if (allDone && str(order, "rlzt").isEmpty()) order.addProperty("rlzt", "上料完成");
                n++;
            }
        }
        return list(one(count("jgrow", n)));
    }

    /** cpxl 置"下料中"（已完成的不退回），rlxl（spsl=close）置"下料完成" */
    private JsonObject unloaded(Map<String, String> p, int n, String rlzt) {
        JsonObject order = find("dietOrders", "rlid", p.get("rlid"));
        if (order == null) return message(0, "日粮不存在: " + p.get("rlid"));
        if (!"下料完成".equals(str(order, "rlzt"))) order.addProperty("rlzt", rlzt);
        return list(one(count("jgrow", n)));
    }

    /**
     * cpsw：spsl 为撒料时的秤读数（递减）。每个牛舍的起点是它第一条读数加上已撒量，swsl = 起点 - 读数，
     * dsws = nssl - swsl；全部牛舍撒完时 rlzt 为"已撒料"，否则"撒料中"。
     */
    private JsonObject fed(Map<String, String> p, List<Map<String, String>> rows) {
        JsonObject order = find("feedOrders", "rlid", p.get("rlid"));
        if (order == null) return message(0, "日粮不存在: " + p.get("rlid"));
        int n = 0;
        for (Map<String, String> r : rows) {
            JsonObject barn = find(order.getAsJsonArray("barns"), "nsid", r.get("nsid"));
            if (barn == null) continue;
            double reading = num(r.get("spsl"));
            double base = barnBase.computeIfAbsent(str(order, "rlid") + "/" + r.get("nsid"),
                    k -> reading + num(str(barn, "swsl")));
            double swsl = Math.max(0, base - reading);
            barn.addProperty("swsl", fmt(swsl));
            barn.addProperty("dsws", fmt(Math.max(0, num(str(barn, "nssl")) - swsl)));
            n++;
        }
        boolean allFed = true;
        for (JsonElement b : order.getAsJsonArray("barns")) {
            allFed &= num(str(b.getAsJsonObject(), "dsws")) <= 0;
        }
        order.addProperty("rlzt", allFed ? "已撒料" : "撒料中");
        return list(one(count("swrow", n)));
    }

    /** tlup：记下推料时间 */
    private JsonObject pushed(Map<String, String> p) {
        JsonObject channel = find("channels", "nsid", p.get("nsid"));
        if (channel == null) return message(0, "通道不存在: " + p.get("nsid"));
        channel.addProperty("tlrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        return message(1, "上传成功");
    }

    private JsonObject menus(Map<String, String> p, JsonObject session) {
        JsonObject u = find("users", "yhbh", p.getOrDefault("yhbh", str(session, "yhbh")));
        JsonObject reply = message(1, "");
        reply.add("data", u != null && u.has("menus") ? u.getAsJsonArray("menus").deepCopy() : new JsonArray());
        return reply;
    }

    // ==================== helpers ====================

    private JsonObject checkPassword(Map<String, String> p) {
        JsonObject u = find("users", "yhbh", p.get("yhbh"));
        return u != null && str(u, "yhmm").equals(p.get("yhmm")) ? u : null;
    }

    /** 并列的逗号列表按下标拆行，每行带上其余字段；列表个数不一致时返回 null */
    private static List<Map<String, String>> split(String action, Map<String, String> p) {
        List<Map<String, String>> rows = new ArrayList<>();
        String[] fields = LISTS.get(action);
        if (fields == null) {
            rows.add(new HashMap<>(p));
            return rows;
        }
        Map<String, String[]> parts = new HashMap<>();
        int n = 0;
        for (String f : fields) {
            if (!p.containsKey(f)) continue;
            String[] v = p.get(f).split(",", -1);
            if (!parts.isEmpty() && v.length != n) return null;
            n = v.length;
            parts.put(f, v);
        }
        for (int i = 0; i < n; i++) {
            Map<String, String> row = new HashMap<>(p);
            for (Map.Entry<String, String[]> e : parts.entrySet()) row.put(e.getKey(), e.getValue()[i]);
            rows.add(row);
        }
        return rows;
    }

    /** 行的副本；parent 不为空时补上它的 rlid、rlbh、rlrq */
    private static JsonArray copies(JsonArray items, JsonObject parent) {
        JsonArray rows = new JsonArray();
        for (JsonElement e : items) {
            JsonObject row = e.getAsJsonObject().deepCopy();
            if (parent != null) {
                for (String f : new String[]{"rlid", "rlbh", "rlrq"}) row.addProperty(f, str(parent, f));
            }
            rows.add(row);
        }
        return rows;
    }

    private JsonObject find(String kind, String field, String value) {
        return find(data.getAsJsonArray(kind), field, value);
    }

    private static JsonObject find(JsonArray items, String field, String value) {
        for (JsonElement e : items) {
            if (str(e.getAsJsonObject(), field).equals(value)) return e.getAsJsonObject();
        }
        return null;
    }

    /** 有行：errcode 1 + key；无行：errcode 0 且无 key（应用视为空列表） */
    private static JsonObject list(JsonArray rows) {
        if (rows.isEmpty()) return message(0, "无数据");
        JsonObject reply = message(1, "");
        reply.add("key", rows);
        return reply;
    }

    private static JsonObject message(int errcode, String errmsg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("errcode", errcode);
        reply.addProperty("errmsg", errmsg);
        return reply;
    }

    private static JsonArray one(JsonObject row) {
        JsonArray a = new JsonArray();
        a.add(row);
        return a;
    }

    private static JsonObject count(String name, int n) {
        JsonObject row = new JsonObject();
        row.addProperty(name, String.valueOf(n));
        return row;
    }

    private static String str(JsonObject o, String f) {
        return o == null || !o.has(f) || o.get(f).isJsonNull() ? "" : o.get(f).getAsString();
    }

    private static double num(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String fmt(double d) {
        return String.format(Locale.ROOT, "%.2f", d);
    }

    /** "today" / "today-N" 换成当天 / N 天前的 yyyy-MM-dd */
    private static void resolveDates(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) resolveDates(c);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            for (String k : o.keySet()) {
                JsonElement v = o.get(k);
                Matcher m = v.isJsonPrimitive() ? TODAY.matcher(v.getAsString()) : null;
                if (m != null && m.matches()) {
                    o.addProperty(k, LocalDate.now().minusDays(m.group(1) == null ? 0 : Long.parseLong(m.group(1))).toString());
                } else {
                    resolveDates(v);
                }
            }
        }
    }
}
