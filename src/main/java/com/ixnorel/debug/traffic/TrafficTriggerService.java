/*
 * Starts a caller-named Runnable class inside the debug target VM on a fresh thread. trigger first
 * validates the session, state and class, then finds the "ai-debug-bootstrap" helper thread and a
 * loaded class with an aiDebugTick method. It places a temporary breakpoint, filtered to the
 * helper thread, on that method's first line through BreakpointService. It then waits until the
 * session reports the helper suspended, because JDI only runs invocations on a thread suspended by
 * an event. On that thread it constructs the driver, wraps it in a java.lang.Thread and calls
 * start(). A finally block always resumes the helper and releases the breakpoint suspension.
 */
package com.ixnorel.debug.traffic;

import com.ixnorel.debug.breakpoint.BreakpointOptions;
import com.ixnorel.debug.breakpoint.BreakpointService;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.util.DebugUtils;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Trigger live traffic in the debug target VM by instantiating a loaded class
 * that implements java.lang.Runnable and launching it in a new Thread.
 *
 * The invocations run on the helper thread "ai-debug-bootstrap": a temporary,
 * thread-filtered breakpoint is placed on the first line of {@code aiDebugTick()},
 * so the helper is suspended by a breakpoint event before the constructor and
 * Thread.start() calls are made on it. Afterwards the helper is resumed and the
 * breakpoint suspension released.
 * <ul>
 *   <li><b>target VM must loop {@code aiDebugTick()}</b> — if no class has it,
 *       fail with {@code NO_TICK_METHOD}.</li>
 * </ul>
 */
@Service
public class TrafficTriggerService {

    private static final Logger log = LoggerFactory.getLogger(TrafficTriggerService.class);

    /**
     * Both services are injected through the constructor; sessionService resolves the session id
     * and breakpointService creates the temporary breakpoint.
     */
    private final SessionService sessionService;
    private final BreakpointService breakpointService;

    public TrafficTriggerService(SessionService sessionService, BreakpointService breakpointService) {
        this.sessionService = sessionService;
        this.breakpointService = breakpointService;
    }

