/*
 * Message carrying JavaScript to run in the page, with a script URL and starting line given
 * alongside it.
 */
package de.torrono.browser.message.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
public class JavascriptMessage extends Message {
    private String js;
    private String url;
    private int line;
}
