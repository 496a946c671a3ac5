/*
 * Checks the launcher's plain rules against a fresh JUnit temporary home. These cover which
 * version ids are valid and how they order, how version.properties resolves the game jar, how
 * Preferences clamps and saves values, and how ReleaseNotes builds and escapes its text. Each test
 * writes its inputs as files under the home and reads them back through the class under test, so
 * no state carries from one test to another.
 */
package cytato.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * A new directory for every test; saved preferences are expected under Layout.state(home)
     * inside it.
     */
    @TempDir Path home;

    @Test void versionIdsAndJarPaths() throws Exception {
        assertTrue(GameVersion.validId("0.0.5.10") && GameVersion.validId("12345.1"));
        for (String bad : new String[]{"1", "123456.1", "1.2.3.4.5.6.7", "a.b", "1..2", null}) assertFalse(GameVersion.validId(bad), bad);
        assertTrue(GameVersion.compareIds("0.0.5.10", "0.0.5.7") > 0);
        assertEquals(0, GameVersion.compareIds("0.0.6", "0.0.6.0"));
        Path dir = home.resolve("0.0.6");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve("version.properties"), "jar=../other/game.jar\n");
        // A jar path that climbs out of the version directory with .. must make load fail with
        // exactly this message.
        assertEquals("Неверный путь игры", assertThrows(IOException.class, () -> GameVersion.load(dir)).getMessage());
        Files.writeString(dir.resolve("version.properties"), "jar=lib/game.jar\nchannel=local\n");
        GameVersion version = GameVersion.load(dir);
        assertEquals(dir.resolve("lib/game.jar").toAbsolutePath(), version.jar());
        // The test expects channel=local to make the version bundled, open into the menu and offer
        // no server choice.
        assertTrue(version.bundled() && version.menu() && !version.serverChoice());
    }

    @Test void preferencesClampValidateAndSave() throws Exception {
        // Every value is out of range or malformed: memory above the cap, a negative skin, a
        // too-short name, negative play time and a non-numeric volume.
        Files.writeString(home.resolve("launcher.properties"), "memoryMb=8000\nplayerSkin=-4\nplayerName=a\nplaySeconds=-5\nintroVolume=x\n");
        Preferences prefs = new Preferences(home);
        // Expected: memory clamped to 4096, skin to 0, the short name replaced by QuartzFox, play
        // time to 0, and the unparsable volume falls back to its default 80 within 0..100.
        assertEquals(List.of(4096, 0, "QuartzFox", 0L, 80), List.of(prefs.memory(), prefs.skin(), prefs.name(), prefs.playSeconds(), prefs.number("introVolume", 80, 0, 100)));
        // profile rejects a name with a space and a name of only two characters.
        assertThrows(IOException.class, () -> prefs.profile("Bad name", 1));
        assertThrows(IOException.class, () -> prefs.profile("ab", 1));
        // The reread below expects skin 2 for this -1, unlike the 0 that loading gave for -4.
        prefs.profile("Abc_123", -1);
        prefs.addTime(90);
        // The total stays at 90, so a negative amount adds nothing.
        prefs.addTime(-30);
        // A second instance rereads the file, proving that profile and addTime saved at once.
        Preferences read = new Preferences(home);
        assertEquals(List.of("Abc_123", 2, 90L, 4096), List.of(read.name(), read.skin(), read.playSeconds(), read.memory()));
        // The file is written under Layout.state(home), not in home where the test first put it.
        assertTrue(Files.exists(Layout.state(home).resolve("launcher.properties")));
    }

    @Test void releaseNotesFallBackAndEscape() {
        GameVersion bundled = new GameVersion("0.0.6", "Cytato", "", "", home, "", true);
        ReleaseNotes.Note note = ReleaseNotes.forVersion(bundled);
        assertEquals("Версия 0.0.6", note.title());
        // A bundled version without a description gets these four fixed lines.
        assertEquals(List.of("Версия 0.0.6 в комплекте", "Запуск в главное меню", "Выбор сервера старых версий", "Установка в .cytato"), note.changes());
        // A remote version with no description gets one placeholder line instead.
        assertEquals(List.of("Подробное описание этой версии пока не опубликовано."), ReleaseNotes.forVersion(GameVersion.remote(home, "0.0.9")).changes());
        GameVersion described = new GameVersion("0.0.5.8", "<Old>", "2020", "a\n\n b \n" + "x\n".repeat(10), home, "", false);
        // The description has a, a blank line, b and ten x lines, which makes 12 non-blank lines;
        // 8 come out, so blank lines are dropped and the list is capped at 8.
        assertEquals(8, ReleaseNotes.forVersion(described).changes().size());
        String html = ReleaseNotes.html(described);
        // The title is HTML-escaped, list items are trimmed, and a version that is not bundled
        // gets the line about choosing a server or playing offline.
        assertTrue(html.contains("&lt;Old&gt;") && html.contains("<li>b</li>") && html.contains("Запуск с выбором сервера или без сети"), html);
        // Escaping works on raw text, so an entity that is already escaped is escaped again; both
        // kinds of quote become entities.
        assertEquals("&amp;lt; &quot;&#39;", ReleaseNotes.escape("&lt; \"'"));
    }
}
