/*
 * Checks that a player save or a furnace save matches the expected binary layout field by field,
 * throwing IOException at the first bad magic or out-of-range value. validate checks the leading
 * magic and walks the fields in file order, while inventory and bed consume their own records from
 * the same stream and inventory passes every slot to validateItem. Because all reads share one
 * DataInputStream, the call order mirrors the file layout, and a truncated record fails with
 * EOFException from the reads.
 */
package cytato.launcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Read-only structural validation for save files. Values stay untouched. */
final class OresSaveHealth {
    /**
     * The size is stored as plus or minus slotCount, and a negative value means every slot also
     * carries a damage int. For 36 slots, -36 selects the damaged layout, 36 the plain one, and
     * any other value fails.
     */
    static void inventory(DataInputStream in, int slotCount) throws IOException {
        int encodedSize = in.readInt();
        boolean damage = encodedSize < 0;
        if (encodedSize != (damage ? -slotCount : slotCount)) {
            throw new IOException("неверный размер инвентаря"); // NOI18N
        }
        for (int slot = 0; slot < slotCount; slot++) {
            // Java evaluates arguments left to right, so the id byte, the count and the optional
            // damage are read in their file order.
            validateItem(in.readUnsignedByte(), in.readInt(),
                    damage ? in.readInt() : 0);
        }
    }

    static void validateItem(int id, int count, int damage) throws IOException {
        // Ids 24–27 and 32–35 count as tools: they stack to one and get a damage limit below.
        boolean tool = (id >= 24 && id <= 27) || (id >= 32 && id <= 35);
        int maxStack = tool || (id >= 36 && id <= 38) || id == 44 ? 1 : 64;
        boolean knownBlock = id > 0 && id <= 49 && id != 6 && id != 7 && id != 8
                && id != 19 && id != 28 && id != 29 && id != 30 && id != 31
                && id != 45;
        int maxDamage = 0;
        if (tool) {
            // Each tool run maps to 1–4: id 26 gives 26 - 23 = 3 and a limit of 250, and id 35
            // gives 35 - 31 = 4 and a limit of 1024.
            maxDamage = switch (id <= 27 ? id - 23 : id - 31) {
                case 1 -> 60;
                case 2 -> 132;
                case 3 -> 250;
                default -> 1024;
            };
        }
        // An empty slot must be id 0 with count 0. A filled slot needs a known id and at most
        // maxStack items, and its damage must stay under the tool limit, or be zero for a
        // non-tool.
        if (count < 0 || count > maxStack
                || (count > 0 && !knownBlock) || (count == 0 && id != 0)
                || damage < 0 || (count > 0
                && (tool ? damage >= maxDamage : damage != 0))) {
            throw new IOException("неверная стопка предметов"); // NOI18N
        }
    }

    static void bed(DataInputStream in) throws IOException {
        int x = in.readInt(), y = in.readInt(), z = in.readInt();
        int dx = in.readInt(), dz = in.readInt();
        // The facing step must be one unit along exactly one axis, so (1, 0) or (0, -1) pass while
        // (1, 1) and (0, 0) fail.
        if (x < 0 || x >= 8762 || y < 0 || y >= 128 || z < 0
                || z >= 8762 || Math.abs(dx) + Math.abs(dz) != 1) {
            throw new IOException("неверная кровать"); // NOI18N
        }
    }

