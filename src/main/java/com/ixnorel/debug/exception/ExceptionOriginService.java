/*
 * Explains the session's last exception event: the exception's class and detail message, where it
 * was thrown and caught, and its origin, the first frame of the stopped thread that lies outside
 * the JDK (java., javax., jdk., sun., com.sun.). It answers only while that thread still stands
 * where the exception stopped it.
 */
package com.ixnorel.debug.exception;

import com.ixnorel.debug.event.EventDispatcher;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ExceptionEvent;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service
public class ExceptionOriginService {

    private static final List<String> JDK_PREFIXES = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.");

    private final SessionService sessionService;

    public ExceptionOriginService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * @return {exceptionClass, message, throwLocation, catchLocation, origin}
     * @throws ApiException NO_EXCEPTION 404, NOT_SUSPENDED 409
     */
    public Map<String, Object> findOrigin(String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        ExceptionEvent event = session.getLastExceptionEvent().get();
        if (event == null) {
            throw new ApiException(404, "NO_EXCEPTION", "no exception event recorded");
        }
        if (!standsAtException(session, event)) {
            throw new ApiException(409, "NOT_SUSPENDED", "the thread no longer stands at the exception");
        }
        try {
            ObjectReference exception = event.exception();
            Map<String, Object> out = new LinkedHashMap<>();
            out.put("exceptionClass", exception.referenceType().name());
            out.put("message", detailMessage(exception));
            out.put("throwLocation", EventDispatcher.describe(event.location()));
            out.put("catchLocation", event.catchLocation() == null ? null : EventDispatcher.describe(event.catchLocation()));
            out.put("origin", origin(event.thread()));
            return out;
        } catch (Exception e) {
            throw new ApiException(500, "ORIGIN_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }

    /** Whether the session is stopped and the event's thread is still at the exception's location. */
    public boolean standsAtException(DebugSession session, ExceptionEvent event) {
        try {
            ThreadReference t = event.thread();
            return session.getState() == SessionState.SUSPENDED && t.isSuspended()
                    && t.frameCount() > 0 && t.frame(0).location().equals(event.location());
        } catch (Exception e) {
            return false;
        }
    }

    private static Object detailMessage(ObjectReference exception) {
        Field f = exception.virtualMachine().classesByName("java.lang.Throwable").get(0).fieldByName("detailMessage");
        return exception.getValue(f) instanceof StringReference s ? s.value() : null;
    }

    private static Map<String, Object> origin(ThreadReference thread) throws Exception {
        List<StackFrame> frames = thread.frames();
        for (int i = 0; i < frames.size(); i++) {
            String className = frames.get(i).location().declaringType().name();
            if (JDK_PREFIXES.stream().noneMatch(className::startsWith)) {
                Map<String, Object> frame = new LinkedHashMap<>();
                frame.put("frameIndex", i);
                frame.put("className", className);
                frame.put("methodName", frames.get(i).location().method().name());
                frame.put("line", frames.get(i).location().lineNumber());
                return frame;
            }
        }
        return null;
    }
}
