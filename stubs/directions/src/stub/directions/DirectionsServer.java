// Stand-in for the map service's directions service, which USNTMapsHelper.getPath asks for a route
// as KML (GET /maps?saddr=LAT,LNG&daddr=LAT,LNG&...&output=kml on the service's host). That service
// can't be had here. The JVM reaches this one as its HTTP proxy (system properties http.proxyHost
// and http.proxyPort pointing at it on localhost), so the helper's URL stays as it is. It answers
// with a straight route between the two points, with points between them, and the great-circle
// distance as the description. Run alone: java stub.directions.DirectionsServer [port].
package stub.directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class DirectionsServer {

    /** Segments of a route: its points are the two ends and the ones between. */
    private static final int SEGMENTS = 10;
    private static final double EARTH_RADIUS_KM = 6371.0;

    private final HttpServer server;

    private DirectionsServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on localhost at the port (0: any free port; see getPort). */
    public static DirectionsServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/maps", DirectionsServer::route);
        server.start();
        return new DirectionsServer(server);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static void route(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        double[] from = point(query.get("saddr"));
        double[] to = point(query.get("daddr"));
        if (!"GET".equals(exchange.getRequestMethod()) || !"kml".equals(query.get("output")) || from == null || to == null) {
            send(exchange, 400, "saddr=LAT,LNG, daddr=LAT,LNG and output=kml expected");
            return;
        }
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i <= SEGMENTS; i++) {
            double f = (double) i / SEGMENTS;
            // KML gives each point as longitude,latitude,altitude, the points parted by spaces
            coordinates.append(String.format(Locale.ROOT, "%.6f,%.6f,0.000000 ",
                    from[1] + (to[1] - from[1]) * f, from[0] + (to[0] - from[0]) * f));
        }
        // elements without whitespace between them, as the route's client walks the nodes
        send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Route</name><Placemark>"
                + "<name>Route</name>"
                + String.format(Locale.ROOT, "<description>Distance: %.1f km</description>", distanceKm(from, to))
                + "<GeometryCollection><LineString><coordinates>" + coordinates
                + "</coordinates></LineString></GeometryCollection></Placemark></Document></kml>");
    }

    /** "LAT,LNG" in degrees, or null. */
    private static double[] point(String value) {
        String[] parts = value == null ? new String[0] : value.split(",");
        try {
            return parts.length == 2 ? new double[] { Double.parseDouble(parts[0]), Double.parseDouble(parts[1]) } : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The great-circle (haversine) distance. */
    private static double distanceKm(double[] from, double[] to) {
        double dLat = Math.toRadians(to[0] - from[0]);
        double dLng = Math.toRadians(to[1] - from[1]);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(from[0])) * Math.cos(Math.toRadians(to[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_KM * Math.asin(Math.sqrt(a));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/xml" : "text/plain") + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        DirectionsServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8766);
        System.out.println("Directions stand-in on localhost:" + server.getPort()
                + "; point the JVM's http.proxyHost/http.proxyPort at it");
    }
}
