/*
 * Builds per-version release notes from a bundled properties resource that is loaded once at class
 * initialization, falling back to the version's own fields. forVersion picks a title, a date and
 * up to eight change lines. html escapes these into a Swing HTML label and adds a launch-mode
 * line. show and bindPopup present that label in a dialog or in a right-click popup.
 */
package cytato.launcher;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/** Localized update notes are shipped separately from executable UI strings. */
final class ReleaseNotes {
    record Note(String title, String date, List<String> changes) {}

    /**
     * A missing resource or a read error leaves this empty, so every lookup falls back to
     * GameVersion data.
     */
    private static final Properties DATA = load();

    private static Properties load() {
        Properties result = new Properties();
        try (InputStream in = ReleaseNotes.class.getResourceAsStream(
                "release-notes.properties")) {
            if (in != null) {
                result.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            System.err.println("Не удалось прочитать историю версий: " // NOI18N
                    + ex.getMessage());
        }
        return result;
    }

    static Note forVersion(GameVersion version) {
        // Keys are the version id plus a dot, for example 0.0.6.title, 0.0.6.date and
        // 0.0.6.changes.
        String key = version.id() + ".", title = DATA.getProperty(key + "title", // NOI18N
                version.name());
        String date = DATA.getProperty(key + "date", version.date()); // NOI18N
        String changes = DATA.getProperty(key + "changes", ""); // NOI18N
        // A blank title or the bare product name is replaced by a numbered label.
        if (title == null || title.isBlank() || title.equals("Cytato")) { // NOI18N
            title = "Версия " + version.id(); // NOI18N
        }
        if (changes.isBlank()) {
            String description = version.description();
            // A blank description and the fixed generic one both give the placeholder sentence.
            changes = description == null || description.isBlank()
                    || description.equals("Версия с сервера обновлений") // NOI18N
                    ? "Подробное описание этой версии пока не опубликовано." // NOI18N
                    : description;
        }
        // Lines are trimmed, blank ones dropped and at most eight kept, so a ten-line entry shows
        // its first eight non-empty lines.
        List<String> lines = changes.lines().map(String::trim)
                .filter(line -> !line.isEmpty()).limit(8L).toList();
        return new Note(title, date == null ? "" : date, lines); // NOI18N
    }

    static String html(GameVersion version) {
        Note note = forVersion(version);
        StringBuilder html = new StringBuilder(
                "<html><div style='width:330px'><b>Cytato ") // NOI18N
                .append(escape(version.id())).append(" · ") // NOI18N
                .append(escape(note.title())).append("</b>"); // NOI18N
        if (!note.date().isBlank()) {
            html.append("<p>").append(escape(note.date())).append("</p>"); // NOI18N
        }
        html.append("<ul>"); // NOI18N
        for (String change : note.changes()) {
            html.append("<li>").append(escape(change)).append("</li>"); // NOI18N
        }
        // menu() is checked first, so a version with both flags gets the main-menu line.
        html.append("</ul><p>").append(version.menu() // NOI18N
            ? "Запуск в главное меню"
            : version.serverChoice()
            ? "Запуск с выбором сервера или без сети"
            : "Запуск на платформу без сервера") // NOI18N
                .append("</p></div></html>"); // NOI18N
        return html.toString();
    }

    static String escape(String text) {
        // Ampersands are replaced first so that the entities added next are not escaped again: a<b
        // becomes a&lt;b, not a&amp;lt;b.
        return text.replace("&", "&amp;").replace("<", "&lt;") // NOI18N
                .replace(">", "&gt;").replace("\"", "&quot;") // NOI18N
                .replace("'", "&#39;"); // NOI18N
    }

    static void show(Component parent, GameVersion version) {
        JOptionPane.showMessageDialog(parent, new JLabel(html(version)),
                "Что нового в " + version.id(), JOptionPane.PLAIN_MESSAGE);
    }

    /**
     * Makes the component keyboard-focusable with a hint tooltip; the notes are
     * shown only by an explicit secondary click, never on hover.
     */
    static void bindPopup(JComponent component, GameVersion version) {
        // The HTML is built once at bind time and reused each time the popup opens.
        JPopupMenu popup = new JPopupMenu();
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBackground(DesktopUI.CARD);
        panel.setBorder(new EmptyBorder(12, 14, 12, 14));
        JLabel label = new JLabel(html(version));
        label.setForeground(DesktopUI.TEXT);
        panel.add(label);
        popup.setBorder(new CompoundBorder(new LineBorder(DesktopUI.MUTED),
                new EmptyBorder(1, 1, 1, 1)));
        popup.add(panel);
        component.setComponentPopupMenu(popup);
        component.setFocusable(true);
        component.setToolTipText("Правая кнопка мыши — что добавлено в этой версии");
        // Without inheriting, a right-click on a child label would not reach this component's
        // popup.
        inherit(component);
    }

    private static void inherit(Container container) {
        for (Component child : container.getComponents()) {
            if (child instanceof JComponent component) {
                // Recursion reaches nested panels, but only children present at this call are
                // covered.
                component.setInheritsPopupMenu(true);
            }
            if (child instanceof Container nested) {
                inherit(nested);
            }
        }
    }
}
