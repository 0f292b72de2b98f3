/*
 * Main application window. Command-line arguments set its title, decoration and close behaviour.
 * It embeds the browser component in the centre, applies the saved window geometry and installs
 * the window listener. Download updates arrive through updateDownloadItem, which keeps one tile
 * per download id in the download bar and attaches the bar at the bottom once any tile exists. The
 * bar's cancel button both cancels each download and, once nothing is downloading, removes the bar
 * again.
 */
package de.torrono.browser.ui.frame;

import de.torrono.browser.cef.DownloadItem;
import de.torrono.browser.config.WindowConfigDto;
import de.torrono.browser.icon.IconProvider;
import de.torrono.browser.main.Application;
import de.torrono.browser.ui.download.CancelAllDownloadsButton;
import de.torrono.browser.ui.download.DownloadItemPanel;
import de.torrono.browser.ui.download.DownloadPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import lombok.Getter;

@Getter
public class ApplicationFrame extends JFrame {
    /**
     * This is a separate instance from the button inside downloadPanel; the listeners below are
     * attached only to the one inside the panel.
     */
    private final CancelAllDownloadsButton downloadButton = new CancelAllDownloadsButton();
    private final DownloadPanel downloadPanel = new DownloadPanel();

    public ApplicationFrame() {
        super(Application.cmdArgs().applicationName());
        setUndecorated(Application.cmdArgs().embedded());
        // In system-tray mode, closing only hides the window, so the application keeps running.
        setDefaultCloseOperation(Application.cmdArgs().systemTray() ? WindowConstants.HIDE_ON_CLOSE : WindowConstants.EXIT_ON_CLOSE);
        setIconImage(IconProvider.getIcon("icon.png"));
        add(Application.getInstance().getCef().getBrowserUIComponent(), BorderLayout.CENTER);

        // The bar is removed only when no download is running and the bar is currently in the
        // content pane.
        downloadPanel.getCancelAllDownloadsButton().addActionListener((l) -> {
            if (!Application.getInstance().getDownloadManager().isDownloading()) {
                if (Arrays.asList(getContentPane().getComponents()).contains(downloadPanel)) {
                    remove(downloadPanel);
                    revalidate();
                    repaint();
                }
            }
        });

        // Geometry is applied before setVisible, so the window first appears with its saved size
        // and position.
        changeProperties(Application.config().getWindow());
        addWindowListener(new FrameWindowListener());
        // The window starts hidden only when system-tray mode and start-minimized are both set.
        setVisible(!(Application.cmdArgs().systemTray() && Application.cmdArgs().startMinimized()));
    }

    /**
     * If a tile with the item's id exists, it is refreshed in the same order the constructor uses.
     * Otherwise a new tile and a per-download cancel listener are added.
     */
    public void updateDownloadItem(DownloadItem downloadItem) {
        JPanel p = downloadPanel.getDownloadItemsPanel().getPanel();
        List<DownloadItemPanel> components = Arrays.stream(p.getComponents())
                .filter(c -> c instanceof DownloadItemPanel)
                .map(c -> (DownloadItemPanel) c)
                .toList();

        components.stream()
                .filter(c -> c.getDownloadItemId() == downloadItem.id())
                .findAny()
                .ifPresentOrElse(
                        c -> {
                            c.setFilename(downloadItem);
                            c.setProgressLabel(downloadItem);
                            c.reCalculateWidth();
                        },
                        () -> {
                            p.add(new DownloadItemPanel(downloadItem));
                            // One listener per download, which runs the cancel of its latest item.
                            downloadPanel.getCancelAllDownloadsButton().addActionListener((l) -> Application.getInstance().getDownloadManager().getDownloadItem(downloadItem.id()).cancelAction().run());
                        }
                );

        // The tiles are collected again so that a tile created just above is counted.
        components = Arrays.stream(p.getComponents())
                .filter(c -> c instanceof DownloadItemPanel)
                .map(c -> (DownloadItemPanel) c)
                .toList();

        // The bar is added at PAGE_END only while it is absent and at least one tile exists.
        if (!Arrays.asList(getComponents()).contains(downloadPanel)) {
            if (!components.isEmpty()) {
                add(downloadPanel, BorderLayout.PAGE_END);
                revalidate();
                repaint();
            }
        }
    }

    /**
     * Minimum size, size, location and then extended state are applied. The state goes last, so a
     * maximized or iconified state sits on top of the stored normal bounds.
     */
    public void changeProperties(WindowConfigDto config) {
        final WindowConfigDto.WindowConstraintsDto constraints = config.getConstraints();
        var dimension = new Dimension(constraints.getMinWidth(), constraints.getMinHeight());
        setMinimumSize(dimension);

        final WindowConfigDto.WindowSizeConfigDto size = config.getSize();
        setSize(size.getWidth(), size.getHeight());

        final WindowConfigDto.WindowPositionConfigDto position = config.getPosition();
        setLocation(position.getLeft(), position.getTop());

        setExtendedState(config.getState());
    }
}
