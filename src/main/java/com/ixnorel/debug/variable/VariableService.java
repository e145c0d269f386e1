/*
 * Reads the visible local variables and parameters of one frame in the thread the session last
 * stopped on, and renders each value through JsonMapper. Unlike StackService it takes no thread
 * id: the thread comes from session.getCurrentSuspendedThread(). Both the session state and the
 * JDI thread must be suspended. Validation failures map to 409 or 400; any other failure, such as
 * a frame without local variable information, becomes a 500 GET_LOCALS_FAILED.
 */
package com.ixnorel.debug.variable;

import com.ixnorel.debug.json.JsonMapper;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * 变量查询 service.
 *
 * <p>getLocals 工作流:
 * <ol>
 *   <li>检查 session 有当前停线程 (session.getCurrentSuspendedThread != null) 且为 SUSPENDED — 否则 409 NOT_SUSPENDED</li>
 *   <li>取该 thread 的 frames[frameIndex] — 越界返 400 INVALID_FRAME</li>
 *   <li>frame.visibleVariables() → 可见 local + params</li>
 *   <li>对每个 LocalVariable 取 frame.getValue(lv) → Value → JsonMapper.toJson 递归</li>
 * </ol>
 *
 * <p>frameIndex=0 即"当前栈顶".
 */
@Service
public class VariableService {

    private final SessionService sessionService;

    public VariableService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * 列当前停事件后的 live 变量.
     *
     * @param sessionId  Session ID, 必须是 SUSPENDED 状态 (有 stop event 推送过)
     * @param frameIndex 0 = 当前栈顶
     * @return [{name, type, value}] - value 已递归 stringify
     * @throws ApiException NOT_SUSPENDED 409 / THREAD_NOT_SUSPENDED 409 / INVALID_FRAME 400 /
     *         GET_LOCALS_FAILED 500
     */
    public List<Map<String, Object>> getLocals(String sessionId, int frameIndex) {
        DebugSession session = sessionService.get(sessionId);

        ThreadReference thread = session.getCurrentSuspendedThread();
        // Both conditions are checked together, so a recorded thread in a session that is no
        // longer SUSPENDED is rejected the same as no thread at all.
        if (thread == null || session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "NOT_SUSPENDED",
                    "no stop event yet, session state: " + session.getState());
        }
        try {
            if (!thread.isSuspended()) {
                // double-check: JDI 层面线程也必须 suspended
                throw new ApiException(409, "THREAD_NOT_SUSPENDED",
                        "thread is not suspended at JDI level (race condition?)");
            }
            List<StackFrame> frames = thread.frames();
            // Example: with 3 frames, index 3 is rejected with the message "(0..2)". An empty
            // stack gives "(0..-1)" and rejects every index.
            if (frameIndex < 0 || frameIndex >= frames.size()) {
                throw new ApiException(400, "INVALID_FRAME",
                        "frameIndex " + frameIndex + " out of range (0.." + (frames.size() - 1) + ")");
            }
            StackFrame frame = frames.get(frameIndex);
            List<LocalVariable> visibleVars = frame.visibleVariables();

            // One Counter is passed for every variable, so whatever it tracks builds up across the
            // whole frame rather than resetting for each variable.
            JsonMapper.Counter counter = new JsonMapper.Counter(200);
            List<Map<String, Object>> result = new ArrayList<>();
            for (LocalVariable lv : visibleVars) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("name", lv.name());
                entry.put("type", lv.typeName());
                entry.put("value", JsonMapper.toJson(frame.getValue(lv), 1, 200, counter));
                result.add(entry);
            }
            return result;
        } catch (ApiException e) {
            throw e;
        } catch (Exception e) {
            throw new ApiException(500, "GET_LOCALS_FAILED",
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
    }
}
