/*
 * Loaded by Debuggee only after a line arrives on its standard input.
 */
package com.ixnorel.debuggee;

public class Late {

    static int ticks;

    static void tick(int i) {
        ticks += i; // mark:late
    }
}
