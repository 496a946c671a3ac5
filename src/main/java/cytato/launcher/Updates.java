/*
 * Keeps the launcher's list of game versions and fetches the files it names. refresh downloads a
 * manifest and a detached Ed25519 signature from each base in turn, verifies them with
 * RELEASE_KEY, keeps the ids from the comma-separated "versions" key and caches both files;
 * loadCached restores them from disk. The Catalog held in a volatile field then drives describe,
 * install and stageLauncher, which fetch files named by "<key>.url" and check them against
 * "<key>.sha256" through download. Bundled builds under the assets seed directory skip the
 * network, and the cancelled flag set by cancel stops downloads between chunks and through a
 * watchdog.
 */
package cytato.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

final class Updates {
    /** Публичный ключ подписи релизов Ed25519 (X.509/DER, Base64). */
    static final String RELEASE_KEY =
            "MCowBQYDK2VwAyEAa5ZJ84q68w1a/xuasOgf9BxTx54M/+rjd+jBtnAQPDE=";

    /**
     * Receives a status text and a percent; download reports at most 99 while bytes arrive, and
     * 100 only when the file already matched or has passed its checksum.
     */
    interface Progress {
        void update(String text, int percent);
    }

    /** Проверенный список версий. Всегда читается только после Ed25519-проверки. */
    record Catalog(Properties properties, List<String> versions, long checkedAt) {}

    /**
     * Order matters: refresh and candidates try bases first to last, and the first success wins.
     */
    static final List<String> BASES = List.of(
            "https://updates.example/datasets/game/resolve/main",
            "https://mirror.example/datasets/game/resolve/main");

    private final Path home;
    private final List<String> bases;
    /**
     * One client serves every request; the NORMAL policy follows redirects except from HTTPS to
     * HTTP, with a 10-second connect timeout and the 30-second request timeout set in request.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Written only by refresh and loadCached; readers copy it into a local first, so one call
     * works with one catalog even if a refresh replaces it meanwhile.
     */
    private volatile Catalog catalog;
    /**
     * Set by cancel, possibly from another thread, and cleared at the start of refresh and
     * install; download and its watchdog poll it.
     */
    private volatile boolean cancelled;

    Updates(Path home) {
        this(home, BASES);
    }

    Updates(Path home, List<String> bases) {
        this.home = home;
        // The copy keeps later changes to the caller's list from altering the mirror order;
        // List.copyOf also rejects a null list or null entries.
        this.bases = List.copyOf(bases);
    }

    Catalog current() { return catalog; }

    /** Скачивает манифест и подпись, проверяет подпись и только потом парсит список. */
    Catalog refresh() throws IOException, InterruptedException {
        // Each check starts with the flag clear, so a cancelled install does not abort the
        // descriptions and launcher update that follow it.
        cancelled = false;
        // Holds the error from the most recent failing base, so the caller sees why the last
        // mirror failed; it stays null only when bases is empty.
        IOException last = null;
        for (String base : bases) {
            try {
                // The manifest is capped at 256 KiB and the signature at 4 KiB.
                byte[] manifest = fetch(base + "/manifest.properties", 256 * 1024);
                byte[] sig = fetch(base + "/manifest.properties.sig", 4 * 1024);
                byte[] signature;
                try {
                    signature = Base64.getDecoder().decode(
                            new String(sig, StandardCharsets.UTF_8).trim());
                } catch (IllegalArgumentException bad) {
                    throw new IOException("Повреждена подпись списка версий", bad);
                }
                // The signature is checked over the raw bytes before any parsing, so Properties
                // only ever reads verified content.
                if (!verify(manifest, signature)) {
                    throw new IOException("Подпись списка версий не прошла проверку");
                }
                Properties p = new Properties();
                p.load(new StringReader(new String(manifest, StandardCharsets.UTF_8)));
                List<String> ids = new ArrayList<>();
                // Entries are trimmed, invalid ids are dropped and duplicates are kept once in
                // first-seen order; with validId accepting both, "1.0, 1.1,,1.0" yields [1.0,
                // 1.1].
                for (String id : p.getProperty("versions", "").split(","))
                    if (GameVersion.validId(id.trim()) && !ids.contains(id.trim())) ids.add(id.trim());
                if (ids.isEmpty()) throw new IOException("Сервер вернул пустой список версий");
                // The catalog is published before the cache is written, so a failed cache write
                // moves on to the next base with this catalog already set.
                catalog = new Catalog(p, List.copyOf(ids), System.currentTimeMillis());
                Path cache = Layout.state(home).resolve("cache");
                Files.createDirectories(cache);
                // The exact signed bytes are cached so that loadCached can verify them again.
                atomic(cache.resolve("manifest.properties"), manifest);
                atomic(cache.resolve("manifest.properties.sig"), sig);
                return catalog;
            } catch (IOException e) { last = e; }
        }
        throw last == null ? new IOException("Сервер обновлений не задан") : last;
    }

