/*
 * Stand-in for the two train position services the app asks (Settings "Poloha vlaku": Server 1
 * and Server 2), which cannot be reached from here. It is not those services: it answers from a
 * handful of the sample timetable's trains kept in stubs/positions.txt.
 *
 * Start: java stubs/PositionServer.java <port> [data file]
 * The app reaches it as an HTTP proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>
 *
 *   server 1  GET .../v2.php.utf-8?t=N           "0;name;direction;position;sched. arrival;
 *                                                 actual arrival;sched. departure;actual
 *                                                 departure;delay", or "1" for an unknown train
 *   server 2  GET .../TrainPosition.aspx?...&Train=N   HTML page with the position labels, or a
 *                                                 page saying the information is not available
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class PositionServer {

    // train number -> name, direction, position, sched. arrival, actual arrival, sched.
    // departure, actual departure
    private static final Map<String, String[]> trains = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String data = args.length > 1 ? args[1] : "stubs/positions.txt";
        for (String line : Files.readAllLines(Paths.get(data), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] f = line.split(";", -1);
            trains.put(f[0], java.util.Arrays.copyOfRange(f, 1, 8));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v2.php.utf-8", PositionServer::serverOne);
        server.createContext("/TrainPosition.aspx", PositionServer::serverTwo);
        server.start();
        System.out.println("PositionServer on 127.0.0.1:" + port);
    }

    private static String param(HttpExchange ex, String name) {
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String p : query.split("&"))
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
        return "";
    }

    private static int minutes(String time) {
        String[] hm = time.split(":");
        return Integer.parseInt(hm[0]) * 60 + Integer.parseInt(hm[1]);
    }

    // Delay from the arrival times where the train has a scheduled arrival, else the departure.
    private static int delay(String[] t) {
        return t[3].isEmpty() ? minutes(t[6]) - minutes(t[5]) : minutes(t[4]) - minutes(t[3]);
    }

    private static void serverOne(HttpExchange ex) throws java.io.IOException {
        String[] t = trains.get(param(ex, "t"));
        String body = t == null ? "1"
                : "0;" + String.join(";", t) + ";" + delay(t);
        reply(ex, body, "text/plain; charset=utf-8");
    }

    private static void serverTwo(HttpExchange ex) throws java.io.IOException {
        String[] t = trains.get(param(ex, "Train"));
        String date = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("d.M.yyyy"));
        StringBuilder page = new StringBuilder("<html><head><title>Poloha vlaku</title></head><body>\n");
        if (t == null) {
            page.append("<p>Informace o poloze vlaku nejsou k dispozici.</p>\n");
        } else {
            page.append("<p><b>Vlak: ").append(t[0]).append("</b><br />\n")
                .append("<b>Sm&#283;r:</b> ").append(t[1]).append("<br />\n")
                .append("<b>Poloha:</b> ").append(t[2]).append("<br />\n")
                .append("<b>Prav. p&#345;&#237;j.:</b> ").append(t[3]).append("<br />\n")
                .append("<b>Skut. p&#345;&#237;j.:</b> ").append(t[4].isEmpty() ? "" : date + " " + t[4]).append("<br />\n")
                .append("<b>Prav. odj.:</b> ").append(t[5]).append("<br />\n")
                .append("<b>Skut. odj.:</b> ").append(t[6].isEmpty() ? "" : date + " " + t[6]).append("<br />\n")
                .append("<b>Zpo&#382;d&#283;n&#237;:</b> ").append(delay(t)).append(" min\n")
                .append("ZPO&#381;D&#282;N&#205; je orienta&#269;n&#237;.</p>\n");
        }
        reply(ex, page.append("</body></html>\n").toString(), "text/html; charset=utf-8");
    }

    private static void reply(HttpExchange ex, String body, String type) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
