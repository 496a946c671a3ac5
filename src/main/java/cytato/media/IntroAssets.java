/*
 * Reads intro clips from a ZIP archive: the constructor parses and validates a properties manifest
 * describing two clips, and stores each clip's frame order and pixel layout keyed by its prefix.
 * frame decodes one frame from either raw BGR bytes or a JPEG. preload decodes every frame of a
 * clip into BGR byte arrays under a memory budget shared across calls, and audio opens a clip's
 * sound entry. Frames and audio are read through the one open ZipFile, so close should come only
 * after callers are done with frames and audio streams.
 */
package cytato.media;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

public final class IntroAssets implements AutoCloseable {
    public record Movie(String prefix, int frames, int fps, int durationMillis, String audio) {
        /**
         * Maps elapsed time to a frame index by millis*fps/1000, clamped to 0..frames-1; e.g. with
         * frames 48 and fps 24, 1500 ms gives 36, 5000 ms gives 120 and clamps to 47, and negative
         * time gives 0.
         */
        public int frameAt(long millis) {
            return (int) Math.max(0, Math.min(frames - 1, millis * fps / 1000));
        }
    }

    /**
     * When raw is true, frames are stored as headerless bgr24 entries of width*height*3 bytes;
     * width and height are only range-checked for raw clips.
     */
    private record Layout(boolean raw, int width, int height) {
    }

    public record FrameSet(int width, int height, byte[][] frames) {
    }

    private final ZipFile zip;
    /**
     * For each prefix, the array maps a playback index to the stored frame number, so a manifest
     * can repeat or reorder frames.
     */
    private final Map<String, int[]> mapping = new HashMap<>();
    private final Map<String, Layout> layouts = new HashMap<>();
    /**
     * Running total of bytes held by preload across every call on this instance; it only grows, so
     * the 384 MiB cap covers all clips preloaded together.
     */
    private long preloadedBytes;
    public final List<Movie> movies;

    static {
        // Makes ImageIO buffer streams in memory instead of temporary files, for every ImageIO
        // user in the JVM.
        ImageIO.setUseCache(false);
    }

    public IntroAssets(Path artifact) throws IOException {
        zip = new ZipFile(artifact.toFile());
        Properties props = new Properties();
        ZipEntry manifest = zip.getEntry("intros.properties");
        if (manifest == null) {
            // The archive is closed before throwing because a failed constructor never hands the
            // instance to a caller who could close it.
            zip.close();
            throw new IOException("Нет описания заставок");
        }
        try (InputStream in = zip.getInputStream(manifest)) {
            props.load(in);
        } catch (IOException | RuntimeException error) {
            zip.close();
            throw error;
        }
        List<Movie> loaded = new ArrayList<>();
        try {
            // A missing or non-numeric value throws a runtime exception here, which the catch
            // below turns into an IOException after closing the archive; exactly two clips are
            // accepted.
            int count = Integer.parseInt(props.getProperty("count"));
            if (count != 2) {
                throw new IllegalArgumentException();
            }
            for (int index = 0; index < count; index++) {
                String key = "clip." + index + ".";
                Movie movie = new Movie(props.getProperty(key + "prefix"),
                        Integer.parseInt(props.getProperty(key + "frames")),
                        Integer.parseInt(props.getProperty(key + "fps")),
                        Integer.parseInt(props.getProperty(key + "durationMs")),
                        props.getProperty(key + "audio", ""));
                if (movie.prefix == null || !movie.prefix.matches("[a-z]+")
                        || movie.frames < 1 || movie.frames > 600 || movie.fps < 1 || movie.fps > 120
                        || movie.durationMillis < 1 || movie.durationMillis > 10_000) {
                    throw new IllegalArgumentException();
                }
                String map = props.getProperty(key + "map", "");
                int[] order = new int[movie.frames];
                if (map.isBlank()) {
                    for (int i = 0; i < order.length; i++) {
                        order[i] = i;
                    }
                } else {
                    // With frames 3, map "2,0,1" makes playback index 0 read stored frame 2; the
                    // list must have exactly one in-range entry per frame.
                    String[] parts = map.split(",");
                    if (parts.length != movie.frames) {
                        throw new IllegalArgumentException();
                    }
                    for (int i = 0; i < order.length; i++) {
                        order[i] = Integer.parseInt(parts[i]);
                        if (order[i] < 0 || order[i] >= movie.frames) {
                            throw new IllegalArgumentException();
                        }
                    }
                }
                // Any format value other than bgr24 is treated as JPEG.
                boolean raw = props.getProperty(key + "format", "jpeg").equals("bgr24");
                int width = Integer.parseInt(props.getProperty(key + "width", "0"));
                int height = Integer.parseInt(props.getProperty(key + "height", "0"));
                if (raw && (width < 16 || width > 1920 || height < 16 || height > 1080)) {
                    throw new IllegalArgumentException();
                }
                mapping.put(movie.prefix, order);
                layouts.put(movie.prefix, new Layout(raw, width, height));
                loaded.add(movie);
            }
        } catch (RuntimeException error) {
            zip.close();
            throw new IOException("Повреждено описание заставок", error);
        }
        movies = List.copyOf(loaded);
    }

