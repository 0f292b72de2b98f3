/*
 * Immutable copy of a CEF download's state, built anew on each handler callback and stored by id
 * in the DownloadManager. The cancel action travels with the snapshot so its holder can abort the
 * download.
 */
package de.torrono.browser.cef;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.cef.callback.CefDownloadItem;

public record DownloadItem(
        boolean inProgress,
        boolean complete,
        boolean canceled,

        long currentSpeed,
        int percentComplete,
        long totalBytes,
        long receivedBytes,
        LocalDateTime startTime,
        LocalDateTime endTime,
        String fullPath,
        int id,
        String URL,
        String suggestedFileName,
        String mimeType,
        Runnable cancelAction
){
    /**
     * Converts the item's start and end times to local date-times in the system time zone. Keeps
     * the caller's suggested name unless it is null, in which case it falls back to the item's own
     * suggested file name.
     */
    public DownloadItem(CefDownloadItem downloadItem, String suggestedFileName, Runnable cancelAction) {
        this(downloadItem.isInProgress(),
                downloadItem.isComplete(),
                downloadItem.isCanceled(),
                downloadItem.getCurrentSpeed(),
                downloadItem.getPercentComplete(),
                downloadItem.getTotalBytes(),
                downloadItem.getReceivedBytes(),
                downloadItem.getStartTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(),
                downloadItem.getEndTime().toInstant().atZone(ZoneId.systemDefault()).toLocalDateTime(),
                downloadItem.getFullPath(),
                downloadItem.getId(),
                downloadItem.getURL(),
                suggestedFileName != null ? suggestedFileName : downloadItem.getSuggestedFileName(),
                downloadItem.getMimeType(),
                cancelAction);
    }
}
