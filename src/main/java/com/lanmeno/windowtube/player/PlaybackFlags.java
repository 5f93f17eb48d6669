/*
 * Constants holding bits 0 through 8 of an int, each a different power of two, so any set of them
 * combines with bitwise OR and one int can hold all nine.
 */
package com.lanmeno.windowtube.player;

/**
 * Window behaviour flags, one bit each, tested with {@link BitMask#hasFlag(int, int)}.
 */
public class PlaybackFlags {
    public static final int FLAG_BIT0 = 1;
    public static final int FLAG_WINDOW_MOVE_ENABLE = 1 << 1;
    public static final int FLAG_BIT2 = 1 << 2;
    public static final int FLAG_BIT3 = 1 << 3;
    public static final int FLAG_WINDOW_EDGE_LIMITS_ENABLE = 1 << 4;
    public static final int FLAG_WINDOW_ASPECT_RATIO_ENABLE = 1 << 5;
    public static final int FLAG_BIT6 = 1 << 6;
    public static final int FLAG_WINDOW_FOCUS_INDICATOR_DISABLE = 1 << 7;
    public static final int FLAG_WINDOW_BORDER_DISABLE = 1 << 8;
}
