package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * trayer gives the Xvfb display a system tray.
 */
class TrayTest {

    private static Process trayer;

    @BeforeAll
    static void startTrayer() throws Exception {
        trayer = new ProcessBuilder("trayer").start();
        BrowserProcess.sleep(1000);
    }

    @AfterAll
    static void stopTrayer() {
        trayer.destroy();
    }

    private static void click(String window, int button, double heightFraction) {
        int[] bounds = BrowserProcess.geometry(window);
        BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + bounds[2] / 2), String.valueOf((int) (bounds[1] + bounds[3] * heightFraction)),
                "click", String.valueOf(button));
    }

    private static String trayIcon(BrowserProcess browser) {
        String[] search = {"xdotool", "search", "--pid", String.valueOf(browser.pid()), "--name", "^JavaEmbeddedFrame$"};
        browser.awaitTrue("the tray icon", () -> !BrowserProcess.run(search).isBlank());
        return BrowserProcess.run(search).trim();
    }

    @Test
    void trayIconShowsTheWindowAndEndsTheProgram() throws Exception {
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Ablage", "--systemTray", "--startMinimized")) {
            browser.await("APPLICATION", m -> m.path("state").asString("").equals("READY"));
            String icon = trayIcon(browser);
            assertTrue(browser.windows("Ablage").isEmpty());
            click(icon, 1, 0.5);
            browser.awaitReady();
            String window = browser.window("Ablage");

            // closing only hides the window
            BrowserProcess.close(window);
            browser.awaitTrue("the window hidden", () -> browser.windows("Ablage").isEmpty());
            BrowserProcess.sleep(500);
            assertTrue(browser.awaitExit(0) == null);

            click(icon, 3, 0.5);
            String[] menu = {"xdotool", "search", "--onlyvisible", "--name", "^sun-awt-X11-XPopupMenuPeer$"};
            browser.awaitTrue("the tray menu", () -> !BrowserProcess.run(menu).isBlank());
            // "Beenden" is the lower of the two entries
            click(BrowserProcess.run(menu).trim(), 1, 0.75);
            assertEquals(0, browser.awaitExit(30));
        }
    }

    @Test
    void notificationsShowAsTrayBalloons() throws Exception {
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Meldung", "--systemTray")) {
            browser.awaitReady();
            trayIcon(browser);
            List<String> before = browser.windows(null);
            browser.send("{\"type\":\"NOTIFICATION\",\"notificationType\":\"WARNING\",\"notification\":\"Achtung\"}");
            browser.awaitTrue("the balloon", () -> browser.windows(null).size() == before.size() + 1);
        }
    }
}
