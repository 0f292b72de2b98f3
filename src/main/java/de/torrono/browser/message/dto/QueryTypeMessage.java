/*
 * Message asking to add or remove one message type, named by the messageType string.
 */
package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class QueryTypeMessage extends Message {
    private Action action;
    private String messageType;

    public enum Action {
        ADD,
        REMOVE
    }
}
