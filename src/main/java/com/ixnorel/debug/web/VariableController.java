/*
 * Returns the local variables of one stack frame in a debug session, placing the variable
 * service's list under "locals" beside a success flag.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.variable.VariableService;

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
public class VariableController {

    private final VariableService variableService;

    public VariableController(VariableService variableService) {
        this.variableService = variableService;
    }

    @PostMapping("/{sessionId}/locals")
    public Map<String, Object> getLocals(@PathVariable String sessionId,
                                          @RequestBody(required = false) Map<String, Object> body) {
        // With no body or no numeric frameIndex, frame 0 is used. The index passes unchecked, so
        // negatives reach the service. Only the session and frame index are passed, so no thread
        // is chosen here.
        int frameIndex = (body != null && body.get("frameIndex") instanceof Number n)
                ? n.intValue() : 0;
        List<Map<String, Object>> locals = variableService.getLocals(sessionId, frameIndex);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("locals", locals);
        return resp;
    }
}
