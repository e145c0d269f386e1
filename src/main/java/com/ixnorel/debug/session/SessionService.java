/*
 * Holds the debug sessions by id. No route creates a session: the client names its own id, and
 * the first use of an id creates that session, INITIALIZED. Breakpoint ids come from one counter
 * shared by all sessions.
 */
package com.ixnorel.debug.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class SessionService {

    private final Map<String, DebugSession> sessions = new ConcurrentHashMap<>();

    private final AtomicInteger breakpointCounter = new AtomicInteger(0);

    /** The session of this id, created the first time the id is used. */
    public DebugSession get(String sessionId) {
        return sessions.computeIfAbsent(sessionId, DebugSession::new);
    }

    /** "bp-1", "bp-2", ... */
    public String nextBreakpointId() {
        return "bp-" + breakpointCounter.incrementAndGet();
    }
}
