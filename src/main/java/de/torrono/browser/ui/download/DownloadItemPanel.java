/*
 * Shows one download as a white, bordered tile: the file name above a progress line. The tile
 * keeps only the download's id. Clicking the name looks up the current item in the application's
 * download manager and opens the folder that holds the file. The constructor calls setFilename,
 * setProgressLabel and reCalculateWidth in that order, and callers repeat that order to refresh
 * the tile. The preferred size is set explicitly, so the width must be recalculated after any text
 * change.
 */
package de.torrono.browser.ui.download;

import de.torrono.browser.cef.DownloadItem;
import de.torrono.browser.icon.IconProvider;
import de.torrono.browser.main.Application;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import lombok.Getter;

public class DownloadItemPanel extends JPanel {
    /**
     * Each panel loads its own copies of the three icons.
     */
    private final Icon loadingIcon = new ImageIcon(IconProvider.getIcon("loading.gif"));
    private final Icon successIcon = new ImageIcon(IconProvider.getIcon("success.png"));
    private final Icon errorIcon = new ImageIcon(IconProvider.getIcon("error.png"));

    private final BoxLayout boxLayout = new BoxLayout(this, BoxLayout.PAGE_AXIS);
    @Getter
    private final JLabel fileNameLabel = new JLabel("Unbenannt");
    /**
     * This initial text and icon stay until setProgressLabel finds one of its three states true.
     */
    private final JLabel progressLabel = new JLabel("99%", loadingIcon, JLabel.LEADING);
    private final LineBorder lineBorder = new LineBorder(Color.GRAY, 1, true);
    private final EmptyBorder emptyBorder = new EmptyBorder(new Insets(5, 5, 5, 5));
    private final CompoundBorder compoundBorder = new CompoundBorder(lineBorder, emptyBorder);

    /**
     * originalFont is the label's default font and linkFont is the same font with underline added.
     * setFilename switches between them to show plain text or a link.
     */
    private final Font originalFont;
    private final Font linkFont;

    @Getter
    private final int downloadItemId;

    /**
     * The click does nothing unless the desktop supports OPEN, the manager still knows the id, and
     * the item has a non-blank path to an existing regular file whose parent is a directory. If
     * opening fails, the IOException is rethrown unchecked on the event thread.
     */
    private final MouseAdapter mouseAdapter = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (Desktop.isDesktopSupported()) {
                var desktop = Desktop.getDesktop();
                if (desktop.isSupported(Desktop.Action.OPEN)) {
                    // The item is looked up by id when clicked, not captured, so a path set after
                    // the tile was built is still used.
                    var item = Application.getInstance().getDownloadManager().getDownloadItem(downloadItemId);

                    if (item != null && item.fullPath() != null && !item.fullPath().isBlank()) {
                        var f = new File(item.fullPath());
                        if (f.isFile()) {
                            var dir = f.getParentFile();
                            if (dir != null && dir.isDirectory()) {
                                try {
                                    desktop.open(dir);
                                } catch (IOException ex) {
                                    throw new RuntimeException(ex);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    public DownloadItemPanel(DownloadItem downloadItem) {
        this.downloadItemId = downloadItem.id();
        setLayout(boxLayout);
        setBackground(Color.WHITE);
        setBorder(compoundBorder);
        add(fileNameLabel);
        add(Box.createVerticalGlue());
        add(progressLabel);

        // Fonts are derived here, after the label exists, so they start from the label's
        // look-and-feel default.
        originalFont = fileNameLabel.getFont();
        Map<TextAttribute, Object> attributes = new HashMap<>(originalFont.getAttributes());
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        linkFont = originalFont.deriveFont(attributes);

        fileNameLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        fileNameLabel.addMouseListener(mouseAdapter);

        setFilename(downloadItem);
        setProgressLabel(downloadItem);

        reCalculateWidth();
    }

    /**
     * Recurses through getParentFile until no parent is left, one call per path component. For a
     * relative "dl/a.zip" it returns "dl"; for a bare "a.zip" it returns the same instance.
     */
    private File getRoot(File f) {
        var parent = f.getParentFile();
        if (parent != null) {
            return getRoot(parent);
        }
        return f;
    }

    /**
     * A non-blank suggested name wins and is shown in plain black. Otherwise a non-blank full path
     * is shown as a blue underlined link. If both are blank, the label keeps its previous text and
     * font.
     */
    public void setFilename(DownloadItem downloadItem) {
        if (downloadItem.suggestedFileName() != null && !downloadItem.suggestedFileName().isBlank()) {
            fileNameLabel.setText(downloadItem.suggestedFileName());
            fileNameLabel.setFont(originalFont);
            fileNameLabel.setForeground(Color.BLACK);
        } else if (downloadItem.fullPath() != null && !downloadItem.fullPath().isBlank()) {
            var f = new File(downloadItem.fullPath());
            var root = getRoot(f);

            // Identity compare: root differs from f exactly when f had a parent, e.g. C:\dl\a.zip
            // shows as C:\...\a.zip.
            if (root != f) {
                fileNameLabel.setText(root.getAbsolutePath() + "...\\" + f.getName());
            } else {
                // A path with no parent, such as "a.zip", shows only its name.
                fileNameLabel.setText(f.getName());
            }

            fileNameLabel.setFont(linkFont);
            fileNameLabel.setForeground(Color.BLUE);
        }
    }

    /**
     * The states are checked in order (in progress, then complete, then canceled) and the first
     * true one wins. If none is true, the label is left unchanged.
     */
    public void setProgressLabel(DownloadItem downloadItem) {
        if (downloadItem.inProgress()) {
            progressLabel.setIcon(loadingIcon);
            // For example, percentComplete 42 shows as "42%".
            progressLabel.setText(downloadItem.percentComplete() + "%");
        } else if (downloadItem.complete()) {
            progressLabel.setIcon(successIcon);
            progressLabel.setText("Abgeschlossen");
        } else if (downloadItem.canceled()) {
            progressLabel.setIcon(errorIcon);
            progressLabel.setText("Abgebrochen");
        }
    }

    /**
     * Width is the larger of the name width plus 15 and the progress width plus 15 plus the icon
     * width; height is fixed at 50. Example: a 120-pixel name gives 135, and 30 pixels of text
     * with a 16-pixel icon gives 61, so the tile is 135×50.
     */
    public void reCalculateWidth() {
        FontMetrics fileNameFontMetrics = fileNameLabel.getFontMetrics(fileNameLabel.getFont());
        int fileNameWidth = fileNameFontMetrics.stringWidth(fileNameLabel.getText()) + 15;

        FontMetrics progressFontMetrics = progressLabel.getFontMetrics(progressLabel.getFont());
        int progressWidth = progressFontMetrics.stringWidth(progressLabel.getText()) + 15 + progressLabel.getIcon().getIconWidth();

        setPreferredSize(new Dimension(Math.max(fileNameWidth, progressWidth), 50));
        // revalidate makes the parent's layout pick up the new preferred size.
        revalidate();
        repaint();
    }
}
