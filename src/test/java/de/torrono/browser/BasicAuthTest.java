/*
 * Checks that the browser answers a basic-auth challenge only with credentials stored through
 * BASIC_AUTH messages: after PUT then REMOVE the protected page is not reached, and of two PUTs
 * for one host and port the later is used.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.net.httpserver.BasicAuthenticator;

import org.junit.jupiter.api.Test;

class BasicAuthTest {

    @Test
    void storedCredentialsOpenTheProtectedPageAndRemovedOnesDoNot() throws Exception {
        try (TestServer server = new TestServer().page("/start", "start");
                BrowserProcess browser = new BrowserProcess("--startURL=" + server.url("/start"))) {
            // only requests with the right credentials reach the handler and are counted
            server.server.createContext("/secret", exchange -> {
                server.requests.add(new TestServer.Request(exchange.getRequestURI().toString(), exchange.getRequestHeaders()));
                TestServer.respond(exchange, "text/html", "geheim");
            }).setAuthenticator(new BasicAuthenticator("Test") {
                @Override
                public boolean checkCredentials(String username, String password) {
                    return username.equals("anna") && password.equals("geheim");
                }
            });
            browser.awaitReady();
            // The host and port part shared by every BASIC_AUTH line below.
            String server1 = "\"host\":\"127.0.0.1\",\"port\":" + server.port();
            browser.send("{\"type\":\"BASIC_AUTH\",\"command\":\"PUT\"," + server1 + ",\"username\":\"anna\",\"password\":\"falsch\"}");
            browser.send("{\"type\":\"BASIC_AUTH\",\"command\":\"REMOVE\"," + server1 + "}");
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/secret?1") + "\"}");
            // The REMOVE leaves nothing for this server, so the browser logs this and /secret?1
            // never gets past the authenticator.
            browser.awaitStderr("No AuthData found");

            browser.send("{\"type\":\"BASIC_AUTH\",\"command\":\"PUT\"," + server1 + ",\"username\":\"anna\",\"password\":\"falsch\"}");
            // a second PUT for the same server replaces the first
            browser.send("{\"type\":\"BASIC_AUTH\",\"command\":\"PUT\"," + server1 + ",\"username\":\"anna\",\"password\":\"geheim\"}");
            browser.send("{\"type\":\"NAVIGATE\",\"url\":\"" + server.url("/secret?2") + "\"}");
            // Only the correct password passes checkCredentials, so one counted request proves the
            // second PUT took effect.
            browser.awaitTrue("the protected page", () -> server.count("/secret?2") == 1);
            // Checked after the wait, once the first navigation has long finished.
            assertEquals(0, server.count("/secret?1"));
        }
    }
}
