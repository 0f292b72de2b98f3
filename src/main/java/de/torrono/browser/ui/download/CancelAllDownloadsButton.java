/*
 * Flat, borderless button labelled "X" with a hand cursor and 5-pixel margins. It has no action of
 * its own; listeners are attached by the code that uses it.
 */
package de.torrono.browser.ui.download;

import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

public class CancelAllDownloadsButton extends JButton {
    public CancelAllDownloadsButton() {
        super("X");
        setBorderPainted(false);
        setFocusPainted(false);
        setContentAreaFilled(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setMargin(new Insets(5, 5, 5, 5));
    }
}
