/*
 * Stand-in for the alarm portal's server, which commands real alarm systems and can't be had here.
 * It holds the systems, areas, zones, switches, PGMs, icons and translations of portal.json in
 * memory, answers every request the app makes over HTTP on 127.0.0.1 from that state, and sends
 * live status through a socket.io endpoint. Tests and the start run it in-process; run on its own
 * (main), it prints its URLs and serves until stopped.
 */
package portal;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Portal {
    private static final Pattern SYSTEM_PATH = Pattern.compile("/system/view/(\\d+)/(area/bypass-zones|react/(\\d+)|pgm/status)");

    private JsonObject state;
    private final HttpServer http;
    private final SocketIOServer socket;
    private final int socketPort;
    /** Device id to the parameters it was registered with. */
    public final Map<String, List<String>> devices = Collections.synchronizedMap(new LinkedHashMap<String, List<String>>());
    /** Push tokens registered by logged-in apps. */
    public final List<String> pushTokens = Collections.synchronizedList(new ArrayList<String>());
    /** While true, every HTTP request is cut off unanswered, as when the portal is down. */
    public volatile boolean down;
    /** Client options that socket clients sent, keyed by their handshake token. */
    public final Map<String, String> socketClients = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    private Portal() throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        try (ServerSocket free = new ServerSocket(0)) {
            socketPort = free.getLocalPort();
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(socketPort);
        socket = new SocketIOServer(config);
        socket.addConnectListener(client -> {
            String token = client.getHandshakeData().getSingleUrlParam("token");
            if (token == null || token.isEmpty()) {
                client.disconnect();
            }
        });
        socket.addEventListener("client-options", String.class, (client, options, ack) ->
                socketClients.put(client.getHandshakeData().getSingleUrlParam("token"), options));
    }

    /** Back to the state of portal.json, with no device, token or socket client recorded. */
    public synchronized void reset() throws IOException {
        try (InputStream data = Portal.class.getResourceAsStream("/portal/portal.json")) {
            state = new JsonParser().parse(new InputStreamReader(data, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        down = false;
        devices.clear();
        pushTokens.clear();
        socketClients.clear();
    }

    public static Portal start() throws IOException {
        Portal portal = new Portal();
        portal.http.start();
        portal.socket.start();
        return portal;
    }

    public void stop() {
        http.stop(0);
        socket.stop();
    }

    /** The API's base URL, which also serves the icons. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public int socketPort() {
        return socketPort;
    }

    public synchronized JsonObject area(int id) {
        return find("areas", "id", id);
    }

    public synchronized JsonObject pgm(int pgmId) {
        return find("switches", "pgm_id", pgmId);
    }

    /** The on and off paths of icon number. */
    public synchronized JsonObject icon(String number) {
        return state.getAsJsonObject("icons").getAsJsonObject(number);
    }

    private JsonObject find(String list, String key, int id) {
        for (JsonElement item : state.getAsJsonArray(list)) {
            if (item.getAsJsonObject().get(key).getAsInt() == id) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        if (down) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        Map<String, List<String>> query = parse(exchange.getRequestURI().getRawQuery());
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        JsonObject reply;
        if (path.startsWith("/icons/")) {
            try (InputStream icon = Portal.class.getResourceAsStream("/portal" + path)) {
                send(exchange, icon == null ? 404 : 200, icon == null ? new byte[0] : icon.readAllBytes());
            }
            return;
        } else if (cookie == null || !cookie.contains("session=")) {
            reply = error("Not logged in");
            if (path.endsWith("-list")) {
                reply = result(false);
                reply.addProperty("isLoggedIn", false);
            }
        } else {
            Map<String, List<String>> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            reply = answer(path, query, form);
        }
        send(exchange, reply == null ? 404 : 200, (reply == null ? "{}" : reply.toString()).getBytes(StandardCharsets.UTF_8));
    }

    private JsonObject answer(String path, Map<String, List<String>> query, Map<String, List<String>> form) {
        switch (path) {
            case "/api/get-area-list": {
                JsonArray areas = new JsonArray();
                for (JsonElement area : state.getAsJsonArray("areas")) {
                    areas.add(copy(area.getAsJsonObject(), "id", "name", "status", "alarmed", "system_id"));
                }
                return list("areas", areas);
            }
            case "/api/get-switch-pgm-list": {
                JsonArray switches = new JsonArray();
                for (JsonElement item : state.getAsJsonArray("switches")) {
                    switches.add(copy(item.getAsJsonObject(), "id", "type", "name", "pgm_id", "system_id", "on", "icon_number"));
                }
                return list("switches", switches);
            }
            case "/api/get-area-status":
                return areaStatus(area(number(first(query, "area_id"))));
            case "/api/get-pgm-status":
                return pgmStatus(pgm(number(first(query, "pgm_id"))));
            case "/api/get-switch-status": {
                JsonObject item = find("switches", "id", number(first(query, "item_id")));
                return pgmStatus(item != null && item.get("type").getAsInt() == 0 ? item : null);
            }
            case "/api/set-area-status":
                return setAreaStatus(area(number(first(query, "area_id"))), first(query, "pin"), first(query, "new_state"));
            case "/api/get-switch-icons":
                return switchIcons(query.getOrDefault("numbers[]", Collections.<String>emptyList()));
            case "/api/get-translation": {
                JsonObject translations = new JsonObject();
                for (String key : query.getOrDefault("key[]", Collections.<String>emptyList())) {
                    if (state.getAsJsonObject("translations").has(key)) {
                        translations.add(key, state.getAsJsonObject("translations").get(key));
                    }
                }
                JsonObject reply = result(true);
                reply.addProperty("translations", translations.toString());
                return reply;
            }
            case "/api/set-id":
                devices.put(first(query, "device_id"), query.getOrDefault("parameters[]", Collections.<String>emptyList()));
                return result(true);
            case "/api/sync-shortcuts":
                return syncShortcuts(query.getOrDefault("shortcuts[]", Collections.<String>emptyList()));
            case "/api/notifications/update-token":
                pushTokens.add(first(query, "device_token"));
                return result(true);
            default:
                Matcher matcher = SYSTEM_PATH.matcher(path);
                return matcher.matches() ? systemAction(Integer.parseInt(matcher.group(1)), matcher, query, form) : null;
        }
    }

    private JsonObject systemAction(int systemId, Matcher matcher, Map<String, List<String>> query, Map<String, List<String>> form) {
        if (matcher.group(2).equals("pgm/status")) {
            JsonObject pgm = pgm(number(first(query, "id")));
            if (pgm == null || pgm.get("system_id").getAsInt() != systemId || !pgm.get("enabled").getAsBoolean()) {
                JsonObject reply = result(false);
                JsonArray errors = new JsonArray();
                JsonArray group = new JsonArray();
                group.add(new JsonPrimitive(pgm == null ? "No such PGM" : "The PGM is disabled"));
                errors.add(group);
                // A PGM given its own errors is rejected with those instead.
                reply.add("errors", pgm != null && pgm.has("errors") ? pgm.get("errors") : errors);
                return reply;
            }
            pgm.addProperty("on", "1".equals(first(query, "state")));
            JsonObject status = new JsonObject();
            status.addProperty("on", pgm.get("on").getAsBoolean() ? 1 : 0);
            status.addProperty("icon_number", pgm.get("icon_number").getAsInt());
            status.addProperty("enabled", 1);
            JsonObject reply = result(true);
            reply.add("pgm", status);
            emit("system-status-reload:" + systemId, copy(pgm, "pgm_id", "system_id", "on", "enabled", "icon_number"));
            return reply;
        }
        JsonObject area = area(number(matcher.group(3) != null ? matcher.group(3) : first(query, "bypass_area_id")));
        if (area == null || area.get("system_id").getAsInt() != systemId) {
            return error("No such area");
        }
        if (matcher.group(3) != null) {
            if (!area.get("alarmed").getAsBoolean() || !area.get("can_react").getAsBoolean()) {
                return error("There is no alarm to react to");
            }
            area.addProperty("alarmed", false);
            emitArea(area);
            return result(true);
        }
        if (!area.get("pin").getAsString().equals(first(query, "pin_bypass"))) {
            return error("Wrong PIN");
        }
        for (JsonElement zone : area.getAsJsonArray("zones")) {
            if (form.containsKey(zone.getAsJsonObject().get("id").getAsString())) {
                zone.getAsJsonObject().addProperty("bypassed", true);
            }
        }
        return result(true);
    }

    private JsonObject setAreaStatus(JsonObject area, String pin, String newState) {
        if (area == null) {
            return error("No such area");
        }
        JsonObject reply;
        JsonArray failed = new JsonArray();
        if (area.get("ask_for_pin").getAsBoolean() && !area.get("pin").getAsString().equals(pin)) {
            reply = error("Wrong PIN");
        } else {
            boolean arming = "3".equals(newState) || "5".equals(newState) || "6".equals(newState);
            for (JsonElement zone : area.getAsJsonArray("zones")) {
                JsonObject z = zone.getAsJsonObject();
                if (arming && z.get("open").getAsBoolean() && !(z.has("bypassed") && z.get("bypassed").getAsBoolean())) {
                    failed.add(copy(z, "id", "name"));
                }
            }
            reply = result(failed.size() == 0);
            if (failed.size() == 0) {
                area.addProperty("status", newState);
                if ("4".equals(newState)) {
                    for (JsonElement zone : area.getAsJsonArray("zones")) {
                        zone.getAsJsonObject().remove("bypassed");
                    }
                }
                emitArea(area);
            }
        }
        reply.addProperty("failed_zones", failed.toString());
        return reply;
    }

    private JsonObject areaStatus(JsonObject area) {
        if (area == null) {
            return error("No such area");
        }
        JsonObject reply = copy(area, "alarmed", "name", "status", "system_id", "no_stay_sleep_buttons", "can_react", "ask_for_pin");
        reply.addProperty("success", true);
        reply.addProperty("area_id", area.get("id").getAsInt());
        reply.addProperty("use_password", area.get("ask_for_pin").getAsBoolean());
        reply.addProperty("is_bound_to_pgm", area.get("bound_to_pgm").getAsBoolean() ? 1 : 0);
        reply.addProperty("pgm_enabled", area.get("pgm_enabled").getAsBoolean() ? 1 : 0);
        return reply;
    }

    private JsonObject pgmStatus(JsonObject item) {
        if (item == null) {
            return error("No such switch");
        }
        JsonObject reply = copy(item, "on", "name", "pgm_id", "system_id", "enabled");
        reply.addProperty("success", true);
        reply.addProperty("icon", item.get("icon_number").getAsString());
        return reply;
    }

    private JsonObject switchIcons(List<String> held) {
        JsonObject icons = new JsonObject();
        JsonArray numbers = new JsonArray();
        for (Map.Entry<String, JsonElement> icon : state.getAsJsonObject("icons").entrySet()) {
            if (!held.contains(icon.getKey())) {
                JsonObject paths = new JsonObject();
                paths.add("1", icon.getValue().getAsJsonObject().get("on"));
                paths.add("0", icon.getValue().getAsJsonObject().get("off"));
                icons.add(icon.getKey(), paths);
                numbers.add(new JsonPrimitive(Integer.parseInt(icon.getKey())));
            }
        }
        JsonObject reply = result(true);
        reply.addProperty("icons", numbers.size() == 0 ? "[]" : icons.toString());
        reply.add("numbers", numbers);
        return reply;
    }

    private JsonObject syncShortcuts(List<String> shortcuts) {
        JsonArray deletable = new JsonArray();
        for (String shortcut : shortcuts) {
            String[] parts = shortcut.split("\\|");
            JsonObject item = null;
            if (parts.length == 3 && parts[1].equals("area")) {
                item = area(number(parts[0]));
            } else if (parts.length == 3 && (parts[1].equals("switch") || parts[1].equals("pgm"))) {
                item = find("switches", "id", number(parts[0]));
                if (item != null && item.get("type").getAsInt() != (parts[1].equals("pgm") ? 1 : 0)) {
                    item = null;
                }
            }
            if (item == null) {
                deletable.add(new JsonPrimitive(shortcut));
            }
        }
        JsonObject reply = result(true);
        reply.add("deletable", deletable);
        return reply;
    }

    private void emitArea(JsonObject area) {
        emit("auto-reload-channel:" + area.get("system_id").getAsInt(), copy(area, "id", "system_id", "name", "status", "alarmed"));
    }

    private void emit(String event, JsonObject data) {
        try {
            socket.getBroadcastOperations().sendEvent(event, new ObjectMapper().readValue(data.toString(), Map.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JsonObject copy(JsonObject from, String... keys) {
        JsonObject to = new JsonObject();
        for (String key : keys) {
            to.add(key, from.get(key));
        }
        return to;
    }

    private static JsonObject list(String key, JsonArray items) {
        JsonObject reply = result(true);
        reply.addProperty("isLoggedIn", true);
        reply.addProperty(key, items.toString());
        return reply;
    }

    private static JsonObject result(boolean success) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = result(false);
        reply.addProperty("error", message);
        return reply;
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String first(Map<String, List<String>> params, String key) {
        List<String> values = params.get(key);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    private static Map<String, List<String>> parse(String text) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) {
            return params;
        }
        for (String pair : text.split("&")) {
            String[] parts = pair.split("=", 2);
            String key = URLDecoder.decode(parts[0], StandardCharsets.UTF_8);
            params.computeIfAbsent(key, k -> new ArrayList<>()).add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Portal portal = start();
        System.out.println("portal.url=" + portal.url());
        System.out.println("icons.url=" + portal.url());
        System.out.println("socket.url=http://127.0.0.1 (port " + portal.socketPort() + ")");
    }
}
