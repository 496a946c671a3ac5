package cytato.launcher;

import java.nio.file.Path;

/** Пути к каталогам ассетов и состояния лаунчера. */
final class Layout {
  static Path assets(Path root) {
    // The cytato.assets property overrides root; relative values resolve against the working
    // directory.
    return Path.of(System.getProperty("cytato.assets", root.toString())).toAbsolutePath().normalize();
  }

  static Path state(Path root) {
    return root.toAbsolutePath().normalize().resolve("versions/.launcher");
  }
}
