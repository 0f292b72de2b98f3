/*
 * Message holding one command for the window (show, hide, bring to front) or for ending the
 * application; tests send it as type COMMAND.
 */
package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class CommandMessage extends Message {
    private Command command;

    public enum Command {
        SHOW_WINDOW,
        HIDE_WINDOW,
        TERMINATE_APPLICATION,
        BRING_TO_FRONT
    }
}
