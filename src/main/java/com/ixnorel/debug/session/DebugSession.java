/*
 * The state of one debug session: its VM and event dispatcher, breakpoints, watchpoints,
 * exception and method requests, the thread and location of the last stop, and the future a
 * waiting step is completed through. Request threads and the dispatcher thread touch it at once,
 * so every collection is concurrent and every single value is volatile or atomic.
 */
package com.ixnorel.debug.session;

import com.ixnorel.debug.event.EventDispatcher;
import com.ixnorel.debug.watchpoint.PendingWatchpoint;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.EventRequest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

public class DebugSession {

    private final String sessionId;

    private volatile SessionState state = SessionState.INITIALIZED;

    private volatile VirtualMachine vm;

    private volatile EventDispatcher dispatcher;

    private volatile ThreadReference currentSuspendedThread;

    private final AtomicReference<CompletableFuture<Event>> stepWait = new AtomicReference<>();

    private final List<PendingBreakpoint> pendingBreakpoints = new CopyOnWriteArrayList<>();

    private final List<String> activeBreakpointIds = new CopyOnWriteArrayList<>();

    private final Map<String, String> breakpointConditions = new ConcurrentHashMap<>();

    private final Map<Long, ThreadReference> threads = new ConcurrentHashMap<>();

    private final AtomicReference<String> lastLocation = new AtomicReference<>();

    private final List<PendingWatchpoint> pendingWatchpoints = new CopyOnWriteArrayList<>();

    private final Map<String, EventRequest> watchpoints = new ConcurrentHashMap<>();

    private final AtomicReference<WatchpointEvent> lastWatchpointEvent = new AtomicReference<>();

    private final Map<String, EventRequest> exceptionRequests = new ConcurrentHashMap<>();

    private final AtomicReference<ExceptionEvent> lastExceptionEvent = new AtomicReference<>();

    private final Map<String, EventRequest> methodBreakpoints = new ConcurrentHashMap<>();

    public DebugSession(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionState getState() {
        return state;
    }

    public void setState(SessionState state) {
        this.state = state;
    }

    public VirtualMachine getVm() {
        return vm;
    }

    public void setVm(VirtualMachine vm) {
        this.vm = vm;
    }

    public EventDispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(EventDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** Stores and returns a new future, which the next stop of the target completes. */
    public CompletableFuture<Event> beginStepWait() {
        CompletableFuture<Event> future = new CompletableFuture<>();
        stepWait.set(future);
        return future;
    }

    /** Completes the waiting step, if any, with the event that stopped the target. */
    public void completeStepWait(Event event) {
        CompletableFuture<Event> future = stepWait.getAndSet(null);
        if (future != null) {
            future.complete(event);
        }
    }

    /** Fails the waiting step, if any, so that it answers instead of hanging. */
    public void abortStepWait() {
        CompletableFuture<Event> future = stepWait.getAndSet(null);
        if (future != null) {
            future.completeExceptionally(new IllegalStateException("step wait aborted"));
        }
    }

    public List<PendingBreakpoint> getPendingBreakpoints() {
        return pendingBreakpoints;
    }

    public List<String> getActiveBreakpointIds() {
        return activeBreakpointIds;
    }

    public Map<String, String> getBreakpointConditions() {
        return breakpointConditions;
    }

    public ThreadReference getCurrentSuspendedThread() {
        return currentSuspendedThread;
    }

    /** Also caches the thread under its uniqueID, so step and stack find it by id. */
    public void setCurrentSuspendedThread(ThreadReference thread) {
        this.currentSuspendedThread = thread;
        if (thread != null) {
            threads.put(thread.uniqueID(), thread);
        }
    }

    public ThreadReference getThread(long threadId) {
        return threads.get(threadId);
    }

    public Map<Long, ThreadReference> getThreads() {
        return threads;
    }

    public AtomicReference<String> getLastLocation() {
        return lastLocation;
    }

    public List<PendingWatchpoint> getPendingWatchpoints() {
        return pendingWatchpoints;
    }

    public Map<String, EventRequest> getWatchpoints() {
        return watchpoints;
    }

    public AtomicReference<WatchpointEvent> getLastWatchpointEvent() {
        return lastWatchpointEvent;
    }

    public Map<String, EventRequest> getExceptionRequests() {
        return exceptionRequests;
    }

    public AtomicReference<ExceptionEvent> getLastExceptionEvent() {
        return lastExceptionEvent;
    }

    public Map<String, EventRequest> getMethodBreakpoints() {
        return methodBreakpoints;
    }
}
