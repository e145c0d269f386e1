/*
 * Sets field access or modification watchpoints on a session's VM and keeps them in two session
 * collections. Enabled requests go in getWatchpoints(), keyed by id; unresolved ones go in
 * getPendingWatchpoints(). setWatchpoint validates its input and the session state, then tries
 * every loaded class of the given name, and files a PendingWatchpoint if none declares the field.
 * activatePending later moves a pending entry into the active map once it is given a loaded type.
 * Every request is created enabled with SUSPEND_ALL.
 */
package com.ixnorel.debug.watchpoint;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * JDI Watchpoint 管理 service.
 *
 * <p>两路径设计:
 * <ol>
 *   <li>类已加载 → 直接创建 ModificationWatchpointRequest / AccessWatchpointRequest</li>
 *   <li>类未加载 → 延迟注册到 session.pendingWatchpoints; 之后由 activatePending 激活</li>
 * </ol>
 */
@Service
public class WatchpointService {

    private static final Logger log = LoggerFactory.getLogger(WatchpointService.class);

    private static final String KIND_ACCESS       = "access";
    private static final String KIND_MODIFICATION = "modification";

    private final SessionService sessionService;
    /**
     * Shared by all sessions this service handles, so ids such as "wp-1" and "wp-2" are unique
     * across sessions rather than restarting per session.
     */
    private final AtomicInteger  counter = new AtomicInteger(0);

    @Autowired
    public WatchpointService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * 设置 watchpoint (监视字段访问 or 修改).
     *
     * @param sessionId    Session ID, 必须是 ATTACHED 或 SUSPENDED 状态.
     * @param className    完整类名, 例如 "com.example.app.UserService".
     * @param fieldName    字段名, 例如 "currentUser".
     * @param watchKind    "access" 或 "modification", 默认 modification.
     * @return watchpointId, 供后续 list 使用
     * @throws ApiException INVALID_CLASS 400, INVALID_FIELD 400, INVALID_KIND 400, INVALID_STATE 409
     */
    public String setWatchpoint(String sessionId,
                                 String className,
                                 String fieldName,
                                 String watchKind) {
        if (className == null || className.isBlank()) {
            throw new ApiException(400, "INVALID_CLASS", "className is required");
        }
        if (fieldName == null || fieldName.isBlank()) {
            throw new ApiException(400, "INVALID_FIELD", "fieldName is required");
        }
        // A null kind defaults to modification and any other input is lowercased. So "ACCESS" is
        // accepted as access, while "write" gets 400 INVALID_KIND.
        String normalizedKind = watchKind == null ? KIND_MODIFICATION : watchKind.toLowerCase();
        if (!KIND_ACCESS.equals(normalizedKind) && !KIND_MODIFICATION.equals(normalizedKind)) {
            throw new ApiException(400, "INVALID_KIND",
                    "kind must be 'access' or 'modification', got: " + watchKind);
        }

        DebugSession session = sessionService.get(sessionId);

        // Checked after input validation, so malformed arguments produce 400 even for a session in
        // the wrong state.
        if (session.getState() != SessionState.ATTACHED
                && session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "INVALID_STATE",
                    "session must be ATTACHED or SUSPENDED, current: " + session.getState());
        }

        VirtualMachine vm = session.getVm();

        // A name can match several loaded types. The first one that declares the field gets the
        // request, and the rest are not watched.
        List<ReferenceType> classes = vm.classesByName(className);
        for (ReferenceType refType : classes) {
            Field field = refType.fieldByName(fieldName);
            if (field != null) {
                EventRequest req = createEventRequest(vm, refType, field, normalizedKind);
                return registerActive(session, req, className, fieldName, normalizedKind);
            }
        }

        // 类未加载或字段未找到 → PendingWatchpoint 延迟登记
        String watchpointId = "wp-" + counter.incrementAndGet();
        // Reached both when no class of that name is loaded and when the loaded classes lack the
        // field. The id is returned like an active one, but listWatchpoints omits it until
        // activation.
        session.getPendingWatchpoints().add(
                new PendingWatchpoint(watchpointId, className, fieldName, normalizedKind));
        return watchpointId;
    }

    /**
     * 在已加载的类上激活 PendingWatchpoint.
     */
    public void activatePending(DebugSession session,
                                 PendingWatchpoint pw,
                                 ReferenceType refType) {
        if (session == null) return;

        Field field = refType.fieldByName(pw.fieldName);
        // If the field is still missing, the entry stays pending and nothing is logged.
        if (field == null) {
            return; // 字段找不到
        }

        try {
            // If creating the request throws, none of the updates below happen, so the entry stays
            // pending and the error is only logged.
            EventRequest req = createEventRequest(session.getVm(), refType, field, pw.kind);
            pw.activated = req;
            session.getWatchpoints().put(pw.watchpointId, req);
            session.getPendingWatchpoints().remove(pw);
            log.info("[{}] watchpoint {} activated on {}.{}",
                    shortId(session.getSessionId()), pw.watchpointId, pw.className, pw.fieldName);
        } catch (Exception e) {
            log.error("[{}] activatePending watchpoint {} failed ({}:{}): {}",
                    shortId(session.getSessionId()), pw.watchpointId, pw.className, pw.fieldName, e.getMessage(), e);
        }
    }

    // ===== list_watchpoints =====

    public List<String> listWatchpoints(String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        // Only activated ids are returned, as an unmodifiable snapshot; pending watchpoints are
        // left out.
        return List.copyOf(session.getWatchpoints().keySet());
    }

    // ===== 内部 =====

    private EventRequest createEventRequest(
            VirtualMachine vm, ReferenceType refType, Field field, String kind) {
        EventRequestManager erm = vm.eventRequestManager();
        EventRequest req = switch (kind) {
            case KIND_ACCESS       -> erm.createAccessWatchpointRequest(field);
            case KIND_MODIFICATION -> erm.createModificationWatchpointRequest(field);
            // setWatchpoint validates the kind first, so this branch only catches other kind
            // strings reaching this method.
            default -> throw new ApiException(400, "INVALID_KIND", kind);
        };
        // 命中时暂停整个 VM
        req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
        req.enable();
        return req;
    }

    private String registerActive(DebugSession session,
                                   EventRequest req,
                                   String className,
                                   String fieldName,
                                   String kind) {
        String watchpointId = "wp-" + counter.incrementAndGet();
        session.getWatchpoints().put(watchpointId, req);
        return watchpointId;
    }

    private static String shortId(String sessionId) {
        // Logs show at most the first 8 characters of a session id.
        return sessionId.length() > 8 ? sessionId.substring(0, 8) : sessionId;
    }
}
