/*
 * Serves line breakpoints for a session: setting one with an optional condition, removing one by
 * id, and summarising active and pending breakpoints. Setting and removal go through the
 * breakpoint service. The listing reads the session fetched from the session service directly.
 * Each response is an insertion-ordered map with the success flag first.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.breakpoint.BreakpointService;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.PendingBreakpoint;
import com.ixnorel.debug.session.SessionService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/session")
public class BreakpointController {

    private final BreakpointService breakpointService;
    private final SessionService sessionService;

    public BreakpointController(BreakpointService breakpointService,
                                SessionService sessionService) {
        this.breakpointService = breakpointService;
        this.sessionService = sessionService;
    }

    @PostMapping("/{sessionId}/breakpoint")
    public Map<String, Object> setBreakpoint(@PathVariable String sessionId,
                                             @RequestBody Map<String, Object> body) {
        String className = (String) body.get("className");
        // A missing or non-numeric line becomes 0, and className is cast unchecked. A non-string
        // className throws ClassCastException, and both values go to the service as given.
        int line = body.get("line") instanceof Number n ? n.intValue() : 0;
        // A blank or non-string condition becomes null, so "condition":"  " sets an unconditional
        // breakpoint and the response echoes null.
        String condition = body.get("condition") instanceof String c && !c.isBlank() ? c : null;
        String bpId = breakpointService.setBreakpoint(sessionId, className, line, condition);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("breakpointId", bpId);
        resp.put("className", className);
        resp.put("line", line);
        resp.put("condition", condition);
        return resp;
    }

    @PostMapping("/{sessionId}/breakpoint/{breakpointId}/remove")
    public Map<String, Object> removeBreakpoint(@PathVariable String sessionId,
                                                 @PathVariable String breakpointId) {
        // An unknown id is not an HTTP error. The response stays 200 with success false plus an
        // error code and message.
        boolean removed = breakpointService.removeBreakpoint(sessionId, breakpointId);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", removed);
        resp.put("breakpointId", breakpointId);
        if (!removed) {
            resp.put("error", "BREAKPOINT_NOT_FOUND");
            resp.put("message", "breakpoint " + breakpointId + " not found (already removed or pending cleared)");
        }
        return resp;
    }

    @GetMapping("/{sessionId}/breakpoints")
    public Map<String, Object> listBreakpoints(@PathVariable String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        List<String> activeIds = session.getActiveBreakpointIds();
        List<PendingBreakpoint> pending = session.getPendingBreakpoints();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        // Only ids and counts are returned, and pending breakpoints appear only as a count.
        // List.copyOf gives an unmodifiable list, so later changes to the session's list do not
        // show in the response. It throws if any id is null.
        resp.put("activeIds", List.copyOf(activeIds));
        resp.put("activeCount", activeIds.size());
        resp.put("pendingCount", pending.size());
        return resp;
    }
}
