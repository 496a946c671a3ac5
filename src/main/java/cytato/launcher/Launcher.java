/*
 * Runs the game launcher. It takes an exclusive lock on launcher.lock, so a second copy stops or
 * shows a dialog. It then either serves a web interface to a separate host executable or opens an
 * undecorated Swing window. User actions such as select, install, play, server choice and cancel
 * update shared status fields and hand slow work to the single-thread jobs executor. The
 * monitoring executor rechecks the update catalog every 45 seconds. A started game's output is
 * read on its own daemon thread into the log, and close() shuts everything down and releases the
 * lock.
 */
package cytato.launcher;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.RoundRectangle2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;

/**
 * All state is package-private because DesktopUI and WebUI receive this instance and read or drive
 * these fields directly.
 */
public final class Launcher {
    /**
     * Printed by the --version flag before any folder, lock or network work happens.
     */
    public static final String VERSION = "1.00.1";
    final Path home; final Preferences prefs; final Updates updates; final BrokerLink link;
    /**
     * Rebuilt only by reloadVersions and read by selected() and select(), always under
     * synchronized(versions), because the UI, jobs and monitor threads all touch it.
     */
    final List<GameVersion> versions = new ArrayList<>();
    /**
     * In-memory copy of the log, appended only on the event dispatch thread through log(); its
     * size is capped there.
     */
    final StringBuilder logText = new StringBuilder();
    /**
     * One thread, so install and play jobs queue behind each other instead of overlapping. It is a
     * daemon, so it never keeps the JVM alive by itself.
     */
    final ScheduledExecutorService jobs = Executors.newSingleThreadScheduledExecutor(runnable -> { Thread thread = new Thread(runnable, "launcher-updates"); thread.setDaemon(true); return thread; });
    /**
     * Runs both the 45-second refreshNow schedule and the refreshTask it queues. The task
     * therefore starts only after the scheduled call has returned.
     */
    final ScheduledExecutorService monitoring = Executors.newSingleThreadScheduledExecutor(runnable -> { Thread thread = new Thread(runnable, "launcher-monitor"); thread.setDaemon(true); return thread; });
    /**
     * Volatile because the jobs, monitor, game-output and UI threads all read these. running is
     * non-null exactly while a started game has not yet been reaped by its output thread.
     */
    volatile boolean busy; volatile boolean refreshing; volatile Process running;
    /**
     * page names the page that showPage returns to after each operation. percent is the 0–100
     * progress shown for downloads.
     */
    JFrame frame; DesktopUI ui; String page = "Запуск"; String message = "Готово к игре"; String downloadText = "Ожидание загрузок"; boolean error; int percent;
    /**
     * showWeb blocks on lifetime until close() counts it down. This keeps the main thread alive,
     * since every executor thread here is a daemon.
     */
    WebUI web; Process uiHost; private final CountDownLatch lifetime = new CountDownLatch(1);
    /**
     * An empty launchMode means no server has been chosen yet; chooseServer sets it to cloud,
     * direct or platform. promptRevision is bumped each time a server prompt is raised.
     */
    String launchMode = ""; String launchAddress = ""; boolean serverPrompt; boolean serverPlayPending; int promptRevision;
    /**
     * gameStarted holds the System.nanoTime() at game start, used to add elapsed play time when
     * the game exits.
     */
    private String selectedId; private volatile boolean closed; private Future<?> operation; private FileChannel lockChannel; private FileLock lock; private long gameStarted;
    /**
     * Parses the flags, builds the launcher, and picks the web or Swing front end.
     */
    public static void main(String[] args) {
        // Checked before anything else, so --version never creates folders or takes the lock.
        if (Arrays.asList(args).contains("--version")) { System.out.println("Cytato Launcher " + VERSION); return; }
        // The home folder defaults to the one found from the code location; --home replaces it.
        Path path = folder(); boolean webPreview=false, playRequested=false, swingUi=false; String playId=null;
        // --play takes the next argument as a version id only when it does not start with "--".
        // For example, "--play 0.0.6 --swing" selects 0.0.6, while "--play --swing" plays the
        // remembered version.
        for (int index = 0; index < args.length; index++) {
            // A trailing --home with no value is ignored, and the default folder stays.
            if (args[index].equals("--home") && index+1 < args.length) path = Path.of(args[++index]);
            else if (args[index].equals("--web-preview")) webPreview = true;
            else if (args[index].equals("--swing")) swingUi = true;
            else if (args[index].equals("--play")) { playRequested = true; if (index+1 < args.length && !args[index+1].startsWith("--")) playId = args[++index]; }
        }
        // The id is applied after the constructor has loaded versions. An id that is not in the
        // list makes selected() return null, so play() then asks the user to pick a version.
        Launcher launcher = new Launcher(path); if (playId != null) launcher.selectedId = playId;
        // Web UI is the default on Windows; on failure fall back to the Swing window
        if (webPreview || (!swingUi && System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win"))) try { launcher.showWeb(webPreview, playRequested); return; } catch (Exception exception) { launcher.log("Веб-интерфейс: " + exception.getMessage()); if (launcher.web != null) { launcher.web.close(); launcher.web = null; } try { if (launcher.lock != null) launcher.lock.close(); if (launcher.lockChannel != null) launcher.lockChannel.close(); } catch (IOException ignored) { } }
        // Reached on non-Windows systems, with --swing, or after the web path threw (that catch
        // closes any lock first). The Timer polls every 200 ms and calls play() once, as soon as
        // nothing is busy.
        boolean playOnShow = playRequested; SwingUtilities.invokeLater(() -> { launcher.show(); if (playOnShow) new Timer(200, event -> { if (!launcher.busy) { ((Timer)event.getSource()).stop(); launcher.play(); } }).start(); });
    }
    /**
     * With urlOnly, it prints the interface URL instead of starting the host executable. In both
     * cases it blocks until close().
     */
    private void showWeb(boolean urlOnly, boolean playNow) throws Exception {
        // tryLock returns null when another process holds the lock. The IOException sends main to
        // the Swing fallback, where show() meets the same lock and reports that the launcher is
        // already open.
        Files.createDirectories(Layout.state(home)); lockChannel = FileChannel.open(Layout.state(home).resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); lock = lockChannel.tryLock(); if (lock == null) throw new IOException("Лаунчер уже открыт");
        // The WebUI is created after the lock succeeds, so a second instance never starts its own
        // web interface.
        web = new WebUI(this); log("Cytato Launcher · Java " + Runtime.version());
        // The host executable gets the URL and the home path as arguments and runs from its own
        // folder. LauncherRecovery.watch then runs on a daemon thread.
        if (urlOnly) System.out.println("CYTATO_UI=" + web.url());
        else { Path interfaceExe = Layout.assets(home).resolve("launcher/ui/Cytato.UI.exe"); if (!Files.isRegularFile(interfaceExe)) throw new IOException("Не найден интерфейс лаунчера"); uiHost = new ProcessBuilder(interfaceExe.toString(), web.url(), home.toString()).directory(interfaceExe.getParent().toFile()).start(); Thread windowWatcher = new Thread(() -> LauncherRecovery.watch(this), "launcher-window"); windowWatcher.setDaemon(true); windowWatcher.start(); }
        // Fixed delay means the next refresh is scheduled 45 seconds after the previous call ends.
        // The first runs at once.
        link.start(); monitoring.scheduleWithFixedDelay(this::refreshNow, 0, 45, TimeUnit.SECONDS); if (playNow) onUi(this::play);
        // Released only by close().
        lifetime.await();
    }
    /**
     * Uses the folder that holds the launcher's code. If that folder is named "launcher", it steps
     * up one level, so /games/cytato/launcher/app.jar gives /games/cytato. Any failure falls back
     * to the current directory.
     */
    static Path folder() { try { Path path = Path.of(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(); return path.getFileName() != null && path.getFileName().toString().equals("launcher") ? path.getParent() : path; } catch (Exception exception) { return Path.of("."); } }
    /**
     * The home path is made absolute before anything uses it. A one-time migration runs unless
     * startupSelection is "0.21": when versions/0.0.6/game.jar exists, it selects 0.0.6 and saves
     * both keys so it won't repeat. A custom server is used only if BrokerLink.address accepts it;
     * otherwise the defaults stay. Link state callbacks are moved onto the UI thread. If the
     * restored version needs a server choice, a prompt is raised.
     */
    Launcher(Path home) { this.home = home.toAbsolutePath().normalize(); prefs = new Preferences(this.home); updates = new Updates(this.home); updates.loadCached(); selectedId = prefs.last(); if (!"0.21".equals(prefs.values.getProperty("startupSelection")) && Files.isRegularFile(this.home.resolve("versions/0.0.6/game.jar"))) { selectedId = "0.0.6"; try { prefs.set("lastVersion", selectedId); prefs.set("startupSelection", "0.21"); } catch (IOException exception) { log(exception.getMessage()); } } List<String> servers = BrokerLink.DEFAULTS; if (!prefs.customServer().isBlank()) try { BrokerLink.address(prefs.customServer()); servers = List.of(prefs.customServer()); } catch (IllegalArgumentException exception) { log("Адрес сервера в настройках неверен. Используется Cytato Cloud."); } link = new BrokerLink(servers, state -> onUi(() -> { if (!closed) { if (state.online() && message.startsWith("Подключение к серверу")) message = "Готово к игре"; if (ui != null) ui.updateState(); } })); reloadVersions(); if (selected() != null && selected().serverChoice()) { serverPrompt = true; promptRevision++; } }
    /**
     * Swing counterpart of showWeb; it returns right away instead of blocking.
     */
    private void show() {
        // Stops a window from opening if close() already ran.
        if (closed) return;
        // Uses the same lock file as the web path. OverlappingFileLockException covers this JVM
        // already holding the lock.
        try { Files.createDirectories(Layout.state(home)); lockChannel = FileChannel.open(Layout.state(home).resolve("launcher.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); lock = lockChannel.tryLock(); if (lock == null) { JOptionPane.showMessageDialog(null, "Лаунчер уже открыт.", "Cytato", JOptionPane.INFORMATION_MESSAGE); return; } }
        catch (OverlappingFileLockException | IOException exception) { JOptionPane.showMessageDialog(null, "Не удалось открыть папку лаунчера: " + exception.getMessage(), "Cytato", JOptionPane.ERROR_MESSAGE); return; }
        // Closing goes through close() so executors and the lock are released. The size is capped
        // at 1120×780, or the screen minus margins, with a 960×640 minimum. Rounded corners are
        // reapplied on every resize and skipped where shaping is unsupported. The server prompt is
        // deferred until the window is visible.
        theme(); frame = new JFrame("Cytato Launcher"); frame.setUndecorated(true); frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE); frame.addWindowListener(new WindowAdapter() { @Override public void windowClosing(WindowEvent event) { close(); } }); ui = new DesktopUI(this); frame.setContentPane(ui); Dimension screen = Toolkit.getDefaultToolkit().getScreenSize(); frame.setSize(Math.min(1120, screen.width - 60), Math.min(780, screen.height - 70)); frame.setMinimumSize(new Dimension(960, 640)); frame.setLocationRelativeTo(null); frame.addComponentListener(new ComponentAdapter() { @Override public void componentResized(ComponentEvent event) { try { frame.setShape(new RoundRectangle2D.Double(0,0,frame.getWidth(),frame.getHeight(),36,36)); } catch (UnsupportedOperationException ignored) { } } }); Path icon = Layout.assets(home).resolve("icon-launcher.png"); if (Files.isRegularFile(icon)) frame.setIconImage(Toolkit.getDefaultToolkit().getImage(icon.toString())); frame.setVisible(true); if (serverPrompt) SwingUtilities.invokeLater(ui::chooseServer); log("Cytato Launcher · Java " + Runtime.version()); link.start(); monitoring.scheduleWithFixedDelay(this::refreshNow, 0, 45, TimeUnit.SECONDS);
    }
    /**
     * Must run before DesktopUI is built, because Swing components read UIManager defaults when
     * they are created.
     */
    static void theme() { UIManager.put("Panel.background", DesktopUI.CARD); UIManager.put("Label.foreground", DesktopUI.TEXT); UIManager.put("Button.background", DesktopUI.CARD); UIManager.put("Button.foreground", DesktopUI.TEXT); UIManager.put("ComboBox.background", DesktopUI.FIELD); UIManager.put("ComboBox.foreground", DesktopUI.TEXT); UIManager.put("ComboBox.selectionBackground", new Color(47,35,76)); UIManager.put("ComboBox.selectionForeground", DesktopUI.TEXT); UIManager.put("ComboBox.buttonBackground", new Color(30,25,45)); UIManager.put("List.background", DesktopUI.CARD); UIManager.put("List.foreground", DesktopUI.TEXT); UIManager.put("ScrollBar.thumb", new Color(48,40,64)); UIManager.put("ScrollBar.track", DesktopUI.CARD); UIManager.put("ScrollBar.width", 7); UIManager.put("ProgressBar.background", DesktopUI.FIELD); UIManager.put("ProgressBar.foreground", DesktopUI.ACCENT); UIManager.put("CheckBox.background", DesktopUI.CARD); UIManager.put("CheckBox.foreground", DesktopUI.TEXT); }
    void reloadVersions() { Map<String, GameVersion> found = new HashMap<>(); Path root = home.resolve("versions"); if (Files.isDirectory(root)) try (var stream = Files.list(root)) { for (Path folder : stream.toList()) if (Files.isRegularFile(folder.resolve("version.properties"))) try { GameVersion local = GameVersion.load(folder); found.put(local.id(), local); } catch (IOException exception) { log("Пропущена версия: " + folder.getFileName()); } } catch (IOException exception) { log(exception.getMessage()); }
        // A bundled 0.0.6 replaces the bundled 0.0.8.x builds
        if (found.containsKey("0.0.6") && found.get("0.0.6").bundled()) for (String id : List.of("0.0.8.1", "0.0.8.2")) { GameVersion old = found.get(id); if (old != null && old.bundled()) { found.remove(id); if (id.equals(selectedId)) selectedId = "0.0.6"; } }
        // putIfAbsent means a local copy always wins over a catalog entry with the same id.
        // Catalog-only ids become remote entries.
        Updates.Catalog remote = updates.current(); if (remote != null) for (String id : remote.versions()) found.putIfAbsent(id, GameVersion.remote(home, id));
        // Bundled versions sort first, then in reverse of GameVersion.compareTo. The list is
        // swapped under the lock, and if the selected id vanished, the first entry is selected.
        List<GameVersion> sorted = new ArrayList<>(found.values()); sorted.sort((left,right) -> left.bundled() != right.bundled() ? (left.bundled() ? -1 : 1) : right.compareTo(left)); synchronized(versions) { versions.clear(); versions.addAll(sorted); } if (selected() == null && !versions.isEmpty()) selectedId = versions.get(0).id();
    }
    /**
     * Returns null when selectedId is not in the list.
     */
    GameVersion selected() { synchronized(versions){ for (GameVersion version : versions) if (version.id().equals(selectedId)) return version; } return null; }
    /**
     * Ignored while busy or for an unknown id. It clears any earlier server mode and address so a
     * direct address never carries over to another version, and it re-raises the prompt when the
     * new version needs one.
     */
    void select(String id, boolean play) { if (busy) return; GameVersion selected = null; synchronized(versions){ for (GameVersion version : versions) if (version.id().equals(id)) selected = version; } if (selected == null) return; selectedId = id; launchMode=""; launchAddress=""; serverPrompt = selected.serverChoice(); serverPlayPending=false; promptRevision++; if (serverPrompt && ui != null) SwingUtilities.invokeLater(ui::chooseServer); saveSetting("lastVersion", id); message = "Выбрана версия " + id; error=false; if (ui != null) ui.showPage(page); }
    /**
     * synchronized plus the refreshing flag folds overlapping triggers into one run. The flag is
     * set before queueing, so a second call returns early.
     */
    synchronized void refreshNow() { if (closed || busy || refreshing) return; refreshing = true; monitoring.execute(this::refreshTask); }
    /**
     * Refreshes the catalog and then fetches the description of the highest id; a failure there is
     * only logged. stageLauncher returns a staged launcher version or null, and the status text
     * only changes when no install or play is running.
     */
    private void refreshTask() { refreshing = true; onUi(() -> { if (ui != null) ui.updateState(); }); try { Updates.Catalog catalog = updates.refresh(); String latest = catalog.versions().stream().max(GameVersion::compareIds).orElse(null); if (latest != null) try { updates.describe(latest, (status,value) -> {}); } catch (IOException exception) { log("Описание версии пока недоступно: " + exception.getMessage()); } String launcher = updates.stageLauncher(); onUi(() -> { if (!closed) { reloadVersions(); if (!busy) { message = launcher == null ? "Список версий обновлён" : "Лаунчер " + launcher + " готов. Обновление применится при следующем запуске."; error=false; if (ui != null) ui.showPage(page); } } }); }
    catch (IOException exception) { log("Сервер обновлений: " + exception.getMessage()); onUi(() -> { if (!busy) { message = "Сервер обновлений временно недоступен. Проверка повторится автоматически."; error=false; if (ui != null) ui.updateState(); } }); }
    catch (InterruptedException exception) { Thread.currentThread().interrupt(); } finally { refreshing = false; onUi(() -> { if (ui != null && !closed) ui.updateState(); }); } }
    /**
     * An installed version is verified first. If verification fails, a bundled version is restored
     * from the bundle and any other is downloaded again; an uninstalled version is always
     * downloaded. busy is cleared on the UI thread on success and in failed() otherwise.
     */
    void install(GameVersion version) { if (busy) return; busy = true; percent=0; downloadText = version.installed() ? "Проверка версии " + version.id() : "Установка версии " + version.id(); message = downloadText; error=false; if (ui != null) ui.showPage("Загрузки"); operation = jobs.submit(() -> { try { if (version.installed()) try { updates.verifyInstalled(version); progress("Файлы игры проверены",100); } catch (IOException exception) { if (version.bundled()) { updates.installBundled(version.id()); progress("Версия " + version.id() + " восстановлена",100); } else updates.install(version.id(), this::progress); } else updates.install(version.id(), this::progress); onUi(() -> { busy = false; reloadVersions(); message = "Версия " + version.id() + " готова к запуску"; if (ui != null) ui.showPage(page); }); }
    catch (InterruptedException | IOException exception) { failed(exception); } }); }
    /**
     * Acts as a toggle: while a game runs, it stops the game. When a server choice is missing, it
     * raises the prompt with serverPlayPending set, so chooseServer calls play() again. The job
     * installs if needed, verifies, and builds the command; it abandons the launch if close()
     * happened meanwhile.
     */
    void play() { if (running != null) { stopGame(); return; } if (busy) return; GameVersion version = selected(); if (version == null) { notice("Выбери версию игры", true); return; } if (version.serverChoice() && launchMode.isEmpty()) { serverPrompt = true; serverPlayPending=true; promptRevision++; if (ui != null) ui.chooseServer(); return; } busy = true; percent = 0; error = false; message = "Подготовка игры…"; downloadText = "Подготовка версии " + version.id(); if (ui != null) ui.updateState(); operation = jobs.submit(() -> { try { GameVersion target = version; if (!version.installed()) target = updates.install(version.id(), this::progress); updates.verifyInstalled(target); ProcessBuilder command = LaunchService.command(prefs, target, launchMode, launchAddress); if (closed) { busy = false; return; } launch(command, target); } catch (InterruptedException | IOException exception) { failed(exception); } }); } 
    /**
     * busy is cleared on the jobs thread right after the process starts. The output thread logs
     * stdout until it ends, then waits for the exit code; code stays -1 if reading fails. Play
     * time is whole seconds, clamped at 0, so 90.7 s adds 90. running is cleared before the UI
     * update, so the next play() starts a new game.
     */
    private void launch(ProcessBuilder command, GameVersion version) { try { Process process = command.start(); running = process; gameStarted = System.nanoTime(); busy = false; log("Запущена игра " + version.id() + " · " + (version.serverChoice() && !launchMode.equals("platform") ? "выбранный сервер" : version.menu() ? "главное меню" : "платформа без сервера")); onUi(() -> { downloadText = "Файлы игры проверены"; percent=100; message = "Игра запущена"; if (ui != null) ui.updateState(); if (prefs.minimize() && frame != null) frame.setState(Frame.ICONIFIED); }); Thread output = new Thread(() -> { int code=-1; try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) { String line; while ((line = reader.readLine()) != null) log(line); code = process.waitFor(); } catch (IOException | InterruptedException exception) { log("Процесс игры: " + exception.getMessage()); } finally { long seconds = Math.max(0, (System.nanoTime() - gameStarted) / 1_000_000_000L); try { prefs.addTime(seconds); } catch (IOException exception) { log(exception.getMessage()); } running = null; int finished = code; onUi(() -> { if (closed) return; message = finished == 0 ? "Игра закрыта" : "Игра завершилась с кодом " + finished + ". Подробности в журнале."; error = finished != 0; if (frame != null) { frame.setState(Frame.NORMAL); frame.toFront(); } if (ui != null) ui.showPage(page); }); } }, "game-output"); output.setDaemon(true); output.start(); } catch (IOException exception) { failed(exception); } }
    /**
     * destroy() asks the game to exit. After 5 seconds a separate thread forces it, so the UI
     * thread never blocks; the output thread in launch() reports the final state.
     */
    private void stopGame() { Process process = running; if (process == null) return; notice("Останавливаем игру…", false); process.destroy(); Thread waiter = new Thread(() -> { try { if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly(); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } }, "stop-game"); waiter.setDaemon(true); waiter.start(); }
    /**
     * An InterruptedException comes from cancellation, so it is shown as a plain notice instead of
     * an error.
     */
    private void failed(Exception exception) { log("Ошибка: " + exception.getMessage()); onUi(() -> { busy=false; percent=0; notice(exception instanceof InterruptedException ? "Загрузка отменена" : exception.getMessage(), !(exception instanceof InterruptedException)); if (ui != null) ui.showPage(page); }); }
    /**
     * The update download is cancelled first, then the job's thread is interrupted. busy is
     * cleared at once, so new actions are allowed before the job has finished unwinding.
     */
    void cancel() { if (busy) { updates.cancel(); Future<?> current = operation; if (current != null) current.cancel(true); busy = false; percent = 0; downloadText = "Загрузка отменена"; notice("Загрузка отменена", false); if (ui != null) ui.showPage(page); } }
    /**
     * Safe to pass as a callback from worker threads, since every field write happens on the UI
     * thread.
     */
    void progress(String text, int value) { onUi(() -> { downloadText=text; message=text; percent=value; error=false; if (ui != null) ui.updateState(); }); }
    // A direct address must be a valid host:port with a single colon
    void chooseServer(String mode, String address) { if (busy || running != null) { notice("Дождись завершения запуска игры", true); return; } GameVersion version = selected(); if (version == null || !version.serverChoice()) { notice("Для этой версии выбор сервера не нужен", true); return; } if (!Set.of("cloud","direct","platform").contains(mode)) { notice("Выбери способ запуска", true); return; } String cleaned = address == null ? "" : address.trim(); if (mode.equals("direct")) try { BrokerLink.address(cleaned); if (cleaned.indexOf(':') != cleaned.lastIndexOf(':')) throw new IllegalArgumentException(); } catch (IllegalArgumentException exception) { notice("Укажи домен сервера и порт, например example.org:1883", true); return; } launchMode=mode; launchAddress=mode.equals("direct") ? cleaned : ""; serverPrompt=false; boolean play=serverPlayPending; serverPlayPending=false; notice(mode.equals("platform") ? "Выбрана платформа без сервера" : mode.equals("cloud") ? "Выбран общий сервер Cytato" : "Выбран сервер " + cleaned, false); if (play) play(); }
    /**
     * launchMode is left as it was, so a server already chosen remains in effect.
     */
    void cancelServerChoice() { serverPrompt=false; serverPlayPending=false; }
    /**
     * Retries the server link and also queues an update check, unless one is already running.
     */
    void retryConnection() { link.retry(); refreshNow(); notice("Подключаемся к серверу…", false); }
    /**
     * Refused while busy; a save error is shown as an error notice.
     */
    void saveProfile(String name, int viewDistance) { if (busy) { notice("Дождись завершения операции", true); return; } try { prefs.profile(name, viewDistance); notice("Профиль сохранён", false); if (ui != null) ui.updateState(); } catch (IOException exception) { notice(exception.getMessage(), true); } }
    /**
     * Failures are shown to the user instead of being thrown, because callers such as select()
     * continue either way.
     */
    void saveSetting(String key, String value) { try { prefs.set(key, value); } catch (IOException exception) { notice("Не удалось сохранить настройки: " + exception.getMessage(), true); } }
    /**
     * Without desktop support, the home path is shown as the status message instead.
     */
    void openFolder() { try { if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(home.toFile()); else notice(home.toString(), false); } catch (IOException exception) { notice(exception.getMessage(), true); } }
    /**
     * A null text, for example from an exception with no message, is replaced by a generic error
     * text.
     */
    void notice(String text, boolean problem) { message = text == null ? "Неизвестная ошибка" : text; error=problem; if (ui != null) ui.updateState(); }
    /**
     * The in-memory log is trimmed to its last 60,000 characters once it passes 80,000, so 80,050
     * characters loses the first 20,050. Each line is also appended to launcher-log.txt, and file
     * errors are ignored so logging never fails.
     */
    void log(String line) { if (line == null) return; onUi(() -> { logText.append(line).append('\n'); if (logText.length() > 80_000) logText.delete(0, logText.length()-60_000); if (ui != null && page.equals("Журнал")) ui.updateState(); }); try { Files.createDirectories(Layout.state(home)); Files.writeString(Layout.state(home).resolve("launcher-log.txt"), line + System.lineSeparator(), StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND); } catch (IOException ignored) { } }
    /**
     * Does nothing in web mode, where no frame exists.
     */
    void minimize() { if (frame != null) frame.setState(Frame.ICONIFIED); }
    /**
     * Runs only once. Counting down the latch lets showWeb return. shutdownNow interrupts any
     * running job, and the lock is released before exit. System.exit is called only when a Swing
     * frame exists.
     */
    void close() { if (closed) return; closed=true; if (web != null) web.close(); if (uiHost != null && uiHost.isAlive()) uiHost.destroy(); lifetime.countDown(); link.close(); updates.cancel(); jobs.shutdownNow(); monitoring.shutdownNow(); try { if (lock != null) lock.close(); if (lockChannel != null) lockChannel.close(); } catch (IOException ignored) { } if (frame != null) { frame.dispose(); System.exit(0); } }
    /**
     * Code already on the event dispatch thread runs at once, keeping its order; any other
     * thread's action is queued.
     */
    static void onUi(Runnable action) { if (SwingUtilities.isEventDispatchThread()) action.run(); else SwingUtilities.invokeLater(action); }
}
