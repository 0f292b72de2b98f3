/*
 * Borderless, always-on-top 300×115 splash window centred on the screen. It shows the application
 * name with a 32-pixel icon above a 0–100 progress bar with a percentage string. The constructor
 * makes it visible, and callers then drive the public progressBar.
 */
package de.torrono.browser.ui.frame;

import de.torrono.browser.icon.IconProvider;
import de.torrono.browser.main.Application;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.plaf.basic.BasicProgressBarUI;

public class ProgressFrame extends JFrame {
    private static final Color GDI_ORANGE = new Color(237, 105, 28);
    private static final Color GDI_GRAY = new Color(106, 109, 109);
    /**
     * Range is 0 to 100, and the painted string shows the value as a percentage.
     */
    public final JProgressBar progressBar = new JProgressBar(0, 100);

    private final JLabel label = new JLabel(Application.cmdArgs().applicationName());
    private final JPanel panel = new JPanel();

    public ProgressFrame() {
        super(Application.cmdArgs().applicationName());

        setUndecorated(Application.cmdArgs().embedded());
        setAlwaysOnTop(true);
        setBackground(Color.WHITE);

        setIconImage(IconProvider.getIcon("icon.png"));

        setSize(300, 115);
        // After this call, the window is undecorated whatever the embedded flag says.
        setUndecorated(true);

        Dimension d = Toolkit
                .getDefaultToolkit()
                .getScreenSize();

        // Example: on a 1920×1080 screen, x = (1920−300)/2 = 810 and y = (1080−115)/2 = 482, since
        // 482.5 is truncated.
        setLocation((int) ((d.getWidth() - getWidth()) / 2), (int) ((d.getHeight() - getHeight()) / 2));

        progressBar.setValue(0);
        progressBar.setStringPainted(true);
        progressBar.setBackground(Color.WHITE);
        progressBar.setForeground(GDI_ORANGE);
        progressBar.setBorder(new LineBorder(GDI_GRAY, 1));

        // Percentage text is white over the filled part and gray over the unfilled part.
        var ui = new BasicProgressBarUI() {
            @Override
            protected Color getSelectionForeground() {
                return Color.WHITE;
            }

            @Override
            protected Color getSelectionBackground() {
                return GDI_GRAY;
            }
        };

        progressBar.setUI(ui);

        Image image = IconProvider.getIcon("icon.png");
        ImageIcon icon = new ImageIcon(image.getScaledInstance(32, 32, Image.SCALE_SMOOTH));

        label.setIcon(icon);

        label.setFont(label.getFont().deriveFont(Font.BOLD, 16f));
        label.setForeground(GDI_GRAY);

        label.setIconTextGap(10);

        panel.setBackground(Color.WHITE);
        // JPanel uses FlowLayout by default, which ignores the CENTER constraint and centres the
        // label by itself.
        panel.add(label, BorderLayout.CENTER);
        panel.setBorder(new EmptyBorder(0, 0, 10, 0));

        // A JFrame's default content pane is a JComponent with BorderLayout, so the NORTH and
        // CENTER constraints apply.
        if (this.getContentPane() instanceof JComponent component) {
            component.add(panel, BorderLayout.NORTH);
            component.add(progressBar, BorderLayout.CENTER);
            component.setBorder(new CompoundBorder(new LineBorder(GDI_GRAY, 1), new EmptyBorder(10, 10, 10, 10)));
            component.setBackground(Color.WHITE);
        }

        // The window is shown as soon as it is constructed.
        setVisible(true);
    }
}
