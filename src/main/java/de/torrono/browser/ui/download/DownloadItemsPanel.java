/*
 * Borderless scroll pane whose viewport holds a panel that lays download tiles out left to right.
 * Callers add tiles to getPanel(), not to the scroll pane itself.
 */
package de.torrono.browser.ui.download;

import java.awt.Insets;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

import lombok.Getter;

public class DownloadItemsPanel extends JScrollPane {
    @Getter
    private final JPanel panel = new JPanel();
    private final BoxLayout boxLayout = new BoxLayout(panel, BoxLayout.LINE_AXIS);

    public DownloadItemsPanel() {
        setBorder(new EmptyBorder(new Insets(0, 0, 0, 0)));
        setViewportView(panel);
        panel.setLayout(boxLayout);
    }
}
