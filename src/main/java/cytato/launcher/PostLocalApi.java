/*
 * Serves the web page's music playlist and holds small helpers shared with the other local routes.
 * tracks parses and filters the tab-separated playlist, handle turns the result into JSON with
 * quote, and decodePng turns uploaded bytes into an image. handle answers only GET api/local/music
 * and returns false for every other request, so the caller can try its own routes.
 */
package cytato.launcher;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

/** Общий локальный API веб-интерфейса: плейлист, проверка PNG и JSON-строки. */
final class PostLocalApi {
    /**
     * One playlist entry: the UUID id that also names the mp3, the decoded display name and the
     * length in seconds.
     */
    record Track(String id, String name, double seconds) {}

    private PostLocalApi() {}

    /**
     * Reads the playlist that MediaImports.importMusic writes: id, Base64url name and seconds,
     * tab-separated, one track a line. Broken lines, repeated ids, bad lengths and tracks whose
     * mp3 is missing are left out. The list is mutable so the caller can append to it.
     */
    static List<Track> tracks(Path index) throws IOException {
        List<Track> result = new ArrayList<>();
        // A missing playlist is an empty list, not an error, so a fresh data directory shows no
        // tracks.
        if (!Files.isRegularFile(index)) return result;
        Set<String> ids = new HashSet<>();
        for (String line : Files.readAllLines(index, StandardCharsets.UTF_8)) {
            // The limit of -1 keeps trailing empty fields, so "id\tname\t" still has three parts
            // and is then dropped when the empty seconds field fails to parse.
            String[] parts = line.split("\t", -1);
            // The id names the mp3 file, so only the UUID form that importMusic writes is taken.
            if (parts.length != 3 || !parts[0].matches("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}")) continue;
            String name;
            double seconds;
            try {
                name = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                seconds = Double.parseDouble(parts[2]);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            // Rejects NaN and infinities, zero and negative lengths, and anything longer than
            // MediaImports.MAX_SECONDS.
            if (!Double.isFinite(seconds) || seconds <= 0 || seconds > MediaImports.MAX_SECONDS) continue;
            if (!Files.isRegularFile(index.resolveSibling("tracks").resolve(parts[0] + ".mp3"))) continue;
            // The id is recorded only after every check passes, so a broken line does not block a
            // later valid line with the same id, while a second valid line with that id is
            // dropped.
            if (ids.add(parts[0])) result.add(new Track(parts[0], name, seconds));
        }
        return result;
    }

    /**
     * ImageIO.read accepts any format it has a reader for and returns null when none matches, and
     * read errors also give null, so callers check only for null.
     */
    static BufferedImage decodePng(byte[] data) {
        try {
            return ImageIO.read(new ByteArrayInputStream(data));
        } catch (IOException exception) {
            return null;
        }
    }

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char ch : text.toCharArray()) {
            if (ch == '"' || ch == '\\') json.append('\\').append(ch);
            else if (ch == '\n') json.append("\\n");
            else if (ch == '\r') json.append("\\r");
            else if (ch == '\t') json.append("\\t");
            else if (ch < 0x20) json.append(String.format("\\u%04x", (int) ch));
            else json.append(ch);
        }
        return json.append('"').toString();
    }

    /** Routes that MediaImports.handle declines; false leaves the route to the caller. */
    static boolean handle(HttpExchange exchange, String route, Path dataDir) throws IOException {
        // Only GET on exactly this route; any other method or route returns false without touching
        // the exchange.
        if (!exchange.getRequestMethod().equals("GET") || !route.equals("api/local/music")) return false;
        StringBuilder json = new StringBuilder("{\"tracks\":[");
        for (Track track : tracks(dataDir.resolve("music/playlist.tsv"))) {
            // A comma goes before every entry except the first, which is found by the builder
            // still ending in the opening bracket.
            if (json.charAt(json.length() - 1) != '[') json.append(',');
            // The seconds value is written with Java's double formatting, such as 180.0, which is
            // a valid JSON number.
            json.append("{\"id\":").append(quote(track.id())).append(",\"name\":")
                    .append(quote(track.name())).append(",\"seconds\":").append(track.seconds()).append('}');
        }
        MediaImports.send(exchange, 200, json.append("]}").toString());
        return true;
    }
}