    /** Проверяет и загружает лаунчер только если его версия строго новее установленной. */
    String stageLauncher() throws IOException, InterruptedException {
        Catalog catalog = this.catalog;
        if (catalog == null) return null;
        String version = catalog.properties.getProperty("launcher", "");
        // Only a valid id ordered strictly after "0.23" by GameVersion.compareIds is staged; a
        // null return means there is nothing to stage.
        if (!GameVersion.validId(version)
                || GameVersion.compareIds(version, "0.23") <= 0)
            return null;
        Path dir = Layout.state(home).resolve("updates");
        Files.createDirectories(dir);
        // The version in the file name keeps staged launchers apart, and download returns at once
        // if the file already matches its hash; progress is discarded.
        download(catalog.properties, "launcher.jar",
                dir.resolve("launcher-" + version + ".jar"), (t, p) -> {});
        return version;
    }

    /** Достаёт сохранённый подписанный список версий без обращения к сети. */
    void loadCached() {
        // Any read, Base64 or parse failure leaves the current catalog unchanged.
        try {
            Path cache = Layout.state(home).resolve("cache");
            byte[] manifest = Files.readAllBytes(cache.resolve("manifest.properties"));
            byte[] signature = Base64.getDecoder().decode(
                    Files.readString(cache.resolve("manifest.properties.sig")).trim());
            if (!verify(manifest, signature)) return;
            Properties p = new Properties();
            p.load(new StringReader(new String(manifest, StandardCharsets.UTF_8)));
            // Unlike refresh, duplicates are not removed here, and checkedAt is 0 rather than the
            // current time.
            List<String> ids = Arrays.stream(p.getProperty("versions", "").split(","))
                    .map(String::trim).filter(GameVersion::validId).toList();
            if (!ids.isEmpty()) catalog = new Catalog(p, ids, 0);
        } catch (IOException | IllegalArgumentException ignored) {}
    }

