/*
 * Message reporting a refused download: the suggested file name, source URL and MIME type the
 * server offered.
 */
package de.torrono.browser.message.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class DownloadBlockedMessage extends Message {
    private String suggestedFileName;
    private String url;
    private String mimeType;
}
