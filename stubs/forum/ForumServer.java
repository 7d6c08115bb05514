/*
 * Stand-in for the forum server that the app's ForumManager talks to (no forum server can be had
 * here). It keeps a small forum in forum.properties beside it and computes every answer from that
 * data and from the sign-ins it has seen. Each request is a POST whose form may carry "user" and
 * "password"; each answer is JSON. Avatars are served from the image files beside it.
 *
 * Run: java stubs/forum/ForumServer.java [port] [data folder]   (default 8080, stubs/forum)
 */
package forum;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public final class ForumServer {
    private static final String[] FIGURES = {"totalThreads", "totalPosts", "totalMembers", "activeMembers", "totalOnline", "guestOnline"};

    /** The forum's data, as read from forum.properties. */
    public final Properties data = new Properties();
    /** Names of the members signed in now. */
    public final Set<String> signedIn = new HashSet<>();
    /** Every path asked for, in order. */
    public final List<String> paths = new ArrayList<>();
    private final Set<String> guestsSeen = new HashSet<>();
    private final Path folder;
    private final HttpServer http;

    public ForumServer(Path folder, int port) throws IOException {
        this.folder = folder;
        try (Reader reader = Files.newBufferedReader(folder.resolve("forum.properties"))) {
            data.load(reader);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", exchange -> {
            try {
                handle(exchange);
            } finally {
                exchange.close();
            }
        });
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        paths.add(path);
        if (path.startsWith("/avatar/")) {
            send(exchange, "image/png", Files.readAllBytes(folder.resolve(Paths.get(path).getFileName())));
            return;
        }
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String[] member = member(form.get("user"), form.get("password"));
        String json;
        switch (path) {
            case "/info":
                json = "{\"signUpFlag\":\"" + setting("signUp") + "\",\"peopleFlag\":\"" + setting("peoplePublic")
                        + "\",\"guestSearch\":" + on("guestSearch") + ",\"messages\":" + on("messages")
                        + ",\"conversations\":" + on("conversations") + ",\"peopleHidden\":" + on("peopleHidden") + "}";
                break;
            case "/signin":
                if (member == null) {
                    json = "{\"success\":false,\"message\":\"Wrong user name or password.\"}";
                } else {
                    signedIn.add(member[1]);
                    json = "{\"success\":true,\"userId\":\"" + member[0] + "\",\"userName\":\"" + member[1] + "\",\"avatarUrl\":\"http://"
                            + exchange.getRequestHeaders().getFirst("Host") + "/avatar/" + member[3] + "\"}";
                }
                break;
            case "/signout":
                json = "{\"success\":" + (member != null && signedIn.remove(member[1])) + "}";
                break;
            case "/statistics":
                json = statistics(member != null && signedIn.contains(member[1]), exchange.getRemoteAddress().getAddress().getHostAddress());
                break;
            default:
                exchange.sendResponseHeaders(404, -1);
                return;
        }
        send(exchange, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    private String statistics(boolean signedInMember, String client) {
        if (!signedInMember) {
            guestsSeen.add(client);
            if (on("statisticsMembersOnly")) {
                return "{\"success\":false,\"message\":\"Statistics are for members only.\"}";
            }
        }
        Map<String, Long> figures = new HashMap<>();
        Set<String> authors = new HashSet<>();
        long threads = 0, posts = 0, members = 0;
        for (String key : data.stringPropertyNames()) {
            if (key.startsWith("thread.")) {
                threads++;
            } else if (key.startsWith("member.")) {
                members++;
            } else if (key.startsWith("post.")) {
                posts++;
                authors.add(data.getProperty(key).split(",")[1]);
            }
        }
        figures.put("totalThreads", threads);
        figures.put("totalPosts", posts);
        figures.put("totalMembers", members);
        figures.put("activeMembers", (long) authors.size());
        figures.put("totalOnline", (long) (signedIn.size() + guestsSeen.size()));
        figures.put("guestOnline", (long) guestsSeen.size());
        List<String> shown = List.of(setting("statisticsShown").split(","));
        StringBuilder json = new StringBuilder();
        for (String figure : FIGURES) {
            if (shown.contains(figure)) {
                json.append(json.length() == 0 ? "" : ",").append('"').append(figure).append("\":").append(figures.get(figure));
            }
        }
        return "{\"success\":true,\"data\":{" + json + "}}";
    }

    /** The member with that name and password, as {id, name, password, avatar}, or null. */
    private String[] member(String name, String password) {
        for (String key : data.stringPropertyNames()) {
            String[] fields = data.getProperty(key).split(",");
            if (key.startsWith("member.") && fields[0].equals(name) && fields[1].equals(password)) {
                return new String[] {key.substring("member.".length()), fields[0], fields[1], fields[2]};
            }
        }
        return null;
    }

    private String setting(String name) {
        return data.getProperty(name, "");
    }

    private boolean on(String name) {
        return setting(name).equals("1");
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(Paths.get(args.length > 1 ? args[1] : "stubs/forum"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Forum stand-in listening on port " + server.port());
    }
}
