package de.torrono.browser.ui.tray;

import de.torrono.browser.main.Application;

import java.awt.MenuItem;
import java.awt.PopupMenu;

/**
 * {@link TrayMenu} for the {@link TrayIcon} containing {@link MenuItem}s for showing the
 * {@link java.awt.Frame} and closing the application.
 */
public class TrayMenu extends PopupMenu {

    private final MenuItem showBrowserItem;
    private final MenuItem exitApplicationItem;

    /**
     * Constructor, creates a menu based on the added {@link MenuItem}s: 'Anzeigen' and 'Beenden'.
     */
    public TrayMenu() {
        this.showBrowserItem = new MenuItem("Anzeigen");
        this.exitApplicationItem = new MenuItem("Beenden");
        // Insertion order is display order: 'Anzeigen' above 'Beenden'.
        this.add(showBrowserItem);
        this.add(exitApplicationItem);

        // This only makes the frame visible. It never hides it, matching a left-click on the icon.
        this.showBrowserItem.addActionListener(e -> Application.getInstance().getFrame().setVisible(true));
        this.exitApplicationItem.addActionListener(e -> Application.getInstance().terminate());
    }
}
