/*
 * Drives the launcher's local web interface over real HTTP. Each test starts a Launcher and a
 * WebUI on a fresh home, and the server is closed afterwards. Reads go out as GET requests without
 * extra headers. Requests that change something are POSTs carrying the X-Cytato-UI marker and the
 * page's own Origin, which own supplies. The tests cover the JSON state and setting routes,
 * refusal of POSTs missing either header, skin normalisation, music import from audio made by
 * ffmpeg, and tolerant parsing of the playlist file.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebUITest {
    @TempDir Path home;
    Launcher launcher;
    WebUI web;
    final HttpClient http = HttpClient.newHttpClient();

    @BeforeEach void start() throws Exception {
        Files.createDirectories(Layout.state(home));
        // The saved server points at loopback port 1 and is written before Launcher reads its
        // preferences.
        Files.writeString(Layout.state(home).resolve("launcher.properties"), "serverAddress=127.0.0.1:1\n");
        launcher = new Launcher(home);
        web = new WebUI(launcher);
    }

    @AfterEach void stop() { web.close(); }

    HttpResponse<String> send(String route, String body, String... headers) throws Exception {
        return send(route, HttpRequest.BodyPublishers.ofString(body), headers);
    }

    HttpResponse<String> send(String route, HttpRequest.BodyPublisher body, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(web.url() + route));
        if (headers.length > 0) request.headers(headers);
        // A null body means GET; any other body, even an empty one, makes a POST.
        return http.send(body == null ? request.GET().build() : request.POST(body).build(), HttpResponse.BodyHandlers.ofString());
    }

    String[] own(String... more) {
        // url() may end with a slash, but an Origin value never does, so it is stripped to match.
        String[] headers = {"X-Cytato-UI", "1", "Origin", web.url().replaceAll("/$", "")};
        // Extra header name/value pairs are added after the two required ones.
        return java.util.stream.Stream.concat(java.util.Arrays.stream(headers), java.util.Arrays.stream(more)).toArray(String[]::new);
    }

    static byte[] png(int width, int height) throws Exception {
        var out = new ByteArrayOutputStream();
        // A fully transparent image of the given size; only its dimensions matter to the skin
        // tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "PNG", out);
        return out.toByteArray();
    }

    @Test void stateAndSettingAction() throws Exception {
        HttpResponse<String> state = send("api/state", (HttpRequest.BodyPublisher) null);
        assertEquals(200, state.statusCode());
        // With only the server address saved, memory shows its default of 1024 and no versions are
        // installed.
        assertTrue(state.body().contains("\"memoryMb\":1024") && state.body().contains("\"versions\":[]"), state.body());
        // The response echoes the new state; the next assertion proves the value reached disk.
        HttpResponse<String> saved = send("api/setting", "key=memoryMb&value=2048", own("Content-Type", "application/x-www-form-urlencoded"));
        assertTrue(saved.body().contains("\"memoryMb\":2048"), saved.body());
        assertEquals(2048, new Preferences(home).memory());
        // lastVersion cannot be set through this route, which gives 400, and an unknown route
        // gives 404.
        assertEquals(400, send("api/setting", "key=lastVersion&value=9.9", own()).statusCode());
        assertEquals(404, send("api/nothing", "", own()).statusCode());
    }

    @Test void postsFromOtherPagesAreRefused() throws Exception {
        for (String route : List.of("api/close", "api/local/skin")) {
            // Each request leaves out one condition: first the marker header, then the right
            // origin. Both must be present, or the POST gets 403.
            assertEquals(403, send(route, "x", "Origin", web.url().replaceAll("/$", "")).statusCode());
            assertEquals(403, send(route, "x", "X-Cytato-UI", "1", "Origin", "http://evil.example").statusCode());
        }
        // A GET of the state needs neither header.
        assertEquals(200, send("api/state", (HttpRequest.BodyPublisher) null).statusCode());
    }

    @Test void skinImportIsNormalisedOrRefused() throws Exception {
        Path skin = home.resolve("skins/current.png");
        // A 128 by 128 square is expected to be scaled to 64 pixels high.
        assertEquals(200, send("api/local/skin", HttpRequest.BodyPublishers.ofByteArray(png(128, 128)), own()).statusCode());
        assertEquals(64, ImageIO.read(skin.toFile()).getHeight());
        // A 2:1 image of 128 by 64 becomes 64 by 32, the other accepted shape.
        assertEquals(200, send("api/local/skin", HttpRequest.BodyPublishers.ofByteArray(png(128, 64)), own()).statusCode());
        BufferedImage wide = ImageIO.read(skin.toFile());
        assertEquals(List.of(64, 32), List.of(wide.getWidth(), wide.getHeight()));
        // 96 by 32 is neither square nor 2:1, so it gets 422 with a message asking for a square
        // image; an empty body gets 422 too.
        HttpResponse<String> refused = send("api/local/skin", HttpRequest.BodyPublishers.ofByteArray(png(96, 32)), own());
        assertEquals(422, refused.statusCode());
        assertTrue(refused.body().contains("квадратный"), refused.body());
        assertEquals(422, send("api/local/skin", "", own()).statusCode());
    }

    @Test void musicImportAddsAPlaylistLine() throws Exception {
        Path audio = home.resolve("tone.wav");
        // ffmpeg must be on the PATH; its lavfi sine source writes a two-second 440 Hz tone as
        // WAV.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-y", "-f", "lavfi", "-i",
                "sine=frequency=440:duration=2", audio.toString()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        HttpResponse<String> imported = send("api/local/music", HttpRequest.BodyPublishers.ofFile(audio),
                own("X-File-Name", URLEncoder.encode("Песня 1.wav", StandardCharsets.UTF_8).replace("+", "%20")));
        assertEquals(200, imported.statusCode(), imported.body());
        List<PostLocalApi.Track> tracks = PostLocalApi.tracks(home.resolve("music/playlist.tsv"));
        assertEquals(1, tracks.size());
        assertEquals("Песня 1.wav", tracks.get(0).name());
        // The measured length must be within 0.1 s of the two generated seconds.
        assertEquals(2.0, tracks.get(0).seconds(), 0.1);
        String listed = send("api/local/music", (HttpRequest.BodyPublisher) null).body();
        // The listing is JSON with the track id first and the decoded name after it.
        assertTrue(listed.startsWith("{\"tracks\":[{\"id\":\"" + tracks.get(0).id() + "\",\"name\":\"Песня 1.wav\""), listed);
    }

    @Test void playlistLeavesOutBrokenLines() throws Exception {
        Path index = home.resolve("music/playlist.tsv");
        Files.createDirectories(index.resolveSibling("tracks"));
        String good = UUID.randomUUID().toString(), absent = UUID.randomUUID().toString();
        // Audio files exist for good and other but not for absent, so the absent line fails only
        // because its file is missing.
        for (String id : List.of(good, "0" + good.substring(1))) Files.write(index.resolveSibling("tracks").resolve(id + ".mp3"), new byte[1]);
        // Names are stored as unpadded URL-safe base64 of the UTF-8 bytes.
        String name = Base64.getUrlEncoder().withoutPadding().encodeToString("Тема".getBytes(StandardCharsets.UTF_8));
        String other = "0" + good.substring(1);
        // Each line holds an id, a name and seconds separated by tabs. Every line after the first
        // breaks one rule: a repeated id, missing seconds, an undecodable name, NaN, zero, more
        // than MAX_SECONDS, a path in place of a UUID, a UUID with no file, and an empty last
        // line.
        Files.writeString(index, String.join("\n",
                good + "\t" + name + "\t61.5",
                good + "\t" + name + "\t10",
                other + "\t" + name,
                other + "\t!!\t10",
                other + "\t" + name + "\tNaN",
                other + "\t" + name + "\t0",
                other + "\t" + name + "\t" + (MediaImports.MAX_SECONDS + 1),
                "../x\t" + name + "\t10",
                absent + "\t" + name + "\t10", ""));
        // Only the first line survives, so a repeated id keeps its earliest entry.
        assertEquals(List.of(new PostLocalApi.Track(good, "Тема", 61.5)), PostLocalApi.tracks(index));
        // A missing index file gives an empty list, not an error.
        assertEquals(List.of(), PostLocalApi.tracks(home.resolve("none.tsv")));
    }
}
