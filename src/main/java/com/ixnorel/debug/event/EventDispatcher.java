/*
 * Reads the event queue of one session's VM on its own daemon thread until stopDispatcher() or the
 * VM's death or disconnect. A class prepare activates the pending breakpoints and watchpoints of
 * that class. A breakpoint (whose condition holds), step, watchpoint, exception or matching method
 * entry/exit event stops the target: the session records the thread and location, turns
 * SUSPENDED, drops that thread's step requests and completes the waiting step. An event set in
 * which nothing stops the target is resumed.
 */
package com.ixnorel.debug.event;

import com.ixnorel.debug.breakpoint.BreakpointService;
import com.ixnorel.debug.eval.ExpressionEvaluator;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.PendingBreakpoint;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.watchpoint.PendingWatchpoint;
import com.ixnorel.debug.watchpoint.WatchpointService;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.VMDeathEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One dispatcher per session. The only state it shares with other threads is the stopped flag and
 * what it writes into the session.
 */
public class EventDispatcher {

    private static final Logger log = LoggerFactory.getLogger(EventDispatcher.class);

    private final DebugSession session;
    private final BreakpointService breakpointService;
    private final WatchpointService watchpointService;
    private final VirtualMachine vm;
    private final Thread thread;

    /**
     * Volatile so that the event thread sees stopDispatcher's write.
     */
    private volatile boolean stopped;

    public EventDispatcher(DebugSession session,
                           BreakpointService breakpointService,
                           WatchpointService watchpointService) {
        this.session = session;
        this.breakpointService = breakpointService;
        this.watchpointService = watchpointService;
        this.vm = session.getVm();
        // The thread is created here but does not run until start().
        this.thread = new Thread(this::loop, "jdi-events-" + session.getSessionId());
        this.thread.setDaemon(true);
    }

    /** Requests class prepare events, then starts reading the queue. */
    public void start() {
        ClassPrepareRequest req = vm.eventRequestManager().createClassPrepareRequest();
        // SUSPEND_EVENT_THREAD keeps the loading thread waiting until the set is resumed, so
        // pending requests become active before any code of the class runs.
        req.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
        req.enable();
        thread.start();
    }

    public void stopDispatcher() {
        // Set before the interrupt, so vmGone returns early and does not mark the session
        // DETACHED.
        stopped = true;
        thread.interrupt();
    }

    /** {@code <class>.<method>:<line>}, the form of the session's last location. */
    public static String describe(Location loc) {
        return loc.declaringType().name() + "." + loc.method().name() + ":" + loc.lineNumber();
    }

    private void loop() {
        while (!stopped) {
            EventSet set;
            try {
                // Blocks until an event set arrives; stopDispatcher's interrupt ends the wait.
                set = vm.eventQueue().remove();
            } catch (InterruptedException e) {
                break;
            } catch (VMDisconnectedException e) {
                vmGone();
                break;
            }
            // Picks one event per set to stop on. Any breakpoint replaces an earlier event, so a
            // step and a breakpoint in the same set stop as the breakpoint.
            Event stop = null;
            boolean gone = false;
            for (Event event : set) {
                try {
                    if (event instanceof VMDeathEvent || event instanceof VMDisconnectEvent) {
                        gone = true;
                    } else if (event instanceof ClassPrepareEvent cpe) {
                        classPrepared(cpe.referenceType());
                    } else if (stops(event) && (stop == null || event instanceof BreakpointEvent)) {
                        stop = event;
                    }
                } catch (VMDisconnectedException e) {
                    gone = true;
                } catch (Exception e) {
                    // A failing event is logged and the remaining events of the set are still
                    // handled.
                    log.error("[{}] handling {} failed: {}", session.getSessionId(), event, e.getMessage(), e);
                }
            }
            // Death or disconnect is handled before resuming, since resuming a dead VM would fail.
            if (gone) {
                vmGone();
                break;
            }
            try {
                if (stop != null) {
                    // The set is not resumed here, so the threads stay suspended as the request's
                    // suspend policy left them.
                    suspendAt((LocatableEvent) stop);
                } else {
                    set.resume();
                }
            } catch (VMDisconnectedException e) {
                vmGone();
                break;
            }
        }
    }

