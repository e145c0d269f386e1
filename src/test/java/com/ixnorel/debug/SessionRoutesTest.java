/*
 * Start, attach and detach, line breakpoints, resume and pause, stepping, and the public calls
 * with no route (threads, stack, breakpoint options), against a live debuggee.
 */
package com.ixnorel.debug;

import com.ixnorel.debug.breakpoint.BreakpointFilterApplier;
import com.ixnorel.debug.breakpoint.BreakpointOptions;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.stack.StackService;
import com.ixnorel.debug.thread.ThreadService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;

import static com.ixnorel.debug.DebuggeeProcess.LATE;
import static com.ixnorel.debug.DebuggeeProcess.MAIN;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class SessionRoutesTest extends RouteTestSupport {

    /**
     * Thread and stack listings have no route, so these services are called directly.
     */
    @Autowired
    ThreadService threadService;

    @Autowired
    StackService stackService;

    @Test
    void serviceAnswers() {
        ResponseEntity<Map<String, Object>> r = get("breakpoints");
        assertThat(status(r)).isEqualTo(200);
        // A session that has only been queried and never attached stays INITIALIZED.
        assertThat(session().getState()).isEqualTo(SessionState.INITIALIZED);
    }

    @Test
    void attachAndDetach() {
        attach(debuggee);
        assertThat(session().getState()).isEqualTo(SessionState.ATTACHED);
        ResponseEntity<Map<String, Object>> again = post("attach", Map.of("host", "127.0.0.1", "port", debuggee.port));
        // A second attach in the same session is refused with 409 ALREADY_ATTACHED.
        assertThat(status(again)).isEqualTo(409);
        assertThat(again.getBody()).containsEntry("success", false).containsEntry("error", "ALREADY_ATTACHED");
        post("detach", null);
        assertThat(session().getState()).isEqualTo(SessionState.DETACHED);
        // a body without a host attaches to localhost
        assertThat(post("attach", Map.of("port", debuggee.port)).getBody()).containsEntry("host", "localhost");
        assertThat(session().getState()).isEqualTo(SessionState.ATTACHED);
    }

    @Test
    void attachRejectsBadPortAndDeadTarget() throws Exception {
        // Port 0 is refused as INVALID_PORT before any connection is tried.
        assertThat(error(post("attach", Map.of("host", "127.0.0.1", "port", 0)))).isEqualTo("INVALID_PORT");
        int unused;
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            // The port was free a moment ago and its socket is now closed, so nothing listens
            // there and attach fails with 500 ATTACH_FAILED.
            unused = s.getLocalPort();
        }
        ResponseEntity<Map<String, Object>> r = post("attach", Map.of("host", "127.0.0.1", "port", unused));
        assertThat(status(r)).isEqualTo(500);
        assertThat(error(r)).isEqualTo("ATTACH_FAILED");
    }

    @Test
    void lineBreakpointStopsAndIsRemoved() throws Exception {
        attach(debuggee);
        assertThat(error(post("breakpoint", Map.of("className", MAIN, "line", 0)))).isEqualTo("INVALID_LINE");
        String id = breakpoint(MAIN, "work", null);
        // Debuggee is already loaded, so the breakpoint becomes active at once.
        assertThat(get("breakpoints").getBody().get("activeIds")).isEqualTo(List.of(id));
        assertThat(awaitStop()).isEqualTo(MAIN + ".work:" + DebuggeeProcess.line("work"));
        assertThat(post("breakpoint/" + id + "/remove", null).getBody()).containsEntry("success", true);
        assertThat(post("breakpoint/" + id + "/remove", null).getBody())
                .containsEntry("success", false).containsEntry("error", "BREAKPOINT_NOT_FOUND");
    }

    @Test
    void pendingBreakpointActivatesWhenClassLoads() throws Exception {
        // A debuggee of its own keeps Late unloaded, so the breakpoint is counted as pending (1)
        // with none active until sendLine loads the class.
        try (DebuggeeProcess fresh = new DebuggeeProcess()) {
            attach(fresh);
            String id = breakpoint(LATE, "late", null);
            assertThat(get("breakpoints").getBody()).containsEntry("pendingCount", 1).containsEntry("activeCount", 0);
            fresh.sendLine();
            assertThat(awaitStop()).isEqualTo(LATE + ".tick:" + DebuggeeProcess.line("late"));
            assertThat(get("breakpoints").getBody().get("activeIds")).isEqualTo(List.of(id));
        }
    }

    @Test
    void targetDeathDetachesSession() throws Exception {
        // Not in try-with-resources, because the process is killed on purpose partway through.
        DebuggeeProcess fresh = new DebuggeeProcess();
        attach(fresh);
        fresh.close();
        // Polls up to 100 times at 50 ms, about 5 seconds, for the session to notice the dead
        // target and detach.
        for (int i = 0; i < 100 && session().getState() != SessionState.DETACHED; i++) {
            Thread.sleep(50);
        }
        assertThat(session().getState()).isEqualTo(SessionState.DETACHED);
    }

    @Test
    void resumeAndPause() throws Exception {
        stopOnceAt("work");
        com.sun.jdi.ThreadReference main = session().getCurrentSuspendedThread();
        // The first resume answers RUNNING with no message, and the thread kept from the stop
        // really runs.
        assertThat(post("resume", null).getBody()).containsEntry("state", "RUNNING").doesNotContainKey("message");
        assertThat(main.isSuspended()).isFalse();
        // Resuming an already running target is answered with a message instead of an error code.
        assertThat(post("resume", null).getBody()).containsEntry("message", "VM already running");
        // Pause suspends the target again, and the same thread reference reports it.
        assertThat(post("pause", null).getBody()).containsEntry("state", "SUSPENDED");
        assertThat(main.isSuspended()).isTrue();
    }

    @Test
    void stepIntoOutAndOverToBreakpoint() throws Exception {
        stopOnceAt("call");
        // The thread id is taken from an eval answer, which reports the stopped thread.
        long tid = ((Number) post("eval", Map.of("expression", "i")).getBody().get("threadId")).longValue();
        // Stepping into the call from the call mark lands on the first line of work.
        Map<String, Object> into = post("step", Map.of("threadId", tid)).getBody();
        assertThat(into).containsEntry("reason", "step_completed")
                .containsEntry("location", MAIN + ".work:" + DebuggeeProcess.line("work"));
        // Step-over moves to the next line of work, one past the work mark.
        Map<String, Object> over = post("step-over", Map.of("threadId", tid)).getBody();
        assertThat(over).containsEntry("location", MAIN + ".work:" + (DebuggeeProcess.line("work") + 1));
        // Step-out returns to main on the call mark's line.
        Map<String, Object> out = post("step-out", Map.of("threadId", tid)).getBody();
        assertThat(out).containsEntry("reason", "step_completed")
                .containsEntry("location", MAIN + ".main:" + DebuggeeProcess.line("call"));
        assertThat((String) post("step-over", Map.of("threadId", tid)).getBody().get("location"))
                .startsWith(MAIN + ".main:");
        // the next call of work() runs into a breakpoint before the step-over ends
        while (!session().getLastLocation().get().endsWith(":" + DebuggeeProcess.line("call"))) {
            // Steps over repeatedly until main is back on the call line, ready to enter work
            // again.
            post("step-over", Map.of("threadId", tid));
        }
        // A breakpoint inside work interrupts the step-over of the call, so the step ends with
        // reason breakpoint_hit at the total mark.
        breakpoint(MAIN, "total", null);
        assertThat(post("step-over", Map.of("threadId", tid)).getBody()).containsEntry("reason", "breakpoint_hit")
                .containsEntry("location", MAIN + ".work:" + DebuggeeProcess.line("total"));
        // A body without threadId is refused as INVALID_THREAD_ID.
        assertThat(error(post("step", Map.of()))).isEqualTo("INVALID_THREAD_ID");
    }

    @Test
    void stepFailsWhileRunningAndWhenDetachedMidway() throws Exception {
        stopOnceAt("call");
        long tid = session().getCurrentSuspendedThread().uniqueID();
        // main never returns, so this step-out waits until detach wakes it
        CompletableFuture<ResponseEntity<Map<String, Object>>> out =
                CompletableFuture.supplyAsync(() -> post("step-out", Map.of("threadId", tid)));
        // The pause lets the step-out start and the target run, so the next call finds it not
        // suspended.
        Thread.sleep(300);
        ResponseEntity<Map<String, Object>> running = post("step", Map.of("threadId", tid));
        // While the step-out waits, the target is running, so a new step is refused with 409
        // NOT_SUSPENDED.
        assertThat(status(running)).isEqualTo(409);
        assertThat(error(running)).isEqualTo("NOT_SUSPENDED");
        post("detach", null);
        // Detaching ends the waiting step-out, which then answers 500 STEP_FAILED.
        assertThat(status(out.get())).isEqualTo(500);
        assertThat(error(out.get())).isEqualTo("STEP_FAILED");
    }

    @Test
    void listThreadsCachesThreads() {
        attach(debuggee);
        // Listing the threads also stores them in the session, so getThread can find main by the
        // id the listing reported.
        List<Map<String, Object>> threads = threadService.listThreads(sid);
        Map<String, Object> main = threads.stream().filter(t -> "main".equals(t.get("name"))).findFirst().orElseThrow();
        assertThat(session().getThread((Long) main.get("threadId")).name()).isEqualTo("main");
    }

    @Test
    void getStackOfStoppedThread() throws Exception {
        stopOnceAt("work");
        long tid = session().getCurrentSuspendedThread().uniqueID();
        // Frames are numbered from the top: work first at index 0, then its caller main.
        List<Map<String, Object>> stack = stackService.getStack(sid, tid);
        assertThat(stack.get(0)).containsEntry("frameIndex", 0).containsEntry("methodName", "work")
                .containsEntry("line", DebuggeeProcess.line("work"));
        assertThat(stack.get(1)).containsEntry("methodName", "main");
        // An unknown thread id makes the service throw ApiException with THREAD_NOT_FOUND
        // directly, without an HTTP answer.
        assertThatThrownBy(() -> stackService.getStack(sid, -5))
                .isInstanceOfSatisfying(ApiException.class, e -> assertThat(e.getCode()).isEqualTo("THREAD_NOT_FOUND"));
    }

    @Test
    void breakpointOptionsApplyToRequest() {
        attach(debuggee);
        // fromMap drops the blank class filter and keeps only the real pattern.
        BreakpointOptions opts = BreakpointOptions.fromMap(Map.of("suspendPolicy", "all", "hitCount", 3,
                "suspend", false, "logExpression", "i", "classFilters", List.of("com.ixnorel.*", " ")));
        assertThat(opts.classFilters).containsExactly("com.ixnorel.*");
        assertThat(opts.isEmpty()).isFalse();
        assertThat(BreakpointOptions.fromMap(Map.of()).isEmpty()).isTrue();
        // A value that is not a map gives null instead of empty options.
        assertThat(BreakpointOptions.fromMap("not a map")).isNull();
        // A real request from the attached target's VM is needed because apply works on JDI
        // request objects. Starting from SUSPEND_NONE shows that the "all" policy is what changes
        // it to SUSPEND_ALL.
        ExceptionRequest req = session().getVm().eventRequestManager().createExceptionRequest(null, true, true);
        req.setSuspendPolicy(EventRequest.SUSPEND_NONE);
        BreakpointFilterApplier.apply(req, session(), opts);
        assertThat(req.suspendPolicy()).isEqualTo(EventRequest.SUSPEND_ALL);
        // hitCount, suspend and logExpression are not request settings; they are kept as
        // properties on the request.
        assertThat(req.getProperty("hitCount")).isEqualTo(3);
        assertThat(req.getProperty("suspend")).isEqualTo(Boolean.FALSE);
        assertThat(req.getProperty("logExpression")).isEqualTo("i");
    }
}
