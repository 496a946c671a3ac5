/*
 * Builds fixture launcher homes for the other tests. A startable jar holding only TestGame is
 * copied into an installed version directory and into a seed directory for each id. The SHA-256 of
 * each installed copy is recorded in launcher/bundled.properties. A saved server address pointing
 * at port 1 on loopback is also written, so the launcher's server setting never names a real host.
 */
package cytato.launcher;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

/** Lays out a launcher home with a small game jar made from TestGame. */
final class TestHomes {
    /**
     * Reads TestGame.class from the test classpath beside this class; if it is absent, game is
     * null and transferTo throws NullPointerException.
     */
    static byte[] gameJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "cytato.launcher.TestGame");
        var bytes = new java.io.ByteArrayOutputStream();
        // Closing the JarOutputStream writes the zip's central directory, so toByteArray must run
        // after the try block.
        try (JarOutputStream jar = new JarOutputStream(bytes, manifest);
             InputStream game = TestHomes.class.getResourceAsStream("TestGame.class")) {
            jar.putNextEntry(new JarEntry("cytato/launcher/TestGame.class"));
            game.transferTo(jar);
        }
        return bytes.toByteArray();
    }

    /** versions/<id> and seed/versions/<id> with channel=local, and their hashes in bundled.properties. */
    static void bundled(Path home, String... ids) throws Exception {
        byte[] jar = gameJar();
        StringBuilder hashes = new StringBuilder();
        for (String id : ids) {
            // Both copies get identical bytes and identical channel=local properties, so the hash
            // below fits either one.
            for (Path dir : new Path[]{home.resolve("versions").resolve(id), home.resolve("seed/versions").resolve(id)}) {
                Files.createDirectories(dir);
                Files.write(dir.resolve("game.jar"), jar);
                Files.writeString(dir.resolve("version.properties"), "name=Cytato\ndescription=Test\nchannel=local\n");
            }
            // Each hash is stored under the key <id>.sha256, taken from the installed copy after
            // it is written.
            hashes.append(id).append(".sha256=").append(Updates.sha256(home.resolve("versions").resolve(id).resolve("game.jar"))).append('\n');
        }
        Files.createDirectories(home.resolve("launcher"));
        Files.writeString(home.resolve("launcher/bundled.properties"), hashes);
        Files.createDirectories(Layout.state(home));
        Files.writeString(Layout.state(home).resolve("launcher.properties"), "serverAddress=127.0.0.1:1\n");
    }
}

/** The test's game: prints what it was started with, then ends after a second. */
final class TestGame {
    /**
     * It prints the slowcraft.online and slowcraft.server properties so a test can read the launch
     * settings from its output, and the sleep keeps the process alive for just over a second.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("test game online=" + System.getProperty("slowcraft.online") + " server=" + System.getProperty("slowcraft.server"));
        Thread.sleep(1_200);
    }
}
