/*
 * Registers exception breakpoints, lists their ids, and looks up where an exception originated
 * within a session. Registration and listing use one service and origin lookup another. Origin
 * results are merged into a map that starts with a success flag. Listing is mapped to POST rather
 * than GET.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.exception.BreakpointExceptionService;
import com.ixnorel.debug.exception.ExceptionOriginService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/session")
public class ExceptionBreakpointController {

    private final BreakpointExceptionService exceptionService;
    private final ExceptionOriginService originService;

    public ExceptionBreakpointController(BreakpointExceptionService exceptionService,
                                          ExceptionOriginService originService) {
        this.exceptionService = exceptionService;
        this.originService = originService;
    }

    @PostMapping("/{sessionId}/exception")
    public Map<String, Object> set(@PathVariable String sessionId,
                                    @RequestBody(required = false) Map<String, Object> body) {
        // With no body or no key, exceptionClass is null and goes to the service as is. A
        // non-string value throws ClassCastException at the cast.
        String exceptionClass = body != null ? (String) body.get("exceptionClass") : null;
        // Both flags default to true. A value that is present counts only if it is exactly Boolean
        // true, so "notifyCaught":"true" as a string, false, or an explicit null all yield false.
        boolean notifyCaught = body == null || Boolean.TRUE.equals(body.getOrDefault("notifyCaught", true));
        boolean notifyUncaught = body == null || Boolean.TRUE.equals(body.getOrDefault("notifyUncaught", true));
        String ebId = exceptionService.setExceptionBreakpoint(sessionId, exceptionClass, notifyCaught, notifyUncaught);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("exceptionBpId", ebId);
        resp.put("exceptionClass", exceptionClass);
        resp.put("notifyCaught", notifyCaught);
        resp.put("notifyUncaught", notifyUncaught);
        return resp;
    }

    @PostMapping("/{sessionId}/exceptions")
    public Map<String, Object> list(@PathVariable String sessionId) {
        List<String> ids = exceptionService.listExceptionBreakpoints(sessionId);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("exceptionBreakpoints", ids);
        return resp;
    }

    @PostMapping("/{sessionId}/exceptions/origin")
    public Map<String, Object> findOrigin(@PathVariable String sessionId,
                                           @RequestBody(required = false) Map<String, Object> body) {
        Map<String, Object> result = originService.findOrigin(sessionId);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        // Result keys are copied after the flag, so a "success" entry in the service's map
        // replaces the true set above.
        resp.putAll(result);
        return resp;
    }
}
