/*
 * Runs Updates against a fixture home. One test restores a bundled jar from its seed and keeps the
 * replaced jar as a backup. Another checks an installed jar against its recorded hash. A third
 * refuses a version manifest whose signature does not verify, whether it is fetched over HTTP or
 * read from the cache. The HTTP case uses a JDK HttpServer on a free loopback port that answers
 * every path, telling only .sig requests apart.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdatesTest {
    @TempDir Path home;

    @Test void installBundledBacksUpADifferentOldJar() throws Exception {
        TestHomes.bundled(home, "0.0.6");
        Path jar = home.resolve("versions/0.0.6/game.jar");
        byte[] seed = Files.readAllBytes(jar);
        // Overwriting the installed jar makes its hash differ from the seed's, which should lead
        // installBundled to keep a backup.
        Files.writeString(jar, "old build");
        String oldHash = Updates.sha256(jar);
        Updates updates = new Updates(home, List.of());
        // Expected: the seed bytes are copied back, and the old jar is kept under backups/<id>,
        // named by its SHA-256.
        GameVersion version = updates.installBundled("0.0.6");
        assertArrayEquals(seed, Files.readAllBytes(jar));
        assertEquals("old build", Files.readString(Layout.state(home).resolve("backups/0.0.6/game-" + oldHash + ".jar")));
        // After the restore, the jar matches bundled.properties again, so verification returns
        // without throwing.
        updates.verifyInstalled(version);
        // An id that climbs out of versions/ with .. is rejected.
        assertThrows(IOException.class, () -> updates.installBundled("../0.0.6"));
    }

    @Test void verifyInstalledRefusesAChangedOrUnknownJar() throws Exception {
        TestHomes.bundled(home, "0.0.6");
        Updates updates = new Updates(home, List.of());
        GameVersion version = GameVersion.load(home.resolve("versions/0.0.6"));
        updates.verifyInstalled(version);
        // Any change to the bytes breaks the recorded hash, and the next line expects this exact
        // message.
        Files.writeString(version.jar(), "changed");
        IOException changed = assertThrows(IOException.class, () -> updates.verifyInstalled(version));
        assertEquals("Файл игры повреждён. Установи эту версию заново в библиотеке.", changed.getMessage());
        GameVersion remote = GameVersion.remote(home, "0.0.7");
        // A remote version with no entry in bundled.properties is refused as well.
        assertThrows(IOException.class, () -> updates.verifyInstalled(remote));
    }

    @Test void unsignedManifestsAreRefused() throws Exception {
        byte[] manifest = "versions=0.0.7\n".getBytes(StandardCharsets.UTF_8);
        // The .sig body is base64 text of 64 bytes, and the test expects it to fail verification.
        String signature = Base64.getEncoder().encodeToString(new byte[64]);
        // Port 0 picks a free port, and a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Any path ending in .sig gets the signature; every other path gets the manifest.
            byte[] body = exchange.getRequestURI().getPath().endsWith(".sig") ? signature.getBytes(StandardCharsets.UTF_8) : manifest;
            // The length must be sent before the body is written.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Updates updates = new Updates(home, List.of("http://127.0.0.1:" + server.getAddress().getPort()));
            IOException refused = assertThrows(IOException.class, updates::refresh);
            assertEquals("Подпись списка версий не прошла проверку", refused.getMessage());
            assertNull(updates.current());
            // A refused manifest must neither become current nor be written to the cache.
            assertFalse(Files.exists(Layout.state(home).resolve("cache/manifest.properties")));
        } finally {
            server.stop(0);
        }
        Path cache = Layout.state(home).resolve("cache");
        Files.createDirectories(cache);
        // The same pair is placed straight in the cache to show that loadCached checks the
        // signature too.
        Files.write(cache.resolve("manifest.properties"), manifest);
        Files.writeString(cache.resolve("manifest.properties.sig"), signature);
        // With no update source given, only the cache can supply a manifest.
        Updates cached = new Updates(home, List.of());
        cached.loadCached();
        // loadCached does not throw here, but it leaves no current manifest.
        assertNull(cached.current());
    }
}
