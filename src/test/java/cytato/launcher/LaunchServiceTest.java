/*
 * Checks how LaunchService.command builds the game process from Preferences and a GameVersion. It
 * covers which -Dslowcraft properties are passed for each version and server mode, how extra JVM
 * arguments are split, how player.properties is merged, and that data from an old instance is
 * copied only once. Each test works in its own temporary home, where version creates a one-byte
 * game.jar under versions/<id>.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchServiceTest {
    @TempDir Path home;

    GameVersion version(String id, boolean bundled, String jvmArgs) throws IOException {
        // The jar only has to exist, so one byte is written.
        Path jar = home.resolve("versions").resolve(id).resolve("game.jar");
        Files.createDirectories(jar.getParent());
        Files.write(jar, new byte[]{1});
        return new GameVersion(id, "Cytato", "", "", jar, jvmArgs, bundled);
    }

    static String property(ProcessBuilder builder, String name) {
        // Returns the text after the first '=' of the first -Dslowcraft.<name>= argument, or null
        // when there is none; "-Dslowcraft.online=true" gives "true".
        return builder.command().stream().filter(arg -> arg.startsWith("-Dslowcraft." + name + "=")).map(arg -> arg.substring(arg.indexOf('=') + 1)).findFirst().orElse(null);
    }

    @Test void onlineOnlyForServerChoiceVersionsWithCloudOrDirect() throws Exception {
        Preferences prefs = new Preferences(home);
        // An older non-bundled version, an older bundled one and a newer one, all with empty JVM
        // arguments.
        GameVersion old = version("0.0.5.8", false, ""), bundledOld = version("0.0.5.10", true, ""), current = version("0.0.6", false, "");
        ProcessBuilder cloud = LaunchService.command(prefs, old, "cloud", "");
        assertEquals(List.of("true", "server"), List.of(property(cloud, "online"), property(cloud, "startup")));
        ProcessBuilder platform = LaunchService.command(prefs, old, "platform", "");
        assertEquals(List.of("false", "platform"), List.of(property(platform, "online"), property(platform, "startup")));
        // For the bundled older version, platform mode starts in the menu instead of in platform.
        assertEquals("menu", property(LaunchService.command(prefs, bundledOld, "platform", ""), "startup"));
        ProcessBuilder newer = LaunchService.command(prefs, current, "cloud", "");
        // The newer version gets online=false and menu even in cloud mode.
        assertEquals(List.of("false", "menu"), List.of(property(newer, "online"), property(newer, "startup")));
        assertEquals("example.org:1883", property(LaunchService.command(prefs, old, "direct", "example.org:1883"), "server"));
        // A bad direct address gives the newer version no server property and no error, while the
        // older version throws.
        assertEquals(null, property(LaunchService.command(prefs, current, "direct", "bad/path"), "server"));
        assertThrows(IllegalArgumentException.class, () -> LaunchService.command(prefs, old, "direct", "bad/path"));
        Files.delete(current.jar());
        // Once the jar is gone, the two-argument command fails with an IOException.
        assertThrows(IOException.class, () -> LaunchService.command(prefs, current));
    }

    @Test void jvmArgsAreSplitWithQuotes() throws Exception {
        // Double and single quotes group words and are removed, a quote of the other kind inside
        // stays, and runs of spaces separate arguments.
        assertEquals(List.of("-Da=x y", "-Xss1m", "b\"c"), LaunchService.splitArguments(" -Da=\"x y\"  -Xss1m 'b\"c'"));
        // An unclosed quote is an IOException, not a silently joined argument.
        assertThrows(IOException.class, () -> LaunchService.splitArguments("-Da=\"x"));
        ProcessBuilder builder = LaunchService.command(new Preferences(home), version("0.0.6", false, "-Dq='a b'"), "platform", "");
        // Version JVM arguments come before -jar, so they reach the JVM and not the game.
        assertTrue(builder.command().indexOf("-Dq=a b") < builder.command().indexOf("-jar"));
        // With fresh preferences the third command element is the heap flag for 1024 MB.
        assertEquals("-Xmx1024m", builder.command().get(2));
    }

    @Test void playerPropertiesKeepOtherKeys() throws Exception {
        Path player = home.resolve("versions/0.0.6/data/player.properties");
        Files.createDirectories(player.getParent());
        // An existing player file holding a name and a key the launcher does not manage.
        Files.writeString(player, "name=Old\nfov=90\n");
        Preferences prefs = new Preferences(home);
        prefs.profile("Steve_1", 2);
        ProcessBuilder builder = LaunchService.command(prefs, version("0.0.6", true, ""));
        String written = Files.readString(player);
        // The profile's name replaces the old one and its skin is added, while fov=90 is kept.
        assertTrue(written.contains("name=Steve_1") && written.contains("skin=2") && written.contains("fov=90"), written);
        // The game runs with the version's data directory as its working directory.
        assertEquals(player.getParent().toFile(), builder.directory());
    }

    @Test void oldInstanceDataIsCopiedOnce() throws Exception {
        // An old instance directory holding a save, an options file and a file that is not copied.
        Path old = home.resolve("instances/0.0.8.2");
        Files.createDirectories(old.resolve("saves/World"));
        Files.writeString(old.resolve("saves/World/level.dat"), "one");
        Files.writeString(old.resolve("options.properties"), "a=1");
        Files.writeString(old.resolve("other.txt"), "skip");
        LaunchService.command(new Preferences(home), version("0.0.6", true, ""));
        Path data = home.resolve("versions/0.0.6/data");
        assertEquals("one", Files.readString(data.resolve("saves/World/level.dat")));
        // Saves and options.properties are copied, while other.txt is left behind.
        assertTrue(Files.exists(data.resolve("options.properties")) && !Files.exists(data.resolve("other.txt")));
        Files.writeString(old.resolve("saves/World/level.dat"), "two");
        LaunchService.command(new Preferences(home), version("0.0.6", true, ""));
        // After the first copy, a changed old save does not overwrite the copied one.
        assertEquals("one", Files.readString(data.resolve("saves/World/level.dat")));
    }
}
