/*
 * Keeps the latest snapshot of each download by id and pushes every update to the frame.
 */
package de.torrono.browser.cef;

import de.torrono.browser.main.Application;

import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

public class DownloadManager {

    private final ConcurrentHashMap<Integer, DownloadItem> map = new ConcurrentHashMap<>();

    public void updateDownloadItem(DownloadItem downloadItem) {
        map.put(downloadItem.id(), downloadItem);
        // invokeLater queues the frame update on the Swing event thread, as Swing components
        // require.
        SwingUtilities.invokeLater(() -> Application.getInstance().getFrame().updateDownloadItem(downloadItem));
    }

    public DownloadItem getDownloadItem(int id) {
        return map.get(id);
    }

    public boolean isDownloading() {
        // True while any stored snapshot reports inProgress. Finished items stay in the map but no
        // longer count.
        return map.values().stream().anyMatch(i -> i.inProgress());
    }
}
