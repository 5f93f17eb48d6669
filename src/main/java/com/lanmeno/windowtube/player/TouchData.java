/*
 * Mutable holder of public gesture fields: start and last x/y coordinates, a starting width and
 * height, a moving flag and a ratio, with toString printing all of them for logs.
 */
package com.lanmeno.windowtube.player;

public class TouchData {
    public int firstX;

    public int firstY;

    public int lastX;

    public int lastY;

    public double firstWidth;

    public double firstHeight;

    public boolean moving;

    public float ratio;

    @Override
    public String toString() {
        return "TouchData{" +
                "firstX=" + firstX +
                ", firstY=" + firstY +
                ", lastX=" + lastX +
                ", lastY=" + lastY +
                ", firstWidth=" + firstWidth +
                ", firstHeight=" + firstHeight +
                ", moving=" + moving +
                ", ratio=" + ratio +
                '}';
    }
}
