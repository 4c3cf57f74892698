/*
 * Stand-in for the streaming site and its media server, which can't be had here. The start
 * command and the tests run it on this machine's loopback, on ports it chooses.
 *
 * Site (HTTP): POST /api/<path> with form fields and the session cookie, answering
 * {"success": ..., "errors": [...], "res": {...}}; the avatar files over GET. Users come from
 * users.json beside it, each with the session id and token that the site's pages would hand the
 * app after sign-in (sign-in itself is not rebuilt).
 *
 * Media: a line protocol of the stand-ins' own, not RTMP. "publish /live/<alias> <W>x<H>" keeps
 * the room live until that connection closes; "play /live/<alias>" answers "ok <W>x<H>" while the
 * room is live and is closed when the publisher goes, and is closed at once when it isn't live.
 */
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SiteServer {
    static final File DIR = new File("stubs/server");
    static final String SESSION_COOKIE = "callenor";

    /** The debug reports received, in order. */
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final JSONArray users;
    private final HttpServer http;
    private final ServerSocket media;
    private final Map<String, Room> live = new ConcurrentHashMap<>();

    private static class Room {
        final String size;
        final List<Socket> players = new CopyOnWriteArrayList<>();

        Room(String size) {
            this.size = size;
        }
    }

    private SiteServer() throws IOException, JSONException {
        users = new JSONArray(new String(Files.readAllBytes(new File(DIR, "users.json").toPath()), StandardCharsets.UTF_8));
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/api/", this::api);
        http.createContext("/avatars/", this::file);
        http.start();
        media = new ServerSocket(0, 50, loopback);
        Thread accept = new Thread(this::accept, "media-accept");
        accept.setDaemon(true);
        accept.start();
    }

    public static SiteServer start() throws IOException, JSONException {
        return new SiteServer();
    }

    public String host() {
        return media.getInetAddress().getHostAddress();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public int mediaPort() {
        return media.getLocalPort();
    }

    public String uri() {
        return "http://" + host() + ":" + port();
    }

    /** The user as the site's pages hand it to the app, with its session id and token. */
    public JSONObject user(String login) {
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("login").equals(login)) return users.optJSONObject(i);
        }
        return null;
    }

    public boolean live(String alias) {
        return live.containsKey(alias);
    }

    public void stop() throws IOException {
        http.stop(0);
        media.close();
    }

    private JSONObject userBy(String key, String value) {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            JSONObject room = user.optJSONObject("room");
            String own = key.equals("room") ? (room == null ? null : room.optString("alias")) : user.optString(key);
            if (value != null && value.equals(own)) return user;
        }
        return null;
    }

    private void api(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String session = null;
        for (String cookies : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : cookies.split(";\\s*")) {
                if (cookie.startsWith(SESSION_COOKIE + "=")) session = cookie.substring(SESSION_COOKIE.length() + 1);
            }
        }
        JSONObject reply = new JSONObject();
        try {
            JSONObject res = new JSONObject();
            String error = null;
            switch (exchange.getRequestURI().getPath()) {
                case "/api/debug":
                    String mess = form.getOrDefault("mess", "");
                    reports.add(mess);
                    System.out.println("Debug report received:\n" + mess);
                    break;
                case "/api/streamerConnection": {
                    JSONObject user = userBy("session", session);
                    if (user == null || !user.optString("token").equals(form.get("_token"))) {
                        error = "Войдите на сайт";
                    } else if (user.optJSONObject("room") == null) {
                        error = "У вас нет комнаты";
                    } else {
                        res.put("connection", connection(user.optJSONObject("room").optString("alias")));
                    }
                    break;
                }
                case "/api/playerConnection": {
                    String alias = form.get("room_alias");
                    if (userBy("room", alias) == null) {
                        error = "Комната не найдена: " + alias;
                    } else {
                        res.put("live", live(alias) ? 1 : 0);
                        res.put("connection", connection(alias));
                    }
                    break;
                }
                default:
                    error = "Неизвестный запрос: " + exchange.getRequestURI().getPath();
            }
            reply.put("success", error == null);
            reply.put("errors", error == null ? new JSONArray() : new JSONArray().put(error));
            if (error == null) reply.put("res", res);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject connection(String alias) throws JSONException {
        return new JSONObject().put("uri", "rtmp://" + host() + ":" + mediaPort() + "/live/" + alias);
    }

    private void file(HttpExchange exchange) throws IOException {
        File file = new File(DIR, exchange.getRequestURI().getPath());
        if (file.isFile() && file.getCanonicalPath().startsWith(DIR.getCanonicalPath())) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void accept() {
        while (!media.isClosed()) {
            try {
                Socket socket = media.accept();
                Thread connection = new Thread(() -> serve(socket), "media-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            String line = in.readLine();
            String[] words = line == null ? new String[0] : line.split(" ");
            if (words.length < 2 || !words[1].startsWith("/live/")) return;
            String alias = words[1].substring("/live/".length());
            if (words[0].equals("publish") && words.length == 3) {
                Room room = new Room(words[2]);
                live.put(alias, room);
                try {
                    while (in.read() != -1) {
                        // the publisher's stream, until it closes
                    }
                } finally {
                    live.remove(alias, room);
                    for (Socket player : room.players) player.close();
                }
            } else if (words[0].equals("play")) {
                Room room = live.get(alias);
                if (room == null) return;
                room.players.add(s);
                PrintStream out = new PrintStream(s.getOutputStream(), true, "UTF-8");
                out.print("ok " + room.size + "\n");
                out.flush();
                // open while the room is live: the publisher's end closes it
                while (live.get(alias) == room && in.read() != -1) {
                    // nothing more is read from players
                }
            }
        } catch (IOException e) {
            // the connection ended
        }
    }
}
