/*
 * Top-level JSON config object; its window section starts with full defaults.
 */
package de.torrono.browser.config;

import lombok.Data;

@Data
public class RootConfigDto {

    private WindowConfigDto window = new WindowConfigDto();

}
