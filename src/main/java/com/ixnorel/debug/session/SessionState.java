/*
 * Lifecycle states of a debug session. A session starts INITIALIZED, becomes ATTACHED once a VM is
 * connected, SUSPENDED while the target is stopped, RUNNING after a resume or step, and DETACHED
 * after detach or the target's death.
 */
package com.ixnorel.debug.session;

public enum SessionState {
    INITIALIZED,
    ATTACHED,
    SUSPENDED,
    RUNNING,
    DETACHED,
    CLOSED
}
