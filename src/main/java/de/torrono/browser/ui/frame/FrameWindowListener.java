/*
 * Ties the frame's lifecycle to the host process and the saved configuration. When the window
 * opens, it finds the native handle and sends it as a WINDOW_HANDLE message. When the window is
 * closing, it records the state and, if the window is in its normal state, its bounds; it then
 * sends the configuration and writes it to a file. When the window has closed, it disposes the CEF
 * application and then the window.
 */
package de.torrono.browser.ui.frame;

import com.sun.jna.Pointer;
import com.sun.jna.platform.DesktopWindow;
import com.sun.jna.platform.WindowUtils;

import de.torrono.browser.config.ConfigFile;
import de.torrono.browser.config.WindowConfigDto;
import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.ConfigurationMessage;
import de.torrono.browser.message.dto.WindowHandleMessage;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.UUID;

import javax.swing.JFrame;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class FrameWindowListener extends WindowAdapter {
    @Override
    public void windowOpened(WindowEvent e) {
        if (e.getWindow() instanceof JFrame frame) {
            long handle = findWindowHandle(frame);
            // A handle of 0 means none was found, and no message is sent.
            if (handle != 0) {
                Application.getInstance().getStdOutWriter().sendMessage(new WindowHandleMessage(handle));
            }
        }
    }

    // Temporarily gives the frame a unique title to identify its native window.
    private long findWindowHandle(JFrame frame) {
        long handle = 0;
        String oldTitle = frame.getTitle();
        String newTitle = UUID.randomUUID().toString();
        frame.setTitle(newTitle);
        try {
            // Passing false lists invisible windows as well as visible ones.
            List<DesktopWindow> windows = WindowUtils.getAllWindows(false);
            for (DesktopWindow w : windows) {
                if (newTitle.equals(w.getTitle())) {
                    Pointer pointer = w.getHWND().getPointer();
                    // Reads the non-public "peer" field of the JNA pointer through a private
                    // lookup. Any failure, such as denied module access, lands in the catch block
                    // and leaves the handle at 0.
                    MethodHandles.Lookup lookup = MethodHandles.privateLookupIn(Pointer.class, MethodHandles.lookup());
                    VarHandle peer = lookup.findVarHandle(Pointer.class, "peer", long.class);
                    handle = (long) peer.get(pointer);
                    break;
                }
            }
        } catch (Exception ignore) {
            // no handle found, 0 is returned
        } finally {
            // The original title is restored even if the search throws.
            frame.setTitle(oldTitle);
        }
        return handle;
    }

    @Override
    public void windowClosing(WindowEvent e) {
        WindowConfigDto windowConfig = Application.config().getWindow();
        // Frame.NORMAL is used when the window is not a JFrame.
        int state = Frame.NORMAL;
        if (e.getWindow() instanceof JFrame frame) {
            state = frame.getExtendedState();
        }
        windowConfig.setState(state);
        // Position and size are saved only when the window is neither iconified nor fully
        // maximized, so the stored bounds stay the normal ones. Example: MAXIMIZED_BOTH is
        // skipped, while horizontal-only maximizing is still saved.
        if ((state & Frame.ICONIFIED) == 0 && (state & Frame.MAXIMIZED_BOTH) != Frame.MAXIMIZED_BOTH) {
            windowConfig.getPosition().setPoint(e.getWindow().getLocation());
            windowConfig.getSize().setDimension(e.getWindow().getSize());
        }

        // The message is sent before the file is written. An IOException from either is logged and
        // printed, and closing continues.
        try {
            Application.getInstance().getStdOutWriter().sendMessage(new ConfigurationMessage(Application.config()));
            ConfigFile.writeToFile("GDIBrowser.json", Application.config());
        } catch (IOException ex) {
            log.error(ex.getLocalizedMessage());
            System.err.println(ex.getLocalizedMessage());
        }
    }

    @Override
    public void windowClosed(WindowEvent e) {
        // The CEF application is disposed before the window itself.
        Application.getInstance().getCef().getApp().dispose();
        e.getWindow().dispose();
    }
}
