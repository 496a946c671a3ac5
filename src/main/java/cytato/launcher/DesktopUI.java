/*
 * Builds the launcher window's whole content: a top bar that draws its own minimize and close
 * buttons and drags the frame, a left column (profile card, navigation menu, update notes, server
 * card), and a central page area that showPage rebuilds from scratch for each menu choice. Every
 * page builder reads the Launcher passed in as app, and some store their live controls in the
 * play, progress, journal, downloadDetail, cancel and refresh fields. updateState then copies
 * app's current flags, texts and connection state into the sidebar labels and into whichever of
 * those controls the visible page created. The nested classes do the custom painting: flat rounded
 * buttons, menu buttons with line icons, a pixel avatar, the brand glyph art and rounded card
 * panels.
 */
package cytato.launcher;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.RadialGradientPaint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.BasicSliderUI;

/**
 * The constructor reads app.prefs and, through showPage and updateState, app.link.state(), so both
 * must already be usable when the panel is built.
 */
final class DesktopUI extends JPanel {

    /**
     * Palette shared by every widget below; the constants are package-private, so other classes in
     * the package can reuse them too.
     */
    static final Color BACK = new Color(6, 6, 9);
    static final Color CARD = new Color(14, 13, 20);
    static final Color FIELD = new Color(8, 7, 12);
    static final Color TEXT = new Color(243, 240, 250);
    static final Color MUTED = new Color(139, 135, 153);
    static final Color ACCENT = new Color(91, 96, 235);
    static final Color LILAC = new Color(199, 166, 255);
    static final Color GREEN = new Color(117, 214, 168);
    static final Color RED = new Color(239, 135, 152);

    /**
     * Read by each page builder and by updateState; the panel keeps no copy of launcher state of
     * its own.
     */
    final Launcher app;
    private final JPanel page = new JPanel(new BorderLayout());
    /**
     * Keyed by menu text in insertion order; showPage walks it to move the selected highlight, and
     * the exit entry is stored here too even though it never opens a page.
     */
    private final Map<String, NavButton> navigation = new LinkedHashMap<>();
    private final JLabel title;
    private final JLabel labelName;
    private final JLabel labelServer;
    private final JLabel labelPing;
    private final JLabel labelMessage;
    private final Avatar avatar;

    /**
     * Controls of the page on screen; each is null whenever the current page lacks it, and
     * updateState checks each one before touching it.
     */
    private JButton play;
    private JButton cancel;
    private JButton refresh;
    private JProgressBar progress;
    private JTextArea journal;
    private JTextArea downloadDetail;

