// Stands in for the vendor's server: issues tokens, stores records and pictures for real, and refuses
// every licence request (bind, activate, unbind). Run: java stubs/api/ApiStub.java PORT DIR
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiStub {
    private static final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private static final SecureRandom random = new SecureRandom();
    private static Path dir;

    public static void main(String[] args) throws IOException {
        dir = Paths.get(args[1]);
        Files.createDirectories(dir);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/ososapi/index.php/api/sb_app/", ApiStub::handle);
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0] + ", storing in " + dir);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String answer;
        switch (path.substring(path.lastIndexOf('/') + 1)) {
            case "token":
                String serial = parse(body).get("serial");
                if (serial == null || serial.isEmpty()) {
                    answer = "{\"ok\":false}";
                } else {
                    String token = String.format("%032x", new java.math.BigInteger(128, random));
                    tokens.add(token);
                    answer = "{\"ok\":true,\"token\":\"" + token + "\"}";
                }
                break;
            case "bd":
            case "jh":
            case "jb":
                answer = "{\"ok\":false,\"msg\":\"licence refused by the stand-in\"}";
                break;
            case "record":
                if (tokens.contains(parse(exchange.getRequestURI().getRawQuery()).get("token"))) {
                    Files.writeString(dir.resolve("records.txt"), parse(body) + "\n", StandardOpenOption.CREATE,
                            StandardOpenOption.APPEND);
                    answer = "{\"ok\":true}";
                } else {
                    answer = "{\"ok\":false}";
                }
                break;
            case "upload":
                answer = upload(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                break;
            default:
                answer = "{\"ok\":false,\"msg\":\"unknown path\"}";
        }
        System.out.println(path + " -> " + answer.replaceAll("\"token\":\"[^\"]*\"", "\"token\":\"***\""));
        byte[] reply = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /**
     * Form fields (a=1&b=2) by name.
     */
    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    /**
     * Stores the multipart body's file part under DIR/sku/, by its file name.
     */
    private static String upload(String contentType, String body) throws IOException {
        String boundary = contentType.substring(contentType.indexOf("boundary=") + 9);
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        for (String part : body.split(Pattern.quote("--" + boundary))) {
            int split = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile(" name=\"([^\"]*)\"(; filename=\"([^\"]*)\")?").matcher(part);
            if (split < 0 || !name.find()) {
                continue;
            }
            String content = part.substring(split + 4, part.length() - 2);
            if (name.group(3) != null) {
                fileName = name.group(3);
            }
            fields.put(name.group(3) != null ? "file" : name.group(1), content);
        }
        String sku = fields.get("sku");
        if (fileName == null || sku == null || sku.isEmpty()) {
            return "{\"ok\":false}";
        }
        Path skuDir = dir.resolve(Paths.get(sku).getFileName());
        Files.createDirectories(skuDir);
        Files.write(skuDir.resolve(Paths.get(fileName).getFileName()),
                fields.get("file").getBytes(StandardCharsets.ISO_8859_1));
        return "{\"ok\":true}";
    }
}
