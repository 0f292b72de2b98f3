/*
 * Message holding one URL; tests send it to load a page and receive one for each address change.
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
public class NavigateMessage extends Message {
    private String url;
}
