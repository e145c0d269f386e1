/*
 * Exposes endpoints that attach a debug session to a host and port and detach it again. Both hand
 * the work to the attach service, and attach echoes the connection settings it used.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.attach.AttachService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/session")
public class AttachController {

    private final AttachService attachService;

    public AttachController(AttachService attachService) {
        this.attachService = attachService;
    }

    @PostMapping("/{sessionId}/attach")
    public Map<String, Object> attach(@PathVariable String sessionId,
                                      @RequestBody(required = false) Map<String, Object> body) {
        // Each setting falls back to a default when the body or its key is missing. A non-string
        // host throws ClassCastException at the cast. A non-numeric port or timeout is replaced by
        // its default, so "port":"6000" connects to 5005.
        String host = body != null && body.get("host") != null ? (String) body.get("host") : "localhost";
        int port = (body != null && body.get("port") instanceof Number n) ? n.intValue() : 5005;
        int timeoutMs = (body != null && body.get("timeoutMs") instanceof Number n) ? n.intValue() : 10000;
        attachService.attach(sessionId, host, port, timeoutMs);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("host", host);
        resp.put("port", port);
        return resp;
    }

    @PostMapping("/{sessionId}/detach")
    public Map<String, Object> detach(@PathVariable String sessionId) {
        attachService.detach(sessionId);
        // Detach reports success whenever the service call returns without throwing.
        return Map.of("success", true);
    }
}
