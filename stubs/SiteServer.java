// Stand-in for the site's server (it can't be had here): the mobile API that MobileApi and
// RecordingUploader call, and a plain page at / for the site tab. Plain JDK, recordings in memory.
// Run: java stubs/SiteServer.java PORT
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    static final String API = "/api/mobile/recordings";
    static final String CSRF = UUID.randomUUID().toString();
    static final Map<String, Recording> RECORDINGS = new LinkedHashMap<>();
    static int nextId = 1;

    static class Recording {
        String id, title, status = "created";
        long createdAt = System.currentTimeMillis();
        byte[] audio;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SiteServer::handle);
        server.start();
        System.out.println("site server on http://127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), method = ex.getRequestMethod();
        byte[] body = ex.getRequestBody().readAllBytes();
        if (path.equals("/") && method.equals("GET")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body><h1>Fenvolia</h1><p>" + RECORDINGS.size() + " recordings</p></body></html>");
        } else if (path.equals(API) && method.equals("GET")) {
            StringBuilder list = new StringBuilder();
            for (Recording r : RECORDINGS.values()) {
                if (list.length() > 0) list.append(',');
                list.append("{\"id\":\"").append(r.id).append("\",\"title\":\"").append(escape(r.title))
                    .append("\",\"status\":\"").append(r.status).append("\",\"mode\":\"upload\",\"duration_seconds\":null")
                    .append(",\"created_at_millis\":").append(r.createdAt).append(",\"has_audio\":").append(r.audio != null).append('}');
            }
            send(ex, 200, "application/json", "{\"csrf_token\":\"" + CSRF + "\",\"recordings\":[" + list + "]}");
        } else if (!CSRF.equals(ex.getRequestHeaders().getFirst("X-CSRF-Token"))) {
            send(ex, 422, "application/json", "{\"error\":\"invalid csrf token\"}");
        } else if (path.equals(API) && method.equals("POST")) {
            Matcher m = Pattern.compile("\"title\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(new String(body, StandardCharsets.UTF_8));
            Recording r = new Recording();
            r.id = String.valueOf(nextId++);
            r.title = m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : "";
            RECORDINGS.put(r.id, r);
            String url = "http://" + ex.getRequestHeaders().getFirst("Host") + API + "/" + r.id;
            send(ex, 201, "application/json", "{\"id\":\"" + r.id + "\",\"update_url\":\"" + url + "\",\"update_method\":\"PATCH\"}");
        } else if (path.startsWith(API + "/") && RECORDINGS.containsKey(path.substring(API.length() + 1))) {
            String id = path.substring(API.length() + 1);
            if (method.equals("DELETE")) {
                RECORDINGS.remove(id);
                send(ex, 204, null, "");
            } else {
                byte[] audio = part(body, ex.getRequestHeaders().getFirst("Content-Type"), "recording[audio]");
                if (audio == null) { send(ex, 422, "application/json", "{\"error\":\"recording[audio] missing\"}"); return; }
                RECORDINGS.get(id).audio = audio;
                RECORDINGS.get(id).status = "uploaded";
                send(ex, 200, "application/json", "{\"id\":\"" + id + "\"}");
            }
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    /** The bytes of one named part of a multipart/form-data body, or null. */
    static byte[] part(byte[] body, String contentType, String name) {
        if (contentType == null || !contentType.contains("boundary=")) return null;
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 maps each byte to one char, so indexes in the text are indexes in the bytes.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf("\r\n" + boundary, start + boundary.length());
            if (next < 0) return null;
            int headersEnd = text.indexOf("\r\n\r\n", start);
            if (headersEnd > 0 && headersEnd < next && text.substring(start, headersEnd).contains("name=\"" + name + "\"")) {
                return java.util.Arrays.copyOfRange(body, headersEnd + 4, next);
            }
            start = next + 2;
        }
        return null;
    }

    static String escape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, code == 204 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
