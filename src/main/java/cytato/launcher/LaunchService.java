/*
 * Turns the launcher settings and a GameVersion into a ProcessBuilder that runs the version's jar
 * in a separate JVM, using the launcher's own java.home. Memory, the version's own JVM arguments
 * and player settings are passed as command-line flags and system properties. Before returning, it
 * prepares the per-version data directory, which also becomes the working directory. On first use
 * it copies data over from an older instances folder, then rewrites player.properties with the
 * current name and skin. The finished builder is passed through PostNativeLaunch.prepare.
 */
package cytato.launcher;

import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

final class LaunchService {
    static ProcessBuilder command(Preferences preferences, GameVersion version) throws IOException {
        // The "platform" mode never counts as online, so this overload always starts the game
        // offline.
        return command(preferences, version, "platform", "");
    }

    static ProcessBuilder command(Preferences preferences, GameVersion version,
                                  String mode, String directServer) throws IOException {
        // Online only when the version supports server choice and the mode is cloud or direct;
        // version 0.0.6 in cloud mode still starts offline.
        boolean online = version.serverChoice()
                && (mode.equals("cloud") || mode.equals("direct"));
        // Checked before anything is written to disk.
        if (!version.installed()) throw new IOException("Сначала установи версию игры");
        boolean windows = System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
        // On Windows, javaw.exe is preferred when present so the game runs without a console
        // window; otherwise java.exe or java is used.
        Path java = Path.of(System.getProperty("java.home"), "bin",
                windows && Files.isRegularFile(Path.of(System.getProperty("java.home"), "bin", "javaw.exe"))
                        ? "javaw.exe" : windows ? "java.exe" : "java");
        List<String> command = new ArrayList<>();
        command.add(java.toString());
        command.add("-Xms128m");
        command.add("-Xmx" + preferences.memory() + "m");
        // The version's own arguments are split with quote handling; see splitArguments.
        if (!version.jvmArgs().isBlank()) command.addAll(splitArguments(version.jvmArgs()));
        command.add("-Dfile.encoding=UTF-8");
        command.add("-Dstdout.encoding=UTF-8");
        command.add("-Dstderr.encoding=UTF-8");
        command.add("-Dslowcraft.online=" + online);
        // Startup is "server" when online, otherwise "menu" for versions where menu() holds, else
        // "platform".
        command.add("-Dslowcraft.startup=" + (online ? "server" : version.menu() ? "menu" : "platform"));
        command.add("-Dslowcraft.name=" + preferences.name());
        command.add("-Dslowcraft.skin=" + preferences.skin());
        command.add("-Dslowcraft.home=" + preferences.home);
        command.add("-Dslowcraft.assets=" + Layout.assets(preferences.home));
        command.add("-Dslowcraft.intro.volume=" + preferences.number("introVolume", 80, 0, 100));
        if (online && "direct".equals(mode)) {
            // validates the address, throwing on a malformed one
            BrokerLink.address(directServer);
            command.add("-Dslowcraft.server=" + directServer);
        }
        if (windows && Files.isDirectory(Layout.assets(preferences.home).resolve("natives")))
            command.add("-Dorg.lwjgl.librarypath=" + Layout.assets(preferences.home).resolve("natives"));
        command.add("-jar");
        command.add(version.jar().toString());
        Path instance = preferences.home.resolve("versions").resolve(version.id()).resolve("data");
        // Must run before createDirectories, because migrate returns early once the instance
        // directory exists.
        migrate(preferences.home, instance, version);
        Files.createDirectories(instance);
        Path player = instance.resolve("player.properties");
        Properties playerProperties = new Properties();
        // A missing or unreadable file leaves the properties empty; other keys in the file are
        // kept, and only name and skin are overwritten.
        try (var reader = Files.newBufferedReader(player, StandardCharsets.UTF_8)) {
            playerProperties.load(reader);
        } catch (IOException ignored) {
        }
        playerProperties.setProperty("name", preferences.name());
        playerProperties.setProperty("skin", "" + preferences.skin());
        StringWriter playerData = new StringWriter();
        playerProperties.store(playerData, "Cytato Player Profile");
        Updates.atomic(player, playerData.toString().getBytes(StandardCharsets.UTF_8));
        ProcessBuilder builder = new ProcessBuilder(command).directory(instance.toFile());
        builder.environment().put("RESOURCE_NAME", "cytato-game");
        // Merges stderr into stdout, so the caller reads a single output stream.
        builder.redirectErrorStream(true);
        return PostNativeLaunch.prepare(builder, preferences.home);
    }

    static void migrate(Path home, Path instance, GameVersion version) throws IOException {
        if (Files.exists(instance)) return;
        Path previous = null;
        for (String previousId : new String[]{version.id(), "0.0.8.2", "0.0.8.1"}) {
            Path candidate = home.resolve("instances").resolve(previousId);
            if (Files.isDirectory(candidate) && !candidate.equals(instance)) {
                previous = candidate;
                break;
            }
        }
        if (previous == null) return;
        Files.createDirectories(instance);
        for (String name : new String[]{"saves", "servers.properties", "accounts.properties",
                "player.properties", "options.properties", "world.properties", "world-solo.dat",
                "achievements.properties", "stats.properties"}) {
            Path source = previous.resolve(name);
            // Symbolic links are skipped here and during the walk, and existing target files are
            // never overwritten.
            if (!Files.exists(source) || Files.isSymbolicLink(source)) continue;
            try (var paths = Files.walk(source)) {
                for (Path item : paths.toList()) {
                    if (Files.isSymbolicLink(item)) continue;
                    // Keeps the relative layout, so previous/saves/w1/level.dat is copied to
                    // instance/saves/w1/level.dat.
                    Path target = instance.resolve(previous.relativize(item));
                    if (Files.isDirectory(item)) Files.createDirectories(target);
                    else if (!Files.exists(target)) Files.copy(item, target);
                }
            }
        }
    }

    /**
     * Splits on unquoted whitespace and removes the single or double quotes that group a value.
     * The other quote kind inside is kept literally: -Da="x y" -Db='q"r' gives [-Da=x y, -Db=q"r].
     * An empty "" adds no argument, and an unclosed quote throws.
     */
    static List<String> splitArguments(String value) throws IOException {
        List<String> result = new ArrayList<>();
        StringBuilder item = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (ch == '\'' || ch == '"') {
                if (quote == 0) quote = ch;
                else if (quote == ch) quote = 0;
                else item.append(ch);
            } else if (Character.isWhitespace(ch) && quote == 0) {
                if (item.length() > 0) {
                    result.add(item.toString());
                    item.setLength(0);
                }
            } else item.append(ch);
        }
        if (quote != 0) throw new IOException("Незакрытая кавычка в параметрах версии");
        if (item.length() > 0) result.add(item.toString());
        return result;
    }
}
