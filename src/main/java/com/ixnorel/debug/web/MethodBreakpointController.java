/*
 * Manages method breakpoints for a session. It creates one from a class, method and kind, deletes
 * one by id through DELETE, and lists what the service reports. Request fields are read with
 * pattern matches and fall back to defaults instead of failing. Each response is an ordered map
 * with success first.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.methodbp.MethodBreakpointService;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class MethodBreakpointController {

    private final MethodBreakpointService service;

    public MethodBreakpointController(MethodBreakpointService service) {
        this.service = service;
    }

    @PostMapping(value = "/{sessionId}/method-breakpoint")
    public Map<String, Object> set(@PathVariable String sessionId,
                                    @RequestBody Map<String, Object> body) {
        Map<String, Object> b = body != null ? body : Collections.emptyMap();
        // Each field is replaced when absent or not a string: className by null, methodName by an
        // empty string, kind by "entry". For example {"className":"A","kind":5} reaches the
        // service as ("A", "", "entry").
        String className = b.get("className") instanceof String s ? s : null;
        String methodName = b.get("methodName") instanceof String s ? s : "";
        String kind = b.get("kind") instanceof String s ? s : "entry";
        String id = service.setMethodBreakpoint(sessionId, className, methodName, kind);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("id", id);
        resp.put("className", className);
        resp.put("methodName", methodName);
        resp.put("kind", kind);
        return resp;
    }

    @DeleteMapping(value = "/{sessionId}/method-breakpoint/{id}")
    public Map<String, Object> remove(@PathVariable String sessionId, @PathVariable String id) {
        // An unknown id stays an HTTP 200 with success false and a message, not an error status.
        boolean removed = service.removeMethodBreakpoint(sessionId, id);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", removed);
        resp.put("id", id);
        if (!removed) {
            resp.put("message", "id not found");
        }
        return resp;
    }

    @GetMapping(value = "/{sessionId}/method-breakpoints")
    public Map<String, Object> list(@PathVariable String sessionId) {
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        // The service's list result is placed under one key without reshaping.
        resp.put("methodBreakpoints", service.listMethodBreakpoints(sessionId));
        return resp;
    }
}
