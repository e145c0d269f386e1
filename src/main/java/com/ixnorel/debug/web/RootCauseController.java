/*
 * Routes a POST with a session id to the root-cause service and returns its report map as the
 * response body, without adding a success flag of its own.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.rootcause.RootCauseService;

import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/session")
public class RootCauseController {

    private final RootCauseService rootCauseService;

    public RootCauseController(RootCauseService rootCauseService) {
        this.rootCauseService = rootCauseService;
    }

    @PostMapping("/{sessionId}/root-cause")
    public Map<String, Object> report(@PathVariable String sessionId) {
        return rootCauseService.report(sessionId);
    }
}