    private void classPrepared(ReferenceType ref) {
        for (PendingBreakpoint pb : session.getPendingBreakpoints()) {
            // Matching is by the exact class name that JDI reports for the prepared type.
            if (pb.className.equals(ref.name())) {
                breakpointService.activatePending(session, pb, ref);
            }
        }
        for (PendingWatchpoint pw : session.getPendingWatchpoints()) {
            if (pw.className.equals(ref.name())) {
                watchpointService.activatePending(session, pw, ref);
            }
        }
    }

    /** Whether this event stops the target; records watchpoint and exception events. */
    private boolean stops(Event event) {
        if (event instanceof BreakpointEvent be) {
            return conditionHolds(be);
        }
        if (event instanceof WatchpointEvent we) {
            session.getLastWatchpointEvent().set(we);
            return true;
        }
        if (event instanceof ExceptionEvent ee) {
            session.getLastExceptionEvent().set(ee);
            return true;
        }
        if (event instanceof MethodEntryEvent me) {
            return methodMatches(event.request(), me.method().name());
        }
        if (event instanceof MethodExitEvent me) {
            return methodMatches(event.request(), me.method().name());
        }
        // Any other event kind gives false, so its set is resumed unless something else in it
        // stops.
        return event instanceof StepEvent;
    }

    private static boolean methodMatches(EventRequest req, String name) {
        Object wanted = req.getProperty("methodName");
        // An absent or empty methodName property matches every method; otherwise it must equal the
        // method's simple name.
        return wanted == null || "".equals(wanted) || wanted.equals(name);
    }

    /** A condition that is false lets the target run on; one that fails to evaluate stops it. */
    private boolean conditionHolds(BreakpointEvent be) {
        // Conditions are looked up by the request's bpId property; if the property is absent,
        // String.valueOf makes the key "null".
        String condition = session.getBreakpointConditions().get(String.valueOf(be.request().getProperty("bpId")));
        if (condition == null) {
            return true;
        }
        try {
            ThreadReference t = be.thread();
            // Evaluated in the top frame of the thread that hit the breakpoint; any method call in
            // the condition runs target code on that thread.
            Value v = new ExpressionEvaluator(vm, t, t.frame(0)).eval(condition);
            if (v instanceof BooleanValue b) {
                return b.value();
            }
            log.warn("[{}] breakpoint condition '{}' is not boolean ({}); stopping",
                    session.getSessionId(), condition, v);
        } catch (VMDisconnectedException e) {
            // Rethrown so that the loop's handler marks the VM as gone.
            throw e;
        } catch (Exception e) {
            log.warn("[{}] breakpoint condition '{}' failed: {}; stopping",
                    session.getSessionId(), condition, e.getMessage());
        }
        return true;
    }

    private void suspendAt(LocatableEvent event) {
        ThreadReference t = event.thread();
        // The thread, location and state are recorded before the waiter is woken, so it finds them
        // already set.
        session.setCurrentSuspendedThread(t);
        session.getLastLocation().set(describe(event.location()));
        session.setState(SessionState.SUSPENDED);
        EventRequestManager erm = vm.eventRequestManager();
        // The thread's step requests are deleted, because JDI allows only one step request per
        // thread and the next step needs to create a new one.
        List<StepRequest> steps = erm.stepRequests().stream().filter(r -> r.thread().equals(t)).toList();
        erm.deleteEventRequests(steps);
        session.completeStepWait(event);
    }

    private void vmGone() {
        // A dispatcher that was stopped on purpose leaves the session state as it is.
        if (stopped) {
            return;
        }
        session.setState(SessionState.DETACHED);
        session.abortStepWait();
        log.info("[{}] target VM is gone", session.getSessionId());
    }
}
