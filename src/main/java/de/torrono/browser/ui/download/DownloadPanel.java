/*
 * Horizontal download bar: the scrollable tiles sit on the left, and glue pushes the cancel button
 * to the right edge, all inside a 5-pixel empty border.
 */
package de.torrono.browser.ui.download;

import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import lombok.Getter;

public class DownloadPanel extends JPanel {
    @Getter
    private final CancelAllDownloadsButton cancelAllDownloadsButton = new CancelAllDownloadsButton();
    private final BoxLayout boxLayout = new BoxLayout(this, BoxLayout.LINE_AXIS);
    private final Border border = new EmptyBorder(new Insets(5,5,5,5));
    @Getter
    private final DownloadItemsPanel downloadItemsPanel = new DownloadItemsPanel();

    public DownloadPanel() {
        setLayout(boxLayout);
        setBorder(border);
        // Only the 75-pixel height matters here. A width of 0 is enough when a BorderLayout
        // stretches the bar across the frame.
        setPreferredSize(new Dimension(0, 75));
        add(downloadItemsPanel);
        add(Box.createHorizontalGlue());
        add(cancelAllDownloadsButton);
    }
}
