/*
 * Checks that ProgressHandler refuses values just outside the range, -0.5 and 100.5, with a
 * RuntimeException, and a null state with a NullPointerException.
 */
package de.torrono.browser;

import static org.junit.jupiter.api.Assertions.assertThrows;

import de.torrono.browser.cef.ProgressHandler;

import me.friwi.jcefmaven.EnumProgress;

import org.junit.jupiter.api.Test;

class ProgressTest {

    @Test
    void progressOutsideTheRangeIsRefused() {
        ProgressHandler handler = new ProgressHandler();
        assertThrows(RuntimeException.class, () -> handler.handleProgress(EnumProgress.EXTRACTING, 100.5f));
        assertThrows(RuntimeException.class, () -> handler.handleProgress(EnumProgress.EXTRACTING, -0.5f));
        assertThrows(NullPointerException.class, () -> handler.handleProgress(null, 0));
    }
}
