/*
 * Message that stores (PUT) or removes (REMOVE) basic-auth credentials for one host and port;
 * tests send REMOVE with only host and port.
 */
package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class BasicAuthMessage extends Message {
    private Command command;
    private String host;
    private int port;
    private String username;
    private String password;

    public enum Command {
        PUT,
        REMOVE
    }
}