    DesktopUI(Launcher app) {
        this.app = app;
        setLayout(new BorderLayout());
        setBackground(BACK);
        setBorder(new LineBorder(new Color(29, 26, 40), 1));

        JPanel top = transparent(new BorderLayout());
        top.setPreferredSize(new Dimension(100, 39));
        title = label("Запуск", 12, MUTED, false);
        title.setHorizontalAlignment(SwingConstants.CENTER);
        top.add(title, BorderLayout.CENTER);

        JLabel mark = label("CYTATO", 11, new Color(93, 89, 110), true);
        mark.setBorder(new EmptyBorder(0, 20, 0, 0));
        mark.setPreferredSize(new Dimension(150, 30));
        top.add(mark, BorderLayout.WEST);

        // Both side blocks of the bar get a 150-pixel preferred width, so the title in the center
        // region stays centered across the whole bar.
        JPanel windowButtons = transparent(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        windowButtons.add(windowButton("—", app::minimize));
        windowButtons.add(windowButton("×", app::close));
        windowButtons.setPreferredSize(new Dimension(150, 32));
        top.add(windowButtons, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);

        // перетаскивание окна за верхнюю полосу
        MouseAdapter drag = new MouseAdapter() {
            // Last cursor position on screen, set on press and moved forward after each drag step.
            Point at;

            public void mousePressed(MouseEvent e) {
                at = e.getLocationOnScreen();
            }

            public void mouseDragged(MouseEvent e) {
                // at stays null if a drag reaches this bar without a press on it first, and the
                // frame may not exist yet, so either case skips the move.
                if (app.frame != null && at != null) {
                    Point now = e.getLocationOnScreen();
                    // Moves the frame by the change since the last event; pressing at (500, 300)
                    // and dragging to (510, 296) shifts the frame by +10 and −4.
                    app.frame.setLocation(app.frame.getX() + now.x - at.x, app.frame.getY() + now.y - at.y);
                    // Moving the reference point forward means each event applies only its own
                    // change, so the frame does not drift further than the cursor.
                    at = now;
                }
            }
        };
        top.addMouseListener(drag);
        top.addMouseMotionListener(drag);

        JPanel body = transparent(new BorderLayout(16, 0));
        body.setBorder(new EmptyBorder(16, 30, 22, 30));
        add(body, BorderLayout.CENTER);

        // --- левая панель
        JPanel left = transparent(new BorderLayout(0, 12));
        left.setPreferredSize(new Dimension(232, 600));
        body.add(left, BorderLayout.WEST);

        JPanel leftTop = transparent();
        leftTop.setLayout(new BoxLayout(leftTop, BoxLayout.Y_AXIS));
        left.add(leftTop, BorderLayout.NORTH);

        RoundPanel profile = new RoundPanel(new BorderLayout(12, 0), CARD, 24);
        profile.setBorder(new EmptyBorder(14, 14, 14, 14));
        // The maximum height stops BoxLayout from stretching the card vertically when the column
        // has spare height.
        profile.setMaximumSize(new Dimension(Integer.MAX_VALUE, 76));
        profile.setPreferredSize(new Dimension(232, 76));
        // The sidebar avatar shows the saved skin; updateState refreshes it after a profile save.
        avatar = new Avatar(app.prefs.skin());
        avatar.setPreferredSize(new Dimension(42, 42));
        profile.add(avatar, BorderLayout.WEST);
        JPanel texts = transparent();
        texts.setLayout(new BoxLayout(texts, BoxLayout.Y_AXIS));
        labelName = label(app.prefs.name(), 15, TEXT, true);
        texts.add(labelName);
        texts.add(Box.createVerticalStrut(4));
        texts.add(label("Игрок Cytato", 11, MUTED, false));
        profile.add(texts);
        profile.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking anywhere on the profile card opens the account page, the same page as the menu
        // entry.
        profile.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                showPage("Аккаунт");
            }
        });
        leftTop.add(profile);
        leftTop.add(Box.createVerticalStrut(12));

        // The layout is passed as null and set on the next line, because a BoxLayout must be built
        // with the container it lays out.
        RoundPanel menu = new RoundPanel(null, CARD, 24);
        menu.setLayout(new BoxLayout(menu, BoxLayout.Y_AXIS));
        menu.setBorder(new EmptyBorder(9, 9, 9, 9));
        String[] names = {"Запуск", "Библиотека", "Аккаунт", "Загрузки", "Настройки", "Журнал", "Выйти"};
        String[] icons = {"launch", "library", "user", "download", "settings", "log", "exit"};
        // Separators go in before the fifth and seventh entries, which splits the menu into three
        // groups.
        for (int i = 0; i < names.length; i++) {
            if (i == 4 || i == 6) {
                JPanel line = transparent(new BorderLayout());
                line.setBorder(new EmptyBorder(7, 12, 7, 12));
                line.setMaximumSize(new Dimension(Integer.MAX_VALUE, 15));
                JSeparator sep = new JSeparator();
                sep.setForeground(new Color(29, 26, 38));
                sep.setBackground(CARD);
                line.add(sep);
                menu.add(line);
            }
            // Copied into a local variable so each listener captures the name of its own entry
            // rather than the loop index.
            String name = names[i];
            NavButton button = new NavButton(name, icons[i]);
            // NavButton is created with an empty action, so this listener carries all of the
            // entry's behavior; the exit entry closes the app instead of opening a page.
            button.addActionListener(e -> {
                if (name.equals("Выйти")) {
                    app.close();
                } else {
                    showPage(name);
                }
            });
            navigation.put(name, button);
            menu.add(button);
        }
        leftTop.add(menu);
        leftTop.add(Box.createVerticalStrut(12));

        RoundPanel update = new RoundPanel(new BorderLayout(0, 10), CARD, 22);
        update.setBorder(new EmptyBorder(16, 18, 16, 18));
        // Capped at 157 pixels so BoxLayout in the left column cannot stretch the notes card
        // taller than its content.
        update.setMaximumSize(new Dimension(Integer.MAX_VALUE, 157));
        JPanel updateText = vertical();
        updateText.add(label("Что нового · 0.0.6", 13, TEXT, true));
        updateText.add(Box.createVerticalStrut(10));
        for (String line : new String[]{
                "Версия 0.0.6 в комплекте",
                "Запуск в главное меню",
                "Выбор сервера старых версий",
                "Установка в .cytato"}) {
            updateText.add(label(line, 11, MUTED, false));
            updateText.add(Box.createVerticalStrut(5));
        }
        update.add(updateText);
        leftTop.add(update);

        RoundPanel serverCard = new RoundPanel(null, CARD, 22);
        serverCard.setLayout(new BoxLayout(serverCard, BoxLayout.Y_AXIS));
        serverCard.setBorder(new EmptyBorder(16, 16, 16, 16));
        // Placeholder text only; updateState replaces both server labels on its first run.
        labelServer = label("Подключение…", 12, MUTED, true);
        labelPing = label("Cytato Cloud", 11, MUTED, false);
        serverCard.add(labelServer);
        serverCard.add(Box.createVerticalStrut(8));
        serverCard.add(labelPing);
        serverCard.add(Box.createVerticalStrut(10));
        JButton reconnect = textButton("Переподключить", app::retryConnection);
        reconnect.setAlignmentX(LEFT_ALIGNMENT);
        serverCard.add(reconnect);
        left.add(serverCard, BorderLayout.SOUTH);

        page.setOpaque(false);
        body.add(page, BorderLayout.CENTER);

        // One label is reused across pages: showPage adds it to the south of each newly built page
        // after removeAll has taken it off the old one.
        labelMessage = label("", 12, MUTED, false);
        labelMessage.setBorder(new EmptyBorder(8, 3, 0, 0));

        // Runs last because showPage calls updateState, which writes to every sidebar label and to
        // labelMessage, so all of them must be assigned first.
        showPage("Запуск");
    }

    /**
     * Graphics objects made for child components derive from this one, so antialiasing set here
     * carries over to the whole painted tree.
     */
    @Override
    public void paint(Graphics graphic) {
        // A copy is changed and disposed, so the Graphics passed in keeps its original hints.
        Graphics2D g = (Graphics2D) graphic.create();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        super.paint(g);
        g.dispose();
    }

    /**
     * Does nothing unless app.serverPrompt is set, and it builds its message from
     * app.selected().id(), so a version must be selected when the prompt is on.
     */
    void chooseServer() {
        if (!app.serverPrompt) {
            return;
        }
        Object[] options = {"Сервер Cytato", "Другой адрес", "Без сервера", "Отмена"};
        // A modal dialog: it blocks until the user picks a button or closes the window, and
        // closing returns −1, which the final branch treats like the cancel button.
        int answer = JOptionPane.showOptionDialog(app.frame,
                "Cytato " + app.selected().id() + "\nОбщий сервер для версий 0.0.5.7–0.0.5.10\nМожно также открыть платформу без подключения.",
                "Выбор сервера", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
        // Button indexes follow the options array: 0 the Cytato server, 1 a custom address, 2 no
        // server, 3 cancel.
        if (answer == 0) {
            app.chooseServer("cloud", "");
        } else if (answer == 2) {
            app.chooseServer("platform", "");
        } else if (answer == 1) {
            // The prompt starts from the current launch address; an empty entry is still passed on
            // as a direct address.
            String value = JOptionPane.showInputDialog(app.frame, "Домен сервера и порт:", app.launchAddress);
            // showInputDialog returns null when the user cancels, so only a confirmed entry picks
            // the direct mode and anything else cancels the choice.
            if (value != null) {
                app.chooseServer("direct", value);
            } else {
                app.cancelServerChoice();
            }
        } else {
            app.cancelServerChoice();
        }
    }

    /**
     * Records the page in app.page, moves the menu highlight, then rebuilds the page area; a name
     * with no case of its own falls through to the home page.
     */
    void showPage(String name) {
        app.page = name;
        title.setText(name);
        // Each button is repainted because its selected flag is read only when it paints.
        navigation.forEach((key, button) -> {
            button.selected = key.equals(name);
            button.repaint();
        });
        page.removeAll();
        // Cleared before building so a control from the previous page is never updated after it
        // has left the screen; only the new page's builder sets its own fields again.
        play = null;
        progress = null;
        journal = null;
        downloadDetail = null;
        cancel = null;
        refresh = null;

        JComponent content;
        switch (name) {
            case "Библиотека":
                content = library();
                break;
            case "Аккаунт":
                content = account();
                break;
            case "Загрузки":
                content = downloads();
                break;
            case "Настройки":
                content = settings();
                break;
            case "Журнал":
                content = logPage();
                break;
            default:
                content = home();
        }
        page.add(content, BorderLayout.CENTER);
        page.add(labelMessage, BorderLayout.SOUTH);
        // Applies the current launcher state to the new controls at once, since the builders set
        // only initial text and values.
        updateState();
        // removeAll and add do not relayout by themselves, so revalidate and repaint make the new
        // page appear.
        revalidate();
        repaint();
    }

    // --- главная страница
    private JComponent home() {
        JPanel root = transparent(new BorderLayout(0, 14));
        GameVersion version = app.selected();

        RoundPanel hero = new RoundPanel(new BorderLayout(), CARD, 25);
        hero.setPreferredSize(new Dimension(600, 225));
        hero.setBorder(new EmptyBorder(22, 23, 18, 21));
        JPanel heroTop = transparent(new BorderLayout());
        JPanel heroText = transparent();
        heroText.setLayout(new BoxLayout(heroText, BoxLayout.Y_AXIS));
        heroText.add(label("CYTATO", 38, LILAC, true));
        heroText.add(Box.createVerticalStrut(7));
        heroText.add(label("Твой мир. Твой темп.", 14, TEXT, false));
        heroText.add(Box.createVerticalStrut(13));
        // The picker is filled from a snapshot of app.versions and shows later list changes only
        // when the page is rebuilt.
        JComboBox<GameVersion> versions = new JComboBox<>(app.versions.toArray(new GameVersion[0]));
        styleCombo(versions);
        versions.setFont(font(12, false));
        versions.setBackground(FIELD);
        versions.setForeground(TEXT);
        versions.setBorder(new EmptyBorder(1, 0, 1, 2));
        versions.setMaximumSize(new Dimension(280, 30));
        versions.setPreferredSize(new Dimension(260, 30));
        versions.setAlignmentX(LEFT_ALIGNMENT);
        // The selection is set before the listener is attached, so preselecting the current
        // version does not call app.select.
        if (version != null) {
            versions.setSelectedItem(version);
        }
        versions.addActionListener(event -> {
            GameVersion selected = (GameVersion) versions.getSelectedItem();
            // The identity check skips events that would re-select the version already active; the
            // false flag is passed to select here, and the library's choose button passes true.
            if (selected != null && app.selected() != selected) {
                app.select(selected.id(), false);
            }
        });
        heroText.add(versions);
        heroTop.add(heroText, BorderLayout.CENTER);
        BrandArt brand = new BrandArt();
        brand.setPreferredSize(new Dimension(195, 120));
        heroTop.add(brand, BorderLayout.EAST);
        hero.add(heroTop);
        JPanel heroBottom = transparent(new BorderLayout());
        // Stored seconds are split into whole hours and the minutes left over; 7384 seconds gives
        // 7384 / 3600 = 2 hours and (7384 / 60) % 60 = 3 minutes.
        long seconds = app.prefs.playSeconds();
        JPanel statistics = transparent();
        statistics.setLayout(new BoxLayout(statistics, BoxLayout.Y_AXIS));
        statistics.add(label("Одиночная игра и серверы", 12, MUTED, false));
        statistics.add(Box.createVerticalStrut(5));
        statistics.add(label("Наиграно " + (seconds / 3600) + " ч " + ((seconds / 60) % 60) + " мин", 11, TEXT, true));
        heroBottom.add(statistics, BorderLayout.CENTER);
        // Stored in the field so updateState can relabel and enable it from the busy, running and
        // installed state.
        play = button("Играть", app::play);
        play.setPreferredSize(new Dimension(170, 42));
        heroBottom.add(play, BorderLayout.EAST);
        hero.add(heroBottom, BorderLayout.SOUTH);
        root.add(hero, BorderLayout.NORTH);

        RoundPanel info = new RoundPanel(new BorderLayout(), CARD, 24);
        info.outline = new Color(55, 48, 82);
        info.setBorder(new EmptyBorder(17, 20, 20, 20));
        info.add(label(version == null ? "ТВОЁ ПРИКЛЮЧЕНИЕ" : "CYTATO " + version.id(), 12, MUTED, true), BorderLayout.NORTH);
        info.add(new BrandArt());
        JPanel infoText = transparent();
        infoText.setLayout(new BoxLayout(infoText, BoxLayout.Y_AXIS));
        // The fixed headline and description apply only to a bundled version; any other version
        // shows its own description, and with no version a hint is shown.
        boolean full = version != null && version.bundled();
        infoText.add(label(full ? "ЧАНКИ И ПРИКЛЮЧЕНИЯ" : "СВОЙ МИР — ОБЩАЯ ИСТОРИЯ", 26, LILAC, true));
        infoText.add(Box.createVerticalStrut(9));
        JTextArea description = plainText(full
                        ? "Большие миры, шахты, крафт и новый взгляд от третьего лица."
                        : version == null
                        ? "Выбери версию в библиотеке."
                        : version.description(),
                13, MUTED);
        description.setRows(2);
        infoText.add(description);
        info.add(infoText, BorderLayout.SOUTH);
        root.add(info);
        return root;
    }

    /**
     * Lists every known version as a row with choose, install or check, and info buttons; refresh
     * is kept in a field so updateState can disable it during work.
     */
    private JComponent library() {
        JPanel root = transparent(new BorderLayout(0, 12));
        JPanel top = transparent(new BorderLayout());
        top.add(label("Библиотека", 27, TEXT, true));
        refresh = secondary("Обновить список", app::refreshNow);
        top.add(refresh, BorderLayout.EAST);
        root.add(top, BorderLayout.NORTH);

        JPanel list = transparent();
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        for (GameVersion version : app.versions) {
            RoundPanel row = new RoundPanel(new BorderLayout(10, 0), CARD, 18);
            // The outline marks the selected version by matching id, not by object identity.
            if (app.selected() != null && app.selected().id().equals(version.id())) {
                row.outline = ACCENT;
            }
            row.setBorder(new EmptyBorder(16, 18, 16, 16));
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 87));
            row.setPreferredSize(new Dimension(500, 87));
            JPanel text = transparent();
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
            String name = version.id() + "  " + ReleaseNotes.forVersion(version).title();
            text.add(label(name, 15, TEXT, true));
            text.add(Box.createVerticalStrut(7));
            // A blank date adds no separator, and an online version adds no archive note, so an
            // installed online version without a date shows only the installed label.
            String status = (version.installed() ? "Установлена" : "Доступна на сервере")
                    + (version.date().isBlank() ? "" : "  ·  " + version.date())
                    + (version.online() ? "" : "  ·  Архивная версия");
            text.add(label(status, 11, MUTED, false));
            row.add(text);
            JPanel buttons = transparent(new FlowLayout(FlowLayout.RIGHT, 7, 4));
            // Choose and install are enabled from app.busy only while the row is built;
            // updateState does not track them, so their state changes only when the page is
            // rebuilt.
            JButton choose = secondary("Выбрать", () -> app.select(version.id(), true));
            choose.setEnabled(!app.busy);
            buttons.add(choose);
            // Installed versions get the check label; both labels run the same app.install call.
            JButton install = secondary(version.installed() ? "Проверить" : "Установить", () -> app.install(version));
            install.setEnabled(!app.busy);
            buttons.add(install);
            buttons.add(secondary("i", () -> ReleaseNotes.show(app.frame, version)));
            row.add(buttons, BorderLayout.EAST);
            ReleaseNotes.bindPopup(row, version);
            list.add(row);
            list.add(Box.createVerticalStrut(10));
        }
        root.add(scroll(list));
        return root;
    }

    /**
     * The name field and skin picker are local to the page; nothing reaches preferences until the
     * save button calls app.saveProfile.
     */
    private JComponent account() {
        RoundPanel root = sheet("Аккаунт", "Ник и облик игрока");
        JPanel content = vertical();
        content.setBorder(new EmptyBorder(22, 0, 0, 0));
        // A separate avatar from the sidebar one, so changing the skin here previews it without
        // touching the saved profile.
        Avatar preview = new Avatar(app.prefs.skin());
        preview.setAlignmentX(LEFT_ALIGNMENT);
        preview.setPreferredSize(new Dimension(96, 96));
        preview.setMaximumSize(new Dimension(96, 96));
        content.add(preview);
        content.add(Box.createVerticalStrut(20));
        content.add(label("НИК ИГРОКА", 11, MUTED, true));
        content.add(Box.createVerticalStrut(9));
        JTextField name = new JTextField(app.prefs.name());
        styleInput(name);
        name.setMaximumSize(new Dimension(390, 42));
        content.add(name);
        content.add(Box.createVerticalStrut(12));
        // Replaces only the field text; the random name is kept only if the profile is then saved.
        content.add(secondary("Случайный ник", () -> name.setText(Preferences.randomName())));
        content.add(Box.createVerticalStrut(22));
        content.add(label("ОБЛИК", 11, MUTED, true));
        content.add(Box.createVerticalStrut(9));
        // The entries are indexed 0 to 2 and the index is what gets saved, so setSelectedIndex
        // throws IllegalArgumentException if the stored skin is −2 or below, or 3 or above.
        JComboBox<String> skin = new JComboBox<>(new String[]{"1 · Странник", "2 · Хранитель", "3 · Каменщик"});
        styleCombo(skin);
        skin.setAlignmentX(LEFT_ALIGNMENT);
        skin.setSelectedIndex(app.prefs.skin());
        skin.setMaximumSize(new Dimension(390, 38));
        skin.setFont(font(13, false));
        skin.setForeground(TEXT);
        skin.setBackground(FIELD);
        skin.addActionListener(event -> {
            preview.skin = skin.getSelectedIndex();
            preview.repaint();
        });
        content.add(skin);
        content.add(Box.createVerticalStrut(26));
        // The name is trimmed before saving; the hint label below describes the allowed format but
        // this page does not check it.
        JButton save = button("Сохранить профиль", () -> app.saveProfile(name.getText().trim(), skin.getSelectedIndex()));
        save.setEnabled(!app.busy);
        content.add(save);
        content.add(Box.createVerticalStrut(15));
        content.add(label("3–16 символов: латинские буквы, цифры и _", 11, MUTED, false));
        root.add(content, BorderLayout.CENTER);
        return root;
    }

    /**
     * Creates the progress bar, detail text and cancel button and stores them in fields; their
     * values and enabled state come from updateState, which showPage calls right after.
     */
    private JComponent downloads() {
        RoundPanel root = sheet("Загрузки", "Обновления с сервера Cytato");
        JPanel content = vertical();
        content.setBorder(new EmptyBorder(30, 0, 0, 0));
        // The headline reflects app.busy only when the page is built; updateState does not change
        // it.
        content.add(label(app.busy ? "Выполняется операция" : "Всё готово к игре", 22, LILAC, true));
        content.add(Box.createVerticalStrut(20));
        progress = new JProgressBar(0, 100);
        progress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 9));
        progress.setPreferredSize(new Dimension(400, 9));
        progress.setForeground(ACCENT);
        progress.setBackground(new Color(32, 28, 45));
        progress.setBorderPainted(false);
        content.add(progress);
        content.add(Box.createVerticalStrut(20));
        downloadDetail = plainText(app.downloadText, 13, MUTED);
        downloadDetail.setRows(3);
        content.add(downloadDetail);
        content.add(Box.createVerticalStrut(20));
        cancel = secondary("Отменить загрузку", app::cancel);
        content.add(cancel);
        content.add(Box.createVerticalStrut(32));
        content.add(label("Список версий обновляется автоматически.", 12, MUTED, false));
        content.add(Box.createVerticalStrut(8));
        content.add(label("Сохранения и профиль остаются на компьютере.", 12, MUTED, false));
        root.add(content);
        return root;
    }

    private JComponent settings() {
        RoundPanel root = sheet("Настройки", "Удобный запуск без лишних действий");
        JPanel content = vertical();
        content.setBorder(new EmptyBorder(27, 0, 0, 0));

        JLabel memoryLabel = label("Память игры: " + app.prefs.memory() + " МБ", 14, TEXT, true);
        content.add(memoryLabel);
        content.add(Box.createVerticalStrut(8));
        // Spans 512 to 4096 MB, starting at the saved value.
        JSlider memory = new JSlider(512, 4096, app.prefs.memory());
        styleSlider(memory);
        memory.setAlignmentX(LEFT_ALIGNMENT);
        memory.setBackground(CARD);
        memory.setForeground(ACCENT);
        memory.setMaximumSize(new Dimension(460, 32));
        // With minor ticks every 256 from the 512 minimum, the thumb snaps to 512, 768, 1024 and
        // so on up to 4096, which is exactly fourteen steps above the minimum.
        memory.setSnapToTicks(true);
        memory.setMinorTickSpacing(256);
        // The label follows every move, while saving waits until the drag ends, so a drag writes
        // the setting once rather than at each step.
        memory.addChangeListener(event -> {
            memoryLabel.setText("Память игры: " + memory.getValue() + " МБ");
            if (!memory.getValueIsAdjusting()) {
                app.saveSetting("memoryMb", String.valueOf(memory.getValue()));
            }
        });
        content.add(memory);
        content.add(Box.createVerticalStrut(20));

        JLabel volumeLabel = label("Звук заставок: " + app.prefs.number("introVolume", 80, 0, 100) + "%", 14, TEXT, true);
        content.add(volumeLabel);
        // The same stored value is read twice, once for the label text and once for the slider's
        // start position.
        JSlider volume = new JSlider(0, 100, app.prefs.number("introVolume", 80, 0, 100));
        styleSlider(volume);
        volume.setAlignmentX(LEFT_ALIGNMENT);
        volume.setBackground(CARD);
        volume.setForeground(ACCENT);
        volume.setMaximumSize(new Dimension(460, 32));
        volume.addChangeListener(event -> {
            volumeLabel.setText("Звук заставок: " + volume.getValue() + "%");
            if (!volume.getValueIsAdjusting()) {
                app.saveSetting("introVolume", String.valueOf(volume.getValue()));
            }
        });
        content.add(volume);
        content.add(Box.createVerticalStrut(22));

        JCheckBox minimizeOnPlay = new JCheckBox("Сворачивать лаунчер при запуске игры", app.prefs.minimize());
        minimizeOnPlay.setAlignmentX(LEFT_ALIGNMENT);
        minimizeOnPlay.setOpaque(false);
        minimizeOnPlay.setForeground(TEXT);
        minimizeOnPlay.setFont(font(13, false));
        // Each toggle saves the new state at once as the string true or false.
        minimizeOnPlay.addActionListener(event -> app.saveSetting("minimizeOnPlay", String.valueOf(minimizeOnPlay.isSelected())));
        content.add(minimizeOnPlay);
        content.add(Box.createVerticalStrut(30));

        content.add(label("СЕРВЕР CYTATO", 11, MUTED, true));
        content.add(Box.createVerticalStrut(9));
        content.add(plainText("Подключение выполняется автоматически. При обрыве связи лаунчер подключается повторно.", 13, MUTED));
        content.add(Box.createVerticalStrut(20));
        JPanel serverButtons = transparent(new FlowLayout(FlowLayout.LEFT, 0, 0));
        serverButtons.setAlignmentX(LEFT_ALIGNMENT);
        serverButtons.add(secondary("Проверить соединение", app::retryConnection));
        serverButtons.add(Box.createHorizontalStrut(10));
        serverButtons.add(secondary("Папка игры", app::openFolder));
        content.add(serverButtons);
        content.add(Box.createVerticalStrut(24));
        content.add(label("Лаунчер 0.17", 12, MUTED, false));
        root.add(content);
        return root;
    }

    /**
     * The journal shows a full copy of app.logText in a monospaced font and is kept in a field so
     * updateState can refresh it while the page is open.
     */
    private JComponent logPage() {
        RoundPanel root = sheet("Журнал", "Запуск игры, обновления и состояние соединения");
        journal = plainText(app.logText.toString(), 12, MUTED);
        journal.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scroll = scroll(journal);
        scroll.setBorder(new EmptyBorder(20, 0, 0, 0));
        root.add(scroll);
        return root;
    }

    /**
     * Safe to call on any page: sidebar labels are always updated, while each page control is
     * touched only when the field is non-null.
     */
    void updateState() {
        labelName.setText(app.prefs.name());
        avatar.skin = app.prefs.skin();
        avatar.repaint();
        BrokerLink.State state = app.link.state();
        // When offline, the CONNECTING phase shows the connecting text and every other phase shows
        // the reconnecting text.
        labelServer.setText(state.online() ? "● Сервер подключён"
                : "● " + (state.phase() == BrokerLink.Phase.CONNECTING ? "Подключение…" : "Переподключение…"));
        labelServer.setForeground(state.online() ? GREEN : MUTED);
        labelPing.setText(state.online() ? "Cytato Cloud  ·  " + state.latency() + " мс" : "Связь восстановится автоматически");

        // The tooltip repeats the message so text cut off by the label width can still be read.
        labelMessage.setText(app.message);
        labelMessage.setToolTipText(app.message);
        if (downloadDetail != null) {
            downloadDetail.setText(app.downloadText);
        }
        labelMessage.setForeground(app.error ? RED : MUTED);
        if (play != null) {
            // Checked in priority order: a running game offers to stop it, then busy shows
            // preparing, then an uninstalled selection offers install and play, otherwise plain
            // play.
            play.setText(app.running != null ? "Остановить игру"
                    : app.busy ? "Подготовка…"
                    : app.selected() != null && !app.selected().installed() ? "Установить и играть" : "Играть");
            // Left enabled while the game runs so it can stop it; otherwise it needs an idle
            // launcher and a selected version.
            play.setEnabled(app.running != null || (!app.busy && app.selected() != null));
        }
        if (progress != null) {
            progress.setValue(app.percent);
            // Indeterminate only while busy and no positive percent has arrived yet, so the bar
            // animates until the first real progress value.
            progress.setIndeterminate(app.busy && app.percent <= 0);
        }
        if (cancel != null) {
            cancel.setEnabled(app.busy);
        }
        if (refresh != null) {
            refresh.setEnabled(!app.busy && !app.refreshing);
        }
        if (journal != null) {
            // Replaces the whole text on every update, then moves the caret to the end so the
            // scroll pane follows the newest lines.
            journal.setText(app.logText.toString());
            journal.setCaretPosition(journal.getDocument().getLength());
        }
        repaint();
    }

    // --- общие элементы
    private static RoundPanel sheet(String titleText, String subtitleText) {
        RoundPanel root = new RoundPanel(new BorderLayout(), CARD, 24);
        root.setBorder(new EmptyBorder(25, 26, 25, 26));
        JPanel head = vertical();
        head.add(label(titleText, 28, TEXT, true));
        head.add(Box.createVerticalStrut(9));
        head.add(label(subtitleText, 12, MUTED, false));
        root.add(head, BorderLayout.NORTH);
        return root;
    }

    /**
     * Installs a basic combo UI so the arrow button and the closed field use the dark palette
     * instead of the look-and-feel defaults.
     */
    static void styleCombo(JComboBox<?> combo) {
        combo.setBorder(new EmptyBorder(2, 8, 2, 5));
        combo.setBackground(FIELD);
        combo.setForeground(TEXT);
        combo.setUI(new BasicComboBoxUI() {
            @Override
            protected JButton createArrowButton() {
                JButton arrow = new JButton("⌄");
                arrow.setFont(font(14, false));
                arrow.setForeground(MUTED);
                arrow.setBackground(FIELD);
                arrow.setBorder(new EmptyBorder(0, 5, 0, 5));
                arrow.setContentAreaFilled(false);
                arrow.setFocusPainted(false);
                return arrow;
            }

            @Override
            public void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean focused) {
                g.setColor(FIELD);
                g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
            }
        });
        combo.setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean selected, boolean focused) {
                // The default renderer returns a JLabel, and the cast relies on that; only colors,
                // font and padding are changed after it.
                JLabel row = (JLabel) super.getListCellRendererComponent(list, value, index, selected, focused);
                // Highlighted rows get a darker purple and all others the field color, overriding
                // the look-and-feel selection colors.
                row.setBackground(selected ? new Color(48, 35, 73) : FIELD);
                row.setForeground(TEXT);
                row.setFont(font(12, false));
                row.setBorder(new EmptyBorder(7, 8, 7, 8));
                return row;
            }
        });
    }

    /**
     * Replaces the slider look with a thin rounded track and a round 14-pixel thumb; the thumb
     * size set here and the painting below must stay in step.
     */
    static void styleSlider(JSlider slider) {
        slider.setUI(new BasicSliderUI(slider) {
            @Override
            protected Dimension getThumbSize() {
                return new Dimension(14, 14);
            }

            @Override
            public void paintTrack(Graphics graphic) {
                Graphics2D g = (Graphics2D) graphic.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                // The track is drawn 4 pixels high around the vertical middle of trackRect.
                int y = trackRect.y + trackRect.height / 2;
                g.setColor(new Color(47, 39, 62));
                g.fillRoundRect(trackRect.x, y - 2, trackRect.width, 4, 4, 4);
                g.setColor(ACCENT);
                // The accent part runs from the track start to the thumb center, thumbRect.x + 7
                // for a 14-pixel thumb; with the track at x 7 and the thumb at x 100 it is 100
                // pixels wide, and Math.max keeps the width from going negative.
                g.fillRoundRect(trackRect.x, y - 2, Math.max(0, thumbRect.x + 7 - trackRect.x), 4, 4, 4);
                g.dispose();
            }

            @Override
            public void paintThumb(Graphics graphic) {
                Graphics2D g = (Graphics2D) graphic.create();
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setColor(LILAC);
                // The fixed 14 × 14 oval matches getThumbSize, so the circle fills thumbRect
                // exactly.
                g.fillOval(thumbRect.x, thumbRect.y, 14, 14);
                g.dispose();
            }
        });
    }

    // --- элементы
    static JPanel transparent() {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        return panel;
    }

    static JPanel transparent(LayoutManager layout) {
        JPanel panel = new JPanel(layout);
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel vertical() {
        JPanel panel = transparent();
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        return panel;
    }

    /**
     * Reads os.name on every call and uses Segoe UI when it contains win, otherwise the logical
     * SansSerif family.
     */
    static Font font(int size, boolean bold) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String family = os.contains("win") ? "Segoe UI" : "SansSerif";
        return new Font(family, bold ? Font.BOLD : Font.PLAIN, size);
    }

    /**
     * Left alignment matters because most labels sit in vertical BoxLayouts, where mixed
     * alignments would offset them from each other.
     */
    static JLabel label(String text, int size, Color color, boolean bold) {
        JLabel label = new JLabel(text);
        label.setFont(font(size, bold));
        label.setForeground(color);
        label.setAlignmentX(LEFT_ALIGNMENT);
        return label;
    }

    /**
     * A read-only, non-opaque text area used as a label that wraps at word boundaries within the
     * available width.
     */
    static JTextArea plainText(String text, int size, Color color) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(color);
        area.setFont(font(size, false));
        area.setBorder(null);
        area.setAlignmentX(LEFT_ALIGNMENT);
        return area;
    }

    /**
     * Hiding the horizontal bar makes wrapping text areas wrap to the viewport width instead of
     * scrolling sideways.
     */
    static JScrollPane scroll(Component view) {
        JScrollPane scroll = new JScrollPane(view);
        scroll.setBorder(null);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        // Each wheel or arrow step scrolls 25 pixels, and the vertical bar is 7 pixels wide.
        scroll.getVerticalScrollBar().setUnitIncrement(25);
        scroll.getVerticalScrollBar().setPreferredSize(new Dimension(7, 0));
        scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return scroll;
    }

    static void styleInput(JTextField field) {
        field.setFont(font(15, false));
        field.setBackground(FIELD);
        field.setForeground(TEXT);
        field.setCaretColor(LILAC);
        // A rounded one-pixel line outside and 10/13 pixels of padding inside, combined so the
        // text does not touch the line.
        field.setBorder(BorderFactory.createCompoundBorder(new LineBorder(new Color(39, 33, 53), 1, true), new EmptyBorder(10, 13, 10, 13)));
        field.setAlignmentX(LEFT_ALIGNMENT);
    }

    static JButton button(String text, Runnable action) {
        return new FlatButton(text, ACCENT, TEXT, action);
    }

    static JButton secondary(String text, Runnable action) {
        return new FlatButton(text, new Color(29, 25, 42), TEXT, action);
    }

    /**
     * Uses the card color as its fill, so on a card only the text shows until hover or press
     * changes the shade.
     */
    static JButton textButton(String text, Runnable action) {
        FlatButton button = new FlatButton(text, CARD, LILAC, action);
        button.setBorder(new EmptyBorder(1, 0, 1, 0));
        button.setFont(font(11, false));
        return button;
    }

    /**
     * Fixed at 38 × 32 with no border, so the two buttons fit the 150 × 32 area on the right of
     * the top bar.
     */
    static JButton windowButton(String text, Runnable action) {
        FlatButton button = new FlatButton(text, BACK, MUTED, action);
        button.setPreferredSize(new Dimension(38, 32));
        button.setBorder(null);
        button.setFont(font(17, false));
        return button;
    }

    /**
     * A button that paints its own rounded background; fill and ink are read at every paint, so
     * changing them takes effect on the next repaint.
     */
    static class FlatButton extends JButton {

        Color fill;
        Color ink;

        FlatButton(String text, Color fill, Color ink, Runnable action) {
            super(text);
            this.fill = fill;
            this.ink = ink;
            setFont(font(12, true));
            setForeground(ink);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setBorder(new EmptyBorder(11, 17, 11, 17));
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setAlignmentX(LEFT_ALIGNMENT);
            // The action runs through an ordinary action listener, so further listeners added
            // later run alongside it.
            addActionListener(event -> action.run());
        }

        @Override
        protected void paintComponent(Graphics graphic) {
            Graphics2D g = (Graphics2D) graphic.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // Disabled wins over every other state, then pressed darkens the fill and hover
            // brightens it; only otherwise is the plain fill used.
            g.setColor(!isEnabled() ? new Color(31, 29, 43) : getModel().isPressed() ? fill.darker() : getModel().isRollover() ? fill.brighter() : fill);
            // The 28-pixel arc rounds the corners of every button size.
            g.fillRoundRect(0, 0, getWidth(), getHeight(), 28, 28);
            g.dispose();
            // Set before super paints the text, so the label color follows the enabled state at
            // each repaint.
            setForeground(isEnabled() ? ink : new Color(111, 105, 127));
            super.paintComponent(graphic);
        }
    }

    /**
     * Menu entry whose selected flag is set by showPage; its colors come from that flag and it
     * draws a small line icon in the left padding.
     */
    static class NavButton extends FlatButton {

        boolean selected;
        final String icon;

        /**
         * The empty action keeps the base listener harmless; the real behavior is added by the
         * menu loop.
         */
        NavButton(String text, String icon) {
            super(text, CARD, MUTED, () -> {
            });
            this.icon = icon;
            setHorizontalAlignment(SwingConstants.LEFT);
            // The 42-pixel left inset pushes the text past the icon drawn around x = 18.
            setBorder(new EmptyBorder(11, 42, 11, 12));
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 42));
            setPreferredSize(new Dimension(212, 42));
            setFont(font(13, false));
        }

        @Override
        protected void paintComponent(Graphics graphic) {
            // The fill and ink fields are replaced before the base painting so it uses the colors
            // for the current selected state.
            fill = selected ? new Color(30, 25, 46) : CARD;
            ink = selected ? TEXT : MUTED;
            super.paintComponent(graphic);
            Graphics2D g = (Graphics2D) graphic.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(selected ? LILAC : MUTED);
            g.setStroke(new BasicStroke(1.7f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            int x = 18;
            // Every icon is drawn around the point (18, half the height) with the stroke set just
            // above.
            int y = getHeight() / 2;
            // Matches the icon keys given in the menu loop.
            switch (icon) {
                case "launch":
                    g.drawLine(x - 4, y + 4, x + 5, y - 5);
                    g.drawLine(x - 4, y - 4, x + 5, y - 5);
                    g.drawLine(x + 4, y + 4, x + 5, y - 5);
                    g.drawLine(x - 5, y + 1, x - 7, y + 7);
                    g.drawLine(x - 1, y + 5, x - 7, y + 7);
                    break;
                case "library":
                    g.drawRoundRect(x - 7, y - 6, 5, 12, 1, 1);
                    g.drawLine(x + 1, y - 6, x + 5, y + 6);
                    g.drawLine(x + 5, y - 7, x + 9, y + 5);
                    break;
                case "user":
                    g.drawOval(x - 3, y - 7, 7, 7);
                    g.drawArc(x - 7, y + 1, 15, 12, 0, 180);
                    break;
                case "download":
                    g.drawLine(x, y - 7, x, y + 3);
                    g.drawLine(x - 4, y - 1, x, y + 3);
                    g.drawLine(x + 4, y - 1, x, y + 3);
                    g.drawLine(x - 7, y + 6, x + 7, y + 6);
                    break;
                case "settings":
                    g.drawOval(x - 6, y - 6, 12, 12);
                    g.drawOval(x - 2, y - 2, 4, 4);
                    // Eight short ticks at 45-degree steps run from radius 6 to radius 8 around
                    // the outer circle.
                    for (int i = 0; i < 8; i++) {
                        double angle = i * Math.PI / 4;
                        g.drawLine(x + (int) (6 * Math.cos(angle)), y + (int) (6 * Math.sin(angle)), x + (int) (8 * Math.cos(angle)), y + (int) (8 * Math.sin(angle)));
                    }
                    break;
                case "log":
                    g.drawRoundRect(x - 7, y - 7, 14, 14, 3, 3);
                    g.drawLine(x - 4, y - 3, x - 1, y);
                    g.drawLine(x - 4, y + 3, x - 1, y);
                    g.drawLine(x + 1, y + 3, x + 4, y + 3);
                    break;
                default:
                    // значок выхода, он же для неизвестных имён
                    g.drawLine(x - 6, y - 6, x - 6, y + 6);
                    g.drawLine(x - 6, y - 6, x - 1, y - 6);
                    g.drawLine(x - 6, y + 6, x - 1, y + 6);
                    g.drawLine(x - 2, y, x + 7, y);
                    g.drawLine(x + 3, y - 4, x + 7, y);
                    g.drawLine(x + 3, y + 4, x + 7, y);
            }
            g.dispose();
        }
    }

    /**
     * Draws an 8 × 8 pixel face filling the largest centered square in the component, clipped to a
     * rounded square.
     */
    static class Avatar extends JComponent {

        /**
         * Skin 1 changes the hair rows and skin 2 changes the inner eye cells; any other value
         * keeps the default colors.
         */
        int skin;

        Avatar(int skin) {
            this.skin = skin;
        }

        @Override
        protected void paintComponent(Graphics graphic) {
            Graphics2D g = (Graphics2D) graphic.create();
            // The square side is the smaller of width and height, and dx centers it horizontally;
            // vertically it is pinned to the top.
            int size = Math.min(getWidth(), getHeight());
            int dx = (getWidth() - size) / 2;
            // The corner arc is 60 percent of the side, so the rounding scales with the avatar
            // size.
            g.setClip(new RoundRectangle2D.Float(dx, 0, size, size, size * 0.6f, size * 0.6f));
            // лицо 8×8: волосы, глаза, нос, рот, кожа
            for (int y = 0; y < 8; y++) {
                for (int x = 0; x < 8; x++) {
                    int value;
                    if (y < 2) {
                        value = skin == 1 ? 0x50321E : 0x38291F;
                    } else if (y == 4 && (x == 1 || x == 2 || x == 5 || x == 6)) {
                        // The outer eye cells (columns 1 and 6) use one fixed color and the inner
                        // ones (columns 2 and 5) a color chosen by skin.
                        value = x == 2 || x == 5 ? skin == 2 ? 0x416B35 : 0x354D74 : 0xE6DFCF;
                    } else if (y == 5 && (x == 3 || x == 4)) {
                        value = 0xA86F4B;
                    } else if (y == 6 && (x == 2 || x == 5) || y == 7 && x >= 2 && x <= 5) {
                        value = 0x603D2B;
                    } else {
                        value = 0xC18F66;
                    }
                    g.setColor(new Color(value));
                    // Each cell edge is computed with integer division and the width taken as next
                    // edge minus this edge, so the cells tile without gaps; at size 42 the column
                    // widths come out 5, 5, 5, 6, 5, 5, 5, 6.
                    g.fillRect(dx + x * size / 8, y * size / 8, (x + 1) * size / 8 - x * size / 8, (y + 1) * size / 8 - y * size / 8);
                }
            }
            g.dispose();
        }
    }

    /**
     * Paints a soft radial glow, then the text SC rotated and scaled to fit, with stacked shadow
     * layers, a gradient fill, an outline and small triangles around it.
     */
    static class BrandArt extends JComponent {

        @Override
        protected void paintComponent(Graphics graphic) {
            Graphics2D g = (Graphics2D) graphic.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            float width = getWidth();
            float height = getHeight();
            // The glyph width is limited by both dimensions; at 195 × 120 it is min(115.05, 114) =
            // 114 pixels.
            float glyphWidth = Math.min(width * 0.590f, height * 0.950f);
            // Too small to draw anything meaningful, so painting stops before any shape work.
            if (glyphWidth < 1f) {
                g.dispose();
                return;
            }
            g.setPaint(new RadialGradientPaint(new Point2D.Float(width * 0.550f, height * 0.550f), Math.max(width, height) * 0.520f,
                    new float[]{0f, 1f}, new Color[]{new Color(101, 49, 185, 37), new Color(14, 13, 20, 0)}));
            g.fillRect(0, 0, (int) width, (int) height);

            // The text is laid out at size 100 only to get its outline; the transform below sets
            // its final size.
            Shape raw = new Font("SansSerif", Font.BOLD | Font.ITALIC, 100).createGlyphVector(g.getFontRenderContext(), "SC").getOutline();
            Rectangle2D bounds = raw.getBounds2D();
            // One scale factor for both axes keeps the glyph proportions while matching its width
            // to glyphWidth.
            double scale = glyphWidth / bounds.getWidth();
            AffineTransform transform = new AffineTransform();
            transform.translate(width * 0.520, height * 0.540);
            transform.rotate(-0.210);
            transform.scale(scale, scale);
            // Transforms apply to points in reverse order: the glyph is centered on the origin,
            // scaled, rotated by −0.21 radians, and finally moved to the anchor at 52 percent of
            // the width and 54 percent of the height.
            transform.translate(-bounds.getCenterX(), -bounds.getCenterY());
            Shape shape = transform.createTransformedShape(raw);

            // Twelve shifted copies are painted from the farthest to the nearest, so each closer,
            // darker layer covers the one behind it and forms a slanted depth edge.
            for (int i = 12; i > 0; i--) {
                g.setColor(new Color(40 + i * 3, 18 + i, 75 + i * 6));
                g.fill(AffineTransform.getTranslateInstance(i * 0.7, i * 0.65).createTransformedShape(shape));
            }
            Rectangle2D glyphBounds = shape.getBounds2D();
            // The gradient runs corner to corner across the transformed glyph's bounds, so it
            // follows the shape at any size.
            g.setPaint(new GradientPaint((float) glyphBounds.getMinX(), (float) glyphBounds.getMinY(),
                    new Color(229, 207, 255), (float) glyphBounds.getMaxX(), (float) glyphBounds.getMaxY(), new Color(120, 56, 218)));
            g.fill(shape);
            g.setColor(new Color(203, 161, 255, 185));
            g.setStroke(new BasicStroke(1.2f));
            g.draw(shape);

            g.setColor(new Color(164, 93, 246, 90));
            // Nine small triangles are spread around an ellipse with radii 0.61 and 0.36 times the
            // glyph width, stepping 1.71 radians each time so they do not line up.
            for (int i = 0; i < 9; i++) {
                double angle = i * 1.71;
                float x = (float) (width * 0.520 + Math.cos(angle) * glyphWidth * 0.61);
                float y = (float) (height * 0.540 + Math.sin(angle) * glyphWidth * 0.36);
                Path2D.Float spike = new Path2D.Float();
                spike.moveTo(x, y);
                spike.lineTo(x + 5 + i % 4, y - 9);
                spike.lineTo(x + 13, y + 3);
                spike.closePath();
                g.fill(spike);
            }
            g.dispose();
        }
    }

    /**
     * A non-opaque panel that paints its own rounded fill and, when outline is set, a rounded
     * border inside its edges.
     */
    static class RoundPanel extends JPanel {

        final Color fill;
        final int radius;
        /**
         * Null means no border; pages set it after construction to highlight a card.
         */
        Color outline;

        RoundPanel(LayoutManager layout, Color fill, int radius) {
            super(layout);
            this.fill = fill;
            this.radius = radius;
            setOpaque(false);
        }

        @Override
        protected void paintComponent(Graphics graphic) {
            Graphics2D g = (Graphics2D) graphic.create();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(fill);
            g.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
            if (outline != null) {
                g.setColor(outline);
                g.setStroke(new BasicStroke(1.2f));
                // Inset by one pixel with width and height reduced by three, so the 1.2-pixel
                // stroke stays inside the component bounds.
                g.drawRoundRect(1, 1, getWidth() - 3, getHeight() - 3, radius, radius);
            }
            g.dispose();
            // Called after the custom fill; since the panel is not opaque, the base painting does
            // not cover the rounded shape with a rectangle.
            super.paintComponent(graphic);
        }
    }
}
