/*
 * Sets exception breakpoints: a JDI ExceptionRequest for one loaded exception class, or for every
 * exception when no class is named, that stops the whole VM on caught and/or uncaught throws.
 * Each request is kept in the session under an id "eb-1", "eb-2", ...
 */
package com.ixnorel.debug.exception;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class BreakpointExceptionService {

    private final SessionService sessionService;
    private final AtomicInteger counter = new AtomicInteger(0);

    public BreakpointExceptionService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * @param exceptionClass a loaded exception class; blank or null means every exception
     * @return the exception breakpoint's id
     * @throws ApiException INVALID_STATE 409, CLASS_NOT_LOADED 404
     */
    public String setExceptionBreakpoint(String sessionId, String exceptionClass,
                                         boolean notifyCaught, boolean notifyUncaught) {
        DebugSession session = sessionService.get(sessionId);
        if (session.getState() != SessionState.ATTACHED && session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "INVALID_STATE",
                    "session must be ATTACHED or SUSPENDED, current: " + session.getState());
        }
        ReferenceType type = null;
        if (exceptionClass != null && !exceptionClass.isBlank()) {
            List<ReferenceType> classes = session.getVm().classesByName(exceptionClass);
            if (classes.isEmpty()) {
                throw new ApiException(404, "CLASS_NOT_LOADED", "class not loaded: " + exceptionClass);
            }
            type = classes.get(0);
        }
        ExceptionRequest req = session.getVm().eventRequestManager()
                .createExceptionRequest(type, notifyCaught, notifyUncaught);
        req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        String id = "eb-" + counter.incrementAndGet();
        req.enable();
        session.getExceptionRequests().put(id, req);
        return id;
    }

    public List<String> listExceptionBreakpoints(String sessionId) {
        return List.copyOf(sessionService.get(sessionId).getExceptionRequests().keySet());
    }
}
