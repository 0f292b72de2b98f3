/*
 * Checks two ways the program ends by itself with exit code 0: when the process named by
 * --bindOnPid goes away, and, with --systemTray, when CEF terminates after a renderer crash.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;

class LifecycleTest {

    @Test
    void theProgramEndsWithTheBoundProcess() throws Exception {
        // Any long-lived process can be bound; sleep 120 outlasts the test's waits.
        Process parent = new ProcessBuilder("sleep", "120").start();
        try (BrowserProcess browser = new BrowserProcess("--startURL=about:blank", "--bindOnPid=" + parent.pid())) {
            browser.awaitReady();
            parent.destroy();
            assertEquals(0, browser.awaitExit(30));
        }
    }

    @Test
    void aRendererCrashIsLoggedAndTheEndOfCefEndsTheProgram() throws Exception {
        // with --systemTray a closing window only hides, so only the end of CEF can end the program
        try (TestServer server = new TestServer().page("/start", "start").page("/after", "after");
                BrowserProcess browser = new BrowserProcess(TerminateCef.class.getName(), Map.of(), "--startURL=" + server.url("/start"), "--systemTray")) {
            browser.awaitReady();
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"chrome://crash\"}");
            // The crash must be logged with its termination status.
            browser.awaitStderr("RenderProcessTerminated[TS_PROCESS_CRASHED]");
            // Loading a page after the crash shows the browser still works before CEF is ended.
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/after") + "\"}");
            browser.awaitTrue("the next page", () -> server.count("/after") == 1);
            Files.createFile(BrowserProcess.RUN_DIR.resolve(TerminateCef.TRIGGER));
            assertEquals(0, browser.awaitExit(30));
        }
    }
}
