/*
 * Watches the WebView2 UI host process and, if it fails, tries the system browser and then a Swing
 * window. watch blocks on the process while a daemon thread polls until the UI reports in through
 * seen(), and destroys the process if no report comes. uiSeen is written and read on different
 * threads, so it is volatile. Launcher's private closed, lock and lockChannel fields and its show
 * method are reached by reflection.
 */
package cytato.launcher;

import java.awt.Desktop;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;

import javax.swing.SwingUtilities;

/** Контроль встроенного WebView2-окна и резервный запуск через браузер или собственное окно. */
final class LauncherRecovery {
  private static volatile boolean uiSeen;
  private LauncherRecovery() {}

  /** Отмечает, что интерфейс откликнулся. */
  static void seen() { uiSeen = true; }

  /**
   * If the field cannot be read this returns false, so callers carry on as if the launcher were
   * still open.
   */
  private static boolean closed(Launcher launcher) {
    try {
      Field field = Launcher.class.getDeclaredField("closed");
      field.setAccessible(true);
      return field.getBoolean(launcher);
    } catch (ReflectiveOperationException ignored) {
      return false;
    }
  }

  static void watch(Launcher launcher) {
    Process ui = launcher.uiHost;
    var watchdog = new Thread(() -> {
      try {
        // 180 polls of 250 ms allow up to 45 seconds; the loop ends early once the process exits,
        // the UI responds or the launcher closes.
        for (int i = 0; i < 180 && ui.isAlive() && !uiSeen && !closed(launcher); i++) Thread.sleep(250);
        if (ui.isAlive() && !uiSeen && !closed(launcher)) {
          launcher.log("Окно WebView2 не ответило. Открываем интерфейс другим способом.");
          ui.destroy();
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }, "launcher-ui-check");
    watchdog.setDaemon(true);
    watchdog.start();
    try {
      int code = ui.waitFor();
      if (closed(launcher)) return;
      // Exit code 0 after the UI responded counts as a normal close; any other outcome leads to
      // recovery.
      if (code == 0 && uiSeen) { launcher.close(); return; }
      launcher.log("Встроенное окно не открылось (код " + code + "). Пробуем браузер.");
      LauncherRecovery.recover(launcher, url -> {
        if (!Desktop.isDesktopSupported()) return false;
        Desktop desktop = Desktop.getDesktop();
        if (!desktop.isSupported(Desktop.Action.BROWSE)) return false;
        desktop.browse(URI.create(url));
        return true;
      }, () -> nativeWindow(launcher));
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      launcher.close();
    } finally {
      // Runs on every path out of waitFor, so the watchdog never outlives this call.
      watchdog.interrupt();
    }
  }

  interface BrowserOpener { boolean open(String url) throws Exception; }

  /**
   * The fallback runs when the opener returns false or throws; only a true result skips it.
   */
  static void recover(Launcher launcher, BrowserOpener browser, Runnable fallback) {
    try {
      if (browser.open(launcher.web.url())) {
        launcher.log("Интерфейс лаунчера открыт в браузере.");
        return;
      }
    } catch (Exception e) {
      launcher.log("Браузер: " + e.getMessage());
    }
    fallback.run();
  }

  private static void nativeWindow(Launcher launcher) {
    try {
      // Each field is closed if it is AutoCloseable and then set to null before the Swing window
      // is shown.
      if (launcher.web != null) { launcher.web.close(); launcher.web = null; }
      for (String name : new String[]{"lock", "lockChannel"}) {
        Field field = Launcher.class.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(launcher) instanceof AutoCloseable closeable) closeable.close();
        field.set(launcher, null);
      }
      launcher.uiHost = null;
      // show runs on the Swing event thread; any failure there closes the launcher.
      SwingUtilities.invokeLater(() -> {
        try {
          Method show = Launcher.class.getDeclaredMethod("show");
          show.setAccessible(true);
          show.invoke(launcher);
        } catch (Exception e) {
          launcher.log("Не удалось открыть резервное окно: " + e.getMessage());
          launcher.close();
        }
      });
    } catch (Exception e) {
      launcher.log("Запуск резервного окна: " + e.getMessage());
      launcher.close();
    }
  }
}
