// A stand-in for the JBIZ office server, which can't be had here: it answers the requests that the
// app sends (see JOBS.md, "The JBIZ protocol") from a data folder: users.txt ("user password" a line),
// messages.txt ("user<TAB>title<TAB>text" a line) and files/ (the attachments, named <fileid>.<ending>).
// Run: java stubs/JbizServer.java 8080 stubs/data
package jbiz;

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
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class JbizServer {
    private final File data;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<String[]> messages = new LinkedList<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public JbizServer(File data) throws IOException {
        this.data = data;
        for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
            String[] f = line.trim().split("\\s+");
            if (f.length == 2) passwords.put(f[0], f[1]);
        }
        for (String line : Files.readAllLines(new File(data, "messages.txt").toPath())) {
            String[] f = line.split("\t");
            if (f.length == 3) messages.add(f);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("JBIZ stand-in on http://localhost:" + server.getAddress().getPort() + "/JBIZ/");
    }

    /** Listens on localhost at the given port (0: a free one). */
    public static HttpServer start(int port, File data) throws IOException {
        JbizServer jbiz = new JbizServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/JBIZ/", exchange -> {
            try {
                jbiz.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
        String user = sessions.get(cookie(ex));
        if (method.equals("GET") && path.equals("/JBIZ/system/User/MD5login")) {
            login(ex, query);
        } else if (method.equals("GET") && path.equals("/JBIZ/logout")) {
            sessions.remove(cookie(ex));
            send(ex, 200, "text/plain", new byte[0]);
        } else if (method.equals("POST") && path.equals("/JBIZ/docEditAction")) {
            docEdit(ex);
        } else if (user == null) {
            send(ex, 404, "text/plain", "no session".getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/JBIZ/mobileUI/portal/index.html")) {
            send(ex, 200, "text/html; charset=UTF-8", portal(ex, user).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("POST") && path.equals("/JBIZ/getAppMessageAction")) {
            send(ex, 200, "application/json; charset=UTF-8", nextMessage(user).getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.equals("/JBIZ/downloadAction") && file(query.get("fileid")) != null) {
            File file = file(query.get("fileid"));
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            send(ex, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
        } else {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange ex, Map<String, String> query) throws Exception {
        String user = query.getOrDefault("username", "");
        String password = passwords.get(user);
        String reason = null;
        if (password == null) {
            reason = "用户不存在";
        } else if (!md5(password).equalsIgnoreCase(query.getOrDefault("password", ""))) {
            reason = "密码错误";
        }
        String body;
        if (reason == null) {
            String session = UUID.randomUUID().toString().replace("-", "");
            sessions.put(session, user);
            ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/JBIZ");
            body = "[{\"status\":\"SUCCESS\"}]";
        } else {
            body = "[{\"status\":\"FAILURE\",\"data\":" + quote("{\"msg\":" + quote("LOGIN_FAILED:" + reason) + "}") + "}]";
        }
        send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private String portal(HttpExchange ex, String user) {
        String base = "http://" + ex.getRequestHeaders().getFirst("Host") + "/JBIZ/downloadAction?fileid=";
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>门户</title></head><body>")
                .append("<h3>").append(user).append("</h3><ul>");
        File[] files = new File(data, "files").listFiles();
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName();
            String id = name.substring(0, name.lastIndexOf('.'));
            page.append("<li>").append(name)
                    .append(" <a href=\"javascript:window.callavelYnApp.browseDoc('").append(id).append("')\">打开</a>")
                    .append(" <a href=\"javascript:window.callavelYnApp.editDoc('").append(id)
                    .append("','JBIZ','T_DOC','FILEID','").append(id).append("')\">提交修改</a>")
                    .append(" <a href=\"javascript:window.callavelYnApp.browseDocByView('").append(name).append("','")
                    .append(base).append(id).append("')\">在线查看</a></li>");
        }
        return page.append("</ul><a href=\"javascript:window.callavelYnApp.reloadUser()\">切换用户</a> ")
                .append("<a href=\"javascript:window.callavelYnApp.closeApp()\">关闭</a></body></html>").toString();
    }

    private String nextMessage(String user) {
        String array = "[]";
        synchronized (messages) {
            for (String[] m : messages) {
                if (m[0].equals(user)) {
                    messages.remove(m);
                    array = "[{\"STITLE\":" + quote(m[1]) + ",\"SMESSAGE\":" + quote(m[2]) + "}]";
                    break;
                }
            }
        }
        return "{\"data\":" + quote("{\"data\":" + quote(array) + "}") + "}";
    }

    // multipart/form-data: the fields and the part "upload", which becomes the new content of file fileid
    private void docEdit(HttpExchange ex) throws Exception {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        byte[] upload = null;
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (end < 0 || name < 0 || name > end) continue;
            String field = part.substring(name + 6, part.indexOf('"', name + 6));
            String content = part.substring(end + 4, part.length() - 2);
            if (field.equals("upload")) {
                upload = content.getBytes(StandardCharsets.ISO_8859_1);
            } else {
                fields.put(field, new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        File file = file(fields.get("fileid"));
        if (file == null || upload == null) {
            send(ex, 404, "text/plain", "no such file".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Files.write(file.toPath(), upload);
        send(ex, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private File file(String id) {
        File[] files = new File(data, "files").listFiles();
        for (File file : files) {
            if (id != null && file.getName().startsWith(id + ".")) return file;
        }
        return null;
    }

    private static String cookie(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("JSESSIONID")) return kv[1];
            }
        }
        return "";
    }

    private static Map<String, String> parseQuery(String raw) throws Exception {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
            }
        }
        return query;
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') q.append('\\').append(c);
            else if (c < 0x20) q.append(String.format("\\u%04x", (int) c));
            else q.append(c);
        }
        return q.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
