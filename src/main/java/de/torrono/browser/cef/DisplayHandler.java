/*
 * Reacts to display events of the CEF browser. Every address change is reported over stdout as a
 * NavigateMessage, and the first one is also reported as an application message that the start URL
 * loaded. Non-blank status texts and page console output go into the log.
 */
package de.torrono.browser.cef;

import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.ApplicationMessage;
import de.torrono.browser.message.dto.Message;
import de.torrono.browser.message.dto.NavigateMessage;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.log4j.Log4j2;

import org.apache.logging.log4j.Level;
import org.cef.CefSettings;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.handler.CefDisplayHandlerAdapter;

@Log4j2
public class DisplayHandler extends CefDisplayHandlerAdapter {

    /**
     * Starts true and is flipped exactly once. compareAndSet lets only one caller win, even if
     * address changes arrive on several threads.
     */
    private final AtomicBoolean isFirstAddressChange = new AtomicBoolean(true);

    @Override
    public void onAddressChange(CefBrowser browser, CefFrame frame, String url) {
        Application.getInstance().getStdOutWriter().sendMessage(new NavigateMessage(url));
        // Runs after the NavigateMessage is sent, so the first navigation is reported before the
        // start-success message.
        if(isFirstAddressChange.compareAndSet(true, false)) {
            Message msg = new ApplicationMessage(ApplicationMessage.ApplicationState.START_URL_SUCCESSFULLY_LOADED);
            Application.getInstance().getStdOutWriter().sendMessage(msg);
        }
    }

    @Override
    public void onStatusMessage(CefBrowser browser, String value) {
        // Skips null and whitespace-only status texts, which would only produce empty log lines.
        if(Objects.nonNull(value) && !value.isBlank()) {
            log.info(value);
        }
    }

    @Override
    public boolean onConsoleMessage(CefBrowser browser, CefSettings.LogSeverity level, String message, String source, int line) {
        // Maps each CEF severity to a Log4j level, for example LOGSEVERITY_WARNING logs at WARN.
        // The switch covers every constant, so it needs no default branch.
        Level logLevel = switch (level) {
            case CefSettings.LogSeverity.LOGSEVERITY_DEFAULT -> Level.ALL;
            case CefSettings.LogSeverity.LOGSEVERITY_VERBOSE -> Level.DEBUG;
            case CefSettings.LogSeverity.LOGSEVERITY_INFO -> Level.INFO;
            case CefSettings.LogSeverity.LOGSEVERITY_WARNING -> Level.WARN;
            case CefSettings.LogSeverity.LOGSEVERITY_ERROR -> Level.ERROR;
            case CefSettings.LogSeverity.LOGSEVERITY_FATAL -> Level.FATAL;
            case CefSettings.LogSeverity.LOGSEVERITY_DISABLE -> Level.OFF;
        };
        log.log(logLevel, "[{} at Line {}] {}", source, line, message);
        // Returning true tells CEF the message was handled, so it is not also written to CEF's own
        // console output.
        return true;
    }
}
