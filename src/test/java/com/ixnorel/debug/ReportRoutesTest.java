/*
 * Exception breakpoints and their origin, method breakpoints, class navigation and the root-cause
 * report, against a live debuggee.
 */
package com.ixnorel.debug;

import com.ixnorel.debug.session.SessionState;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static com.ixnorel.debug.DebuggeeProcess.MAIN;
import static org.assertj.core.api.Assertions.assertThat;

class ReportRoutesTest extends RouteTestSupport {

    private static final String NFE = "java.lang.NumberFormatException";

    /**
     * Sets an exception breakpoint for NumberFormatException on caught and uncaught throws, then
     * waits for the target to stop at one.
     */
    private void stopAtException() throws InterruptedException {
        post("exception", Map.of("exceptionClass", NFE, "notifyCaught", true, "notifyUncaught", true));
        awaitStop();
    }

    @Test
    void exceptionBreakpointAndOrigin() throws Exception {
        attach(debuggee);
        // With no exception seen yet, the answer is 404 NO_EXCEPTION. After a stop at an exception
        // and a resume, the answer becomes NOT_SUSPENDED instead.
        assertThat(status(post("exceptions/origin", null))).isEqualTo(404);
        assertThat(error(post("exceptions/origin", null))).isEqualTo("NO_EXCEPTION");
        // Exception breakpoints need the class already loaded in the target; an unknown class is
        // refused with 404 CLASS_NOT_LOADED.
        ResponseEntity<Map<String, Object>> unknown = post("exception", Map.of("exceptionClass", "no.SuchError"));
        assertThat(status(unknown)).isEqualTo(404);
        assertThat(error(unknown)).isEqualTo("CLASS_NOT_LOADED");
        // both notify flags default to true when the body leaves them out
        String id = (String) post("exception", Map.of("exceptionClass", NFE)).getBody().get("exceptionBpId");
        assertThat(post("exceptions", null).getBody().get("exceptionBreakpoints")).isEqualTo(List.of(id));
        awaitStop();
        // The report gives the class and message, a throw location inside Integer.parseInt, a
        // catch location on the line just above the catch mark, and an origin at the first frame
        // in Debuggee's own code, which is work at the throw mark.
        Map<String, Object> origin = post("exceptions/origin", null).getBody();
        assertThat(origin).containsEntry("exceptionClass", NFE)
                .containsEntry("catchLocation", MAIN + ".work:" + (DebuggeeProcess.line("catch") - 1));
        assertThat((String) origin.get("message")).startsWith("For input string: \"round");
        assertThat((String) origin.get("throwLocation")).startsWith("java.lang.Integer.parseInt:");
        assertThat(map(origin.get("origin"))).containsEntry("className", MAIN).containsEntry("methodName", "work")
                .containsEntry("line", DebuggeeProcess.line("throw"));
        post("resume", null);
        assertThat(error(post("exceptions/origin", null))).isEqualTo("NOT_SUSPENDED");
    }

