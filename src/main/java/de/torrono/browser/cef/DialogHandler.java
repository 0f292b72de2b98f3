package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import java.io.File;
import java.util.Vector;

import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefFileDialogCallback;
import org.cef.handler.CefDialogHandler;

/**
 * Stand-in for the platform's save dialog, which CEF does not have on Linux: a Swing save dialog
 * that continues the download with the chosen file, or cancels it.
 */
public class DialogHandler implements CefDialogHandler {

    @Override
    public boolean onFileDialog(CefBrowser browser, FileDialogMode mode, String title, String defaultFilePath, Vector<String> acceptFilters, Vector<String> acceptExtensions, Vector<String> acceptDescriptions, CefFileDialogCallback callback) {
        // Other dialogs are left to CEF.
        if (mode != FileDialogMode.FILE_DIALOG_SAVE) {
            return false;
        }
        SwingUtilities.invokeLater(() -> {
            JFileChooser fileChooser = new JFileChooser();
            fileChooser.setDialogTitle(title);
            fileChooser.setSelectedFile(new File(defaultFilePath));
            if (fileChooser.showSaveDialog(Application.getInstance().getFrame()) == JFileChooser.APPROVE_OPTION) {
                Vector<String> filePaths = new Vector<>();
                filePaths.add(fileChooser.getSelectedFile().getAbsolutePath());
                callback.Continue(filePaths);
            } else {
                callback.Cancel();
            }
        });
        return true;
    }
}
