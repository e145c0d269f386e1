/*
 * Places line breakpoints in the target VM and tracks each one by a generated id, either as an
 * enabled JDI request or as a pending entry on the session. setBreakpoint records the entry and
 * its condition on the session first, then calls activatePending when the class is already loaded.
 * On success, activatePending moves the id from the pending list into the session's active ids and
 * into activeRequests; on failure it leaves the entry pending for a later activation.
 * removeBreakpoint clears both sides. activeRequests belongs to this single service instance and
 * is keyed only by breakpoint id, across all sessions.
 */
package com.ixnorel.debug.breakpoint;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.PendingBreakpoint;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 断点管理.
 * <p>
 * 行为:
 * <ul>
 * <li><b>PLACED</b> – 目标类已加载 (vm.classesByName) 且 line 有可执行位置 → 调
 *     {@code createBreakpointRequest} 直接设下.</li>
 * <li><b>PENDING</b> – 目标类尚未加载: 暂存 {@link PendingBreakpoint} 到 session, 之后通过
 *     {@link #activatePending} 放置.</li>
 * <li><b>line 无可执行位置</b> (注释/空行/类级别): 不创建 JDI 断点, 仍留在 pending 列表,
 *     并在日志警告.</li>
 * </ul>
 */
@Service
public class BreakpointService
{
    private static final Logger log = LoggerFactory.getLogger( BreakpointService.class );

    private final SessionService sessionService;

    /**
     * 活动中的 JDI 断点, 以 breakpointId 为键.
     */
    private final Map<String, BreakpointRequest> activeRequests = new ConcurrentHashMap<>();

    @Autowired
    public BreakpointService( final SessionService sessionService ) {
        this.sessionService = sessionService;
    }

    public SessionService getSessionService() {
        return sessionService;
    }

    /**
     * 设置断点. 返回 breakpointId.
     * <p>
     * 状态:
     * <ul>
     * <li>PLACED – 目标类已加载 && line 有可执行位置 → 立即建 JDI request</li>
     * <li>PENDING – 目标类未加载 → 暂存</li>
     * <li>PENDING – line 无可执行位置 → 暂存但不建 JDI request</li>
     * </ul>
     * 实际结果由 {@link PendingBreakpoint} 是否在 session 中判断: placed 的不在
     * {@link DebugSession#getPendingBreakpoints()}; PENDING 中的仍在.
     *
     * @param sessionId 目标 session
     * @param className 完整类名 (含包名)
     * @param line      源代码行号
     * @param condition 条件表达式, null 表示无条件
     * @return breakpointId, 给 {@link #removeBreakpoint} 用
     * @throws ApiException 400 INVALID_CLASS / INVALID_LINE, 409 INVALID_STATE
     */
    public String setBreakpoint( final String sessionId, final String className, final int line, final String condition ) {
        // Argument checks run before the session lookup, so invalid input is rejected even before
        // the state check.
        if ( className == null || className.isBlank() ) {
            throw new ApiException( 400, "INVALID_CLASS", "className is required" );
        }
        if ( line <= 0 ) {
            throw new ApiException( 400, "INVALID_LINE", "line must be positive" );
        }

        final DebugSession session = sessionService.get( sessionId );
        // detach sets the VM to null, so without this check, classesByName below would fail on a
        // DETACHED session.
        if ( session.getState() != SessionState.ATTACHED && session.getState() != SessionState.SUSPENDED ) {
            throw new ApiException( 409, "INVALID_STATE",
                "session must be ATTACHED or SUSPENDED, current: " + session.getState() );
        }

        // The id is allocated before any placement attempt, so an id is returned even when the
        // breakpoint stays pending.
        final String bpId = sessionService.nextBreakpointId();
        final PendingBreakpoint pb = new PendingBreakpoint( bpId, className, line, condition );
        // 1. 记到 pending 列表 (PENDING 或 PLACED 都先记录, 方便查状态)
        session.getPendingBreakpoints().add( pb );
        // A condition is stored on the session under the breakpoint id; a null condition adds no
        // entry, which means the breakpoint is unconditional.
        if (pb.condition != null) {
            session.getBreakpointConditions().put( bpId, pb.condition );
        }

        // 2. 尝试立即放置 (若目标类已加载)
        final List<ReferenceType> classes = session.getVm().classesByName( className );
        // classesByName can return several types when the same name is loaded by different class
        // loaders; only the first one is used.
        if ( !classes.isEmpty() ) {
            // 类已加载: 尝试建 JDI request
            activatePending( session, pb, classes.get( 0 ) );
            // activatePending 内部会根据 line 是否有代码决定是否成功 (成功则移除 pending, 失败则留)
        }
        // else: 类未加载, 保持 PENDING

        // 3. 读取实际状态 (activatePending 可能已将其从 pending 列表移除)
        final boolean placed = session.getActiveBreakpointIds().contains( bpId );
        // The placed and stillPending values are only logged; for example, a loaded class with a
        // comment line logs active=false, pending=true.
        final boolean stillPending = session.getPendingBreakpoints().contains( pb );
        log.info( "[{}] breakpoint {} set at {}:{} (active={}, pending={}, condition={})",
            shortId( sessionId ), bpId, className, line, placed, stillPending,
            pb.condition != null ? pb.condition : "-" );

        // The id is returned whatever the outcome; the status is visible only through the
        // session's active and pending collections.
        return bpId;
    }

    /**
     * 放置待定断点 (setBreakpoint 在目标类已加载时也会调用).
     */
    public void activatePending( final DebugSession session, final PendingBreakpoint pb, final ReferenceType ref ) {
        // A null session only logs and returns, leaving the entry wherever the caller put it.
        if ( session == null ) {
            log.warn( "activatePending: session is null for {}", pb.breakpointId );
            return;
        }
        try {
            // 找不到精确行位置就放弃
            Location loc = null;
            try {
                // JDI throws AbsentInformationException when there is no line information, and
                // both that and an empty list leave loc null; when one line has several locations,
                // only the first gets a request.
                final List<Location> locs = ref.locationsOfLine( pb.line );
                if ( !locs.isEmpty() ) {
                    loc = locs.get( 0 );
                }
            } catch ( final Exception ignored ) {
                // line 无代码 (注释/空行/abstract) — loc 保持 null
            }

            // Returning here keeps the entry in the pending list, so a later activation can try it
            // again.
            if ( loc == null ) {
                log.warn( "[{}] cannot find code at {}:{} (line has no code, will not activate)",
                    shortId( session.getSessionId() ), pb.className, pb.line );
                return;
            }

            final EventRequestManager erm = session.getVm().eventRequestManager();
            final BreakpointRequest req = erm.createBreakpointRequest( loc );
            // SUSPEND_ALL stops every thread on a hit, so eval and thread inspection see a VM that
            // is not moving.
            req.setSuspendPolicy( EventRequest.SUSPEND_ALL );
            // 在 request 上记录对应的 breakpointId, 用于把 JDI 事件对应回我们的断点
            req.putProperty( "bpId", pb.breakpointId );
            // The bpId property is set before enable, so every event from this request already
            // carries it.
            req.enable();

            // Bookkeeping happens only after the request is created and enabled; if either step
            // throws, nothing is recorded and the entry stays pending.
            activeRequests.put( pb.breakpointId, req );
            session.getActiveBreakpointIds().add( pb.breakpointId );
            session.getPendingBreakpoints().remove( pb ); // 移出 pending 列表, PENDING -> PLACED

            log.info( "[{}] breakpoint {} activated at {}:{}", shortId( session.getSessionId() ), pb.breakpointId, pb.className, pb.line );
        } catch ( final Exception e ) {
            // Exceptions are logged and not rethrown, so setBreakpoint still returns an id.
            log.error( "[{}] activatePending failed: {}", shortId( session.getSessionId() ), e.getMessage(), e );
        }
    }

    /**
     * 移除断点.
     * <p>
     * 无论在 active 还是 pending 列表都清理. 不存在的 id 返回 false (不抛错, 幂等).
     *
     * @return 是否实际移除了什么
     */
    public boolean removeBreakpoint( final String sessionId, final String breakpointId ) {
        // activeRequests is not split by session, so only an id this session holds is taken from it
        // and deleted through this session's VM.
        final DebugSession session = sessionService.get( sessionId );
        boolean removed = false;

        // 1. 移除 JDI request
        final BreakpointRequest req = session.getActiveBreakpointIds().contains( breakpointId )
            ? activeRequests.remove( breakpointId ) : null;
        // The request already left activeRequests, so it counts as removed even if disable or
        // delete fails on a disconnected target.
        if ( req != null ) {
            try {
                req.disable();
                session.getVm().eventRequestManager().deleteEventRequest( req );
            } catch ( final Exception e ) {
                // target 可能已经 disconnect, 只记 warn 不抛
                log.warn( "[{}] disable/delete breakpoint {} failed: {}",
                    shortId( sessionId ), breakpointId, e.getMessage() );
            }
            removed = true;
        }

        // 2. 清 pending 列表
        removed |= session.getPendingBreakpoints().removeIf( pb -> pb.breakpointId.equals( breakpointId ) );

        // 3. 清 session.activeBreakpointIds
        session.getActiveBreakpointIds().remove( breakpointId );

        // For an unknown id, removed stays false and nothing is logged; the activeBreakpointIds
        // removal above runs either way.
        if ( removed ) {
            log.info( "[{}] breakpoint {} removed", shortId( sessionId ), breakpointId );
        }
        return removed;
    }

    /**
     * Shortens ids longer than 8 characters for log prefixes; shorter ids are used whole.
     */
    private static String shortId( final String sessionId ) {
        return sessionId.length() > 8 ? sessionId.substring( 0, 8 ) : sessionId;
    }
}
