/*
 * Holds launcher settings in a Properties map that is read once at construction and written back
 * by each setter through save. Getters parse and clamp the stored text on every call and fall back
 * to defaults when it is missing or malformed. Every instance method is synchronized on the
 * object, so reads and saves do not interleave.
 */
package cytato.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.Properties;

final class Preferences {
    final Path home, file;
    final Properties values = new Properties();

    Preferences(Path home) {
        this.home = home.toAbsolutePath().normalize();
        file = Layout.state(this.home).resolve("launcher.properties"); // NOI18N
        // The home-directory file is read only while the state file is missing, and saves always
        // go to the state file, so after the first save the home copy is ignored.
        Path source = Files.isRegularFile(file) ? file
                : this.home.resolve("launcher.properties"); // NOI18N
        // A missing or unreadable file leaves the map empty, so every getter returns its default.
        try (var in = Files.newBufferedReader(source, StandardCharsets.UTF_8)) {
            values.load(in);
        } catch (IOException ignored) {
        }
    }

    synchronized String name() {
        String stored = values.getProperty("playerName", "QuartzFox"); // NOI18N
        return validName(stored) ? stored : "QuartzFox"; // NOI18N
    }

    static boolean validName(String value) {
        return value != null && value.matches("[A-Za-z0-9_]{3,16}"); // NOI18N
    }

    synchronized int number(String key, int fallback, int minimum,
                            int maximum) {
        try {
            // Out-of-range numbers are clamped, while absent or unparsable ones return fallback:
            // for memory, 9000 gives 4096 and abc gives 1024.
            return Math.max(minimum, Math.min(maximum,
                    Integer.parseInt(values.getProperty(key))));
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    synchronized int skin() {
        return number("playerSkin", 0, 0, 2); // NOI18N
    }

    synchronized int memory() {
        return number("memoryMb", 1024, 512, 4096); // NOI18N
    }

    synchronized String last() {
        return values.getProperty("lastVersion", "0.0.6"); // NOI18N
    }

    synchronized boolean minimize() {
        return Boolean.parseBoolean(
                values.getProperty("minimizeOnPlay", "false")); // NOI18N
    }

    synchronized long playSeconds() {
        try {
            return Math.max(0, Long.parseLong(
                    values.getProperty("playSeconds", "0"))); // NOI18N
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    synchronized void set(String key, String value) throws IOException {
        values.setProperty(key, value);
        save();
    }

    synchronized void profile(String name, int skin) throws IOException {
        if (!validName(name)) throw new IOException(
                "Ник: 3–16 латинских букв, цифр или _"); // NOI18N
        values.setProperty("playerName", name); // NOI18N
        // floorMod keeps the skin in 0–2 even for negative input: -1 becomes 2 and 4 becomes 1.
        values.setProperty("playerSkin", "" + Math.floorMod(skin, 3)); // NOI18N
        save();
    }

    synchronized void addTime(long seconds) throws IOException {
        values.setProperty("playSeconds", "" // NOI18N
                + (playSeconds() + Math.max(0, seconds)));
        save();
    }

    synchronized String customServer() {
        return values.getProperty("serverAddress", "").trim(); // NOI18N
    }

    synchronized void save() throws IOException {
        Files.createDirectories(file.getParent());
        Path next = file.resolveSibling("launcher.properties.tmp"); // NOI18N
        try (var out = Files.newBufferedWriter(next, StandardCharsets.UTF_8)) {
            values.store(out,
                    "Cytato Launcher"); // NOI18N
        }
        // The new settings are written to a sibling temp file and then moved over the target, so
        // the old file is not truncated while writing.
        Files.move(next, file, StandardCopyOption.REPLACE_EXISTING);
    }

    static String randomName() {
        String[] left = {"Quartz", "Moon", "Cedar", "Amber", "River",
                "Copper", "Snow", "Birch"};
        String[] right = {"Fox", "Miner", "Owl", "Leaf", "Wolf", "Stone"};
        var random = new SecureRandom();
        // Prefixes have 4–6 letters, suffixes 3–5 and the number always three digits, so every
        // result has 10–14 characters and passes validName.
        return left[random.nextInt(left.length)]
                + right[random.nextInt(right.length)]
                + (100 + random.nextInt(900));
    }
}
