/*
 * Shows jcefmaven's CEF install and startup progress in a ProgressFrame. Each step is logged and
 * turned into a German status text and a percentage on the frame's bar. The frame is closed once
 * the INITIALIZED state arrives.
 */
package de.torrono.browser.cef;

import de.torrono.browser.ui.frame.ProgressFrame;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import me.friwi.jcefmaven.EnumProgress;
import me.friwi.jcefmaven.IProgressHandler;

@Log4j2
public class ProgressHandler implements IProgressHandler {

    private String map(EnumProgress state) {
        return switch (state) {
            case EnumProgress.INSTALL -> "Installiere ...";
            case EnumProgress.LOCATING -> "Lokalisiere ...";
            case EnumProgress.EXTRACTING -> "Extrahiere ...";
            case EnumProgress.DOWNLOADING -> "Lade ...";
            case EnumProgress.INITIALIZING -> "Initialisiere ...";
            case EnumProgress.INITIALIZED -> "Initialisierung abgeschlossen";
        };
    }

    private ProgressFrame progressFrame;

    @Override
    public void handleProgress(EnumProgress state, float percent) {
        Objects.requireNonNull(state, "state cannot be null");
        // -1 means no known percentage; any other value must lie in 0 to 100, so for example 150
        // throws.
        if (percent != -1 && (percent < 0 || percent > 100))
            throw new RuntimeException(
                    "percent has to be -1f or between 0f and 100f. Got " + percent + " instead");
        log.info("{} |> {}", state, percent == -1f ? "In progress..." : percent);
        // The frame is created on the first update with a percent of 0 or below, such as -1. An
        // update above 0 that arrives while no frame exists is only logged.
        if(percent <= 0 && progressFrame == null) {
            progressFrame = new ProgressFrame();
        }
        if(progressFrame != null) {
            progressFrame.progressBar.setString(map(state));
            progressFrame.progressBar.setValue((int) percent);
            if(state == EnumProgress.INITIALIZED) {
                // The frame closes as soon as INITIALIZED arrives, right after its text and value
                // are set.
                progressFrame.dispose();
            }
        }
    }
}
