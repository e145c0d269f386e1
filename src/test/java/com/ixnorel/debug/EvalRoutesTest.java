/*
 * Expression evaluation at a stop and conditional breakpoints, against a live debuggee.
 */
package com.ixnorel.debug;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.ResponseEntity;

import static com.ixnorel.debug.DebuggeeProcess.MAIN;
import static org.assertj.core.api.Assertions.assertThat;

class EvalRoutesTest extends RouteTestSupport {

    /**
     * Posts the expression, requires a 400 answer, and joins the error code and message as "CODE:
     * message", so one string assertion can check both the code and the text.
     */
    private String evalError(String expression) {
        ResponseEntity<Map<String, Object>> r = post("eval", Map.of("expression", expression));
        assertThat(status(r)).as(expression).isEqualTo(400);
        return error(r) + ": " + r.getBody().get("message");
    }

    @Test
    void evalAtStop() throws Exception {
        attach(debuggee);
        // Before any stop there is no frame to read, so evaluation is refused with NOT_SUSPENDED
        // rather than failing inside the evaluator.
        assertThat(error(post("eval", Map.of("expression", "i")))).isEqualTo("NOT_SUSPENDED");
        breakpoint(MAIN, "total", null);
        awaitStop();
        int i = (Integer) eval("i");
        // The expected result i * 4 + 1 relies on doubled holding 2 * i at the total mark. The
        // thread id is compared as an int because JSON numbers that fit are read back as Integer.
        Map<String, Object> r = post("eval", Map.of("expression", "doubled * 2 + 1")).getBody();
        assertThat(r).containsEntry("resultType", "int").containsEntry("result", i * 4 + 1)
                .containsEntry("threadId", (int) session().getCurrentSuspendedThread().uniqueID());
        assertThat(eval("this.total")).isEqualTo(eval("total"));
        assertThat(eval("i >= 0")).isEqualTo(true);
        assertThat(eval("label + \"!\"")).isEqualTo("alice#" + i + "!");
        assertThat(eval("label.length()")).isEqualTo(("alice#" + i).length());
        assertThat(eval("account.scores[1]")).isEqualTo(5);
        // With frameIndex 1 the expression runs in the caller's frame, where the same object is
        // reachable as app, so its total must match the top frame's total.
        Map<String, Object> caller = post("eval", Map.of("expression", "app.total", "frameIndex", 1)).getBody();
        assertThat(caller).containsEntry("result", eval("total"));
        // A blank expression is refused as INVALID_EXPRESSION, while unknown names and parse
        // errors below come back as EVAL_FAILED.
        assertThat(error(post("eval", Map.of("expression", " ")))).isEqualTo("INVALID_EXPRESSION");
        assertThat(evalError("nope")).startsWith("EVAL_FAILED").contains("nope");
        assertThat(evalError("1 +")).startsWith("EVAL_FAILED");
    }

    @Test
    void evaluatorFollowsJavaRules() throws Exception {
        attach(debuggee);
        breakpoint(MAIN, "total", null);
        awaitStop();
        // Java's remainder takes the sign of the dividend, so -4 % 3 is -1, and the whole
        // expression is 1 + 6 - (-1) = 8.
        assertThat(eval("1 + 2 * 3 - -4 % 3")).isEqualTo(8);
        assertThat(eval("(1 + 2) * 3")).isEqualTo(9);
        assertThat(post("eval", Map.of("expression", "1 + 2L")).getBody()).containsEntry("resultType", "long");
        assertThat(eval("7 / 2")).isEqualTo(3);
        assertThat(eval("7 / 2.0")).isEqualTo(3.5);
        // int addition wraps as in Java: 2147483647 + 1 gives Integer.MIN_VALUE and does not widen
        // to long.
        assertThat(eval("2147483647 + 1")).isEqualTo(Integer.MIN_VALUE);
        // Evaluation runs left to right: 1 + 2 gives 3, then "3x", "3x1" and "3x12", because the
        // numbers after the string are concatenated.
        assertThat(eval("1 + 2 + \"x\" + 1 + 2")).isEqualTo("3x12");
        // The char is promoted to int, so 'a' (97) + 1 gives 98, not a char.
        assertThat(eval("'a' + 1")).isEqualTo(98);
        // Short-circuiting means the right operand is never evaluated, so neither the division by
        // zero nor the unknown name nope causes an error.
        assertThat(eval("false && 1 / 0 == 0")).isEqualTo(false);
        assertThat(eval("true || nope")).isEqualTo(true);
        // && binds tighter than ||, so this reads as false || (true && false), which is false.
        assertThat(eval("!(1 < 2) || 2 <= 2 && 3 > 4")).isEqualTo(false);
        assertThat(eval("account == account && account != null && null == null")).isEqualTo(true);
        assertThat(eval("account.age + 1")).isEqualTo(43);
        assertThat(eval("account.scores.length")).isEqualTo(3);
        assertThat(evalError("1 / 0")).contains("division by zero");
        assertThat(evalError("account.name.substring(99)")).contains("java.lang.StringIndexOutOfBoundsException");
        assertThat(evalError("account.scores[3]")).contains("out of bounds");
        assertThat(evalError("account.nope")).contains("no field 'nope'");
        assertThat(evalError("account.name.nope()")).contains("no method 'nope'");
        assertThat(evalError("i && true")).contains("needs booleans");
        assertThat(evalError("label * 2")).contains("needs numbers");
        assertThat(evalError("1 2")).contains("unexpected '2'");
        // a call runs in the target, and the frame is read again afterwards
        assertThat(eval("label.length() + i")).isEqualTo(("alice#" + eval("i")).length() + (Integer) eval("i"));
    }

    @Test
    void conditionalBreakpointStopsOnlyWhenItHolds() throws Exception {
        attach(debuggee);
        // The condition lets only iterations with i divisible by 5 stop, and each of the three
        // stops is checked against it.
        breakpoint(MAIN, "total", "i % 5 == 0");
        for (int n = 0; n < 3; n++) {
            awaitStop();
            assertThat((Integer) eval("i") % 5).isZero();
            post("resume", null);
        }
    }

    @Test
    void failingConditionStops() throws Exception {
        attach(debuggee);
        // The condition cannot be evaluated because nope is unknown, and the breakpoint stops
        // anyway instead of skipping the hit.
        breakpoint(MAIN, "total", "nope > 1");
        assertThat(awaitStop()).isEqualTo(MAIN + ".work:" + DebuggeeProcess.line("total"));
    }
}
