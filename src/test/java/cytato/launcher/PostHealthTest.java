/*
 * Checks PostHealth.scan and OresSaveHealth against binary save files built in memory. bytes runs
 * a writer on a DataOutputStream, so the helpers lay out big-endian ints, floats and doubles field
 * by field, and player and furnaces each vary one part of their layout. status pulls a check's
 * status and detail out of the scan's JSON. The scan test first writes a valid world and log and
 * expects pass, then truncates saves and changes game.jar and expects fail.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PostHealthTest {
    @TempDir Path home;

    /**
     * A writer that may throw IOException, which the standard functional interfaces do not allow.
     */
    interface Writer { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Writer writer) throws IOException {
        var buffer = new ByteArrayOutputStream();
        writer.write(new DataOutputStream(buffer));
        return buffer.toByteArray();
    }

    static String status(String json, String id) {
        // The pattern needs the keys in the order id, name, status, detail, with no quotes inside
        // name or detail; it returns "status detail", so an empty detail leaves "pass ".
        Matcher match = Pattern.compile("\\{\"id\":\"" + id + "\",\"name\":\"[^\"]*\",\"status\":\"(\\w+)\",\"detail\":\"([^\"]*)\"").matcher(json);
        assertTrue(match.find(), json);
        return match.group(1) + " " + match.group(2);
    }

    static byte[] player(float health) throws IOException {
        // A player save with 36 slots where only slot 0 holds 1 and 64, fixed fields after that,
        // and the given health written last; 20 is accepted and 25 refused.
        return bytes(out -> {
            out.writeInt(0x53435032);
            out.writeInt(36);
            for (int slot = 0; slot < 36; slot++) { out.writeByte(slot == 0 ? 1 : 0); out.writeInt(slot == 0 ? 64 : 0); }
            out.writeInt(0);
            out.writeDouble(10); out.writeDouble(64); out.writeDouble(10);
            out.writeFloat(90); out.writeFloat(0);
            out.writeByte(24); out.writeInt(1); out.writeInt(59);
            out.writeFloat(health);
        });
    }

    static byte[] furnaces(int extra) throws IOException {
        // One furnace record with three empty slots and three floats, followed by extra zero
        // bytes; one extra byte makes it invalid.
        return bytes(out -> {
            out.writeInt(0x53434631);
            out.writeInt(1);
            out.writeInt(5); out.writeInt(64); out.writeInt(5);
            out.writeInt(-3);
            for (int slot = 0; slot < 3; slot++) { out.writeByte(0); out.writeInt(0); out.writeInt(0); }
            out.writeFloat(10); out.writeFloat(20); out.writeFloat(1);
            out.write(new byte[extra]);
        });
    }

    @Test void scanChecksTheGameWorldsAndLog() throws Exception {
        TestHomes.bundled(home, "0.0.6");
        Path world = home.resolve("versions/0.0.6/data/saves/World");
        Files.createDirectories(world);
        // A mobs save with a 125-byte zero payload; dropping its last byte makes it truncated.
        byte[] mobs = bytes(out -> { out.writeInt(0x53434D32); out.writeLong(2); out.writeFloat(1.5f); out.writeInt(1); out.write(new byte[125]); });
        // An items save with count 2 and 106 zero bytes; cutting 53 of them makes it fail.
        byte[] items = bytes(out -> { out.writeInt(0x53434931); out.writeInt(2); out.write(new byte[106]); });
        Files.write(world.resolve("mobs.dat"), mobs);
        Files.write(world.resolve("items.dat"), items);
        Files.write(world.resolve("player.dat"), player(20));
        Files.write(world.resolve("furnaces.dat"), furnaces(0));
        Files.createDirectories(Layout.state(home));
        // A launcher log with one line, enough for the logs check to pass.
        Files.writeString(Layout.state(home).resolve("launcher-log.txt"), "Cytato Launcher\n");
        String json = PostHealth.scan(home);
        assertTrue(status(json, "game").startsWith("pass"), json);
        assertTrue(status(json, "worlds").startsWith("pass"), json);
        // Only the status word is compared, since the detail may be empty.
        assertEquals("pass", status(json, "logs").split(" ")[0]);

        Files.write(world.resolve("mobs.dat"), Arrays.copyOf(mobs, mobs.length - 1));
        Files.write(world.resolve("items.dat"), Arrays.copyOf(items, items.length - 53));
        // Changing the content of game.jar turns the game check to fail.
        Files.writeString(home.resolve("versions/0.0.6/game.jar"), "changed");
        json = PostHealth.scan(home);
        assertTrue(status(json, "game").startsWith("fail"), json);
        String worlds = status(json, "worlds");
        // The details name each file by its path under the saves directory.
        assertTrue(worlds.startsWith("fail") && worlds.contains("World/mobs.dat: обрезанные") && worlds.contains("World/items.dat"), worlds);
    }

    @Test void playerAndFurnaceSavesAreValidated() throws Exception {
        Path save = home.resolve("save.dat");
        Files.write(save, player(20));
        // Returning without an exception means the file is valid; true is used for player saves
        // and false for furnace saves.
        OresSaveHealth.validate(save, true);
        Files.write(save, player(25));
        assertEquals("неверное состояние игрока", assertThrows(IOException.class, () -> OresSaveHealth.validate(save, true)).getMessage());
        Files.write(save, furnaces(0));
        OresSaveHealth.validate(save, false);
        Files.write(save, furnaces(1));
        assertEquals("лишние данные в сохранении", assertThrows(IOException.class, () -> OresSaveHealth.validate(save, false)).getMessage());
        // For 25 and 1 the third argument may be 131 but not 132, 65 is refused as the second
        // argument with 1, and 7 is refused with 1 and 0.
        assertThrows(IOException.class, () -> OresSaveHealth.validateItem(25, 1, 132));
        OresSaveHealth.validateItem(25, 1, 131);
        assertThrows(IOException.class, () -> OresSaveHealth.validateItem(1, 65, 0));
        assertThrows(IOException.class, () -> OresSaveHealth.validateItem(7, 1, 0));
    }
}
