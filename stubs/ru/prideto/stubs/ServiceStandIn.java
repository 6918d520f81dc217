/*
 * Stand-in for the app's service (https://service.example): public config, Telegram linking,
 * accounts with cloud profiles, device registration, announcements and acks, with state kept in
 * memory. Config and announcements come from stubs/service-config.json and stubs/announcements.json
 * (an announcement's expiry is the server's clock plus its ttlSeconds). The Telegram bot is played
 * by POST /stand-in/bot/confirm {code}; billing always answers unpaid: the stand-in never makes an
 * account premium.
 */
package ru.prideto.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves the service host's JSON routes from in-memory maps; handle, confirm and reset are
 * synchronized on the class, so they do not interleave. Linking runs in order: POST
 * /api/auth/start stores a code with a poll token, confirm marks it, and a poll with matching code
 * and token removes the code, creates an account with empty profiles at revision 0, and returns an
 * access token that a Bearer header maps back to that account. A profile write must quote the
 * current revision, which then rises by one; otherwise it gets 409. A device registers with a
 * proof that its sync and ack calls must repeat, and sync sets each announcement's expiry to now
 * plus its ttlSeconds.
 */
public final class ServiceStandIn {
    /** The served config; a test may replace or change it. */
    public static JSONObject config;
    /** The announcements as the data file gives them. */
    public static JSONArray announcements;
    /** Link codes: code → {pollToken, confirmed, accountId}. */
    static final Map<String, JSONObject> codes = new HashMap<>();
    /** Accounts by Telegram id (every one unpaid), and access tokens → Telegram id. */
    public static final Map<Long, JSONObject> accounts = new HashMap<>();
    public static final Map<String, Long> tokens = new HashMap<>();
    /** Devices: id → last registration; acks: device id → acknowledged message ids. */
    public static final Map<String, JSONObject> devices = new HashMap<>();
    public static final Map<String, List<Integer>> acks = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();
    private static long nextTelegramId = 100_001;

    static { reset(); }

    private ServiceStandIn() {}

    /** Back to the data files, with no codes, accounts or devices. */
    public static synchronized void reset() {
        try {
            config = new JSONObject(read("service-config.json"));
            announcements = new JSONArray(read("announcements.json"));
        } catch (Exception error) { throw new IllegalStateException(error); }
        codes.clear(); accounts.clear(); tokens.clear(); devices.clear(); acks.clear();
    }

    static String read(String name) throws IOException {
        return new String(Files.readAllBytes(Paths.get("stubs", name)), StandardCharsets.UTF_8);
    }

    /** Plays the Telegram bot: the user confirmed this link code. Returns false for an unknown code. */
    public static synchronized boolean confirm(String code) throws Exception {
        JSONObject link = codes.get(code);
        if (link == null) return false;
        link.put("confirmed", true);
        return true;
    }

