/*
 * Adds the LWJGL native library path option to a launch command when the launcher's natives
 * directory exists.
 */
package cytato.launcher;

import java.nio.file.Files;
import java.nio.file.Path;

final class PostNativeLaunch {
    static ProcessBuilder prepare(ProcessBuilder process, Path home) {
        Path natives = Layout.assets(home).resolve("natives")
                .toAbsolutePath();
        if (Files.isDirectory(natives) && process.command().stream()
                .noneMatch(arg -> arg.startsWith("-Dorg.lwjgl.librarypath="))) {
            // Index 1 puts the option right after the first command element.
            process.command().add(1, "-Dorg.lwjgl.librarypath=" + natives);
        }
        return process;
    }
}
