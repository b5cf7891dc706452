// Stand-in for the app's backend servers (flights.example and backend.example), which can't be had here.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the flight and backend servers; every answer is computed from the data file. */
public class Backend {
    static final int PAGE = 12;
    static final String JSON = "application/json; charset=utf-8";
    static final byte[] PNG = greyPng(32, 0x99);

    private final JSONObject data;
    private HttpServer server;
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /** Last path segments (token~lang~key~clock) tracked via /push/atrack, dropped by auntrack. */
    public final Set<String> subscriptions = Collections.synchronizedSet(new LinkedHashSet<>());

    public Backend(Path dataFile) throws IOException {
        try {
            data = new JSONObject(Files.readString(dataFile));
        } catch (JSONException e) {
            throw new IOException(dataFile + ": " + e.getMessage(), e);
        }
    }

    /** Starts on 127.0.0.1 (port 0 = any free port) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private void handle(HttpExchange ex) throws IOException {
        String uri = ex.getRequestURI().toString();
        requests.add(uri);
        String[] p = ex.getRequestURI().getPath().split("/");
        int code = 200;
        Object answer = null;
        byte[] body = null;
        try {
            if (!"GET".equals(ex.getRequestMethod())) {
                code = 405;
            } else if (p.length == 5 && p[1].equals("fs") && p[2].equals("xx") && p[4].matches("[01]")) {
                // Paging here reaches only two pages: the n flag moves the window from flights 1
                // to 12 to flights 13 to 24, and nothing further can be asked for.
                answer = board(p[3].toUpperCase(), p[4].equals("1"), hasFlag(ex.getRequestURI().getRawQuery(), "n"));
            } else if (p.length == 7 && p[1].equals("fs") && p[2].equals("w")) {
                answer = details(p[3].toUpperCase(), p[4].toUpperCase(), p[6]);
            } else if (p.length == 5 && p[1].equals("push") && p[3].length() > 0
                    && (p[2].equals("atrack") || p[2].equals("auntrack"))) {
                // Subscriptions are kept only in this in-memory set, so they are lost when the
                // process stops.
                if (p[2].equals("atrack")) subscriptions.add(p[4]);
                else subscriptions.remove(p[4]);
                answer = new JSONObject();
            } else if (p.length >= 3 && p[1].equals("uploads")) {
                // Every path under /uploads gets the same 32-pixel grey PNG, whatever image the
                // path names.
                body = PNG;
            } else {
                code = 404;
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
        }
        if (body == null) {
            body = (answer != null ? answer.toString() : "{\"error\":" + code + "}").getBytes(StandardCharsets.UTF_8);
        }
        System.out.println("backend: " + ex.getRequestMethod() + " " + uri + " -> " + code);
        ex.getResponseHeaders().set("Content-Type", body == PNG ? "image/png" : JSON);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** /fs/xx/{airport}/{0|1}: 12 flights per page in scheduled order, plus the airport's info. */
    JSONObject board(String airport, boolean arrivals, boolean next) throws JSONException {
        String side = arrivals ? "Arrival" : "Departure";
        List<JSONObject> list = new ArrayList<>();
        JSONArray all = data.optJSONArray("flights");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject f = all.getJSONObject(i);
            if (airport.equalsIgnoreCase(f.optString(side + "_Airport"))) list.add(f);
        }
        list.sort(Comparator.comparing(f -> scheduled(f, side)));
        int from = next ? PAGE : 0;
        JSONArray x = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + PAGE); i++) x.put(list.get(i));
        // put with a null value leaves "a" out
        return new JSONObject().put("x", x).put("a", section("airports").optJSONObject(airport));
    }

    /** /fs/w/{from}/{to}/{flight}/{id}: aircraft of that flight id (if any) and both weathers. */
    JSONObject details(String from, String to, String flightId) throws JSONException {
        JSONObject out = new JSONObject();
        JSONObject aircraft = section("aircraft").optJSONObject(flightId);
        for (String k : new String[] {"i", "a", "s"}) {
            if (aircraft != null && aircraft.has(k)) out.put(k, aircraft.get(k));
        }
        return out.put("w", new JSONArray().put(weather(from)).put(weather(to)));
    }

    JSONObject weather(String airport) throws JSONException {
        JSONObject w = section("weather").optJSONObject(airport);
        return w != null ? w : new JSONObject().put("t", -999).put("hum", "%");
    }

    private JSONObject section(String name) {
        JSONObject o = data.optJSONObject(name);
        return o != null ? o : new JSONObject();
    }

    /** Sort key "yyyy-MM-dd HH:mm" from {side}.ScheduledTime.@attributes; Time24 may be "9:05". */
    static String scheduled(JSONObject f, String side) {
        JSONObject a = f.optJSONObject(side);
        for (String k : new String[] {"ScheduledTime", "@attributes"}) a = a == null ? null : a.optJSONObject(k);
        if (a == null) return "";
        String time = a.optString("Time24");
        return a.optString("Date") + " " + (time.indexOf(':') == 1 ? "0" + time : time);
    }

    static boolean hasFlag(String query, String name) {
        if (query == null) return false;
        for (String part : query.split("&")) if (part.equals(name) || part.startsWith(name + "=")) return true;
        return false;
    }

    /** A square one-colour 8-bit greyscale PNG, built by hand (no AWT). */
    static byte[] greyPng(int size, int grey) {
        byte[] raw = new byte[size * (size + 1)];
        Arrays.fill(raw, (byte) grey);
        for (int y = 0; y < size; y++) raw[y * (size + 1)] = 0; // row filter: none
        Deflater zlib = new Deflater();
        zlib.setInput(raw);
        zlib.finish();
        byte[] zipped = new byte[raw.length + 64];
        int n = zlib.deflate(zipped);
        zlib.end();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put((byte) 8).put((byte) 0).array());
        chunk(png, "IDAT", Arrays.copyOf(zipped, n));
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) {
        ByteBuffer b = ByteBuffer.allocate(content.length + 12).putInt(content.length);
        b.put(type.getBytes(StandardCharsets.US_ASCII)).put(content);
        CRC32 crc = new CRC32(); // over chunk type and content
        crc.update(b.array(), 4, content.length + 4);
        png.writeBytes(b.putInt((int) crc.getValue()).array());
    }

    /** Args: [dataFile] [port]; defaults stubs/standin/flights.json and 8080. */
    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(Paths.get(args.length > 0 ? args[0] : "stubs/standin/flights.json"));
        System.out.println("backend: serving " + backend.start(args.length > 1 ? Integer.parseInt(args[1]) : 8080));
        Thread.currentThread().join();
    }
}
