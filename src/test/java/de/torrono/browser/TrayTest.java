/*
 * Tests the tray mode on an X display whose system tray is provided by trayer, which is started
 * once for the class and stopped after all tests. Windows are found with xdotool and xwininfo: the
 * tray icon is located inside trayer's panel, and left or right clicks on it open the window or
 * the tray menu. One test checks that closing the window only hides it and that the lower menu
 * entry ends the process with code 0. The other checks that a NOTIFICATION message makes a new
 * window, the balloon, appear.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * trayer gives the Xvfb display a system tray.
 */
class TrayTest {

    /**
     * Finds trayer's visible panel by its X class name; an empty result means the panel is not up
     * yet.
     */
    private static final String[] PANEL = {"xdotool", "search", "--onlyvisible", "--classname", "^panel$"};
    private static Process trayer;

    @BeforeAll
    static void startTrayer() throws Exception {
        // trayer's output goes to a file so that the failure message can show it when no panel
        // appears.
        File log = Files.createDirectories(BrowserProcess.RUN_DIR).resolve("trayer.log").toFile();
        trayer = new ProcessBuilder("trayer").redirectErrorStream(true).redirectOutput(log).start();
        // Java looks for a tray only when it builds the icon, so trayer's panel must be up first
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (BrowserProcess.run(PANEL).isBlank()) {
            // Fails as soon as trayer has exited, or once 30 seconds have passed without a panel.
            assertTrue(trayer.isAlive() && System.nanoTime() < end, () -> "trayer shows no panel:\n" + BrowserProcess.run("cat", log.getPath()));
            BrowserProcess.sleep(100);
        }
    }

    @AfterAll
    static void stopTrayer() {
        trayer.destroy();
    }

    /**
     * Clicks at the horizontal middle of a window and at the given fraction of its height,
     * computed from its x, y, width and height. For example, a window at 10,20 sized 100 by 40
     * with fraction 0.75 is clicked at 60,50. Button 1 is the left button and 3 the right.
     */
    private static void click(String window, int button, double heightFraction) {
        int[] bounds = BrowserProcess.geometry(window);
        BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + bounds[2] / 2), String.valueOf((int) (bounds[1] + bounds[3] * heightFraction)),
                "click", String.valueOf(button));
    }

    private static String trayIcon(BrowserProcess browser) {
        // the icon is the Java window that trayer's panel holds
        Supplier<Optional<String>> icon = () -> BrowserProcess.run("xwininfo", "-tree", "-id", BrowserProcess.run(PANEL).trim()).lines()
                .filter(line -> line.contains("\"JavaEmbeddedFrame\"")).map(line -> line.trim().split(" ")[0]).findFirst();
        // The supplier runs both searches afresh on each call, so awaitTrue repeats them until the
        // icon's window appears in the panel. The window id is the first word of that xwininfo
        // tree line.
        browser.awaitTrue("the tray icon", () -> icon.get().isPresent());
        return icon.get().orElseThrow();
    }

    @Test
    void trayIconShowsTheWindowAndEndsTheProgram() throws Exception {
        // Together with --systemTray, --startMinimized starts with only the icon and no window
        // shown.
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
            // A null result from awaitExit with no wait shows that the process is still running
            // after its window was closed.
            assertTrue(browser.awaitExit(0) == null);

            click(icon, 3, 0.5);
            // The tray's popup menu is an AWT peer window, found here by its name.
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
            // The windows present before the message are kept, and any window not among them
            // afterwards counts as the balloon.
            List<String> before = browser.windows(null);
            browser.send("{\"type\":\"NOTIFICATION\",\"notificationType\":\"WARNING\",\"notification\":\"Achtung\"}");
            browser.awaitTrue("the balloon", () -> !before.containsAll(browser.windows(null)));
        }
    }
}