    static synchronized void handle(HttpExchange exchange) throws Exception {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        String raw = StandIn.body(exchange);
        JSONObject body = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Long user = auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        JSONObject answer;
        switch (route) {
            case "GET /api/public/config": answer = config; break;
            case "POST /api/auth/start": {
                String code = token(24);
                codes.put(code, new JSONObject().put("pollToken", token(32)).put("confirmed", false)
                        .put("name", body.optString("name", "Telegram")));
                answer = new JSONObject().put("code", code).put("pollToken", codes.get(code).getString("pollToken"))
                        .put("botUrl", "https://t.me/pro1_link_bot?start=bind_" + code);
                break;
            }
            case "POST /stand-in/bot/confirm":
                if (!confirm(body.optString("code"))) { error(exchange, 404, "Код привязки не найден"); return; }
                answer = new JSONObject().put("confirmed", true);
                break;
            case "POST /api/auth/poll": {
                JSONObject link = codes.get(body.optString("code"));
                if (link == null || !link.getString("pollToken").equals(body.optString("pollToken"))) {
                    error(exchange, 404, "Код привязки не найден"); return;
                }
                if (!link.getBoolean("confirmed")) { answer = new JSONObject().put("pending", true); break; }
                codes.remove(body.getString("code"));
                long id = nextTelegramId++;
                accounts.put(id, new JSONObject().put("premium", false).put("name", "Telegram " + id)
                        .put("profilesRevision", 0).put("profiles", new JSONObject()
                                .put("schemaVersion", 1).put("profiles", new JSONArray()).put("activeProfileId", "")));
                String access = token(40);
                tokens.put(access, id);
                answer = new JSONObject().put("pending", false).put("accessToken", access);
                break;
            }
            case "GET /api/account": {
                if (user == null) { error(exchange, 401, "Войдите через Telegram"); return; }
                JSONObject account = accounts.get(user);
                answer = new JSONObject().put("premium", account.getBoolean("premium"))
                        .put("user", new JSONObject().put("id", user).put("name", account.getString("name")))
                        .put("profilesRevision", account.getInt("profilesRevision"))
                        .put("profiles", account.getJSONObject("profiles"));
                break;
            }
            case "PUT /api/account/profiles": {
                if (user == null) { error(exchange, 401, "Войдите через Telegram"); return; }
                JSONObject account = accounts.get(user);
                if (body.optInt("revision", -1) != account.getInt("profilesRevision")) {
                    error(exchange, 409, "Профили уже изменены на другом устройстве"); return;
                }
                account.put("profilesRevision", account.getInt("profilesRevision") + 1)
                        .put("profiles", body.getJSONObject("profiles"));
                answer = new JSONObject().put("revision", account.getInt("profilesRevision"))
                        .put("profiles", account.getJSONObject("profiles"));
                break;
            }
            case "POST /api/account/logout":
                if (user == null) { error(exchange, 401, "Войдите через Telegram"); return; }
                tokens.remove(auth.substring(7));
                answer = new JSONObject();
                break;
            case "POST /api/mobile/register": {
                JSONObject known = devices.get(body.optString("deviceId"));
                if (known != null && !known.getString("proof").equals(body.optString("proof"))) {
                    error(exchange, 403, "Устройство не подтверждено"); return;
                }
                devices.put(body.getString("deviceId"), body);
                answer = new JSONObject().put("ok", true);
                break;
            }
            case "POST /api/mobile/sync": {
                if (!device(body)) { error(exchange, 403, "Устройство не зарегистрировано"); return; }
                long now = System.currentTimeMillis() / 1000;
                JSONArray messages = new JSONArray();
                for (int i = 0; i < announcements.length(); i++) {
                    JSONObject item = new JSONObject(announcements.getJSONObject(i).toString());
                    item.put("expires", now + item.getLong("ttlSeconds"));
                    item.remove("ttlSeconds");
                    messages.put(item);
                }
                answer = new JSONObject().put("schemaVersion", 1).put("serverTime", now).put("messages", messages);
                break;
            }
            case "POST /api/mobile/ack": {
                if (!device(body)) { error(exchange, 403, "Устройство не зарегистрировано"); return; }
                List<Integer> seen = acks.computeIfAbsent(body.getString("deviceId"), key -> new ArrayList<>());
                JSONArray ids = body.getJSONArray("ids");
                for (int i = 0; i < ids.length(); i++) seen.add(ids.getInt(i));
                answer = new JSONObject().put("ok", true);
                break;
            }
            default: error(exchange, 404, "Не найдено"); return;
        }
        StandIn.send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean device(JSONObject body) throws Exception {
        JSONObject known = devices.get(body.optString("deviceId"));
        return known != null && known.getString("proof").equals(body.optString("proof"));
    }

    private static void error(HttpExchange exchange, int status, String message) throws Exception {
        StandIn.send(exchange, status, "application/json",
                new JSONObject().put("error", message).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String token(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
        StringBuilder value = new StringBuilder();
        for (int i = 0; i < length; i++) value.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return value.toString();
    }
}
