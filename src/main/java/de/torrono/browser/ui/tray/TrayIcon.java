package de.torrono.browser.ui.tray;

import de.torrono.browser.icon.IconProvider;
import de.torrono.browser.main.Application;

import java.awt.AWTException;
import java.awt.SystemTray;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import lombok.extern.log4j.Log4j2;

/**
 * TrayIcon in the systems taskbar/systems tray.
 */
@Log4j2
public class TrayIcon extends java.awt.TrayIcon {

    /**
     * Constructor, creates a {@link TrayIcon} based on the linked icon and
     * the application name from the command-line arguments.
     */
    public TrayIcon() {
        // The popup menu is passed in here, so a right-click opens it without any listener of our
        // own.
        super(IconProvider.getIcon("icon.png"), Application.cmdArgs().applicationName(), new TrayMenu());
        this.setImageAutoSize(true);
        this.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent e) {
                // Only the primary button reveals the frame; other buttons are left to the popup
                // menu. Clicking never hides the frame.
                if (e.getButton() == MouseEvent.BUTTON1)
                    Application.getInstance().getFrame().setVisible(true);
            }
        });

        // Application builds the icon only with tray support, so startup goes on without one.
        if (SystemTray.isSupported()) {
            try {
                // A failure to add the icon is treated as fatal and shuts the application down.
                SystemTray.getSystemTray().add(this);
            } catch (final AWTException e) {
                log.error(e.getLocalizedMessage());
                System.err.println(e.getLocalizedMessage());
                Application.getInstance().terminate();
            }
        }
    }

    /**
     * Shows error notification as TrayIcon balloon tip.
     *
     * @param notification The notification content
     */
    public void displayErrorNotification(final String notification) {
        this.displayMessage(Application.cmdArgs().applicationName() + " - Fehler",
                notification, MessageType.ERROR);
    }

    /**
     * Shows info notification as TrayIcon balloon tip.
     *
     * @param notification The notification content
     */
    public void displayInfoNotification(final String notification) {
        this.displayMessage(Application.cmdArgs().applicationName() + " - Info",
                notification, MessageType.INFO);
    }

    /**
     * Shows warning notification as TrayIcon balloon tip.
     *
     * @param notification The notification content
     */
    public void displayWarningNotification(final String notification) {
        this.displayMessage(Application.cmdArgs().applicationName() + " - Warnung",
                notification, MessageType.WARNING);
    }

    /**
     * Shows none type notification as TrayIcon balloon tip.
     *
     * @param notification The notification content
     */
    public void displayNoneNotification(final String notification) {
        // Unlike the other variants, the title is the bare application name with no suffix.
        this.displayMessage(Application.cmdArgs().applicationName(),
                notification, MessageType.NONE);
    }
}
