/*
 * Stand-in for the site the page comes from: its web server and its upload script.
 * It serves a folder's files (GET, with Content-Length) and takes UploadFile's multipart
 * POSTs at the script's path: ACTION CREATE writes USERDIR/<USERFILE's file name> anew,
 * APPEND adds the block to it, and a request with no ACTION (the old one-request upload)
 * writes the whole file. The answer's first line is "ACCEPTED;<bytes stored>" ("ACCEPTED"
 * for the old upload), or "REFUSED" when the block can't be stored.
 * It listens on this machine only.  Usage: java SiteServer <port> <folder> <script path>
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SiteServer {
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");
    final HttpServer server;
    final Path folder;

    public SiteServer(int port, String folder, String script) throws IOException {
        this.folder = Paths.get(folder).toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::get);
        server.createContext(script, this::upload);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SiteServer site = new SiteServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Site: http://localhost:" + site.port() + "/ serves " + site.folder + ", upload script " + args[2]);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private Path file(String path) throws IOException {
        Path file = folder.resolve(path).normalize();
        if (!file.startsWith(folder)) throw new IOException(path + " is outside the site");
        return file;
    }

    private void get(HttpExchange exchange) throws IOException {
        Path file = file(exchange.getRequestURI().getPath().substring(1));
        if (!Files.isRegularFile(file)) {
            answer(exchange, 404, "Not found");
            return;
        }
        exchange.sendResponseHeaders(200, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        String fileName = null;
        String data = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int end = part.indexOf("\r\n\r\n");
            Matcher name = NAME.matcher(part);
            if (end < 0 || !name.find()) continue;
            String value = part.substring(end + 4, part.length() - 2);
            if (name.group(2) != null) {
                fileName = name.group(2);
                data = value;
            } else {
                fields.put(name.group(1), value);
            }
        }
        String action = fields.get("ACTION");
        String reply;
        try {
            Path file = file(fields.get("USERDIR") + "/" + fileName);
            byte[] bytes = data.getBytes(StandardCharsets.ISO_8859_1);
            Files.createDirectories(file.getParent());
            if ("APPEND".equals(action)) Files.write(file, bytes, StandardOpenOption.APPEND);
            else if (action == null || action.equals("CREATE")) Files.write(file, bytes);
            else throw new IOException("unknown ACTION " + action);
            reply = action == null ? "ACCEPTED" : "ACCEPTED;" + Files.size(file);
        } catch (Exception e) {
            reply = "REFUSED " + e;
        }
        System.out.println("Site: upload " + fields + " " + fileName + " (" + (data == null ? 0 : data.length()) + " bytes): " + reply);
        answer(exchange, 200, reply + "\n");
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