    static void validate(Path save, boolean player) throws IOException {
        // Files over 1 MiB (1 << 20 = 1048576 bytes) are refused before any byte is read.
        if (Files.size(save) > 1 << 20) throw new IOException(
                "слишком большой файл"); // NOI18N
        try (DataInputStream in = new DataInputStream(Files.newInputStream(save))) {
            int magic = in.readInt();
            if (player) {
                // Two player magics are accepted; the first has no damage or health field after
                // the item record, and these default to 0 and 20.
                boolean firstFormat = magic == 0x53435031;
                if (!firstFormat && magic != 0x53435032) {
                    throw new IOException("неизвестный формат игрока"); // NOI18N
                }
                inventory(in, 36);
                int selected = in.readInt();
                double x = in.readDouble(), y = in.readDouble(), z = in.readDouble();
                float yaw = in.readFloat(), pitch = in.readFloat();
                int itemId = in.readUnsignedByte();
                int count = in.readInt();
                int damage = firstFormat ? 0 : in.readInt();
                float health = firstFormat ? 20.0F : in.readFloat();
                validateItem(itemId, count, damage);
                // Summing before isFinite rejects NaN or infinity in any term with a single test.
                if (selected < 0 || selected > 8
                        || !Double.isFinite(x + y + z)
                        || !Float.isFinite(yaw + pitch + health)
                        || x < 0.0 || x >= 8762.0
                        || z < 0.0 || z >= 8762.0
                        || y < -48.0 || y > 144.0
                        || health < 0.0F || health > 20.0F) {
                    throw new IOException("неверное состояние игрока");
                }
                // The ORES extension block is optional.
                int first = in.read();
                // End of file here means the extension block is absent.
                if (first == -1) return;
                if ((first << 24 | in.readUnsignedByte() << 16
                        | in.readUnsignedByte() << 8 | in.readUnsignedByte())
                        != 0x4F524531) {
                    throw new IOException("неизвестный формат ORES"); // NOI18N
                }
                int food = in.readInt();
                float saturation = in.readFloat(), exhaustion = in.readFloat(),
                        air = in.readFloat();
                // This flag is read only to keep the stream aligned; its value is not checked.
                in.readBoolean();
                if (food < 0 || food > 20 || !Float.isFinite(saturation + exhaustion
                        + air) || saturation < 0.0F || saturation > 20.0F
                        || exhaustion < 0.0F || exhaustion > 32.0F
                        || air < 0.0F || air > 15.0F) {
                    throw new IOException("повреждены голод или воздух"); // NOI18N
                }
                inventory(in, 9);
                int beds = in.readInt();
                if (beds < 0 || beds > 1024) {
                    throw new IOException("неверное число кроватей"); // NOI18N
                }
                // Each bed record is five ints, so the 1024 cap bounds this loop to 20480 bytes.
                for (int i = 0; i < beds; i++) bed(in);
                if (in.readBoolean()) bed(in);
                if (in.readBoolean()) {
                    double dx = in.readDouble(), dy = in.readDouble(),
                            dz = in.readDouble();
                    if (!Double.isFinite(dx + dy + dz) || dx < 0
                            || dx >= 8762.0 || dz < 0 || dz >= 8762.0) {
                        throw new IOException("неверная метка смерти"); // NOI18N
                    }
                }
            } else {
                if (magic != 0x53434631) {
                    throw new IOException("неизвестный формат печей"); // NOI18N
                }
                int furnaces = in.readInt();
                if (furnaces < 0 || furnaces > 4096) {
                    throw new IOException("неверное число печей"); // NOI18N
                }
                for (int i = 0; i < furnaces; i++) {
                    int fx = in.readInt(), fy = in.readInt(), fz = in.readInt();
                    if (fx < 0 || fx >= 8762 || fy < 0 || fy >= 128
                            || fz < 0 || fz >= 8762) {
                        throw new IOException("неверная позиция печи"); // NOI18N
                    }
                    inventory(in, 3);
                    float sleep = in.readFloat(), spawn = in.readFloat(),
                            timeout = in.readFloat();
                    if (!Float.isFinite(sleep + spawn + timeout)
                            || sleep < 0.0F || sleep > 80.0F
                            || spawn < 0.0F || spawn > 80.0F
                            || timeout < 0.0F || timeout > 10.0F) {
                        throw new IOException("неверные таймеры печи"); // NOI18N
                    }
                }
            }
            // Any byte left after the last expected field fails the file, so a layout mismatch
            // cannot pass by leaving bytes unread.
            if (in.read() != -1) throw new IOException("лишние данные в сохранении"); // NOI18N
        }
    }
}