    @Test
    void methodBreakpointsOnEntryAndExit() throws Exception {
        attach(debuggee);
        // Only entry and exit are accepted as method breakpoint kinds.
        assertThat(error(post("method-breakpoint", Map.of("className", MAIN, "methodName", "work", "kind", "middle"))))
                .isEqualTo("INVALID_KIND");
        String entry = (String) post("method-breakpoint", Map.of("className", MAIN, "methodName", "work", "kind", "entry"))
                .getBody().get("id");
        // The listing describes each method breakpoint fully: id, class, method and kind.
        assertThat(get("method-breakpoints").getBody().get("methodBreakpoints"))
                .isEqualTo(List.of(Map.of("id", entry, "className", MAIN, "methodName", "work", "kind", "entry")));
        // An entry breakpoint stops on the first line of work, which is the work mark.
        assertThat(awaitStop()).isEqualTo(MAIN + ".work:" + DebuggeeProcess.line("work"));
        assertThat(call(HttpMethod.DELETE, "method-breakpoint/" + entry, null).getBody()).containsEntry("success", true);
        // A second delete of the same id answers success false.
        assertThat(call(HttpMethod.DELETE, "method-breakpoint/" + entry, null).getBody()).containsEntry("success", false);
        String exit = (String) post("method-breakpoint", Map.of("className", MAIN, "methodName", "work", "kind", "exit"))
                .getBody().get("id");
        post("resume", null);
        // The exit breakpoint stops inside work on a line other than its first, which tells it
        // apart from an entry stop.
        assertThat(awaitStop()).startsWith(MAIN + ".work:").isNotEqualTo(MAIN + ".work:" + DebuggeeProcess.line("work"));
        call(HttpMethod.DELETE, "method-breakpoint/" + exit, null);
        // entries of work() do not match a breakpoint on main, which never runs again
        post("method-breakpoint", Map.of("className", MAIN, "methodName", "main", "kind", "entry"));
        post("resume", null);
        // The pause gives any wrong match time to stop the target; a state still RUNNING shows
        // that no stop happened.
        Thread.sleep(300);
        assertThat(session().getState()).isEqualTo(SessionState.RUNNING);
    }

    @Test
    void classesAndMethods() throws Exception {
        attach(debuggee);
        // The filter matches by package prefix. Only Debuggee and its Account are loaded in the
        // shared debuggee, because Late never is.
        Map<String, Object> all = get("classes?filter=com.ixnorel.debuggee").getBody();
        assertThat(all.get("classes")).isEqualTo(List.of(MAIN, MAIN + "$Account"));
        assertThat(all).containsEntry("count", 2).containsEntry("truncated", false);
        // limit 1 keeps the first class and sets truncated to true.
        assertThat(get("classes?filter=com.ixnorel.debuggee&limit=1").getBody())
                .containsEntry("classes", List.of(MAIN)).containsEntry("truncated", true);
        Map<String, Object> methods = get("methods?className=" + MAIN).getBody();
        // The signature is in JVM form: an int and an Account parameter, returning int. line is
        // the method's first line, the work mark.
        assertThat(methods.get("methods")).asList().contains(Map.of("name", "work",
                "signature", "(ILcom/ixnorel/debuggee/Debuggee$Account;)I", "line", DebuggeeProcess.line("work")));
        ResponseEntity<Map<String, Object>> unknown = get("methods?className=no.Such");
        assertThat(status(unknown)).isEqualTo(404);
        assertThat(error(unknown)).isEqualTo("CLASS_NOT_LOADED");
    }

    @Test
    void rootCauseAtExceptionAndBreakpoint() throws Exception {
        attach(debuggee);
        // The report needs a suspended target.
        assertThat(error(post("root-cause", null))).isEqualTo("NOT_SUSPENDED");
        stopAtException();
        Map<String, Object> report = post("root-cause", null).getBody();
        // At an exception stop, the report carries state, location, thread, stack and locals, plus
        // an exception section.
        assertThat(report).containsEntry("state", "SUSPENDED").containsKeys("location", "threadId", "stack", "locals");
        assertThat(map(report.get("exception"))).containsEntry("exceptionClass", NFE);
        // Detaching and attaching again starts over, so the next stop is expected at the work
        // breakpoint and the report must carry no exception section.
        post("detach", null);
        attach(debuggee);
        breakpoint(MAIN, "work", null);
        awaitStop();
        Map<String, Object> atBreakpoint = post("root-cause", null).getBody();
        assertThat(atBreakpoint).containsEntry("location", MAIN + ".work:" + DebuggeeProcess.line("work"))
                .doesNotContainKey("exception");
        // At the first line of work only its two parameters are in scope, matching the int and
        // Account parameters of its signature.
        assertThat((List<?>) atBreakpoint.get("locals")).hasSize(2);
    }
}
