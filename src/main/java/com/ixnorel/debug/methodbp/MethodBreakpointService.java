/*
 * Method breakpoints: a MethodEntryRequest or MethodExitRequest filtered on one class, stopping
 * the whole VM. The method name rides on the request as the property "methodName", and the event
 * dispatcher lets events of other methods pass; an empty name stops on every method of the class.
 * Requests are kept in the session under ids "mb-1", "mb-2", ...
 */
package com.ixnorel.debug.methodbp;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.stereotype.Service;

@Service
public class MethodBreakpointService {

    private final SessionService sessionService;
    private final AtomicInteger counter = new AtomicInteger(0);

    public MethodBreakpointService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * @param kind "entry" or "exit"
     * @return the method breakpoint's id
     * @throws ApiException INVALID_CLASS 400, INVALID_KIND 400, INVALID_STATE 409
     */
    public String setMethodBreakpoint(String sessionId, String className, String methodName, String kind) {
        if (className == null || className.isBlank()) {
            throw new ApiException(400, "INVALID_CLASS", "className is required");
        }
        if (!"entry".equals(kind) && !"exit".equals(kind)) {
            throw new ApiException(400, "INVALID_KIND", "kind must be 'entry' or 'exit', got: " + kind);
        }
        DebugSession session = sessionService.get(sessionId);
        if (session.getState() != SessionState.ATTACHED && session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "INVALID_STATE",
                    "session must be ATTACHED or SUSPENDED, current: " + session.getState());
        }
        EventRequestManager erm = session.getVm().eventRequestManager();
        EventRequest req;
        if ("entry".equals(kind)) {
            MethodEntryRequest entry = erm.createMethodEntryRequest();
            entry.addClassFilter(className);
            req = entry;
        } else {
            MethodExitRequest exit = erm.createMethodExitRequest();
            exit.addClassFilter(className);
            req = exit;
        }
        String name = methodName == null ? "" : methodName;
        req.putProperty("className", className);
        req.putProperty("methodName", name);
        req.putProperty("kind", kind);
        req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        req.enable();
        String id = "mb-" + counter.incrementAndGet();
        session.getMethodBreakpoints().put(id, req);
        return id;
    }

    /** Deletes the request; false for an unknown id. */
    public boolean removeMethodBreakpoint(String sessionId, String id) {
        DebugSession session = sessionService.get(sessionId);
        EventRequest req = session.getMethodBreakpoints().remove(id);
        if (req == null) {
            return false;
        }
        try {
            session.getVm().eventRequestManager().deleteEventRequest(req);
        } catch (Exception ignored) {
            // the target may be gone already
        }
        return true;
    }

    /** [{id, className, methodName, kind}] */
    public List<Map<String, Object>> listMethodBreakpoints(String sessionId) {
        List<Map<String, Object>> out = new ArrayList<>();
        sessionService.get(sessionId).getMethodBreakpoints().forEach((id, req) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("id", id);
            entry.put("className", req.getProperty("className"));
            entry.put("methodName", req.getProperty("methodName"));
            entry.put("kind", req.getProperty("kind"));
            out.add(entry);
        });
        return out;
    }
}
