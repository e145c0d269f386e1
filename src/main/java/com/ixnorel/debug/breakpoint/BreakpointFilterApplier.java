package com.ixnorel.debug.breakpoint;

import com.ixnorel.debug.session.DebugSession;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.WatchpointRequest;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared JDI filter application — layers BreakpointOptions onto an EventRequest.
 *
 * Responsibility boundary:
 * <ul>
 *   <li>JDI filters (suspendPolicy / threadFilter / classFilters / classExclusionFilters)
 *       — applied directly on the EventRequest</li>
 *   <li>other fields (hitCount / suspend / logExpression / instanceFilters)
 *       — stored as EventRequest properties</li>
 * </ul>
 *
 * {@code apply} silently no-ops when {@code opts == null} or the session has no VM.
 */
public final class BreakpointFilterApplier {

    private static final Logger log = LoggerFactory.getLogger(BreakpointFilterApplier.class);

    private BreakpointFilterApplier() {}

    /**
     * Apply the given filters to an EventRequest.
     *
     * @param req   JDI EventRequest under construction
     * @param sess  debug session (VirtualMachine reference for thread search)
     * @param opts  bp filter spec (nullable → no-op)
     */
    public static void apply(EventRequest req, DebugSession sess, BreakpointOptions opts) {
        if (opts == null || sess.getVm() == null) return;

        // suspendPolicy "ALL" only; other values leave the request's policy untouched.
        if ("ALL".equalsIgnoreCase(opts.suspendPolicy)) {
            req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
            req.putProperty("suspendPolicy", "ALL");
        }

        // threadId filter — unresolved thread is only logged; the breakpoint will then never fire.
        if (opts.threadId != null) {
            ThreadReference tr = findThread(sess, opts.threadId);
            if (tr != null) {
                addThreadFilter(req, tr);
            } else {
                log.warn("thread filter: thread id {} not found (breakpoint will not fire)", opts.threadId);
            }
        }

        // hitCount — stored as a property.
        if (opts.hitCount != null && opts.hitCount > 0) {
            req.putProperty("hitCount", opts.hitCount);
        }

        // classFilters — class name glob patterns (include).
        for (String p : opts.classFilters) addClassFilter(req, p);
        // classExclusionFilters — exclusion.
        for (String p : opts.classExclusionFilters) addClassExclusionFilter(req, p);

        // suspend=false → mark the request as non-suspending and attach the log expression, if any.
        if (!opts.suspend) {
            req.putProperty("suspend", Boolean.FALSE);
            if (opts.logExpression != null && !opts.logExpression.isBlank()) {
                req.putProperty("logExpression", opts.logExpression);
            }
        }
        // instanceFilters — a copy is stored in the request properties.
        if (opts.instanceFilters != null && !opts.instanceFilters.isEmpty()) {
            req.putProperty("instanceFilters", new ArrayList<>(opts.instanceFilters));
        }
    }

    private static ThreadReference findThread(DebugSession sess, long threadId) {
        try {
            for (ThreadReference tr : sess.getVm().allThreads()) {
                if (tr.uniqueID() == threadId) return tr;
            }
        } catch (Exception e) {
            log.warn("enumerate threads failed: {}", e.getMessage());
        }
        return null;
    }

    /**
     * addThreadFilter is not on the base EventRequest, so dispatch by subtype.
     * Unrecognized subtypes log a warning and move on.
     */
    private static void addThreadFilter(EventRequest req, ThreadReference tr) {
        if (req instanceof BreakpointRequest r) r.addThreadFilter(tr);
        else if (req instanceof ExceptionRequest r) r.addThreadFilter(tr);
        else if (req instanceof MethodEntryRequest r) r.addThreadFilter(tr);
        else if (req instanceof MethodExitRequest r) r.addThreadFilter(tr);
        else if (req instanceof WatchpointRequest r) r.addThreadFilter(tr);
        else log.warn("addThreadFilter not supported on {}", req.getClass().getSimpleName());
    }

    private static void addClassFilter(EventRequest req, String pattern) {
        if (req instanceof ExceptionRequest r) r.addClassFilter(pattern);
        else if (req instanceof MethodEntryRequest r) r.addClassFilter(pattern);
        else if (req instanceof MethodExitRequest r) r.addClassFilter(pattern);
        else if (req instanceof WatchpointRequest r) r.addClassFilter(pattern);
        // BreakpointRequest has no addClassFilter (its class is specified at creation).
    }

    private static void addClassExclusionFilter(EventRequest req, String pattern) {
        if (req instanceof ExceptionRequest r) r.addClassExclusionFilter(pattern);
        else if (req instanceof MethodEntryRequest r) r.addClassExclusionFilter(pattern);
        else if (req instanceof MethodExitRequest r) r.addClassExclusionFilter(pattern);
        else if (req instanceof WatchpointRequest r) r.addClassExclusionFilter(pattern);
    }
}
