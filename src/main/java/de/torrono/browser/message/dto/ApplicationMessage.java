/*
 * Message carrying one application state; START_URL_SUCCESSFULLY_LOADED is the state tests wait
 * for before sending anything.
 */
package de.torrono.browser.message.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
public class ApplicationMessage extends Message {
    private ApplicationState state;

    public enum ApplicationState {
        READY,
        START_URL_SUCCESSFULLY_LOADED
    }
}
