/*
 * Checks the command-line options and the start sequence of the browser process. --help and
 * --version exit with 0 and print the usage or the version to stdout. Combining --systemTray with
 * --embedded exits with 1 before CEF starts, which the absence of ProgressHandler output shows. A
 * normal start must report READY, then the NAVIGATE to the start URL, then
 * START_URL_SUCCESSFULLY_LOADED. The page must be fetched once, and exactly one window must carry
 * the application name.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class StartTest {

    @Test
    void optionsPrintUsageAndVersionAndRefuseTrayWithEmbedded() throws Exception {
        try (BrowserProcess help = new BrowserProcess("--help")) {
            assertEquals(0, help.awaitExit(30));
            assertTrue(help.stdout().contains("Usage: GDIBrowser"), help.stdout());
            assertTrue(help.stdout().contains("--startURL=<URL>"), help.stdout());
        }
        try (BrowserProcess version = new BrowserProcess("--version")) {
            assertEquals(0, version.awaitExit(30));
            assertEquals("1.0.0", version.stdout().trim());
        }
        try (BrowserProcess refused = new BrowserProcess("--systemTray", "--embedded")) {
            assertEquals(1, refused.awaitExit(30));
            assertTrue(refused.stderr().contains("Option --embedded can only be used if option --systemTray is absent"), refused.stderr());
            assertTrue(refused.messages().isEmpty());
            assertTrue(!refused.stderr().contains("ProgressHandler"), "CEF was started: " + refused.stderr());
        }
    }

    @Test
    void startShowsTheStartPageAndReportsReadyThenTheLoadedStartUrlOnce() throws Exception {
        try (TestServer server = new TestServer().page("/start", "<h1>Start</h1>");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Testbrowser")) {
            browser.awaitReady();
            browser.window("Testbrowser");
            List<String> sequence = browser.messages().stream().map(m -> m.path("type").asString("") + " " + m.path("state").asString(m.path("url").asString(""))).toList();
            assertEquals(List.of("APPLICATION READY", "NAVIGATE " + server.url("/start"), "APPLICATION START_URL_SUCCESSFULLY_LOADED"), sequence);
            assertEquals(1, server.count("/start"));
            assertTrue(browser.stderr().contains("ProgressHandler - INITIALIZED"), "no progress reported");

            // a second address change is reported, but the start URL is not reported again
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/start") + "?2\"}");
            // The ?2 suffix makes a different URL for the same page, so a new NAVIGATE is
            // expected. The half-second pause lets a wrongly repeated
            // START_URL_SUCCESSFULLY_LOADED arrive before the count is taken.
            browser.await("NAVIGATE", m -> m.path("url").asString("").endsWith("?2"));
            BrowserProcess.sleep(500);
            assertEquals(1, browser.messages("APPLICATION").stream().filter(m -> m.path("state").asString("").equals("START_URL_SUCCESSFULLY_LOADED")).count());
            // Navigation must reuse the one window rather than open another.
            assertEquals(1, browser.windows("Testbrowser").size());
        }
    }
}
