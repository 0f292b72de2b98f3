/*
 * Message with a text and its severity, NONE through ERROR; a test shows it is dropped when the
 * program runs without a tray icon.
 */
package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class NotificationMessage extends Message {
    private NotificationType notificationType;
    private String notification;

    public enum NotificationType {
        NONE,
        INFO,
        WARNING,
        ERROR
    }
}
