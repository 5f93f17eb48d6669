package com.lanmeno.windowtube.player;

/**
 * Window behaviour flags, one bit each, tested with {@link BitMask#hasFlag(int, int)}.
 */
public class PlaybackFlags {
    public static final int FLAG_BIT0 = 1;
    public static final int FLAG_BIT1 = 1 << 1;
    public static final int FLAG_BIT2 = 1 << 2;
    public static final int FLAG_BIT3 = 1 << 3;
    public static final int FLAG_BIT4 = 1 << 4;
    public static final int FLAG_BIT5 = 1 << 5;
    public static final int FLAG_BIT6 = 1 << 6;
    public static final int FLAG_BIT7 = 1 << 7;
    public static final int FLAG_BIT8 = 1 << 8;
}
