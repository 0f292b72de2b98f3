/*
 * Message of type WINDOW_HANDLE that carries a native window handle as a long, with Lombok
 * constructors and equality.
 */
package de.torrono.browser.message.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class WindowHandleMessage extends Message {
    private long handle;
}
