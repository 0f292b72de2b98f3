/*
 * Holds the saved window state, position, size and minimum size as plain ints that Jackson maps to
 * JSON. Every field starts with a default, so a fresh object already describes a 600×500 window at
 * (100, 100) with a minimum of 250×150.
 */
package de.torrono.browser.config;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import lombok.Data;

@Data
public class WindowConfigDto {

    /**
     * Stores an AWT Frame state constant; the default is Frame.NORMAL.
     */
    private int state = Frame.NORMAL;

    private WindowPositionConfigDto position = new WindowPositionConfigDto();

    private WindowSizeConfigDto size = new WindowSizeConfigDto();

    private WindowConstraintsDto constraints = new WindowConstraintsDto();

    @Data
    public static class WindowPositionConfigDto {

        private int left = 100;
        private int top = 100;

        /**
         * Point and Dimension accessors are AWT conveniences; JsonIgnore keeps them out of the
         * JSON so only left/top and width/height are stored.
         */
        @JsonIgnore
        public Point getPoint() {
            return new Point(left, top);
        }

        @JsonIgnore
        public void setPoint(Point point) {
            left = point.x;
            top = point.y;
        }
    }

    @Data
    public static class WindowSizeConfigDto {

        private int width = 600;
        private int height = 500;

        @JsonIgnore
        public Dimension getDimension() {
            return new Dimension(width, height);
        }

        @JsonIgnore
        public void setDimension(Dimension dimension) {
            width = dimension.width;
            height = dimension.height;
        }

    }

    @Data
    public static class WindowConstraintsDto {

        /**
         * Smallest window size; 250×150 applies when the config gives no other values.
         */
        private int minWidth = 250;
        private int minHeight = 150;

    }

}
