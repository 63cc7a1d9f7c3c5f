/*
 * Stand-in for the government server and the photo upload server, which can't be had here: a
 * small HTTP server on the JDK's com.sun.net.httpserver, on loopback. It signs users in, checks
 * their tokens, answers the update check from DATA_FOLDER/releases.json, records uploaded
 * locations in DATA_FOLDER/locations.txt, saves uploaded photos and serves the files of
 * DATA_FOLDER. Start: java -cp <test class path> stub.StubServer PORT DATA_FOLDER
 */
package stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.rallavo.zhengwu.app.utils.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    private static final String API = "/rallavo/shanghaiwuye";

    private final HttpServer server;
    private final File data;
    /** token → user name */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    public StubServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts serving and returns the port. */
    public int start() {
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = new StubServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("stub server: http://127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        Object answer;
        switch (path) {
            case API + "/users/api/v1/login":
                answer = login(form(body));
                break;
            case API + "/users/api/v1/userInfo":
                answer = userInfo(exchange.getRequestHeaders().getFirst("Authorization"));
                break;
            case API + "/extend/api/v1/getAppVersioninfo":
                answer = releases(form(body), exchange.getRequestHeaders().getFirst("Host"));
                break;
            case API + "/gis/api/v1/uploadInspectLocation":
                Files.writeString(new File(data, "locations.txt").toPath(), JSON.toJSONString(form(body)) + "\n",
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                answer = answer(200, "ok", null);
                break;
            case "/serviceTest/uploadImge.php":
                answer = upload(exchange, body);
                break;
            default:
                File file = new File(data, path);
                if (file.isFile()) {
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 404, new byte[0]);
                }
                return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
    }

    private Object login(Map<String, String> form) {
        String username = form.getOrDefault("username", "");
        if (username.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
            return answer(400, "请输入账号和密码", null);
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return answer(200, "ok", Map.of("token", token));
    }

    private Object userInfo(String token) {
        String username = token == null ? null : tokens.get(token);
        return username == null ? answer(911, "登录已失效", null) : answer(200, "ok", Map.of("username", username));
    }

    /** The release rows for the form's system_type and app_name, newest first; a download path gets this host. */
    private Object releases(Map<String, String> form, String host) throws IOException {
        List<JSONObject> content = new ArrayList<>();
        for (Object row : JSON.parseArray(Files.readString(new File(data, "releases.json").toPath()))) {
            JSONObject release = (JSONObject) row;
            if (release.getString("SYSTEM_TYPE").equals(form.get("system_type"))
                    && release.getString("APP_NAME").equals(form.get("app_name"))) {
                if (release.getString("DOWNLOAD_URLS").startsWith("/")) {
                    release.put("DOWNLOAD_URLS", "http://" + host + release.getString("DOWNLOAD_URLS"));
                }
                content.add(release);
            }
        }
        content.sort((a, b) -> Utils.compareVersions(a.getString("APP_VERSION"), b.getString("APP_VERSION")) ? -1
                : Utils.compareVersions(b.getString("APP_VERSION"), a.getString("APP_VERSION")) ? 1 : 0);
        return answer(200, "ok", Map.of("content", content));
    }

    /** Saves the "image" part of a multipart form in the data folder. */
    private Object upload(HttpExchange exchange, byte[] body) throws IOException {
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (boundary.find()) {
            // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
            for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary.group(1)))) {
                Matcher name = Pattern.compile("name=\"image\"; filename=\"([^\"]+)\"").matcher(part);
                int start = part.indexOf("\r\n\r\n");
                if (name.find() && start >= 0) {
                    String originName = new File(name.group(1)).getName();
                    byte[] bytes = part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
                    Files.write(new File(data, originName).toPath(), bytes);
                    Map<String, String> saved = new LinkedHashMap<>();
                    saved.put("size", String.valueOf(bytes.length));
                    saved.put("tempUrl", "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + originName);
                    saved.put("suffix", originName.substring(originName.lastIndexOf('.') + 1));
                    saved.put("originName", originName);
                    return answer(200, "ok", saved);
                }
            }
        }
        return answer(400, "没有图片", null);
    }

    private static Map<String, Object> answer(int code, String msg, Object data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, String> form(byte[] body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
