package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import me.friwi.jcefmaven.MavenCefAppHandlerAdapter;

import org.cef.CefApp;

/**
 * Terminated native CEF state ends the whole application through the application singleton.
 */
public class AppStateChangedHandler extends MavenCefAppHandlerAdapter {
    @Override
    public void stateHasChanged(CefApp.CefAppState state) {
        // Shutdown the app if the native CEF part is terminated
        if (state == CefApp.CefAppState.TERMINATED) {
            Application.getInstance().terminate();
        }
    }
}
