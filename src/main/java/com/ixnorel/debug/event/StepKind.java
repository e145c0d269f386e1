/*
 * The three kinds of line step: into calls, over them, or out of the current method.
 */
package com.ixnorel.debug.event;

public enum StepKind {
    INTO,
    OVER,
    OUT
}
