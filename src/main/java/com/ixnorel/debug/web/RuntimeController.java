/*
 * Resumes and suspends a session's target VM while keeping the session state in step with it. Both
 * operations first require an attached VM and a session that is neither detached nor closed. They
 * answer successfully without acting when already in the requested state. Pause also records a
 * suspended thread on the session. Replies come from one helper that reports state and the last
 * known location.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.sun.jdi.ThreadReference;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class RuntimeController {

    private final SessionService sessionService;

    public RuntimeController(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    @PostMapping(value = "/{sessionId}/resume")
    public Map<String, Object> resume(@PathVariable String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        // The order matters: a null VM gives NOT_ATTACHED even when the state is DETACHED, and
        // only then is the state tested.
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        if (session.getState() == SessionState.DETACHED || session.getState() == SessionState.CLOSED) {
            throw new ApiException(409, "INVALID_STATE",
                    "cannot resume in state " + session.getState());
        }
        if (session.getState() == SessionState.RUNNING) {
            return okResponse(session, "VM already running");
        }
        // The state is set before the VM is resumed, so the session already reads RUNNING by the
        // time the VM can run again.
        session.setState(SessionState.RUNNING);
        session.getVm().resume();
        return okResponse(session, null);
    }

    @PostMapping(value = "/{sessionId}/pause")
    public Map<String, Object> pause(@PathVariable String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        if (session.getState() == SessionState.DETACHED || session.getState() == SessionState.CLOSED) {
            throw new ApiException(409, "INVALID_STATE",
                    "cannot pause in state " + session.getState());
        }
        if (session.getState() == SessionState.SUSPENDED) {
            return okResponse(session, "VM already suspended");
        }
        // Wake any step handler still waiting before the VM is suspended.
        session.abortStepWait();
        session.getVm().suspend();
        // pick the first suspended thread that has frames
        for (ThreadReference t : session.getVm().allThreads()) {
            try {
                if (t.isSuspended() && t.frameCount() > 0) {
                    session.setCurrentSuspendedThread(t);
                    break;
                }
            } catch (Exception ignore) {
                // continue
            }
        }
        // The state becomes SUSPENDED even if no thread qualified above.
        session.setState(SessionState.SUSPENDED);
        return okResponse(session, null);
    }

    private Map<String, Object> okResponse(DebugSession session, String message) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("state", session.getState().name());
        // A null location value leaves the key out of the reply rather than sending null.
        String loc = session.getLastLocation().get();
        if (loc != null) resp.put("location", loc);
        if (message != null) resp.put("message", message);
        return resp;
    }
}
