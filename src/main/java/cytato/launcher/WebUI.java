/*
 * Runs a loopback-only HTTP server on a free port that serves the launcher's web page, its state
 * as JSON and the actions the page can take. Every request goes through handle, which sends
 * api/local/ routes to MediaImports.dispatch, the root path to the bundled page, api/state to
 * state, and other POST api/ routes to act. Anything that reads or changes the Launcher runs on
 * the Swing event thread through onUi. Each action answers with the fresh state, so the page
 * updates in one round trip. close stops the server and its worker pool.
 */
package cytato.launcher;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.SwingUtilities;

/** Локальный HTTP-сервер веб-интерфейса: страница, состояние лаунчера и его действия. */
final class WebUI {
    /**
     * The launcher whose fields state reads and whose methods act calls.
     */
    private final Launcher app;
    private final HttpServer server;
    // Daemon workers, so that in web mode the JVM ends once Launcher.close has run.
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "launcher-web");
        thread.setDaemon(true);
        return thread;
    });

    WebUI(Launcher app) throws IOException {
        this.app = app;
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default;
        // binding to loopback keeps the server off other interfaces.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(workers);
        // One context at "/" receives every path, so all routing happens in handle.
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Uses the port that was actually bound, which is only known after create.
     */
    String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/"; }

    void close() {
        // Stopping with no delay does not wait for running exchanges, and shutdownNow then
        // interrupts the worker threads still busy.
        server.stop(0);
        workers.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        // Closing the exchange here covers every return and exception path below, including the
        // early return after a refused origin.
        try (exchange) {
            // Strips all leading slashes, so "/" becomes "" and "//api/state" becomes "api/state".
            String route = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            String method = exchange.getRequestMethod();
            // api/local/ routes go to MediaImports for any method, and are checked before the
            // other api/ routes, which they would otherwise match.
            if (route.startsWith("api/local/")) {
                if (!MediaImports.dispatch(exchange, route, app.home)) MediaImports.reply(exchange, 404, "Не найдено");
            } else if (route.isEmpty() && method.equals("GET")) {
                LauncherRecovery.seen();
                byte[] page;
                try (InputStream in = WebUI.class.getResourceAsStream("webui.html")) {
                    page = in.readAllBytes();
                }
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                // no-store makes the browser fetch the page again on each load instead of reusing
                // a cached copy.
                exchange.getResponseHeaders().set("Cache-Control", "no-store");
                // The body is read fully first so its exact length can be sent as a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, page.length);
                try (OutputStream out = exchange.getResponseBody()) { out.write(page); }
            } else if (route.equals("api/state") && method.equals("GET")) {
                MediaImports.send(exchange, 200, onUi(this::state));
            } else if (route.startsWith("api/") && method.equals("POST")) {
                // The rule of MediaImports.handle: only the launcher's own page may act.
                if (!MediaImports.fromOwnPage(exchange)) {
                    MediaImports.reply(exchange, 403, "Недопустимый источник");
                    return;
                }
                // Dropping the first four characters removes "api/", so "api/play" becomes the
                // action "play"; the body is read only after the origin check has passed.
                act(exchange, route.substring(4), form(exchange));
            } else {
                MediaImports.reply(exchange, 404, "Не найдено");
            }
        }
    }

    /**
     * Each case either sets a task that changes the launcher or answers by itself and returns; a
     * set task is run on the Swing thread and the reply is the state after it.
     */
    private void act(HttpExchange exchange, String action, Map<String, String> form) throws IOException {
        Runnable task;
        switch (action) {
            // A missing id becomes the empty string.
            case "select" -> task = () -> app.select(form.getOrDefault("id", ""), false);
            case "play" -> task = app::play;
            case "install" -> task = () -> {
                GameVersion version = null;
                // Locks app.versions as state does, so the list is not walked while it is being
                // changed; the last version with a matching id wins, and an unknown id installs
                // nothing but still answers with the state.
                synchronized (app.versions) {
                    for (GameVersion candidate : app.versions) if (candidate.id().equals(form.get("id"))) version = candidate;
                }
                if (version != null) app.install(version);
            };
            case "cancel" -> task = app::cancel;
            case "refresh" -> task = app::refreshNow;
            // address is null when the form has no address field.
            case "server" -> task = () -> app.chooseServer(form.getOrDefault("mode", ""), form.get("address"));
            case "server-cancel" -> task = app::cancelServerChoice;
            case "reconnect" -> task = app::retryConnection;
            case "profile" -> {
                int skin;
                try {
                    // Parsing happens before any task is set, so a bad skin answers 400 and
                    // changes nothing; a missing skin counts as 0.
                    skin = Integer.parseInt(form.getOrDefault("skin", "0"));
                } catch (NumberFormatException exception) {
                    MediaImports.reply(exchange, 400, "Неверный облик");
                    return;
                }
                // The nickname is trimmed here, before it is saved.
                task = () -> app.saveProfile(form.getOrDefault("name", "").trim(), skin);
            }
            case "random-name" -> {
                // Answered directly on the worker thread, since it reads no launcher state and
                // changes nothing.
                MediaImports.send(exchange, 200, "{\"name\":" + PostLocalApi.quote(Preferences.randomName()) + "}");
                return;
            }
            case "setting" -> {
                String key = form.getOrDefault("key", "");
                // Only these three keys are accepted, and the value must be present, though it may
                // be empty.
                if (!Set.of("memoryMb", "introVolume", "minimizeOnPlay").contains(key) || !form.containsKey("value")) {
                    MediaImports.reply(exchange, 400, "Неизвестная настройка");
                    return;
                }
                task = () -> app.saveSetting(key, form.get("value"));
            }
            case "folder" -> task = app::openFolder;
            case "close" -> {
                // The reply is written before close is handed to the Swing thread, so the page
                // gets its answer whatever close then stops.
                MediaImports.send(exchange, 200, "{\"ok\":true}");
                Launcher.onUi(app::close);
                return;
            }
            default -> {
                MediaImports.reply(exchange, 404, "Неизвестное действие");
                return;
            }
        }
        // The task and the state run in the same Swing step, so the returned JSON already shows
        // the action's effect.
        MediaImports.send(exchange, 200, onUi(() -> { task.run(); return state(); }));
    }

    /** Builds on the Swing event thread, where the launcher keeps its state and log. */
    private static String onUi(java.util.function.Supplier<String> work) throws IOException {
        // A one-element array carries the result out of the lambda, and invokeAndWait blocks this
        // worker until the Swing thread has run it. An interrupt restores the flag and becomes an
        // IOException, and an exception thrown by the work arrives wrapped in
        // InvocationTargetException and is rethrown with its cause.
        String[] result = new String[1];
        try {
            SwingUtilities.invokeAndWait(() -> result[0] = work.get());
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            throw new IOException("Прервано");
        } catch (InvocationTargetException exception) {
            throw new IOException(exception.getCause());
        }
        return result[0];
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> values = new HashMap<>();
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            // At most 64 KiB of the body is read and the rest is ignored, so a longer form loses
            // its later pairs.
            body = new String(in.readNBytes(64 * 1024), StandardCharsets.UTF_8);
        }
        // Pairs are split on '&' and then on the first '=', so "id=0.0.6&x&a=b=c" gives id=0.0.6,
        // x="" and a="b=c"; a repeated key keeps its last value, and URLDecoder also turns '+'
        // into a space.
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int split = pair.indexOf('=');
            String key = split < 0 ? pair : pair.substring(0, split);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    split < 0 ? "" : URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** What the Swing window shows, as JSON. */
    String state() {
        // Builds the JSON by hand: field writes each name and value followed by a comma, string
        // values are quoted here with PostLocalApi.quote, and numbers and booleans go in as they
        // print. It is called through onUi, so it reads launcher fields on the Swing thread.
        StringBuilder json = new StringBuilder("{");
        GameVersion selected = app.selected();
        field(json, "message", PostLocalApi.quote(app.message));
        field(json, "error", app.error);
        field(json, "busy", app.busy);
        field(json, "refreshing", app.refreshing);
        field(json, "percent", app.percent);
        field(json, "downloadText", PostLocalApi.quote(app.downloadText));
        field(json, "running", app.running != null);
        // Writes a JSON null when no version is selected, and a quoted id otherwise.
        field(json, "selected", selected == null ? "null" : PostLocalApi.quote(selected.id()));
        json.append("\"versions\":[");
        synchronized (app.versions) {
            for (GameVersion version : app.versions) {
                ReleaseNotes.Note note = ReleaseNotes.forVersion(version);
                StringBuilder item = new StringBuilder("{");
                field(item, "id", PostLocalApi.quote(version.id()));
                field(item, "name", PostLocalApi.quote(version.name()));
                field(item, "date", PostLocalApi.quote(version.date()));
                field(item, "description", PostLocalApi.quote(version.description()));
                field(item, "installed", version.installed());
                field(item, "bundled", version.bundled());
                field(item, "serverChoice", version.serverChoice());
                field(item, "online", version.online());
                field(item, "title", PostLocalApi.quote(note.title()));
                item.append("\"changes\":[");
                for (String change : note.changes()) item.append(PostLocalApi.quote(change)).append(',');
                // Removes the trailing comma from the change list; an empty list keeps nothing to
                // remove, which gives "changes":[].
                if (!note.changes().isEmpty()) item.setLength(item.length() - 1);
                json.append(item).append("]},");
            }
            // Drops the comma after the last version, leaving "versions":[] when the list is
            // empty.
            if (!app.versions.isEmpty()) json.setLength(json.length() - 1);
        }
        json.append("],");
        field(json, "playerName", PostLocalApi.quote(app.prefs.name()));
        field(json, "skin", app.prefs.skin());
        field(json, "memoryMb", app.prefs.memory());
        field(json, "introVolume", app.prefs.number("introVolume", 80, 0, 100));
        field(json, "minimizeOnPlay", app.prefs.minimize());
        field(json, "playSeconds", app.prefs.playSeconds());
        BrokerLink.State link = app.link.state();
        // The link phase is sent as its enum name inside a nested object, with the latency as a
        // raw number.
        field(json, "link", "{\"phase\":" + PostLocalApi.quote(link.phase().name()) + ",\"endpoint\":"
                + PostLocalApi.quote(link.endpoint()) + ",\"latency\":" + link.latency() + "}");
        field(json, "serverPrompt", app.serverPrompt);
        field(json, "promptRevision", app.promptRevision);
        field(json, "launchAddress", PostLocalApi.quote(app.launchAddress));
        // The log is appended last without field, so no trailing comma comes before the closing
        // brace.
        json.append("\"log\":").append(PostLocalApi.quote(app.logText.toString()));
        return json.append('}').toString();
    }

    /**
     * Appends the value through its string form, so a caller must quote strings first; field(json,
     * "busy", true) writes "busy":true, with a trailing comma.
     */
    private static void field(StringBuilder json, String name, Object value) {
        json.append('"').append(name).append("\":").append(value).append(',');
    }
}
