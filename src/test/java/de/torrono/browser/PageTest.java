/*
 * Runs the browser as a separate process against local test servers to check page behaviour:
 * whether self-signed HTTPS certificates are accepted, how console messages and the status text
 * for a hovered link are logged, and whether scripts run when JavaScript is disabled. Each test
 * opens a TestServer and a BrowserProcess in one try-with-resources block and waits until the
 * browser is ready. It then compares the server's request log, and the process's stdout and
 * stderr, with what the options should produce.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.Test;

class PageTest {

    /**
     * An HTTPS server with a self-signed certificate for the given subject alternative name.
     */
    private static TestServer https(String name) throws Exception {
        Path store = BrowserProcess.RUN_DIR.resolve(name.replace(':', '-') + ".p12");
        Files.deleteIfExists(store);
        // keytool from the running JDK creates a fresh RSA key pair whose certificate is valid for
        // two days and carries the given name as its SAN. The browser therefore sees a certificate
        // whose address matches but whose issuer it does not know.
        BrowserProcess.run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "test",
                "-keyalg", "RSA", "-dname", "CN=Test", "-ext", "SAN=" + name, "-validity", "2", "-keystore", store.toString(),
                "-storepass", "geheim", "-storetype", "PKCS12");
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(KeyStore.getInstance(store.toFile(), "geheim".toCharArray()), "geheim".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // With null trust managers and a null random source, the JSSE defaults apply; the server
        // only has to present its own key.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, which url() later reads back from the bound
        // address.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // The protected constructor starts the server. /sicher is the only page, so its request
        // count shows whether the browser got past the TLS handshake.
        return new TestServer(server).page("/sicher", "sicher");
    }

    @Test
    void selfSignedCertificatesLoadOnlyWhenAllowed() throws Exception {
        // With --allowSelfSignedCertificates, the start page must be fetched exactly once and
        // reported as a NAVIGATE to its own URL.
        try (TestServer server = https("ip:127.0.0.1");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/sicher"), "--allowSelfSignedCertificates")) {
            browser.awaitReady();
            assertEquals(1, server.count("/sicher"));
            browser.await("NAVIGATE", m -> m.path("url").asString("").equals(server.url("/sicher")));
        }
        // Without the option, the navigation ends on a data URL instead. Its base64 part after the
        // comma is decoded and must contain the certificate error text. The server must have
        // recorded no request, because the handshake never reached a handler.
        try (TestServer server = https("ip:127.0.0.1");
                BrowserProcess browser = new BrowserProcess("--startURL=about:blank")) {
            browser.awaitReady();
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/sicher") + "\"}");
            String url = browser.await("NAVIGATE", m -> m.path("url").asString("").startsWith("data:text/html;base64,")).path("url").asString("");
            String html = new String(Base64.getDecoder().decode(url.substring(url.indexOf(',') + 1)), StandardCharsets.UTF_8);
            assertTrue(html.contains("[Zertifikatsfehler]"), html);
            assertEquals(0, server.count("/sicher"));
        }
    }

    @Test
    void consoleMessagesAndStatusTextsAreLoggedToStderrOnly() throws Exception {
        // The link is large so that a pointer placed 40 by 30 pixels inside the window lands on
        // it. Each console level is written exactly once.
        String page = "<a href='/ziel' style='font-size:40px'>Verweis</a><script>console.info('info-text'); console.warn('warn-text');"
                + " console.error('error-text')</script>";
        try (TestServer server = new TestServer().page("/start", page);
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--applicationName=Protokoll")) {
            browser.awaitReady();
            // Only the error line, which comes from the last of the three calls in the script, is
            // awaited. The info and warn lines from the earlier calls are then expected to be in
            // stderr already.
            browser.awaitStderr("ERROR DisplayHandler - [" + server.url("/start") + " at Line 1] error-text");
            assertTrue(browser.stderr().contains("INFO  DisplayHandler - [" + server.url("/start") + " at Line 1] info-text"));
            assertTrue(browser.stderr().contains("WARN  DisplayHandler - [" + server.url("/start") + " at Line 1] warn-text"));
            int[] bounds = BrowserProcess.geometry(browser.window("Protokoll"));
            // Moving the pointer onto the link makes the browser report the link target as status
            // text, which must appear on stderr as an INFO line naming /ziel.
            BrowserProcess.run("xdotool", "mousemove", String.valueOf(bounds[0] + 40), String.valueOf(bounds[1] + 30));
            browser.awaitStderr("INFO  DisplayHandler - " + server.url("/ziel"));
            // stdout may hold only JSON messages and the one start line, so any log output that
            // leaks there fails this loop.
            for (String line : browser.stdout().split("\n")) {
                // jcefmaven's own start line is the only one that is not a message
                assertTrue(line.startsWith("{\"type\":") || line.startsWith("initialize on Thread"), line);
            }
        }
    }

    @Test
    void disabledJavascriptDoesNotRunPageScripts() throws Exception {
        // The script would request /lief, while the noscript image /ohne-skript.png is fetched
        // only when scripts are off.
        String page = "<script>fetch('/lief')</script><noscript><img src='/ohne-skript.png'></noscript>";
        try (TestServer server = new TestServer().page("/start", page).page("/lief", "").page("/ohne-skript.png", "");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"), "--disableJavascript")) {
            browser.awaitReady();
            // Seeing the image proves the page was parsed with scripts disabled. The extra second
            // gives a script that did run time to send its fetch before /lief is checked for zero
            // requests.
            browser.awaitTrue("the noscript image", () -> server.count("/ohne-skript.png") == 1);
            BrowserProcess.sleep(1000);
            assertEquals(0, server.count("/lief"));
        }
    }
}