    /**
     * Checks run cheapest first and each maps to a distinct HTTP-style ApiException. A missing VM
     * gives 409, a finished state 409, a blank name 400, an unloaded class 404, and a non-class or
     * non-Runnable 400.
     */
    public String trigger(String sessId, String callerClassName) {
        DebugSession sess = sessionService.get(sessId);
        VirtualMachine vm = sess.getVm();
        if (vm == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        SessionState state = sess.getState();
        if (state == SessionState.DETACHED || state == SessionState.DETACHING || state == SessionState.CLOSED) {
            throw new ApiException(409, "INVALID_STATE",
                    "cannot trigger in state " + state);
        }

        if (callerClassName == null || callerClassName.isBlank()) {
            throw new ApiException(400, "MISSING_CLASS",
                    "className is required: a java.lang.Runnable whose run() produces traffic");
        }

        List<ReferenceType> refs = vm.classesByName(callerClassName);
        if (refs.isEmpty()) {
            throw new ApiException(404, "CLASS_NOT_LOADED",
                    "class not loaded yet: " + callerClassName + " (make sure the target VM loads it)");
        }
        // classesByName can return one type per class loader; only the first is used.
        ReferenceType rt = refs.get(0);
        if (!(rt instanceof ClassType)) {
            throw new ApiException(400, "NOT_A_CLASS", callerClassName + " is not a class type");
        }
        ClassType driverCt = (ClassType) rt;
        if (!implementsRunnable(driverCt)) {
            throw new ApiException(400, "NOT_RUNNABLE",
                    callerClassName + " must implement java.lang.Runnable (run() produces the traffic to hit breakpoints)");
        }

        // ApiExceptions raised inside are rethrown unchanged; any other exception becomes a 500
        // TRIGGER_FAILED.
        try {
            ThreadReference thread = pickHelperThread(vm);
            if (thread == null) {
                throw new ApiException(500, "NO_HELPER_THREAD",
                        "no aiDebugTick()-looping background thread to bootstrap the trigger (target VM needs a thread calling aiDebugTick())");
            }
            ReferenceType tickClass = findTickClass(vm);
            int tickLine = firstLineOf(tickClass, "aiDebugTick");

            // threadId makes BreakpointFilterApplier add a thread filter, so only the helper stops
            // here; other threads calling aiDebugTick are unaffected.
            BreakpointOptions bpOpts = new BreakpointOptions();
            bpOpts.threadId = thread.uniqueID();
            bpOpts.suspend = true;
            bpOpts.temporary = true;
            // The returned breakpoint id is kept so the finally block can release exactly this
            // breakpoint's suspension.
            String tempBp = breakpointService.setBreakpoint(
                    sessId, tickClass.name(), tickLine, null, bpOpts);
            log.info("[{}] trigger temp breakpoint {} on {}:{} (helper={})",
                    DebugUtils.shortId(sessId), tempBp, tickClass.name(), tickLine, safeName(thread));

            ObjectReference driver = null;
            ObjectReference newThread = null;
            try {
                // Allows 3000 ms for the helper to hit the breakpoint; on timeout the finally
                // block still resumes the helper and releases the breakpoint.
                if (!waitBreakpointSuspend(sess, thread, 3000)) {
                        throw new ApiException(500, "HELPER_NOT_SUSPENDED",
                                "helper thread " + safeName(thread)
                                + " did not reach the trigger breakpoint in time");
                }
                log.info("[{}] trigger helper {} suspended at breakpoint (clean frame), invoking",
                        DebugUtils.shortId(sessId), safeName(thread));

                // "<init>" with signature "()V" is the no-arg constructor; a null result means the
                // class has none.
                Method defaultCtor = driverCt.concreteMethodByName("<init>", "()V");
                if (defaultCtor == null) {
                    throw new ApiException(400, "NO_DEFAULT_CTOR",
                            callerClassName + " needs a no-arg constructor");
                }
                // INVOKE_SINGLE_THREADED resumes only the helper during the call, so other
                // suspended threads stay stopped.
                driver = driverCt.newInstance(thread, defaultCtor,
                        Collections.emptyList(), ObjectReference.INVOKE_SINGLE_THREADED);
                // Pins the mirrored object so it cannot be garbage-collected between this
                // invocation and the Thread constructor call; the finally block unpins it.
                driver.disableCollection();
                log.info("[{}] trigger newInstance driver OK", DebugUtils.shortId(sessId));

                ClassType threadCt = (ClassType) vm.classesByName("java.lang.Thread").get(0);
                // Selecting by exact JNI signature picks the Thread(Runnable) overload among
                // Thread's constructors.
                Method threadCtorRunnable = threadCt.methods().stream()
                        .filter(m -> m.name().equals("<init>")
                                && "(Ljava/lang/Runnable;)V".equals(m.signature()))
                        .findFirst()
                        .orElse(null);
                if (threadCtorRunnable == null) {
                    throw new ApiException(500, "NO_THREAD_CTOR",
                            "cannot find Thread(Runnable) constructor");
                }
                // The driver object is passed as the Runnable argument, so the new thread's run()
                // delegates to the driver.
                newThread = threadCt.newInstance(thread, threadCtorRunnable,
                        List.of(driver), ObjectReference.INVOKE_SINGLE_THREADED);
                newThread.disableCollection();
                log.info("[{}] trigger newInstance Thread OK", DebugUtils.shortId(sessId));

                Method startMethod = threadCt.methods().stream()
                        .filter(m -> m.name().equals("start") && "()V".equals(m.signature()))
                        .findFirst()
                        .orElse(null);
                if (startMethod == null) {
                    throw new ApiException(500, "NO_START_METHOD",
                            "cannot find Thread.start() method");
                }
                // start() only launches the new thread; the driver's run() then executes on that
                // thread, not on the helper.
                newThread.invokeMethod(thread, startMethod, Collections.emptyList(),
                        ThreadReference.INVOKE_SINGLE_THREADED);
                log.info("[{}] trigger invokeMethod Thread.start() OK", DebugUtils.shortId(sessId));
            } finally {
                // Each cleanup step swallows its own exception so a failure in one never skips the
                // rest.
                try { thread.resume(); } catch (Exception ignored) {}
                try { sess.releaseBreakpointSuspension(tempBp); } catch (Exception ignored) {}
                if (driver != null) try { driver.enableCollection(); } catch (Exception ignored) {}
                if (newThread != null) try { newThread.enableCollection(); } catch (Exception ignored) {}
            }

            // For example, the caller class "com.example.Load" yields
            // "com.example.Load@triggered".
            String registered = callerClassName + "@triggered";
            log.info("[{}] triggered traffic via {}.run()", DebugUtils.shortId(sessId), callerClassName);
            return registered;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            log.error("[{}] trigger {} failed", DebugUtils.shortId(sessId), callerClassName, e);
            // The message carries the exception's simple class name plus its message when present,
            // e.g. "trigger X failed: InvocationException msg".
            throw new ApiException(500, "TRIGGER_FAILED",
                    "trigger " + callerClassName + " failed: "
                            + e.getClass().getSimpleName()
                            + (e.getMessage() != null ? " " + e.getMessage() : ""));
        }
    }

    /**
     * Target class must implement java.lang.Runnable — walk up the inheritance
     * chain to verify.
     */
    private boolean implementsRunnable(ClassType ct) {
        // Check all interfaces of the class, including inherited super-interfaces
        for (InterfaceType it : ct.allInterfaces()) {
            // allInterfaces already includes inherited super-interfaces, so matching by fully
            // qualified name is enough here.
            if ("java.lang.Runnable".equals(it.name())) return true;
        }
        ClassType sup = ct.superclass();
        // Recursion also covers interfaces declared on superclasses; it ends at java.lang.Object,
        // whose superclass is null.
        return sup != null && implementsRunnable(sup);
    }

    /**
     * Picks the background thread named "ai-debug-bootstrap"; null if there is none.
     * Threads whose name cannot be read are skipped.
     */
    private ThreadReference pickHelperThread(VirtualMachine vm) {
        // The first thread with the exact name wins; a thread whose name() throws, for example
        // because it has died, is skipped.
        for (ThreadReference t : vm.allThreads()) {
            try {
                String n = t.name();
                if ("ai-debug-bootstrap".equals(n)) {
                    return t;
                }
            } catch (Exception ignored) {}
        }
        return null;
    }

    /**
     * Scans loaded classes in the VM's enumeration order and returns the first ClassType that has
     * an aiDebugTick method; interfaces are skipped.
     */
    private ReferenceType findTickClass(VirtualMachine vm) {
        for (ReferenceType rt : vm.allClasses()) {
            if (!(rt instanceof ClassType)) continue;
            boolean hasTick = rt.methodsByName("aiDebugTick").stream()
                    .anyMatch(m -> {
                        // A method counts only if asking for its location does not throw.
                        try { m.location(); return true; } catch (Exception e) { return false; }
                    });
            if (hasTick) return rt;
        }
        throw new ApiException(500, "NO_TICK_METHOD",
                "target VM has no 'aiDebugTick()' loop method; trigger_target needs a background thread looping on aiDebugTick()");
    }

    /**
     * Takes the first method with the given name. If its location is null, the resulting
     * NullPointerException is caught and reported as NO_TICK_LINE.
     */
    private int firstLineOf(ReferenceType rt, String methodName) {
        Optional<Method> m = rt.methodsByName(methodName).stream().findFirst();
        if (m.isEmpty()) {
            throw new ApiException(500, "NO_TICK_METHOD", "aiDebugTick() not found");
        }
        try {
            return m.get().location().lineNumber();
        } catch (Exception e) {
            throw new ApiException(500, "NO_TICK_LINE", "cannot determine aiDebugTick() line");
        }
    }

    /**
     * Polls the session's suspended threads every 10 ms until the helper thread
     * appears there or timeoutMs elapses.
     */
    private boolean waitBreakpointSuspend(DebugSession sess, ThreadReference t, long timeoutMs) {
        // The unique id is the key under which the session records suspended threads.
        long tid = t.uniqueID();
        long deadline = System.currentTimeMillis() + timeoutMs;
        try {
            while (System.currentTimeMillis() < deadline) {
                if (sess.getSuspendedThreads() != null
                        && sess.getSuspendedThreads().containsKey(tid)) {
                    return true;
                }
                // A 10 ms poll interval; an interruption exits the loop through the outer catch
                // and falls through to the final check.
                Thread.sleep(10);
            }
        } catch (Exception ignored) {}
        // A last check after the deadline or an interruption, so a suspension recorded at the very
        // end still counts.
        return sess.getSuspendedThreads() != null
                && sess.getSuspendedThreads().containsKey(tid);
    }

    /**
     * Returns "?" when the name cannot be read, so log and error messages never fail because of
     * the thread's name.
     */
    private String safeName(ThreadReference t) {
        try { return t.name(); } catch (Exception e) { return "?"; }
    }
}
