// A plain stand-in for the thermal camera, which is a device: it serves GET /thermal-data on
// 127.0.0.1:80. Run as `java stubs/ThermalCamera.java [FRAME.json ...]`. With frame files it
// answers their contents in turn, one file per request; with none, a 32x24 frame that it
// computes: a warm background with a hot spot that moves one cell each request.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

public class ThermalCamera {
    public static void main(String[] args) throws Exception {
        AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/thermal-data", exchange -> {
            int n = requests.getAndIncrement();
            String body = args.length > 0 ? Files.readString(Path.of(args[n % args.length])) : frame(n);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Thermal camera stand-in on http://127.0.0.1:80/thermal-data");
    }

    /** Row-major 32x24 readings: about 25°C with a hot spot near 40°C that steps one cell
     * a request through the left half, where its label fits on screen. */
    private static String frame(int n) {
        int spotX = n % 16, spotY = 4 + (n / 16) % 16;
        StringBuilder json = new StringBuilder("[");
        for (int y = 0; y < 24; y++) {
            for (int x = 0; x < 32; x++) {
                double d = Math.hypot(x - spotX, y - spotY);
                double t = 25 + 0.1 * y + 15 * Math.exp(-d * d / 4.5);
                json.append(y + x == 0 ? "" : ",").append(String.format(java.util.Locale.ROOT, "%.2f", t));
            }
        }
        return json.append("]").toString();
    }
}
