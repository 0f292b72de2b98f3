/*
 * Decides how CEF downloads are handled. When the command line blocks downloads, each attempt is
 * logged and reported as a DownloadBlockedMessage over stdout. Otherwise, a valid download is
 * registered with the DownloadManager and continued, and each later progress update is passed on
 * to it as a fresh snapshot.
 */
package de.torrono.browser.cef;

import de.torrono.browser.main.Application;
import de.torrono.browser.message.dto.DownloadBlockedMessage;

import lombok.extern.log4j.Log4j2;

import org.cef.browser.CefBrowser;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefDownloadItemCallback;
import org.cef.handler.CefDownloadHandler;

@Log4j2
public class DownloadHandler implements CefDownloadHandler {

    @Override
    public boolean onBeforeDownload(CefBrowser browser, CefDownloadItem downloadItem, String suggestedName, CefBeforeDownloadCallback callback) {
        if(Application.getInstance().getCmdArgs().blockDownloads()) {
            log.warn("Download von \"{}\" wurde blockiert", suggestedName);
            log.warn("URL: {}", downloadItem.getURL());
            log.warn("Mime-Type: {}", downloadItem.getMimeType());
            DownloadBlockedMessage message = new DownloadBlockedMessage(suggestedName, downloadItem.getURL(), downloadItem.getMimeType());
            Application.getInstance().getStdOutWriter().sendMessage(message);
            return true;
        } else if(downloadItem.isValid()) {
            // onBeforeDownload gets no item callback, so the snapshot carries a no-op cancel
            // action. The suggested name passed here replaces the item's own.
            Application.getInstance().getDownloadManager().updateDownloadItem(new DownloadItem(downloadItem, suggestedName, () -> {}));
            // Passes no path and asks CEF to show its save dialog.
            callback.Continue(null, true);
            return true;
        }
        return false;
    }

    @Override
    public void onDownloadUpdated(CefBrowser browser, CefDownloadItem downloadItem, CefDownloadItemCallback callback) {
        // Updates are ignored while downloads are blocked. Otherwise, callback::cancel is stored
        // so whoever holds the snapshot can abort this download.
        if(!Application.getInstance().getCmdArgs().blockDownloads()) {
            Application.getInstance().getDownloadManager().updateDownloadItem(new DownloadItem(downloadItem, null, callback::cancel));
        }
    }
}
