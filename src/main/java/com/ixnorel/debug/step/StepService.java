/*
 * Performs one line-sized step on a thread and blocks the caller until the debuggee stops again.
 * It creates and enables a JDI StepRequest, gets a future from the session, marks the session
 * RUNNING, resumes the whole VM, then waits up to STEP_TIMEOUT_MS for whatever completes that
 * future. The session's state and last location are read back after the wait, so they show
 * whatever the completer of the future recorded. On timeout, interrupt or failure the request is
 * deleted and the wait aborted before an ApiException is thrown.
 */
package com.ixnorel.debug.step;

import com.ixnorel.debug.event.StepKind;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 单步 (step) service:
 *   step(sessionId, threadId, kind) → JDI StepRequest + vm.resume() + 等下一停事件 (含 breakpoint).
 *
 * <p>工作模式:
 * <ol>
 *   <li>创建 StepRequest (绑定 thread + LINE size + 按 kind 的 depth)</li>
 *   <li>beginStepWait() 拿 CompletableFuture, 由事件处理方完成</li>
 *   <li>vm.resume() → 线程跑到下一个停点 (step 完成 OR breakpoint 命中)</li>
 *   <li>事件到达后按事件类型决定 reason (step_completed vs breakpoint_hit)</li>
 *   <li>从 session.getLastLocation 读当前位置</li>
 * </ol>
 *
 * <p>超时/中断/失败时删除 StepRequest 并取消等待.
 */
@Service
public class StepService {

    private static final Logger log = LoggerFactory.getLogger(StepService.class);

    /** step 超时 ms. */
    public static long STEP_TIMEOUT_MS = 30_000L;

    private final SessionService sessionService;

    public StepService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * 执行一步 (into / over / out).
     *
     * @return step 完成后: {success, kind, threadId, reason(step_completed/breakpoint_hit), location, state}
     * @throws ApiException NOT_SUSPENDED 409 / THREAD_NOT_FOUND 404 / STEP_TIMEOUT 408 /
     *         STEP_FAILED 500 (等待被中断或失败)
     */
    public Map<String, Object> step(String sessionId, long threadId, StepKind kind) {
        DebugSession session = sessionService.get(sessionId);
        // The whole session must be SUSPENDED, not just the target thread. A suspended thread in a
        // session that is in another state is still refused with 409.
        if (session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "NOT_SUSPENDED",
                    "session must be SUSPENDED, current: " + session.getState());
        }
        ThreadReference thread = session.getThread(threadId);
        if (thread == null) {
            throw new ApiException(404, "THREAD_NOT_FOUND",
                    "thread " + threadId + " not found; available: " + session.getThreads().keySet());
        }

        // 1) 创建 StepRequest
        EventRequestManager erm = session.getVm().eventRequestManager();
        // The switch covers every StepKind constant, so it needs no default. INTO, OVER and OUT
        // set JDI's step depth, while the size is fixed to one source line below.
        int jdiKind = switch (kind) {
            case INTO -> StepRequest.STEP_INTO;
            case OVER -> StepRequest.STEP_OVER;
            case OUT  -> StepRequest.STEP_OUT;
        };
        // size=STEP_LINE, depth 按 kind
        StepRequest req = erm.createStepRequest(thread, StepRequest.STEP_LINE, jdiKind);
        // SUSPEND_ALL makes the step's completion stop every thread of the VM, matching the
        // vm.resume() below that restarts them all.
        req.setSuspendPolicy(StepRequest.SUSPEND_ALL);
        req.enable();

        // 2) 注册等待 Future
        CompletableFuture<Event> future = session.beginStepWait();
        // Set before resume; the state reported in the response is whatever the session holds once
        // the future completes.
        session.setState(SessionState.RUNNING);

        // 3) vm.resume() 让线程继续跑
        session.getVm().resume();

        // 4) 等停事件 (step completed or breakpoint)
        Event event;
        try {
            // Blocks the calling thread for up to STEP_TIMEOUT_MS (30000 ms as initialized). A
            // breakpoint hit before the step finishes also completes this future.
            event = future.get(STEP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            cleanupStepRequest(erm, req, session);
            throw new ApiException(408, "STEP_TIMEOUT",
                    "step " + kind + " on thread " + threadId + " timed out after "
                            + STEP_TIMEOUT_MS + "ms");
        } catch (InterruptedException e) {
            // Restores the interrupt flag cleared by the failed wait so code further up can still
            // see it.
            Thread.currentThread().interrupt();
            cleanupStepRequest(erm, req, session);
            throw new ApiException(500, "STEP_FAILED", "step interrupted: " + e.getMessage());
        } catch (ExecutionException e) {
            cleanupStepRequest(erm, req, session);
            throw new ApiException(500, "STEP_FAILED",
                    "step failed: " + e.getCause());
        }

        // 5) 解析事件类型 → reason
        String reason = event instanceof BreakpointEvent ? "breakpoint_hit" : "step_completed";

        // 6) 构造响应
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("kind", kind.name());
        resp.put("threadId", threadId);
        // Any event other than a BreakpointEvent, including the step event itself, is reported as
        // step_completed.
        resp.put("reason", reason);
        // The location is added only when the session has recorded one, so a successful response
        // can lack the key entirely.
        String loc = session.getLastLocation().get();
        if (loc != null) {
            resp.put("location", loc);
        }
        resp.put("state", session.getState().name());
        // Session ids longer than 8 characters are logged by their first 8 only.
        log.info("[{}] step {} on thread {} OK (reason={})",
                sessionId.length() > 8 ? sessionId.substring(0, 8) : sessionId, kind, threadId, reason);
        return resp;
    }

    /** 删除 StepRequest 并取消等待. */
    private void cleanupStepRequest(EventRequestManager erm, StepRequest req, DebugSession session) {
        try {
            // A failed delete is swallowed so that abortStepWait below still runs and the pending
            // wait is always released.
            erm.deleteEventRequest(req);
        } catch (Exception ignored) {
            // 删除失败忽略
        }
        session.abortStepWait();
    }
}
