/*
 * Exercises the stdin message types against a running browser: NAVIGATE in both directions, window
 * COMMANDs checked through xdotool and the X stacking order, JAVASCRIPT whose effect is a request
 * the server counts, CONFIGURATION checked through xwininfo and xprop, and input lines that must
 * be skipped without stopping the program.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class MessageTest {

    @Test
    void navigateLoadsTheUrlAndEveryAddressChangeGoesOut() throws Exception {
        try (TestServer server = new TestServer().page("/start", "start").page("/next", "<script>history.pushState({}, '', '/pushed')</script>");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"))) {
            browser.awaitReady();
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/next") + "\"}");
            browser.await("NAVIGATE", m -> m.path("url").asString("").equals(server.url("/next")));
            // The pushState address change, which loads nothing, must also produce a NAVIGATE
            // message; the count proves /next was loaded once.
            browser.await("NAVIGATE", m -> m.path("url").asString("").equals(server.url("/pushed")));
            assertEquals(1, server.count("/next"));
        }
    }

    @Test
    void commandsShowHideRaiseAndTerminate() throws Exception {
        try (TestServer server = new TestServer().page("/start", "start");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Befehle")) {
            browser.awaitReady();
            browser.window("Befehle");
            browser.send("{\"type\":\"COMMAND\",\"command\":\"HIDE_WINDOW\"}");
            browser.awaitTrue("the window hidden", () -> browser.windows("Befehle").isEmpty());
            browser.send("{\"type\":\"COMMAND\",\"command\":\"SHOW_WINDOW\"}");
            browser.window("Befehle");

            // A Frame of the test JVM covering the top-left 800 by 700 pixels, over the browser
            // window once shown.
            Frame cover = new Frame("Abdeckung");
            try {
                cover.setBounds(0, 0, 800, 700);
                cover.setVisible(true);
                // Waits until the cover really sits above the window, otherwise the raise after
                // BRING_TO_FRONT would prove nothing.
                browser.awaitTrue("the cover on top", () -> stackingOrder().indexOf("\"Abdeckung\"") < stackingOrder().indexOf("\"Befehle\""));
                browser.send("{\"type\":\"COMMAND\",\"command\":\"BRING_TO_FRONT\"}");
                browser.awaitTrue("the window on top", () -> stackingOrder().indexOf("\"Befehle\"") < stackingOrder().indexOf("\"Abdeckung\""));
            } finally {
                cover.dispose();
            }

            browser.send("{\"type\":\"COMMAND\",\"command\":\"TERMINATE_APPLICATION\"}");
            // TERMINATE_APPLICATION must end the process on its own with exit code 0 within 30
            // seconds.
            assertEquals(0, browser.awaitExit(30));
        }
    }

    /**
     * Top-level windows, the topmost first.
     */
    private static String stackingOrder() {
        return BrowserProcess.run("xwininfo", "-root", "-children");
    }

    @Test
    void javascriptRunsInThePage() throws Exception {
        try (TestServer server = new TestServer().page("/start", "<script>var target = '/ran';</script>").page("/ran", "ran");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"))) {
            browser.awaitReady();
            // The script reads target, a variable the page defined, so the request to /ran?line=7
            // shows it ran in the page's own context.
            browser.send("{\"type\":\"JAVASCRIPT\",\"js\":\"fetch(target + '?line=' + 7)\",\"url\":\"test.js\",\"line\":7}");
            browser.awaitTrue("the script's request", () -> server.count("/ran?line=7") == 1);
        }
    }

    @Test
    void configurationSetsSizePositionAndMinimumSize() throws Exception {
        try (TestServer server = new TestServer().page("/start", "start");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Konfiguration")) {
            browser.awaitReady();
            String window = browser.window("Konfiguration");
            // State 0 with position 40,30, size 700x420 and minimum 320x210; the wait compares all
            // four xwininfo values, so both move and resize must take effect.
            browser.send("{\"type\":\"CONFIGURATION\",\"configuration\":{\"window\":{\"state\":0,\"position\":{\"left\":40,\"top\":30},"
                    + "\"size\":{\"width\":700,\"height\":420},\"constraints\":{\"minWidth\":320,\"minHeight\":210}}}}");
            browser.awaitTrue("the new bounds", () -> Arrays.equals(new int[]{40, 30, 700, 420}, BrowserProcess.geometry(window)));
            // The minimum size is read from the window's WM_NORMAL_HINTS property.
            assertTrue(BrowserProcess.run("xprop", "-id", window, "WM_NORMAL_HINTS").contains("minimum size: 320 by 210"));
        }
    }

    @Test
    void linesThatCannotBeHandledAreSkipped() throws Exception {
        try (TestServer server = new TestServer().page("/start", "start").page("/after", "after");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Robust")) {
            browser.awaitReady();
            // One line that is not JSON and one with an unknown type; neither may stop the reading
            // of later lines.
            browser.send("kein JSON");
            browser.send("{\"type\":\"UNBEKANNT\"}");
            // without --systemTray there is no tray icon, so the notification is dropped
            browser.send("{\"type\":\"NOTIFICATION\",\"notificationType\":\"INFO\",\"notification\":\"Hallo\"}");
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/after") + "\"}");
            // The NAVIGATE reply to the later line shows reading went on past the bad ones.
            browser.await("NAVIGATE", m -> m.path("url").asString("").equals(server.url("/after")));
            browser.awaitStderr("Unrecognized token 'kein'");
            // Both failures are logged, and only the main window is visible, so no other window
            // opened.
            assertTrue(browser.stderr().contains("UNBEKANNT"), browser.stderr());
            assertEquals(List.of(browser.window("Robust")), browser.windows(null));
        }
    }
}
