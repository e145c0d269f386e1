/*
 * One report of where the target stands: state, location and thread of the current stop, its
 * stack and the locals of the top frame, and, when the stop came from an exception event, that
 * exception's origin.
 */
package com.ixnorel.debug.rootcause;

import com.ixnorel.debug.exception.ExceptionOriginService;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.stack.StackService;
import com.ixnorel.debug.variable.VariableService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ExceptionEvent;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Builds the report from the stack, variable and exception services; an ApiException any of them
 * throws passes straight to the caller.
 */
@Service
public class RootCauseService {

    private final SessionService sessionService;
    private final StackService stackService;
    private final VariableService variableService;
    private final ExceptionOriginService originService;

    public RootCauseService(SessionService sessionService, StackService stackService,
                            VariableService variableService, ExceptionOriginService originService) {
        this.sessionService = sessionService;
        this.stackService = stackService;
        this.variableService = variableService;
        this.originService = originService;
    }

    /** {success, state, location, threadId, stack, locals[, exception]} */
    public Map<String, Object> report(String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        ThreadReference thread = session.getCurrentSuspendedThread();
        // Both tests are needed: the thread of the last stop can still be set after a resume, when
        // the state is no longer SUSPENDED.
        if (thread == null || session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "NOT_SUSPENDED",
                    "no stop event yet, session state: " + session.getState());
        }
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("state", session.getState().name());
        // The text of the last stop's location, or null if none has been recorded.
        resp.put("location", session.getLastLocation().get());
        resp.put("threadId", thread.uniqueID());
        // Looked up by the thread's uniqueID, under which the session cached it when the stop was
        // recorded.
        resp.put("stack", stackService.getStack(sessionId, thread.uniqueID()));
        // Index 0 is the top frame, the one the thread stopped in.
        resp.put("locals", variableService.getLocals(sessionId, 0));
        ExceptionEvent event = session.getLastExceptionEvent().get();
        // An older exception event stays in the session after later stops, so the origin is added
        // only when that event belongs to this thread and the thread still stands at the
        // exception's location; otherwise the key is left out.
        if (event != null && event.thread().equals(thread) && originService.standsAtException(session, event)) {
            resp.put("exception", originService.findOrigin(sessionId));
        }
        return resp;
    }
}
