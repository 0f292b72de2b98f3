/*
 * Message wrapping a whole RootConfigDto; tests send it as type CONFIGURATION with window state,
 * position, size and minimum-size constraints nested inside.
 */
package de.torrono.browser.message.dto;

import de.torrono.browser.config.RootConfigDto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class ConfigurationMessage extends Message {
    private RootConfigDto configuration;
}
