/*
 * Validates an expression-evaluation request and passes thread id, frame index and expression to
 * the evaluation service, returning its result map unchanged.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.eval.EvalService;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class EvalController {

    private final EvalService evalService;

    public EvalController(EvalService evalService) {
        this.evalService = evalService;
    }

    @PostMapping(value = "/{sessionId}/eval")
    public Map<String, Object> eval(@PathVariable String sessionId,
                                     @RequestBody(required = false) Map<String, Object> body) {
        // A missing body is treated as empty, so the expression check below answers with a 400
        // rather than a NullPointerException.
        Map<String, Object> b = body != null ? body : Collections.emptyMap();
        // Thread id and frame index default to 0 when absent or non-numeric, and 0 is passed
        // through without a check here.
        long threadId = b.get("threadId") instanceof Number n ? n.longValue() : 0L;
        int frameIndex = b.get("frameIndex") instanceof Number n ? n.intValue() : 0;
        Object exprObj = b.get("expression");
        String expr;
        // An absent, non-string or blank expression all get the same INVALID_EXPRESSION error.
        if (exprObj instanceof String s) {
            expr = s;
            if (expr.isBlank()) {
                throw new ApiException(400, "INVALID_EXPRESSION",
                        "expression is required (non-empty string)");
            }
        } else {
            throw new ApiException(400, "INVALID_EXPRESSION",
                    "expression is required (non-empty string)");
        }
        // String.length counts UTF-16 chars, so 1024 chars pass and 1025 fail with
        // EXPRESSION_TOO_LONG.
        if (expr.length() > 1024) {
            throw new ApiException(400, "EXPRESSION_TOO_LONG",
                    "expression length must be <= 1024 chars");
        }
        return evalService.eval(sessionId, threadId, frameIndex, expr);
    }
}
