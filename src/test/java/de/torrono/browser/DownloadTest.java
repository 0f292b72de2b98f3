/*
 * Drives downloads end to end through X: xdotool types the target path into the save dialog, and
 * the download bar shows as height that CEF's native window loses inside the frame. A desktop
 * entry in private XDG directories records which folder the browser asks the system to open. The
 * second test runs with --blockDownloads and expects a DOWNLOAD_BLOCKED message instead of a
 * dialog.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import tools.jackson.databind.JsonNode;

class DownloadTest {

    /**
     * Atomic because the server thread sets them and the test thread polls; slowAborted is set
     * when a write fails, as once the browser drops the connection.
     */
    private final AtomicBoolean slowStarted = new AtomicBoolean();
    private final AtomicBoolean slowAborted = new AtomicBoolean();

    private TestServer server() throws IOException {
        return new TestServer().page("/page", "Downloads").handle("/file.txt", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"datei.txt\"");
            TestServer.respond(exchange, "text/plain", "Inhalt");
        }).handle("/slow.bin", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            // Announces 1,000,000 bytes but sends at most 600 chunks of 100 bytes, one per tenth
            // of a second: 60,000 bytes over about a minute, so the download is still running when
            // canceled.
            exchange.sendResponseHeaders(200, 1_000_000);
            try {
                for (int i = 0; i < 600; i++) {
                    exchange.getResponseBody().write(new byte[100]);
                    exchange.getResponseBody().flush();
                    slowStarted.set(true);
                    BrowserProcess.sleep(100);
                }
            } catch (IOException e) {
                slowAborted.set(true);
            }
            exchange.close();
        });
    }

    @Test
    void downloadsAreSavedWhereTheDialogSaysAndCanBeCanceledAndOpened() throws Exception {
        Path downloads = Files.createDirectories(BrowserProcess.RUN_DIR.resolve("downloads"));
        // Deleted first so a file from an earlier run cannot satisfy the wait below.
        Files.deleteIfExists(downloads.resolve("datei.txt"));
        // a desktop entry that stands in for the file manager which opens a folder
        Path xdg = BrowserProcess.RUN_DIR.resolve("xdg");
        Path opened = xdg.resolve("opened");
        Files.deleteIfExists(opened);
        Files.createDirectories(xdg.resolve("applications"));
        // Opening a folder through this entry writes the folder's path, passed as %f, into the
        // opened file; mimeapps.list makes it the default for directories.
        Files.writeString(xdg.resolve("applications/marker.desktop"), "[Desktop Entry]\nType=Application\nName=Marker\n"
                + "Exec=sh -c 'echo \"$1\" > " + opened + "' marker %f\nMimeType=inode/directory;\n");
        Files.writeString(xdg.resolve("mimeapps.list"), "[Default Applications]\ninode/directory=marker.desktop\n");

        try (TestServer server = server();
                BrowserProcess browser = new BrowserProcess(Map.of("XDG_DATA_HOME", xdg.toString(), "XDG_CONFIG_HOME", xdg.toString()),
                        "--startURL=" + server.url("/page"), "--applicationName=Downloads")) {
            browser.awaitReady();
            String frame = browser.window("Downloads");
            int[] bounds = BrowserProcess.geometry(frame);
            // Before any download CEF's window is as high as the frame.
            assertEquals(bounds[3], browserHeight(frame));

            save(browser, server.url("/file.txt"), downloads.resolve("datei.txt"));
            browser.awaitTrue("the saved file", () -> Files.exists(downloads.resolve("datei.txt")));
            // The bar takes 75 pixels: a frame 700 high leaves 625 for the page.
            browser.awaitTrue("the download bar", () -> browserHeight(frame) == bounds[3] - 75);
            assertEquals("Inhalt", Files.readString(downloads.resolve("datei.txt")));

            save(browser, server.url("/slow.bin"), downloads.resolve("slow.bin"));
            browser.awaitTrue("the slow download", slowStarted::get);
            BrowserProcess.sleep(500);
            // clickX hits 19 pixels left of the right edge and 39 above the bottom, where the
            // bar's X sits.
            clickX(bounds);
            browser.awaitTrue("the download canceled", slowAborted::get);
            // the bar stays while the cancel was still running
            BrowserProcess.sleep(500);
            assertEquals(bounds[3] - 75, browserHeight(frame));

            // the file name of the finished download opens its folder
            BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + 20), String.valueOf(bounds[1] + bounds[3] - 57), "click", "1");
            browser.awaitTrue("the folder opened", () -> Files.exists(opened));
            // once no download runs, the X hides the bar
            clickX(bounds);
            browser.awaitTrue("the bar hidden", () -> browserHeight(frame) == bounds[3]);
            assertTrue(Files.readString(opened).trim().equals(downloads.toString()), Files.readString(opened));
        }
    }

    /**
     * before holds the windows titled exactly one space; the first new one is taken as the dialog,
     * clicked 200 pixels in and 92 above its bottom, and ctrl+a clears the field before the path
     * is typed.
     */
    private static void save(BrowserProcess browser, String url, Path target) {
        List<String> before = browser.windows(" ");
        browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + url + "\"}");
        browser.awaitTrue("the save dialog", () -> !before.containsAll(browser.windows(" ")));
        // Gives the dialog time to draw before clicking into it.
        BrowserProcess.sleep(500);
        // a click into the file name field of the dialog
        String dialog = browser.windows(" ").stream().filter(w -> !before.contains(w)).findFirst().orElseThrow();
        int[] bounds = BrowserProcess.geometry(dialog);
        BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + 200), String.valueOf(bounds[1] + bounds[3] - 92), "click", "1");
        BrowserProcess.run("xdotool", "key", "ctrl+a", "type", target.toString());
        BrowserProcess.run("xdotool", "key", "Return");
    }

    private static void clickX(int[] bounds) {
        BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + bounds[2] - 19), String.valueOf(bounds[1] + bounds[3] - 39), "click", "1");
    }

    /**
     * Height of CEF's native window inside the frame: the download bar takes 75 pixels of it.
     */
    private static int browserHeight(String frame) {
        // Takes the height after the first XCanvasPeer" entry of the frame's window tree, e.g.
        // 800x625 gives 625; -1 when there is none.
        Matcher matcher = Pattern.compile("XCanvasPeer\".*?\\d+x(\\d+)").matcher(BrowserProcess.run("xwininfo", "-id", frame, "-tree"));
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : -1;
    }

    @Test
    void blockedDownloadsAreReportedAndNotSaved() throws Exception {
        try (TestServer server = server();
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/page"), "--blockDownloads")) {
            browser.awaitReady();
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/file.txt") + "\"}");
            // Any DOWNLOAD_BLOCKED message matches; its fields are checked after.
            JsonNode blocked = browser.await("DOWNLOAD_BLOCKED", m -> true);
            assertEquals("datei.txt", blocked.path("suggestedFileName").asString(""));
            assertEquals(server.url("/file.txt"), blocked.path("url").asString(""));
            assertEquals("text/plain", blocked.path("mimeType").asString(""));
            browser.awaitStderr("Download von \"datei.txt\" wurde blockiert");
            BrowserProcess.sleep(1000);
            // After a second's pause, still only the main window is visible, so no save dialog
            // opened.
            assertEquals(1, browser.windows(null).size());
        }
    }
}
