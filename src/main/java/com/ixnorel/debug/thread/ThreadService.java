/*
 * Lists every thread of the attached VM and caches each ThreadReference in the session by its
 * uniqueID. That cache is how StackService and StepService later find a thread by id. Entries come
 * back in allThreads() order, and any JDI failure becomes a 500 LIST_THREADS_FAILED.
 */
package com.ixnorel.debug.thread;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.ThreadReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 线程查询 service - 列当前 VM 内所有线程.
 *
 * <p>返回的 threadId 是 JDI 的 uniqueID, 同时缓存到 session 供后续按 id 查找.
 */
@Service
public class ThreadService {

    private final SessionService sessionService;

    public ThreadService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    public List<Map<String, Object>> listThreads(String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            for (ThreadReference tr : session.getVm().allThreads()) {
                // 按 uniqueID 缓存线程, 供 step 等按 id 查
                long tid = tr.uniqueID();
                // put overwrites any entry already cached under the same id. Threads that have
                // ended are not removed from the cache here.
                session.getThreads().put(tid, tr);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("threadId", tid);
                entry.put("name", tr.name());
                entry.put("suspended", tr.isSuspended());
                // status() is JDI's numeric thread status constant, returned as an int rather than
                // a name.
                entry.put("status", tr.status());
                result.add(entry);
            }
            return result;
        } catch (Exception e) {
            throw new ApiException(500, "LIST_THREADS_FAILED",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
