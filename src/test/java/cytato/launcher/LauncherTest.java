/*
 * Exercises the Launcher in a temporary home prepared by TestHomes.bundled: how versions are
 * listed and selected, running the game and counting play time, the server choice step before
 * play, and nickname checks. Launcher calls that change state go through ui, which runs them on
 * the Swing event thread, and await polls a condition there until it holds. After each test, the
 * launcher, if one was created, is closed on the Swing thread.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherTest {
    @TempDir Path home;
    Launcher launcher;

    @AfterEach void close() throws Exception { if (launcher != null) ui(launcher::close); }

    static void ui(Runnable action) throws Exception { SwingUtilities.invokeAndWait(action); }

    /**
     * Polls up to 200 times with 100 ms pauses, about 20 seconds, and reads the condition on the
     * Swing thread so it sees fields as that thread left them. A checked exception is wrapped so
     * it can leave the Runnable.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        boolean[] done = new boolean[1];
        for (int i = 0; i < 200 && !done[0]; i++) {
            SwingUtilities.invokeAndWait(() -> { try { done[0] = condition.call(); } catch (Exception e) { throw new RuntimeException(e); } });
            if (!done[0]) Thread.sleep(100);
        }
        assertTrue(done[0], "timed out");
    }

    @Test void versionsAreListedBundledFirstThenNewest() throws Exception {
        // Three bundled versions, then a user version 0.1.0 and a directory named notes that also
        // has a version.properties.
        TestHomes.bundled(home, "0.0.6", "0.0.5.8", "0.0.8.1");
        Files.createDirectories(home.resolve("versions/0.1.0"));
        Files.writeString(home.resolve("versions/0.1.0/version.properties"), "name=Cytato\n");
        Files.createDirectories(home.resolve("versions/notes"));
        Files.writeString(home.resolve("versions/notes/version.properties"), "name=Cytato\n");
        launcher = new Launcher(home);
        assertEquals(List.of("0.0.6", "0.0.5.8", "0.1.0"), launcher.versions.stream().map(GameVersion::id).toList());
        assertEquals("0.0.6", launcher.selected().id());
        ui(() -> launcher.select("0.0.5.8", true));
        assertEquals("0.0.5.8", launcher.selected().id());
        assertTrue(launcher.serverPrompt);
        assertEquals("0.0.5.8", new Preferences(home).last());
        // An unknown id leaves the selection as it was.
        ui(() -> launcher.select("9.9", true));
        assertEquals("0.0.5.8", launcher.selected().id());
        // The user's own 0.0.8.1 stays beside the bundled 0.0.6, and so does its selection.
        Files.writeString(home.resolve("versions/0.0.8.1/version.properties"), "name=Cytato\n");
        // Reloading, selecting and reloading again in one Swing step shows that the second reload
        // keeps the selection.
        ui(() -> { launcher.reloadVersions(); launcher.select("0.0.8.1", false); launcher.reloadVersions(); });
        assertEquals("0.0.8.1", launcher.selected().id());
    }

    @Test void playRunsTheGameAndAddsPlayTime() throws Exception {
        TestHomes.bundled(home, "0.0.6");
        launcher = new Launcher(home);
        ui(launcher::play);
        await(() -> launcher.running != null);
        // Waits for the game to start and then for it to end with the closed message.
        await(() -> launcher.running == null && launcher.message.equals("Игра закрыта"));
        assertTrue(launcher.logText.toString().contains("test game online=false server=null"), launcher.logText.toString());
        // At least one second of play time is stored in the preferences.
        assertTrue(new Preferences(home).playSeconds() >= 1);
        // The same log line is also written to launcher-log.txt under the state directory.
        assertTrue(Files.readString(Layout.state(home).resolve("launcher-log.txt")).contains("test game online=false"));
    }

    @Test void serverChoiceIsCheckedThenPlayGoesOn() throws Exception {
        TestHomes.bundled(home, "0.0.5.8");
        launcher = new Launcher(home);
        assertTrue(launcher.serverPrompt);
        // While the server prompt is open, play does not start a launch, so the launcher stays
        // idle.
        ui(launcher::play);
        assertFalse(launcher.busy);
        // Two colons and an empty host are both refused with the same message prefix, and no
        // launch mode is set.
        for (String bad : List.of("example.org:1:2", ":1883")) {
            ui(() -> launcher.chooseServer("direct", bad));
            assertTrue(launcher.error && launcher.message.startsWith("Укажи домен"), launcher.message);
            assertEquals("", launcher.launchMode);
        }
        // Spaces around the address are trimmed before it is stored.
        ui(() -> launcher.chooseServer("direct", " 127.0.0.1:1883 "));
        assertFalse(launcher.serverPrompt);
        assertEquals("127.0.0.1:1883", launcher.launchAddress);
        await(() -> launcher.logText.toString().contains("test game online=true server=127.0.0.1:1883"));
        await(() -> launcher.running == null && !launcher.busy);
    }

    @Test void aBadNicknameIsRefused() throws Exception {
        launcher = new Launcher(home);
        // "no" has two characters, below the three-character minimum in the message.
        ui(() -> launcher.saveProfile("no", 1));
        assertTrue(launcher.error);
        assertEquals("Ник: 3–16 латинских букв, цифр или _", launcher.message);
        // The refused name is not saved, so the default QuartzFox stays.
        assertEquals("QuartzFox", new Preferences(home).name());
        ui(() -> launcher.saveProfile("Miner_42", 1));
        assertEquals(List.of("Miner_42", 1), List.of(new Preferences(home).name(), new Preferences(home).skin()));
    }
}