    private ZipEntry entry(Movie movie, int index, String extension) throws IOException {
        int frame = mapping.get(movie.prefix)[index];
        // Stored frame 7 of prefix intro resolves to intro/0007 plus the extension; Locale.ROOT
        // keeps the digits ASCII.
        ZipEntry value = zip.getEntry(movie.prefix + '/' + String.format(Locale.ROOT, "%04d", frame) + extension);
        if (value == null) {
            throw new IOException("Отсутствует кадр заставки");
        }
        return value;
    }

    private byte[] rawFrame(Movie movie, int index, Layout layout) throws IOException {
        // A 640x360 frame needs 691,200 bytes; the entry size must match exactly, so an entry
        // whose size is unknown (-1) also fails.
        int size = Math.multiplyExact(layout.width * layout.height, 3);
        ZipEntry value = entry(movie, index, ".bgr");
        if (value.getSize() != size) {
            throw new IOException("Неверный размер кадра");
        }
        byte[] data = new byte[size];
        try (DataInputStream input = new DataInputStream(zip.getInputStream(value))) {
            // readFully throws EOFException if the stream ends before the buffer is full.
            input.readFully(data);
        }
        return data;
    }

    public BufferedImage frame(Movie movie, int index) throws IOException {
        Layout layout = layouts.get(movie.prefix);
        if (layout.raw) {
            BufferedImage image = new BufferedImage(layout.width, layout.height, BufferedImage.TYPE_3BYTE_BGR);
            byte[] pixels = rawFrame(movie, index, layout);
            // Copies into the image's backing byte array, which for TYPE_3BYTE_BGR uses the same
            // BGR order as the stored bytes.
            System.arraycopy(pixels, 0, ((DataBufferByte) image.getRaster().getDataBuffer()).getData(), 0, pixels.length);
            return image;
        }
        try (InputStream input = zip.getInputStream(entry(movie, index, ".jpg"))) {
            // ImageIO.read returns null when no installed reader recognises the data.
            BufferedImage image = ImageIO.read(input);
            if (image == null) {
                throw new IOException("Не удалось прочитать кадр");
            }
            return image;
        }
    }

    public FrameSet preload(Movie movie) throws IOException {
        Layout layout = layouts.get(movie.prefix);
        Map<Integer, byte[]> loaded = new HashMap<>();
        byte[][] pixels = new byte[movie.frames][];
        int outputWidth = layout.width;
        int outputHeight = layout.height;
        for (int index = 0; index < pixels.length; index++) {
            // Checked before each frame so a preload running on a background thread can be
            // cancelled; the interrupt flag is left set.
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException();
            }
            int source = mapping.get(movie.prefix)[index];
            // Frames reused by the mapping are decoded once and share one array, so they are
            // counted only once against the budget.
            byte[] frame = loaded.get(source);
            if (frame == null) {
                // JPEG frames are estimated at the largest scaled size, 960x540 BGR
                long amount = layout.raw ? (long) outputWidth * outputHeight * 3 : 1_555_200L;
                // The check uses the estimate before decoding, while the total below adds the
                // actual array length afterwards.
                if (preloadedBytes + amount > 384L * 1024 * 1024) {
                    throw new IOException("Слишком большой набор заставок");
                }
                if (layout.raw) {
                    frame = rawFrame(movie, index, layout);
                } else {
                    BufferedImage decoded = frame(movie, index);
                    // A 1920x1080 frame gives scale 0.5 and an output of 960x540; images 960
                    // pixels wide or narrower keep their size.
                    double scale = Math.min(1.0, 960.0 / decoded.getWidth());
                    outputWidth = (int) Math.round(decoded.getWidth() * scale);
                    outputHeight = (int) Math.round(decoded.getHeight() * scale);
                    BufferedImage scaled = new BufferedImage(outputWidth, outputHeight,
                            BufferedImage.TYPE_3BYTE_BGR);
                    Graphics2D graphics = scaled.createGraphics();
                    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                    graphics.drawImage(decoded, 0, 0, outputWidth, outputHeight, null);
                    graphics.dispose();
                    // Takes the scaled image's backing array directly, without copying it.
                    frame = ((DataBufferByte) scaled.getRaster().getDataBuffer()).getData();
                }
                loaded.put(source, frame);
                preloadedBytes += frame.length;
            }
            pixels[index] = frame;
        }
        // For JPEG clips, the size reported is the one computed for the last frame that was
        // decoded.
        return new FrameSet(outputWidth, outputHeight, pixels);
    }

    public InputStream audio(Movie movie) throws IOException {
        // Null means the clip has no audio; otherwise the caller owns the returned stream and must
        // close it.
        if (movie.audio.isBlank()) {
            return null;
        }
        ZipEntry value = zip.getEntry(movie.audio);
        if (value == null) {
            throw new IOException("Нет звука заставки");
        }
        return new BufferedInputStream(zip.getInputStream(value));
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
