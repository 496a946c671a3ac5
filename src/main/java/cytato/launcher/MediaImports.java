/*
 * Handles POST uploads of music tracks and skin images for a local HTTP server, and passes every
 * other route to PostLocalApi. An upload is streamed into a temp file under import-temp and
 * checked. A skin becomes a 64-pixel-wide PNG, and a track is transcoded by ffmpeg into an MP3
 * that is appended to a tab-separated playlist index. Each ffmpeg call goes through run, which
 * captures output, enforces a timeout and turns a nonzero exit into an IOException that becomes a
 * 422 JSON reply. On Windows, ffmpeg is fetched once from a pinned archive and checked by SHA-256.
 */
package cytato.launcher;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageInputStream;

public final class MediaImports {
    /**
     * 48 hours is 48*60*60 = 172800 seconds; the transcode limit of 172801 in importMusic is one
     * second above it.
     */
    static final double MAX_SECONDS = 48 * 60 * 60;
    static final String CODECS =
        "https://www.gyan.dev/ffmpeg/builds/packages/ffmpeg-9.0.2-essentials_build.zip";
    /**
     * Lowercase hex SHA-256 of the downloaded archive, compared against the output of hex, which
     * also produces lowercase.
     */
    static final String CODEC_SHA =
        "60f467265b1e312373dbcd92200c2618a74850f98d3d078e94296bb3fa2047ba";
    private MediaImports() {}

    static {
        // Turns off ImageIO's disk cache, so image input streams are buffered in memory rather
        // than in cache files.
        ImageIO.setUseCache(false);
    }

    public static boolean dispatch(HttpExchange exchange, String route,
                                   Path dataDir) throws IOException {
        // PostLocalApi is consulted only when handle returns false, meaning the request is not a
        // POST to one of the two import routes.
        return handle(exchange, route, dataDir) || PostLocalApi.handle(exchange, route, dataDir);
    }

    public static boolean handle(HttpExchange exchange, String route,
                                 Path dataDir) throws IOException {
        if (!exchange.getRequestMethod().equals("POST")
            || !(route.equals("api/local/music") || route.equals("api/local/skin"))) return false;
        // Only accept uploads coming from the launcher's own UI page.
        if (!fromOwnPage(exchange)) {
            reply(exchange, 403, "Недопустимый источник"); return true;
        }
        // createTempFile needs an existing directory, and run later writes its codec logs into
        // this same folder.
        Files.createDirectories(dataDir.resolve("import-temp"));
        Path temp = Files.createTempFile(
            dataDir.resolve("import-temp"), "media-", ".tmp");
        try {
            try (InputStream body = exchange.getRequestBody();
                 OutputStream out = Files.newOutputStream(temp)) {
                body.transferTo(out);
            }
            // An empty body is rejected before any decoding and reported as a 422.
            if (Files.size(temp) == 0) throw new IOException("Файл пуст");
            if (route.endsWith("/skin")) importSkin(dataDir, temp);
            else importMusic(exchange, dataDir, temp);
            send(exchange, 200, "{\"ok\":true}");
        } catch (Exception exception) {
            reply(exchange, 422, exception.getMessage() == null
                ? "Не удалось импортировать файл" : exception.getMessage());
        } finally {
            Files.deleteIfExists(temp);
        }
        return true;
    }

