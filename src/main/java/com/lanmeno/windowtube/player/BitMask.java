package com.lanmeno.windowtube.player;

public class BitMask {

    /**Checks a flags int variable against the flag(s) of the 2nd parameter.
     *
     * Returns true if every flag bit set in the 2nd parameter is also set in the 1st parameter.
     */
    public static boolean hasFlag(int var, int flag) {
        // hasFlag(0b0110, 0b0100) is true, and a flag of 0 is always true.
        return (var & flag) == flag;
    }

}
