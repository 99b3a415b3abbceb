// Stand-in for the internet hosts the app's tracks name: a SHOUTcast v1 radio server (the
// listen.pls playlist, the endless live stream on "/;" and its statistics page /7.html) and a
// plain web host that serves the remote track files from a folder. Nothing here is real radio.
//
// Run: java stubs/AudioHost.java [port] [folder]    (defaults: 8000 and stubs)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class AudioHost {
    static final String TITLE = "Mayday Radio Live";
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;

    static int current;
    static int peak;
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path folder = Path.of(args.length > 1 ? args[1] : "stubs").toAbsolutePath().normalize();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                handle(exchange, port, folder);
            } catch (IOException e) {
                // the client went away
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("AudioHost on http://127.0.0.1:" + port + "/ serving " + folder);
    }

    static void handle(HttpExchange exchange, int port, Path folder) throws IOException {
        String path = exchange.getRequestURI().getPath();
        switch (path) {
            case "/listen.pls" -> send(exchange, 200, "audio/x-scpls", "[playlist]\n"
                    + "File1=http://127.0.0.1:" + port + "/;\n"
                    + "Title1=" + TITLE + "\n"
                    + "Length1=-1\n"
                    + "NumberOfEntries=1\n"
                    + "Version=2\n");
            case "/;" -> stream(exchange);
            case "/7.html" -> send(exchange, 200, "text/html", "<html><body>" + stats() + "</body></html>");
            default -> {
                Path file = folder.resolve(path.substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    send(exchange, 404, "text/plain", "Not found\n");
                } else {
                    exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file, out);
                    }
                }
            }
        }
    }

    static synchronized String stats() {
        // The stream status is always 1 here, whereas a SHOUTcast server reports 0 while no source
        // is connected. The last field is the fixed station name, not the current song title.
        return current + ",1," + peak + "," + MAX_LISTENERS + "," + unique.size() + "," + BITRATE + "," + TITLE;
    }

    static synchronized void listeners(int change) {
        current += change;
        peak = Math.max(peak, current);
    }

    static void stream(HttpExchange exchange) throws IOException {
        unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        listeners(1);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", TITLE);
            exchange.getResponseHeaders().set("icy-br", String.valueOf(BITRATE));
            // An HTTP status line is sent here, where a SHOUTcast v1 server answers a listener
            // with "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            // The stream is zero-filled blocks of 128 × 1000 / 8 / 10 = 1600 bytes every 100 ms,
            // which is the byte rate of 128 kbps, not MPEG audio frames.
            byte[] silence = new byte[BITRATE * 1000 / 8 / 10];
            while (true) {
                out.write(silence);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            listeners(-1);
        }
    }

    static String contentType(String name) {
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
