// Stands in for the city's content server: serves list.plist and files/<name> from a local folder
// (dates in text files written as {{date+N}} tokens are resolved against today), and takes the POSTs
// of the usage log (/log) and of push registration (/register).
package jp.selmetia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves GET requests for /list.plist and /files/<name> from a local folder, rewriting {{date…}}
 * and {{month…}} tokens in .plist, .html and .txt files to dates counted from the current day, and
 * answers every other GET with 404. Each POST is logged as a line in a synchronized list that
 * received() copies out. /log returns 200, /register returns 200 only when the form has a
 * non-empty token field and 400 otherwise, and any other POST path returns 404.
 */
public class ContentServer {

    // {{date+N}} = today + N days as yyyy.MM.dd; {{date-N|PATTERN}} and {{month+N|PATTERN}} with a SimpleDateFormat pattern.
    private static final Pattern TOKEN = Pattern.compile("\\{\\{(date|month)([+-]\\d+)(?:\\|([^}]*))?\\}\\}");

    private final HttpServer server;
    private final File contentDir;
    private final List<String> received = new ArrayList<>();

    private ContentServer(int port, File contentDir) throws IOException {
        this.contentDir = contentDir;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static ContentServer start(int port, File contentDir) throws IOException {
        return new ContentServer(port, contentDir);
    }

    public static void main(String[] args) throws IOException {
        start(8179, new File("stubs/content"));
        System.out.println("ContentServer on http://localhost:8179/ serving stubs/content");
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    public synchronized void clearReceived() {
        received.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 404;
        byte[] body = new byte[0];
        if (exchange.getRequestMethod().equals("POST")) {
            String query = exchange.getRequestURI().getRawQuery();
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String line = "POST " + path + (query == null ? "" : "?" + query) + " " + form;
            synchronized (this) {
                received.add(line);
            }
            System.out.println(line);
            if (path.equals("/log")) {
                status = 200;
            } else if (path.equals("/register")) {
                status = hasToken(form) ? 200 : 400;
            }
        } else {
            File file = path.equals("/list.plist") ? new File(contentDir, "list.plist")
                    : path.startsWith("/files/") ? new File(contentDir, "files/" + path.substring(7)) : null;
            if (file != null && file.isFile()) {
                status = 200;
                body = Files.readAllBytes(file.toPath());
                if (file.getName().matches(".*\\.(plist|html|txt)")) {
                    body = resolveDates(new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static boolean hasToken(String form) {
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals("token") && kv.length == 2 && !URLDecoder.decode(kv[1], StandardCharsets.UTF_8).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    static String resolveDates(String text) {
        Matcher m = TOKEN.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            Calendar calendar = Calendar.getInstance();
            calendar.add(m.group(1).equals("date") ? Calendar.DATE : Calendar.MONTH, Integer.parseInt(m.group(2)));
            String pattern = m.group(3) == null ? "yyyy.MM.dd" : m.group(3);
            m.appendReplacement(sb, Matcher.quoteReplacement(new SimpleDateFormat(pattern).format(calendar.getTime())));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
