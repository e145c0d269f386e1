/*
 * Maps three endpoints to step into, step over and step out. All three go through one helper that
 * requires a thread id and passes the step kind to the step service, whose map is returned as is.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.event.StepKind;
import com.ixnorel.debug.step.StepService;

import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class StepController {

    private final StepService stepService;

    public StepController(StepService stepService) {
        this.stepService = stepService;
    }

    @PostMapping(value = "/{sessionId}/step")
    public Map<String, Object> step(@PathVariable String sessionId,
                                     @RequestBody Map<String, Object> body) {
        return doStep(sessionId, body, StepKind.INTO);
    }

    @PostMapping(value = "/{sessionId}/step-over")
    public Map<String, Object> stepOver(@PathVariable String sessionId,
                                         @RequestBody Map<String, Object> body) {
        return doStep(sessionId, body, StepKind.OVER);
    }

    @PostMapping(value = "/{sessionId}/step-out")
    public Map<String, Object> stepOut(@PathVariable String sessionId,
                                        @RequestBody Map<String, Object> body) {
        return doStep(sessionId, body, StepKind.OUT);
    }

    private Map<String, Object> doStep(String sessionId, Map<String, Object> body, StepKind kind) {
        // Zero marks a missing id, so an absent, non-numeric or literal 0 threadId gets the same
        // 400 INVALID_THREAD_ID. A fractional value such as 7.9 truncates to thread 7 via
        // longValue.
        long threadId = body.get("threadId") instanceof Number n ? n.longValue() : 0L;
        if (threadId == 0L) {
            throw new ApiException(400, "INVALID_THREAD_ID", "threadId is required");
        }
        return stepService.step(sessionId, threadId, kind);
    }
}
