package youtube;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for YouTube, a server that can't be reached here, for the tests. It runs on a free port
 * of this machine and answers from the catalogue it is given (title -> audio bytes), an entry's id
 * being its place in the catalogue:
 * - /results?search_query=Q: a page naming the id of the entry whose title Q holds;
 * - /get_video_info?video_id=ID: URL-encoded text holding "adaptiveFormats":[...], a video-only
 *   entry and then an audio one whose url is this server's /audio path for ID;
 * - /audio?id=ID: the entry's bytes, from byte N on for "Range: bytes=N-" (at most rangeLimit bytes
 *   when that is set, as servers may answer a range in parts); 404 for an id not in the catalogue.
 * With stall set, the next whole-file answer sends half the bytes and then hangs; with cut set, it
 * sends half the bytes and then closes the connection.
 */
public class YoutubeStandIn implements HttpHandler {

    public final List<String> ranges = new CopyOnWriteArrayList<>();
    public volatile boolean stall;
    public volatile boolean cut;
    public volatile int rangeLimit;
    private final List<String> titles;
    private final List<byte[]> songs;
    private final HttpServer server;

    public YoutubeStandIn(Map<String, byte[]> catalogue) throws IOException {
        titles = new ArrayList<>(catalogue.keySet());
        songs = new ArrayList<>(catalogue.values());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String host() {
        return server.getAddress().getHostString();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String audioUrl(int id) {
        return "http://" + host() + ":" + port() + "/audio?id=" + id;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<>();
        for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
            String[] parts = pair.split("=", 2);
            query.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        int status = 200;
        byte[] body;
        if (path.equals("/results")) {
            int id = -1;
            for (int i = 0; i < titles.size(); i++) {
                if (query.get("search_query").contains(titles.get(i))) {
                    id = i;
                }
            }
            body = ("<div class=\"yt-lockup\" data-context-item-id=\"" + id + "\"></div>").getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/get_video_info")) {
            String id = query.get("video_id");
            String formats = "{\"streamingData\":{\"adaptiveFormats\":["
                    + "{\"itag\":137,\"mimeType\":\"video/mp4\",\"url\":\"" + audioUrl(99) + "\\u0026mime=video\"},"
                    + "{\"itag\":140,\"mimeType\":\"audio/mp4\",\"audioQuality\":\"AUDIO_QUALITY_MEDIUM\",\"url\":\"" + audioUrl(Integer.parseInt(id)) + "\\u0026mime=audio\"}]}}";
            body = ("status=ok&player_response=" + URLEncoder.encode(formats, "UTF-8")).getBytes(StandardCharsets.UTF_8);
        } else if (Integer.parseInt(query.get("id")) >= songs.size()) {
            status = 404;
            body = "Not Found".getBytes(StandardCharsets.UTF_8);
        } else {
            byte[] song = songs.get(Integer.parseInt(query.get("id")));
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            int to = song.length;
            if (range != null) {
                ranges.add(range);
                from = Integer.parseInt(range.replaceAll("\\D", ""));
                to = rangeLimit > 0 ? Math.min(to, from + rangeLimit) : to;
                status = 206;
            }
            body = Arrays.copyOfRange(song, from, to);
        }
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        try {
            if ((stall || cut) && status == 200 && path.equals("/audio")) {
                out.write(body, 0, body.length / 2);
                out.flush();
                if (stall) {
                    Thread.sleep(2000);
                }
                stall = cut = false;
            } else {
                out.write(body);
            }
        } catch (InterruptedException ignored) {
        } finally {
            exchange.close();
        }
    }
}
