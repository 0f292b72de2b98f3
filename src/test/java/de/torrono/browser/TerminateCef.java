package de.torrono.browser;

import de.torrono.browser.main.Application;
import de.torrono.browser.main.StartApp;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the program, then ends CEF's native part once the file terminate-cef appears in the working
 * directory.
 */
public class TerminateCef {

    public static final String TRIGGER = "terminate-cef";

    public static void main(String[] args) throws Exception {
        Files.deleteIfExists(Path.of(TRIGGER));
        StartApp.main(args);
        while (!Files.exists(Path.of(TRIGGER))) {
            Thread.sleep(100);
        }
        Application.getInstance().getCef().getApp().dispose();
    }
}
