/*
 * One line breakpoint as the client asked for it. It stays in the session's pending list until
 * BreakpointService.activatePending creates its JDI request.
 */
package com.ixnorel.debug.session;

public class PendingBreakpoint {

    public final String breakpointId;

    public final String className;

    public final int line;

    /** Condition expression; null means unconditional. */
    public final String condition;

    public PendingBreakpoint(String breakpointId, String className, int line, String condition) {
        this.breakpointId = breakpointId;
        this.className = className;
        this.line = line;
        this.condition = condition;
    }
}
