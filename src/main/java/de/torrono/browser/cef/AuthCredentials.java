/*
 * Immutable snapshot of an authentication challenge, built and logged by
 * RequestHandler.getAuthCredentials.
 */
package de.torrono.browser.cef;

public record AuthCredentials(
        String origin_url,
        boolean isProxy,
        String host,
        int port,
        String realm,
        String scheme
){}
