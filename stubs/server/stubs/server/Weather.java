// Stand-in for the OpenWeatherMap current-weather API: GET /data/2.5/weather
// ?lat=..&lon=..&APPID=.. answers a weather computed from the coordinates by a fixed rule:
// warmer towards the equator, and the sky chosen by the whole degrees of longitude.
package stubs.server;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import static stubs.server.Store.obj;

public class Weather {

    private static final ObjectMapper JSON = new ObjectMapper();
    /** id, main, description, icon (as the real API reports them, day icons). */
    private static final String[][] SKIES = {
            {"800", "Clear", "clear sky", "01d"},
            {"801", "Clouds", "few clouds", "02d"},
            {"802", "Clouds", "scattered clouds", "03d"},
            {"500", "Rain", "light rain", "10d"},
            {"300", "Drizzle", "light intensity drizzle", "09d"},
            {"200", "Thunderstorm", "thunderstorm with light rain", "11d"},
            {"701", "Mist", "mist", "50d"},
    };
    private static HttpServer server;

    static synchronized void start(int port) throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        server.createContext("/data/2.5/weather", Weather::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The weather the stand-in reports for a place. */
    static Map<String, Object> weatherAt(double lat, double lon) {
        double kelvin = Math.round((303.15 - 0.6 * Math.abs(lat)) * 100) / 100.0;
        String[] sky = kelvin < 273.15 ? new String[] {"600", "Snow", "light snow", "13d"}
                : SKIES[(int) Math.floor(Math.abs(lon)) % SKIES.length];
        // Humidity is fixed at 60 and name holds the coordinates, whereas the real API reports
        // measured humidity and a place name.
        return obj("coord", obj("lon", lon, "lat", lat),
                "weather", List.of(obj("id", Integer.parseInt(sky[0]), "main", sky[1], "description", sky[2], "icon", sky[3])),
                "main", obj("temp", kelvin, "humidity", 60),
                "name", String.format("%.2f,%.2f", lat, lon), "cod", 200);
    }

    private static void serve(HttpExchange ex) throws IOException {
        Map<String, List<String>> q = Backend.Req.parseQuery(ex.getRequestURI().getRawQuery());
        int status = 200;
        Object body;
        // Only the key's presence is checked, while the real API also rejects unknown keys with
        // 401.
        if (first(q, "APPID") == null && first(q, "appid") == null) {
            status = 401;
            body = obj("cod", 401, "message", "Invalid API key.");
        } else {
            try {
                body = weatherAt(Double.parseDouble(first(q, "lat")), Double.parseDouble(first(q, "lon")));
            } catch (NullPointerException | NumberFormatException e) {
                status = 400;
                body = obj("cod", "400", "message", "Nothing to geocode");
            }
        }
        byte[] out = JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        ex.close();
    }

    private static String first(Map<String, List<String>> q, String key) {
        List<String> v = q.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }
}
