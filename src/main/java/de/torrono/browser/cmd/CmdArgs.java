/*
 * Immutable bundle of the parsed command-line options that is handed to the application builder.
 */
package de.torrono.browser.cmd;

public record CmdArgs(
    boolean systemTray,
    boolean startMinimized,
    boolean embedded,
    boolean allowSelfSignedCertificates,
    boolean disableJavascript,
    String startURL,
    String applicationName,
    long bindOnPid,
    boolean blockDownloads
) {
}