    static void reply(HttpExchange exchange, int status, String message) throws IOException {
        // The message is embedded by plain substitution: backslash becomes slash, a double quote
        // becomes a single quote, and CR or LF becomes a space, so a"b is sent as {"error":"a'b"}.
        send(exchange, status, "{\"error\":\"" + message.replace('\\', '/').replace('"', '\'')
            .replace('\n', ' ').replace('\r', ' ') + "\"}");
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] response = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set(
            "Content-Type", "application/json; charset=utf-8");
        // The whole body is buffered first, so its exact length can be sent as the Content-Length.
        exchange.sendResponseHeaders(status, response.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(response); }
    }

    /** A request from the launcher's own page: X-Cytato-UI: 1 and Origin equal to http:// + Host. */
    static boolean fromOwnPage(HttpExchange exchange) {
        String origin = exchange.getRequestHeaders().getFirst("Origin");
        String host = exchange.getRequestHeaders().getFirst("Host");
        return "1".equals(exchange.getRequestHeaders().getFirst("X-Cytato-UI"))
            && origin != null && host != null && origin.equals("http://" + host);
    }

    static void importSkin(Path dataDir, Path input) throws Exception {
        BufferedImage source = null;
        int width = 0;
        int height = 0;
        try (var stream = new FileImageInputStream(input.toFile())) {
            // ImageIO picks a reader by probing the stream header; when none matches, source stays
            // null and the ffmpeg path below is taken.
            var readers = ImageIO.getImageReaders(stream);
            if (readers.hasNext()) {
                var reader = readers.next();
                try {
                    reader.setInput(stream, true, true);
                    width = reader.getWidth(0);
                    height = reader.getHeight(0);
                    if (width < 1 || height < 1) {
                        throw new IOException("Пустое изображение");
                    }
                    // Subsample large images while decoding so only about 128px is kept in memory.
                    var param = reader.getDefaultReadParam();
                    // For a 1024x512 image, step = 1024/128 = 8, so about 128x64 is decoded; width
                    // and height keep the original 1024x512 for the ratio check.
                    int step = Math.max(1, Math.max(width, height) / 128);
                    param.setSourceSubsampling(step, step, 0, 0);
                    source = reader.read(0, param);
                } finally {
                    reader.dispose();
                }
            }
        }
        Path rasterized = null;
        try {
            if (source == null) {
                // Formats ImageIO can't read are rendered to PNG by ffmpeg.
                rasterized = Files.createTempFile(
                    input.getParent(), "image-", ".png");
                String ffmpeg = ffmpeg(dataDir);
                // ffmpeg renders only the first frame, scaled down to fit within 128x128 with the
                // aspect ratio kept, and is given 120 seconds.
                run(dataDir, java.util.List.of(ffmpeg, "-nostdin", "-hide_banner",
                    "-loglevel", "error", "-y", "-i", input.toString(),
                    "-frames:v", "1", "-vf",
                    "scale=128:128:force_original_aspect_ratio=decrease",
                    rasterized.toString()), 120);
                source = ImageIO.read(rasterized.toFile());
                if (source != null) {
                    width = source.getWidth();
                    height = source.getHeight();
                }
            }
            if (source == null) {
                throw new IOException("Не удалось прочитать изображение");
            }
            // A 2:1 sheet such as 128x64 becomes 64x32; a square becomes 64x64; any other ratio is
            // rejected.
            boolean doubleLayer = width == height * 2;
            if (width != height && !doubleLayer) {
                throw new IOException("Нужен квадратный скин или развёртка 2:1. "
                    + "Вес файла не ограничен.");
            }
            BufferedImage normalized =
                new BufferedImage(64, doubleLayer ? 32 : 64, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = normalized.createGraphics();
            // Nearest-neighbour scaling keeps hard pixel edges instead of blending colours between
            // texels.
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            graphics.drawImage(source, 0, 0, 64, normalized.getHeight(), null);
            graphics.dispose();
            var out = new ByteArrayOutputStream();
            ImageIO.write(normalized, "PNG", out);
            // Replaces skins/current.png through Updates.atomic with the encoded PNG bytes.
            Updates.atomic(dataDir.resolve("skins/current.png"), out.toByteArray());
        } finally {
            if (rasterized != null) Files.deleteIfExists(rasterized);
        }
    }
    static void importMusic(HttpExchange exchange, Path dataDir, Path input) throws Exception {
        Path tracks = dataDir.resolve("music/tracks");
        Path index = dataDir.resolve("music/playlist.tsv");
        Files.createDirectories(tracks);
        // An early capacity check avoids transcoding when the playlist is already full; it is
        // repeated under the lock before the append.
        if (PostLocalApi.tracks(index).size() >= 100)
            throw new IOException("В плейлисте уже 100 треков");
        String fileName = exchange.getRequestHeaders().getFirst("X-File-Name");
        // The header is URL-decoded, then control characters, slashes and backslashes become
        // underscores, so a%2Fb.mp3 is stored as a_b.mp3.
        String name = fileName == null ? "Музыка"
            : URLDecoder.decode(fileName, StandardCharsets.UTF_8)
                .replaceAll("[\\p{Cntrl}/\\\\]", "_");
        if (name.length() > 240) name = name.substring(0, 240);
        String ffmpeg = ffmpeg(dataDir);
        // With -t 0 and the null muxer, ffmpeg prints the input details, including the Duration
        // line, without decoding any audio.
        double source = duration(run(dataDir, java.util.List.of(ffmpeg, "-nostdin",
            "-hide_banner", "-i", input.toString(), "-map", "0:a:0",
            "-t", "0", "-f", "null", "-"), 60));
        // A NaN duration (no Duration line found) passes here and is resolved after conversion.
        if (Double.isFinite(source) && source > MAX_SECONDS)
            throw new IOException("Музыка должна быть не длиннее 48 часов");
        String id = UUID.randomUUID().toString();
        Path destination = tracks.resolve(id + ".mp3");
        boolean finished = false;
        try {
            run(dataDir, java.util.List.of(ffmpeg, "-nostdin", "-hide_banner",
                "-loglevel", "error", "-y", "-i", input.toString(),
                "-map", "0:a:0", "-vn", "-threads", "2",
                "-t", "172801", "-c:a", "libmp3lame", "-b:a", "160k",
                destination.toString()), 0);
            double converted = duration(run(dataDir, java.util.List.of(ffmpeg,
                "-nostdin", "-hide_banner", "-i", destination.toString(),
                "-t", "0", "-f", "null", "-"), 60));
            // The input's duration is preferred; the converted file's duration is used only when
            // the input reported none.
            double seconds = Double.isFinite(source) ? source : converted;
            if (!Double.isFinite(seconds) || seconds <= 0 || seconds > MAX_SECONDS)
                throw new IOException("Нужен аудиофайл длительностью до 48 часов");
            // Locking on PostLocalApi.class makes concurrent imports here read, append to and
            // rewrite the index one at a time.
            synchronized (PostLocalApi.class) {
                var list = PostLocalApi.tracks(index);
                if (list.size() >= 100)
                    throw new IOException("В плейлисте уже 100 треков");
                list.add(new PostLocalApi.Track(id, name, seconds));
                var text = new StringBuilder();
                for (var track : list) {
                    // Each line holds id, tab, unpadded URL-safe Base64 of the UTF-8 name, tab,
                    // seconds, and newline; for example, the name Hi is stored as SGk.
                    text.append(track.id()).append('\t').append(Base64.getUrlEncoder()
                        .withoutPadding().encodeToString(
                            track.name().getBytes(StandardCharsets.UTF_8)))
                        .append('\t').append(track.seconds()).append('\n');
                }
                Updates.atomic(index, text.toString().getBytes(StandardCharsets.UTF_8));
                // Set only after the index is written, so the finally block keeps the MP3 only
                // when the playlist refers to it.
                finished = true;
            }
        } finally {
            // On any failure after the conversion starts, a partial or unlisted MP3 is removed.
            if (!finished) Files.deleteIfExists(destination);
        }
    }

    static double duration(String text) {
        // "Duration: 01:02:03.50" gives 3600 + 2*60 + 3.5 = 3723.5; "Duration: N/A" does not
        // match, so the result is NaN. find takes the first match.
        var match = Pattern.compile("Duration:\\s*(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)")
            .matcher(text);
        if (!match.find()) return Double.NaN;
        return Double.parseDouble(match.group(1)) * 3600
            + Double.parseDouble(match.group(2)) * 60
            + Double.parseDouble(match.group(3));
    }

    // A timeout of 0 waits for the process without limit.
    static String run(Path dataDir, java.util.List<String> command,
                      int timeoutSeconds) throws Exception {
        // Relies on import-temp existing, which handle creates before any import calls this.
        Path log = Files.createTempFile(dataDir.resolve("import-temp"), "codec-", ".log");
        Process process = null;
        try {
            // Merging stderr into a log file means a full pipe buffer cannot stall the process,
            // and ffmpeg's diagnostics end up in the returned text.
            process = new ProcessBuilder(command)
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            boolean inTime = timeoutSeconds == 0
                ? waitFor(process) : process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
            if (!inTime) {
                process.destroyForcibly();
                throw new IOException("Кодек не ответил");
            }
            String output;
            try (InputStream in = Files.newInputStream(log)) {
                // Only the first 128 KiB is read, which is enough for the header lines that
                // duration parses.
                output = new String(in.readNBytes(128 * 1024), StandardCharsets.UTF_8);
            }
            // A nonzero exit discards the output and reports a generic damaged or unsupported file
            // message.
            if (process.exitValue() != 0)
                throw new IOException("Файл повреждён или не содержит поддерживаемую "
                    + "аудиодорожку / изображение");
            return output;
        } finally {
            // Kills the process if an exception or interrupt left it running.
            if (process != null && process.isAlive()) process.destroyForcibly();
            Files.deleteIfExists(log);
        }
    }

    /**
     * Adapts the unlimited wait to the boolean the timeout branch in run expects.
     */
    static boolean waitFor(Process process) throws InterruptedException {
        process.waitFor();
        return true;
    }

    // On Windows, downloads a pinned ffmpeg build once and verifies it by SHA-256.
    static synchronized String ffmpeg(Path dataDir) throws Exception {
        // Off Windows, the ffmpeg found on PATH is used as is; synchronization keeps concurrent
        // Windows imports from downloading at the same time.
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))
            return "ffmpeg";
        Path tools = dataDir.resolve("codecs/ffmpeg-9.0.2");
        Path executable = tools.resolve("ffmpeg.exe");
        Path proof = tools.resolve("verified.sha256");
        // A cached executable is reused only if its current content still hashes to the recorded
        // value, so the executable is rehashed on every call.
        if (Files.isRegularFile(executable) && Files.isRegularFile(proof)
            && Files.readString(proof).trim().equals(hex(digest(executable)))) {
            return executable.toString();
        }
        Files.createDirectories(tools);
        Path archive = Files.createTempFile(tools, "ffmpeg-", ".zip");
        Path extracted = tools.resolve("ffmpeg.exe.part");
        try {
            var connection = URI.create(CODECS).toURL().openConnection();
            connection.setConnectTimeout(20_000);
            connection.setReadTimeout(60_000);
            try (InputStream networkStream = connection.getInputStream();
                 OutputStream fileStream = Files.newOutputStream(archive)) {
                networkStream.transferTo(fileStream);
            }
            // The archive must match the pinned hash before anything is extracted from it.
            if (!hex(digest(archive)).equals(CODEC_SHA))
                throw new IOException("Проверка кодеков не пройдена. Повтори импорт.");
            try (ZipFile zip = new ZipFile(archive.toFile())) {
                var entries = zip.entries();
                boolean found = false;
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    // Entries are matched by path suffix; if several match, the last one extracted
                    // overwrites the earlier ones.
                    if (entry.getName().endsWith("/bin/ffmpeg.exe")) {
                        try (InputStream in = zip.getInputStream(entry);
                             OutputStream out = Files.newOutputStream(extracted)) {
                            in.transferTo(out);
                        }
                        found = true;
                    }
                    if (entry.getName().endsWith("/LICENSE")) {
                        try (InputStream in = zip.getInputStream(entry)) {
                            Files.copy(in, tools.resolve("LICENSE"),
                                StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                if (!found) throw new IOException("Кодек отсутствует в архиве");
            }
            // The executable is moved into place only after a full extraction, and the proof is
            // written last, so an interruption in between leaves no valid proof and forces a fresh
            // download.
            Files.move(extracted, executable, StandardCopyOption.REPLACE_EXISTING);
            Files.writeString(proof, hex(digest(executable)));
            return executable.toString();
        } finally {
            // After a successful move the .part file no longer exists, so this delete finds
            // nothing to remove.
            Files.deleteIfExists(archive);
            Files.deleteIfExists(extracted);
        }
    }

    static byte[] digest(Path file) throws Exception {
        var digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            // Reads in 64 KiB chunks, so large archives and executables are hashed without loading
            // them whole.
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        return digest.digest();
    }

    static String hex(byte[] value) {
        // Produces 64 lowercase hex characters for a SHA-256 digest, the same form as CODEC_SHA
        // and the proof file.
        return HexFormat.of().formatHex(value);
    }
}
