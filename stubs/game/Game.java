// Stand-in for the game (versions/<id>/game.jar). The real game is another program and not part of
// this project; this one only shows what the launcher hands it, so that Играть can be tried here.
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.TreeMap;

public final class Game {
    public static void main(String[] args) throws Exception {
        System.out.println("Stand-in game started in " + Path.of("").toAbsolutePath());
        new TreeMap<>(System.getProperties()).forEach((key, value) -> {
            if (key.toString().startsWith("slowcraft.")) System.out.println(key + "=" + value);
        });
        Properties player = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of("player.properties"), StandardCharsets.UTF_8)) {
            player.load(reader);
        }
        System.out.println("player name=" + player.getProperty("name") + " skin=" + player.getProperty("skin"));
        // Long enough to try Остановить игру in the launcher.
        Thread.sleep(10_000);
        System.out.println("Stand-in game closed");
    }
}
