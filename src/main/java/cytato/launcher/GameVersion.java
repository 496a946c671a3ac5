/*
 * Describes one installable game version, either read from a version directory's
 * version.properties or built as a placeholder for a version offered by the update server. Version
 * ids are dotted numbers compared part by part as integers, and that order drives sorting and the
 * feature checks, each of which tests the id against fixed boundary versions. A version counts as
 * installed only when its jar file exists.
 */
package cytato.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

record GameVersion(String id, String name, String date, String description, Path jar,
                   String jvmArgs, boolean bundled) implements Comparable<GameVersion> {
    static boolean validId(String id) {
        return id != null && id.matches("[0-9]{1,5}(\\.[0-9]{1,5}){1,5}");
    }

    static GameVersion load(Path directory) throws IOException {
        String id = directory.getFileName().toString();
        if (!validId(id)) throw new IOException("Неверный номер версии");
        Properties properties = new Properties();
        try (var reader = Files.newBufferedReader(directory.resolve("version.properties"), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        // The jar is resolved against the version directory and must stay inside it, so
        // jar=../other.jar is rejected.
        Path jar = directory.resolve(properties.getProperty("jar", "game.jar")).normalize().toAbsolutePath();
        if (!jar.startsWith(directory.toAbsolutePath().normalize()))
            throw new IOException("Неверный путь игры");
        return new GameVersion(id, properties.getProperty("name", "Cytato"),
                properties.getProperty("date", ""), properties.getProperty("description", ""),
                jar, properties.getProperty("jvmArgs", ""), "local".equals(properties.getProperty("channel")));
    }

    static GameVersion remote(Path home, String id) {
        return new GameVersion(id, "Cytato", "", "Версия с сервера обновлений",
                home.resolve("versions").resolve(id).resolve("game.jar"), "", false);
    }

    boolean installed() { return Files.isRegularFile(jar); }
    boolean serverChoice() { return compareIds(id, "0.0.5.7") >= 0 && compareIds(id, "0.0.5.10") <= 0; }
    boolean menu() {
        return bundled || compareIds(id, "0.0.6") >= 0;
    }
    boolean online() { return compareIds(id, "0.0.5.7") >= 0; }
    @Override public int compareTo(GameVersion other) { return compareIds(id, other.id); }

    static int compareIds(String first, String second) {
        String[] left = first.split("\\.");
        String[] right = second.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int l = i < left.length ? Integer.parseInt(left[i]) : 0;
            int r = i < right.length ? Integer.parseInt(right[i]) : 0;
            if (l != r) return Integer.compare(l, r);
        }
        return 0;
    }

    @Override public String toString() { return id + "  ·  " + name; }
}