    /**
     * The key is decoded on every call; an unsupported algorithm, bad key or malformed signature
     * returns false instead of throwing, so callers treat it as unverified.
     */
    static boolean verify(byte[] data, byte[] signature) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(
                    new X509EncodedKeySpec(Base64.getDecoder().decode(RELEASE_KEY))));
            verifier.update(data);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    void cancel() { cancelled = true; }

    GameVersion describe(String id, Progress progress)
            throws IOException, InterruptedException {
        // The id is checked before it is used as a directory name.
        if (!GameVersion.validId(id)) throw new IOException("Неверный номер версии");
        // A bundled game.jar takes priority over the catalog and works even when no catalog was
        // loaded.
        if (Files.isRegularFile(Layout.assets(home).resolve("seed/versions")
                .resolve(id).resolve("game.jar"))) return installBundled(id);
        Path dir = home.resolve("versions").resolve(id);
        // The directory is created before the catalog check, so an id missing from the catalog
        // still leaves an empty directory behind.
        Files.createDirectories(dir);
        Catalog catalog = this.catalog;
        if (catalog == null || !catalog.versions.contains(id))
            throw new IOException("Этой версии нет в подписанном списке");
        Path props = dir.resolve("version.properties");
        // Only version.properties is fetched here; install downloads the jar afterwards.
        download(catalog.properties, "v." + id + ".props", props, progress);
        return GameVersion.load(dir);
    }

    GameVersion install(String id, Progress progress)
            throws IOException, InterruptedException {
        cancelled = false;
        if (GameVersion.validId(id) && Files.isRegularFile(Layout.assets(home)
                .resolve("seed/versions").resolve(id).resolve("game.jar")))
            return installBundled(id);
        // refresh runs only when no catalog is loaded; describe reads this.catalog again, which
        // refresh has just set.
        Catalog catalog = this.catalog == null ? refresh() : this.catalog;
        GameVersion version = describe(id, progress);
        // The target path comes from the parsed version properties; download skips it when the
        // existing file already has the expected hash.
        download(catalog.properties, "v." + id + ".jar", version.jar(), progress);
        return version;
    }

    /** Копирует встроенную сборку в каталог версий, сохраняя резервную копию прежнего JAR. */
    GameVersion installBundled(String id) throws IOException {
        if (!GameVersion.validId(id)) throw new IOException("Неверный номер версии");
        Path seed = Layout.assets(home).resolve("seed/versions").resolve(id);
        Path dir = home.resolve("versions").resolve(id);
        if (!Files.isRegularFile(seed.resolve("game.jar")))
            throw new IOException("Нет встроенной версии " + id);
        Files.createDirectories(dir);
        Path destination = dir.resolve("game.jar");
        String expected = sha256(seed.resolve("game.jar"));
        // The seed jar is copied only when the destination is missing or differs by SHA-256; an
        // identical jar is left untouched.
        if (!Files.isRegularFile(destination) || !sha256(destination).equals(expected)) {
            if (Files.isRegularFile(destination)) {
                // The backup name carries the old jar's hash, so each distinct previous build is
                // stored once and never overwritten.
                Path backup = Layout.state(home).resolve("backups").resolve(id)
                        .resolve("game-" + sha256(destination) + ".jar");
                Files.createDirectories(backup.getParent());
                if (!Files.exists(backup)) Files.copy(destination, backup);
            }
            atomic(destination, Files.readAllBytes(seed.resolve("game.jar")));
        }
        // version.properties is rewritten from the seed every time, even when the jar was
        // unchanged; a missing seed file makes readAllBytes throw.
        atomic(dir.resolve("version.properties"),
                Files.readAllBytes(seed.resolve("version.properties")));
        return GameVersion.load(dir);
    }

    /** Проверяет JAR как локального, так и скачанного варианта. */
    void verifyInstalled(GameVersion version) throws IOException {
        // Bundled versions take the hash from bundled.properties, others from the catalog key
        // "v.<id>.jar.sha256"; with no catalog loaded the expected value is null.
        String expected = version.bundled()
                ? readLocalHash(version)
                : catalog == null ? null
                    : catalog.properties.getProperty("v." + version.id() + ".jar.sha256");
        // A missing or malformed hash fails with a request to refresh; the comparison ignores case
        // because sha256 returns lowercase hex.
        if (expected == null || !expected.matches("[0-9a-fA-F]{64}"))
            throw new IOException("Не удалось подтвердить файл игры. Обнови список версий.");
        if (!sha256(version.jar()).equalsIgnoreCase(expected))
            throw new IOException("Файл игры повреждён. Установи эту версию заново в библиотеке.");
    }

    private String readLocalHash(GameVersion version) throws IOException {
        Path file = Layout.assets(home).resolve("launcher/bundled.properties");
        Properties p = new Properties();
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(reader);
        }
        // Keys have the form "<id>.sha256"; an absent key returns null, which verifyInstalled
        // rejects.
        return p.getProperty(version.id() + ".sha256");
    }

    /** Известные адреса заменяются по очереди; произвольный URL из сети не зеркалируется. */
    private List<String> candidates(String url) {
        // Matching uses the static BASES but results use the instance bases: with bases [A, B] and
        // a URL under the first default base ending in "/x.jar", the candidates are A/x.jar then
        // B/x.jar.
        for (String base : BASES)
            if (url.startsWith(base + "/"))
                return bases.stream().map(b -> b + url.substring(base.length())).toList();
        return List.of(url);
    }

    private void download(Properties props, String key, Path output, Progress progress)
            throws IOException, InterruptedException {
        String url = props.getProperty(key + ".url");
        String expected = props.getProperty(key + ".sha256", "");
        // Both a URL and exactly 64 hex digits are required before anything is fetched.
        if (url == null || !expected.matches("[0-9a-fA-F]{64}"))
            throw new IOException("У версии нет адреса или контрольной суммы");
        // A file already present with the right hash counts as done, so repeated installs cost no
        // network traffic.
        if (Files.isRegularFile(output) && sha256(output).equalsIgnoreCase(expected)) {
            progress.update("Файл уже проверен", 100);
            return;
        }
        IOException failure = null;
        for (String candidate : candidates(url)) {
            // Checked before every mirror, so a cancel between attempts stops the loop.
            if (cancelled || Thread.currentThread().isInterrupted())
                throw new InterruptedException("Загрузка отменена");
            // Bytes go to "<name>.download" and are moved into place only after the size and hash
            // checks pass, so output never holds a partial file.
            Path part = output.resolveSibling(output.getFileName() + ".download");
            try {
                validateUrl(candidate);
                HttpResponse<InputStream> response = http.send(request(candidate),
                        HttpResponse.BodyHandlers.ofInputStream());
                if (response.statusCode() != 200)
                    throw close(response.body(), "Сервер загрузки: HTTP " + response.statusCode());
                // A missing Content-Length gives -1; a declared size over 256 MiB is rejected up
                // front, and the read loop enforces the same cap when no size is declared.
                long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
                if (length > 256 * 1024 * 1024)
                    throw close(response.body(), "Слишком большой файл игры");

                InputStream watchedInput = response.body();
                AtomicLong lastActivity = new AtomicLong(System.nanoTime());
                // A daemon thread per attempt, so it cannot keep the JVM alive; each second it
                // closes the stream if cancelled or if no bytes arrived for 25 seconds, so a
                // stalled read does not block forever.
                ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread thread = new Thread(r, "download-watchdog");
                    thread.setDaemon(true);
                    return thread;
                });
                watchdog.scheduleAtFixedRate(() -> {
                    if (cancelled || System.nanoTime() - lastActivity.get()
                            > Duration.ofSeconds(25).toNanos())
                        try {
                            watchedInput.close();
                        } catch (IOException ignored) {
                        }
                }, 1, 1, TimeUnit.SECONDS);
                long done = 0;
                MessageDigest digest = digest();
                Files.createDirectories(output.getParent());
                try (InputStream in = watchedInput;
                     OutputStream out = Files.newOutputStream(part)) {
                    byte[] buffer = new byte[65_536];
                    long lastUi = 0;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (cancelled || Thread.currentThread().isInterrupted())
                            throw new InterruptedException("Загрузка отменена");
                        lastActivity.set(System.nanoTime());
                        done += n;
                        if (done > 256 * 1024 * 1024)
                            throw new IOException("Слишком большой файл игры");
                        out.write(buffer, 0, n);
                        digest.update(buffer, 0, n);
                        // The UI is updated at most every 90 ms; for 50 MiB of 200 MiB the percent
                        // is 25 and the text shows "50.0 / 200.0"; without a length the percent
                        // stays 0.
                        if (System.nanoTime() - lastUi > 90_000_000) {
                            lastUi = System.nanoTime();
                            int percent = length > 0
                                    ? (int) Math.min(99, done * 100 / length) : 0;
                            progress.update(String.format(Locale.ROOT,
                                            "Загружено %.1f%s МБ",
                                            done / 1_048_576.0,
                                            length > 0 ? String.format(Locale.ROOT, " / %.1f",
                                            length / 1_048_576.0) : ""),
                                    percent);
                        }
                    }
                } finally {
                    // The watchdog is stopped on every exit from the read loop, including
                    // exceptions.
                    watchdog.shutdownNow();
                }
                // With a known length, a body that ends early is rejected even if the stream
                // closed normally.
                if (length >= 0 && done != length)
                    throw new IOException("Загрузка оборвалась");
                if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expected))
                    throw new IOException("Контрольная сумма файла не совпала");
                Files.move(part, output, StandardCopyOption.REPLACE_EXISTING);
                progress.update("Файл проверен", 100);
                return;
            } catch (IOException e) {
                // The partial file is removed; after a cancel, the IOException caused by the
                // closed stream becomes an InterruptedException, otherwise the error is kept and
                // the next candidate is tried.
                Files.deleteIfExists(part);
                if (cancelled) throw new InterruptedException("Загрузка отменена");
                failure = e;
            } catch (InterruptedException e) {
                Files.deleteIfExists(part);
                throw e;
            }
        }
        // failure stays null only when there were no candidates to try.
        throw failure == null ? new IOException("Не удалось загрузить файл") : failure;
    }

    private byte[] fetch(String url, int limit) throws IOException, InterruptedException {
        validateUrl(url);
        HttpResponse<InputStream> response = http.send(request(url),
                HttpResponse.BodyHandlers.ofInputStream());
        try (InputStream in = response.body()) {
            // The status is checked inside the try, so the body is closed on error responses too.
            if (response.statusCode() != 200)
                throw new IOException("Сервер обновлений: HTTP " + response.statusCode());
            // Reading one byte past the limit detects an oversized body: with a limit of 4096,
            // getting 4097 bytes means too large.
            byte[] data = in.readNBytes(limit + 1);
            if (data.length > limit) throw new IOException("Слишком большой ответ сервера");
            return data;
        }
    }

    private static HttpRequest request(String url) {
        // A 30-second timeout for the response, on top of the client's connect timeout.
        return HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(30))
                .header("User-Agent", "CytatoLauncher/0.17")
                .GET().build();
    }

    private static void validateUrl(String url) throws IOException {
        URI uri;
        try {
            uri = URI.create(url);
        } catch (IllegalArgumentException e) {
            throw new IOException("Неверный адрес", e);
        }
        boolean local = "localhost".equals(uri.getHost()) || "127.0.0.1".equals(uri.getHost());
        if (!("https".equals(uri.getScheme()) || local && "http".equals(uri.getScheme())))
            throw new IOException("Сервер должен использовать HTTPS");
        if (uri.getUserInfo() != null) throw new IOException("Адрес содержит учётные данные");
    }

    static MessageDigest digest() {
        // Every Java platform must provide SHA-256, so its absence is an unchecked error rather
        // than a declared one.
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (GeneralSecurityException e) { throw new IllegalStateException(e); }
    }

    static String sha256(Path file) throws IOException {
        MessageDigest digest = digest();
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        // Produces 64 lowercase hex digits, the form the manifest and bundled hashes are compared
        // against.
        return HexFormat.of().formatHex(digest.digest());
    }

    static void atomic(Path target, byte[] data) throws IOException {
        // toAbsolutePath gives a bare file name a parent directory to create.
        Files.createDirectories(target.toAbsolutePath().getParent());
        // Data is written to "<name>.tmp" beside the target and then moved over it, so the target
        // is replaced in one move rather than written in place.
        Path temp = target.resolveSibling(target.getFileName() + ".tmp");
        Files.write(temp, data);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /** Закрывает поток ответа и возвращает исключение для выброса. */
    private static IOException close(InputStream stream, String error) throws IOException {
        // The body is closed before the caller throws, so the unread response does not hold the
        // connection.
        stream.close();
        return new IOException(error);
    }
}
