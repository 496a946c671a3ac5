/*
 * Tests IntroAssets, which reads intro clips from a zip holding intros.properties, per-clip frame
 * files and optional audio. The helpers make single-colour JPEG frames and write a zip from a
 * manifest and a set of entries, so each test controls exactly what the archive holds. One test
 * walks a valid two-clip archive through frame mapping, decoding, preloading and the size cap. The
 * other feeds broken manifests and expects the generic refusal messages.
 */
package cytato.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IntroAssetsTest {
    @TempDir Path dir;

    /**
     * A solid 32 by 16 image; JPEG is lossy, so callers check colour ranges rather than exact
     * values.
     */
    static byte[] jpeg(Color color) throws IOException {
        BufferedImage image = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        var g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 32, 16);
        g.dispose();
        var out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    Path zip(String manifest, Map<String, byte[]> entries) throws IOException {
        Path file = java.nio.file.Files.createTempFile(dir, "intros", ".zip");
        try (var out = new ZipOutputStream(java.nio.file.Files.newOutputStream(file))) {
            // A null manifest leaves intros.properties out altogether; the text is written as
            // ISO-8859-1, the encoding Properties.load(InputStream) reads.
            if (manifest != null) { out.putNextEntry(new ZipEntry("intros.properties")); out.write(manifest.getBytes(StandardCharsets.ISO_8859_1)); }
            for (var entry : entries.entrySet()) { out.putNextEntry(new ZipEntry(entry.getKey())); out.write(entry.getValue()); }
        }
        return file;
    }

    /**
     * Clip 0 holds JPEG frames under intro/, with audio, and a map that sends frame 0 to file 0
     * and frames 1 and 2 to file 2. Clip 1 holds raw bgr24 frames of 1920 by 1080 under logo/ and
     * has no audio.
     */
    static final String MANIFEST = "count=2\n"
            + "clip.0.prefix=intro\nclip.0.frames=3\nclip.0.fps=25\nclip.0.durationMs=120\nclip.0.map=0,2,2\nclip.0.audio=intro.mp3\n"
            + "clip.1.prefix=logo\nclip.1.frames=2\nclip.1.fps=10\nclip.1.durationMs=200\nclip.1.format=bgr24\nclip.1.width=1920\nclip.1.height=1080\n";

    @Test void clipsAreMappedDecodedPreloadedAndCapped() throws Exception {
        // One bgr24 frame is width × height × 3 bytes; bgr24 stores blue first, so a first byte of
        // 255 makes pixel 0 pure blue.
        byte[] raw = new byte[1920 * 1080 * 3];
        raw[0] = (byte) 255;
        // The TreeMap makes the zip entries come out in a sorted, repeatable order.
        Map<String, byte[]> entries = new TreeMap<>(Map.of("intro/0000.jpg", jpeg(Color.RED), "intro/0001.jpg", jpeg(Color.GREEN),
                "intro/0002.jpg", jpeg(Color.BLUE), "logo/0000.bgr", raw, "logo/0001.bgr", raw.clone(), "intro.mp3", new byte[]{7, 8}));
        try (IntroAssets assets = new IntroAssets(zip(MANIFEST, entries))) {
            IntroAssets.Movie intro = assets.movies.get(0), logo = assets.movies.get(1);
            // At 25 fps a frame lasts 40 ms: -5 ms clamps to frame 0, 40 ms is frame 1, 80 ms is
            // frame 2, and 1000 ms, past the 120 ms duration, stays on the last frame.
            assertEquals(java.util.List.of(0, 1, 2, 2), java.util.List.of(intro.frameAt(-5), intro.frameAt(40), intro.frameAt(80), intro.frameAt(1000)));
            // Frame 1 maps to file 2, the blue JPEG, so blue dominates even though file 1 is
            // green.
            Color mapped = new Color(assets.frame(intro, 1).getRGB(4, 4));
            assertTrue(mapped.getBlue() > 200 && mapped.getRed() < 60, mapped.toString());
            assertEquals(0x0000FF, assets.frame(logo, 0).getRGB(0, 0) & 0xFFFFFF);
            IntroAssets.FrameSet frames = assets.preload(intro);
            assertEquals(java.util.List.of(32, 16, 3), java.util.List.of(frames.width(), frames.height(), frames.frames().length));
            // Frames that map to the same file share one decoded image.
            assertSame(frames.frames()[1], frames.frames()[2]);
            try (InputStream audio = assets.audio(intro)) { assertArrayEquals(new byte[]{7, 8}, audio.readAllBytes()); }
            // A clip with no audio line gives null rather than throwing.
            assertNull(assets.audio(logo));
            // Repeated preloads of the full-HD logo clip must hit the size cap within 40 calls and
            // give this message.
            IOException cap = assertThrows(IOException.class, () -> { for (int i = 0; i < 40; i++) assets.preload(logo); });
            assertEquals("Слишком большой набор заставок", cap.getMessage());
        }
    }

    @Test void badManifestsAreRefused() throws Exception {
        // An archive without intros.properties fails with its own message.
        assertEquals("Нет описания заставок", assertThrows(IOException.class, () -> new IntroAssets(zip(null, Map.of("a", new byte[1])))).getMessage());
        // Each variant breaks one rule: a count above the clips described, a map index past the
        // last frame, a prefix climbing out with .., and a width of 8. All fail with the same
        // message although the zip has no frames, so the checks run on the manifest alone.
        for (String bad : new String[]{MANIFEST.replace("count=2", "count=3"), MANIFEST.replace("0,2,2", "0,3,2"), MANIFEST.replace("prefix=logo", "prefix=../x"), MANIFEST.replace("width=1920", "width=8")})
            assertEquals("Повреждено описание заставок", assertThrows(IOException.class, () -> new IntroAssets(zip(bad, Map.of()))).getMessage());
    }
}
