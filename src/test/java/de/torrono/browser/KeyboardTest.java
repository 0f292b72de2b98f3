/*
 * Checks F5 handling by counting the start page's requests: a short press reloads with
 * Cache-Control max-age=0, holding F5 past three seconds reloads with no-cache, and the next short
 * press is normal again.
 */
package de.torrono.browser;

import org.junit.jupiter.api.Test;

class KeyboardTest {

    /**
     * Waits until /start was requested load times and the request at index load - 1 carried
     * cacheControl; load 1 is the initial page load.
     */
    private static void awaitLoad(BrowserProcess browser, TestServer server, int load, String cacheControl) {
        browser.awaitTrue("load " + load + " with " + cacheControl, () -> server.count("/start") == load
                && cacheControl.equals(server.requests.get(load - 1).headers().getFirst("Cache-Control")));
    }

    @Test
    void f5ReloadsAndHeldThreeSecondsBypassesTheCache() throws Exception {
        try (TestServer server = new TestServer().page("/start", "Tastatur");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Tastatur")) {
            browser.awaitReady();
            int[] bounds = BrowserProcess.geometry(browser.window("Tastatur"));
            // The click puts keyboard focus in the page so xdotool's keys reach it.
            BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + 200), String.valueOf(bounds[1] + 200), "click", "1");

            BrowserProcess.run("xdotool", "key", "F5");
            awaitLoad(browser, server, 2, "max-age=0");
            // held keys repeat, the time counts from the first key down; held well past three
            // seconds, so that a key down handled late still counts three
            BrowserProcess.run("xdotool", "keydown", "F5", "sleep", "4.5", "keyup", "F5");
            awaitLoad(browser, server, 3, "no-cache");
            BrowserProcess.sleep(1000);
            BrowserProcess.run("xdotool", "key", "F5");
            awaitLoad(browser, server, 4, "max-age=0");
        }
    }
}
