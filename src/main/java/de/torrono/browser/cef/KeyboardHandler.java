package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import java.awt.event.KeyEvent;
import java.util.concurrent.TimeUnit;

import org.cef.browser.CefBrowser;
import org.cef.handler.CefKeyboardHandler;
import org.cef.misc.BoolRef;

public class KeyboardHandler implements CefKeyboardHandler {

    // System.nanoTime() of the first F5 key down of the current press, 0 while F5 is up
    private long f5Pressed;

    @Override
    public boolean onPreKeyEvent(CefBrowser browser, CefKeyEvent event, BoolRef is_keyboard_shortcut) {
        return false;
    }

    @Override
    public boolean onKeyEvent(CefBrowser browser, CefKeyEvent event) {

        // Bind F5 to reload
        if (event.windows_key_code == KeyEvent.VK_F5) {

            // Auto-repeat key-downs keep the stamp, so held time is measured from the press.
            if (event.type == CefKeyEvent.EventType.KEYEVENT_KEYDOWN || event.type == CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN) {
                if (f5Pressed == 0) {
                    f5Pressed = System.nanoTime();
                }
            } else if (event.type == CefKeyEvent.EventType.KEYEVENT_KEYUP) {
                // toSeconds truncates: 2.9 s gives 2 and a normal reload, 3.0 s gives 3 and a
                // cache-bypassing reload.
                long diff = System.nanoTime() - f5Pressed;
                f5Pressed = 0;
                long secondsPressed = TimeUnit.NANOSECONDS.toSeconds(diff);
                if (secondsPressed <= 2)
                    Application.getInstance().getCef().getBrowser().reload();
                else
                    Application.getInstance().getCef().getBrowser().reloadIgnoreCache();
            }
        }
        // False always lets CEF keep processing the key, including F5.
        return false;
    }
}
