/*
 * Lists the call stack of one cached, suspended thread of an attached session as ordered maps,
 * with the top of the stack first. The checks run in a fixed order: attach, then thread lookup,
 * then suspension. Each failure maps to its own ApiException status. Any other JDI failure during
 * the walk becomes a 500 GET_STACK_FAILED carrying the exception's simple class name and message.
 */
package com.ixnorel.debug.stack;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 栈查询 service - 列某个线程的所有帧 (frameIndex 0 = 栈顶).
 *
 * <p>约束:
 * <ul>
 *   <li>session 必须已 attach (409 NOT_ATTACHED 否则)</li>
 *   <li>线程必须在 session 缓存里 (404 THREAD_NOT_FOUND 否则)</li>
 *   <li>线程必须 suspended (409 THREAD_NOT_SUSPENDED 否则)</li>
 * </ul>
 *
 * <p>返回的 className / methodName 是已经 stringify 好的 name, 不是 Java obj 引用.
 */
@Service
public class StackService {

    private final SessionService sessionService;

    public StackService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    public List<Map<String, Object>> getStack(String sessionId, long threadId) {
        DebugSession session = sessionService.get(sessionId);
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        // Lookup goes only through the session's thread cache, which ThreadService.listThreads
        // fills. A thread id not yet cached yields 404 even if the thread exists in the VM.
        ThreadReference thread = session.getThread(threadId);
        if (thread == null) {
            throw new ApiException(404, "THREAD_NOT_FOUND",
                    "thread " + threadId + " not found");
        }
        try {
            if (!thread.isSuspended()) {
                throw new ApiException(409, "THREAD_NOT_SUSPENDED",
                        "thread " + threadId + " is not suspended");
            }
            List<Map<String, Object>> frames = new ArrayList<>();
            // i counts positions in the list returned by frames(), so frameIndex 0 is the top
            // frame, the same index VariableService.getLocals expects.
            int i = 0;
            for (StackFrame frame : thread.frames()) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("frameIndex", i++);
                Location loc = frame.location();
                entry.put("className", loc.declaringType().name());
                entry.put("methodName", loc.method().name());
                // JDI reports -1 when the class has no line number information, and that value is
                // passed through unchanged.
                entry.put("line", loc.lineNumber());
                frames.add(entry);
            }
            return frames;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(500, "GET_STACK_FAILED",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
