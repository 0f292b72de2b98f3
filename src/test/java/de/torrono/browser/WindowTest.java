/*
 * Checks how the window's bounds and state are stored in GDIBrowser.json in the run directory and
 * exchanged as CONFIGURATION messages. The file is read at start to place the window, and a
 * CONFIGURATION message moves and resizes it. Closing the window sends the final configuration and
 * writes the same window part back to the file before the process exits. Other tests cover a
 * broken file falling back to the defaults, a maximized window minimized before closing, an
 * embedded window without a frame, and the absence of WINDOW_HANDLE messages. Each test that
 * writes the file deletes it in finally, so later starts get the defaults.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.ObjectMapper;

class WindowTest {

    /**
     * Both settings tests write this file before starting the browser and delete it afterwards.
     */
    private static final Path SETTINGS = BrowserProcess.RUN_DIR.resolve("GDIBrowser.json");

    /**
     * Turns a window node into x, y, width and height, in the same order as
     * BrowserProcess.geometry, so the two can be compared as arrays. Missing fields read as 0.
     */
    private static int[] bounds(JsonNode window) {
        return new int[]{window.path("position").path("left").asInt(), window.path("position").path("top").asInt(),
                window.path("size").path("width").asInt(), window.path("size").path("height").asInt()};
    }

    @Test
    void settingsAreReadAtStartAndWrittenAndSentWhenTheWindowCloses() throws Exception {
        Files.createDirectories(BrowserProcess.RUN_DIR);
        Files.writeString(SETTINGS, "{\"window\":{\"position\":{\"left\":30,\"top\":40},\"size\":{\"width\":640,\"height\":480}}}");
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Einstellungen")) {
            browser.awaitReady();
            String window = browser.window("Einstellungen");
            assertArrayEquals(new int[]{30, 40, 640, 480}, BrowserProcess.geometry(window));
            // The message changes the bounds while the window is open. The test polls the X
            // geometry until it matches the new values.
            browser.send("{\"type\":\"CONFIGURATION\",\"configuration\":{\"window\":{\"position\":{\"left\":50,\"top\":60},\"size\":{\"width\":700,\"height\":500}}}}");
            browser.awaitTrue("the new bounds", () -> Arrays.equals(new int[]{50, 60, 700, 500}, BrowserProcess.geometry(window)));

            BrowserProcess.close(window);
            // Closing the window is what sends the configuration. It must carry the bounds set by
            // the message, a minimum width of 250, and its position keys in the order left, top.
            JsonNode sent = browser.await("CONFIGURATION", m -> true).path("configuration").path("window");
            assertArrayEquals(new int[]{50, 60, 700, 500}, bounds(sent));
            assertEquals(250, sent.path("constraints").path("minWidth").asInt());
            assertEquals(List.of("left", "top"), List.copyOf(sent.path("position").propertyNames()));
            assertEquals(0, browser.awaitExit(30));
            // The file written on exit must equal the window part that was just sent.
            assertEquals(sent, new ObjectMapper().readTree(SETTINGS.toFile()).path("window"));
        }

        // a broken file gives the default settings
        Files.writeString(SETTINGS, "{kaputt");
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Standard")) {
            browser.awaitReady();
            // {kaputt is not valid JSON, so the start falls back to 100, 100 with a size of 600 by
            // 500 and logs an error from Application.
            assertArrayEquals(new int[]{100, 100, 600, 500}, BrowserProcess.geometry(browser.window("Standard")));
            assertTrue(browser.stderr().contains("ERROR Application"), browser.stderr());
        } finally {
            Files.delete(SETTINGS);
        }
    }

    @Test
    void aWindowClosedMinimizedFromMaximizedKeepsItsNormalBounds() throws Exception {
        Files.createDirectories(BrowserProcess.RUN_DIR);
        // The stored state 6 makes the window open maximized, as the later wait for a width above
        // 1000 confirms, while position and size keep the normal bounds.
        Files.writeString(SETTINGS, "{\"window\":{\"state\":6,\"position\":{\"left\":30,\"top\":40},\"size\":{\"width\":640,\"height\":480}}}");
        // maximizing and minimizing need a window manager; Java looks for one once, at its start
        Process openbox = new ProcessBuilder("openbox").start();
        // Polls up to 300 times at 100 ms intervals, about 30 seconds, until the root window names
        // a supporting window manager, so openbox is running before the browser starts.
        for (int i = 0; i < 300 && !BrowserProcess.run("xprop", "-root", "_NET_SUPPORTING_WM_CHECK").contains("window id"); i++) {
            BrowserProcess.sleep(100);
        }
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Verkleinert")) {
            browser.awaitReady();
            // openbox frames the window, so it is no longer a direct child of the root window
            String[] search = {"xdotool", "search", "--all", "--onlyvisible", "--pid", String.valueOf(browser.pid()), "--name", "^Verkleinert$"};
            browser.awaitTrue("the maximized window", () -> !BrowserProcess.run(search).isBlank() && BrowserProcess.geometry(BrowserProcess.run(search).trim())[2] > 1000);
            String window = BrowserProcess.run(search).trim();
            // --sync waits until the window is minimized, so it is closed in that state.
            BrowserProcess.run("xdotool", "windowminimize", "--sync", window);
            BrowserProcess.close(window);
            JsonNode sent = browser.await("CONFIGURATION", m -> true).path("configuration").path("window");
            // After minimizing, the sent state is 7, and the bounds are still the normal ones from
            // the file rather than the maximized size.
            assertEquals(7, sent.path("state").asInt());
            assertArrayEquals(new int[]{30, 40, 640, 480}, bounds(sent));
        } finally {
            openbox.destroy();
            openbox.waitFor();
            Files.delete(SETTINGS);
        }
    }

    @Test
    void embeddedWindowsHaveNoFrame() throws Exception {
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Eingebettet", "--embedded")) {
            browser.awaitReady();
            // the third value of the Motif hints holds the decorations: none
            String hints = BrowserProcess.run("xprop", "-id", browser.window("Eingebettet"), "_MOTIF_WM_HINTS");
            assertTrue(hints.contains("= 0x3, 0x1, 0x0,"), hints);
        }
    }

    @Test
    void noWindowHandleIsSentWhereJnaCannotListWindows() throws Exception {
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--applicationName=Griff")) {
            browser.awaitReady();
            // the title that the search used is given back
            browser.window("Griff");
            BrowserProcess.sleep(500);
            // The half-second pause gives a late WINDOW_HANDLE message time to arrive before the
            // test checks that none came.
            assertTrue(browser.messages("WINDOW_HANDLE").isEmpty());
        }
    }
}
