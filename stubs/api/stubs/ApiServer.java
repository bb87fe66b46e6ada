/*
 * Replacement for the radio API server, which can't be had here: an HTTP server on a loopback
 * port that answers the app's actions from stubs/data/api.json and serves the stream and episode
 * files that the data names, as WAV files of silence.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ApiServer {
    private static final int SAMPLE_RATE = 8000;
    private static final int SECONDS = 60;

    private final HttpServer server;
    private final String base;
    private final JsonObject data;
    private final String text;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        text = new String(Files.readAllBytes(new File("stubs/data/api.json").toPath()), StandardCharsets.UTF_8)
                .replace("{base}", base);
        data = JsonParser.parseString(text).getAsJsonObject();
        server.createContext("/api", this::answerApi);
        server.createContext("/media/", this::answerMedia);
        server.start();
    }

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    /** The app's API setting: the action and its values are appended to it. */
    public String apiUrl() {
        return base + "/api?country=";
    }

    public String mediaUrl(String name) {
        return base + "/media/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) {
                values.put(pair.substring(0, split), URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
            }
        }
        return values;
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        Map<String, String> values = query(exchange);
        String action = String.valueOf(values.get("action"));
        JsonObject body = new JsonObject();

        if (action.equals("stations")) {
            body.add("_data", data.get("stations"));
        } else if (action.equals("cities")) {
            body.add("_data", data.get("cities"));
        } else if (action.equals("podcasts") && data.getAsJsonObject("podcasts").has(String.valueOf(values.get("id")))) {
            body.addProperty("_code", 0);
            body.addProperty("_message", "");
            body.add("_data", data.getAsJsonObject("podcasts").get(values.get("id")));
        } else {
            send(exchange, 404, "text/plain", ("unknown: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void answerMedia(HttpExchange exchange) throws IOException {
        String url = base + exchange.getRequestURI().getPath();
        if (text.contains("\"" + url + "\"")) {
            send(exchange, 200, "audio/wav", silence());
        } else {
            send(exchange, 404, "text/plain", ("no media: " + url).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A mono 8-bit PCM WAV file of SECONDS seconds of silence. */
    private static byte[] silence() {
        int samples = SAMPLE_RATE * SECONDS;
        ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples);
        wav.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16);
        wav.putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE);
        wav.putShort((short) 1).putShort((short) 8);
        wav.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        byte[] bytes = wav.array();
        Arrays.fill(bytes, 44, bytes.length, (byte) 0x80);
        return bytes;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }
}
