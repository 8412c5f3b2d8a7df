package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * STAND-IN for the vendor's collector, which can't be had here. It takes the SDK's uploads (an
 * HTTP POST of one report's JSON), keeps each report as one line of the given file, prints one
 * line per report (its event and identifier) and answers 200 with the identifier it took. A GET
 * answers the reports received so far, one per line.
 * Run: java stubs/collector/collector/Collector.java PORT FILE (it listens on 127.0.0.1 only).
 */
public final class Collector {
    private static final Pattern EVENT = Pattern.compile("\"event\":\"([^\"]*)\"");
    private static final Pattern IDENTIFIER = Pattern.compile("\"identifier\":\"([^\"]*)\"");
    private final HttpServer server;
    private final Path file;
    private final List<String> reports = new ArrayList<>();

    private Collector(int port, Path file) throws IOException {
        this.file = file;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/", this::handle);
    }

    /**
     * Starts a collector on the port (0: a free one) that keeps reports in the file.
     */
    public static Collector start(int port, Path file) throws IOException {
        Collector collector = new Collector(port, file);
        collector.server.start();
        return collector;
    }

    public static void main(String[] args) throws IOException {
        Collector collector = start(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("collector listening on " + collector.url());
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reports";
    }

    /**
     * The reports received so far, as received.
     */
    public synchronized List<String> reports() {
        return new ArrayList<>(reports);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            answer(exchange, 200, String.join("\n", reports()));
            return;
        }
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{\"error\":\"POST a report\"}");
            return;
        }
        String report = read(exchange.getRequestBody()).trim();
        Matcher event = EVENT.matcher(report);
        Matcher identifier = IDENTIFIER.matcher(report);
        if (report.contains("\n") || !event.find() || !identifier.find()) {
            answer(exchange, 400, "{\"error\":\"not a report\"}");
            return;
        }
        synchronized (this) {
            try (Writer out = Files.newBufferedWriter(file, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                out.write(report + "\n");
            }
            reports.add(report);
        }
        System.out.println(event.group(1) + " " + identifier.group(1));
        answer(exchange, 200, "{\"received\":\"" + identifier.group(1) + "\"}");
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        in.transferTo(body);
        return body.toString(StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
