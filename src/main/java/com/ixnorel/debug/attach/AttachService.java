/*
 * Connects a session to a remote JVM through JDWP socket attach and disconnects it again. attach
 * checks host and port, requires the session to be INITIALIZED or DETACHED, and attaches through
 * the SocketAttach connector. It then stores the VirtualMachine on the session and starts an
 * EventDispatcher that shares the breakpoint and watchpoint services. Last, it sets the state from
 * whether the target's threads are suspended. detach wakes step waiters, stops the dispatcher,
 * disposes the VM and marks the session DETACHED, ignoring dispatcher and VM failures. The session
 * object holds the shared state: its VM, dispatcher and state fields.
 */
package com.ixnorel.debug.attach;

import com.ixnorel.debug.breakpoint.BreakpointService;
import com.ixnorel.debug.event.EventDispatcher;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.watchpoint.WatchpointService;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;

import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Attach / detach 用例.
 * <p>
 * 这里只做单次 attach.
 */
@Service
public class AttachService
{
    private final SessionService sessionService;

    private final BreakpointService breakpointService;

    private final WatchpointService watchpointService;

    /**
     * The breakpoint and watchpoint services are handed to every EventDispatcher that attach
     * creates.
     */
    public AttachService( final SessionService sessionService,
                          final BreakpointService breakpointService,
                          final WatchpointService watchpointService ) {
        this.sessionService = sessionService;
        this.breakpointService = breakpointService;
        this.watchpointService = watchpointService;
    }

    /**
     * Attach 到远端 JVM.
     *
     * @param sessionId 目标 session
     * @param host      JDWP target host
     * @param port      JDWP target port
     * @param timeoutMs attach 超时 (毫秒)
     */
    public void attach( final String sessionId,
                        final String host,
                        final int port,
                        final int timeoutMs ) {
        // Input checks run before the session lookup and state check, so a bad host or port is
        // reported first.
        if ( host == null || host.isBlank() ) {
            throw new ApiException( 400, "INVALID_HOST", "host is required" );
        }
        // Only the TCP range 1..65535 is accepted; for example, 0 or 70000 fails with
        // INVALID_PORT.
        if ( port <= 0 || port > 65535 ) {
            throw new ApiException( 400, "INVALID_PORT", "port must be 1..65535" );
        }

        final DebugSession session = sessionService.get( sessionId );
        // DETACHED is accepted so a detached session can be attached again; an ATTACHED or
        // SUSPENDED session gets a 409.
        if ( session.getState() != SessionState.INITIALIZED
            && session.getState() != SessionState.DETACHED ) {
            throw new ApiException( 409, "ALREADY_ATTACHED",
                "session is in state " + session.getState() + ", cannot attach" );
        }

        try {
            final VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
            // Picks the connector named com.sun.jdi.SocketAttach from those the JDI bootstrap
            // offers; if it is absent, the error is a 500 CONNECTOR_NOT_FOUND rather than
            // ATTACH_FAILED.
            final AttachingConnector connector = vmm.attachingConnectors().stream()
                .filter( c -> "com.sun.jdi.SocketAttach".equals( c.name() ) )
                .findFirst()
                .orElseThrow( () -> new ApiException( 500, "CONNECTOR_NOT_FOUND",
                    "SocketAttach connector not available" ) );

            // Connector arguments take string values, so the port and timeout are converted with
            // String.valueOf.
            final Map<String, Connector.Argument> args = connector.defaultArguments();
            args.get( "hostname" ).setValue( host );
            args.get( "port" ).setValue( String.valueOf( port ) );
            // timeout is set only if the connector exposes that argument; otherwise timeoutMs has
            // no effect.
            if ( args.containsKey( "timeout" ) ) {
                args.get( "timeout" ).setValue( String.valueOf( timeoutMs ) );
            }

            // Blocks until the target accepts or the attach fails; any failure here is wrapped as
            // ATTACH_FAILED below.
            final VirtualMachine vm = connector.attach( args );
            // The VM is stored on the session before the dispatcher is built from that session.
            session.setVm( vm );

            // 启动 EventDispatcher
            final EventDispatcher dispatcher = new EventDispatcher( session, breakpointService, watchpointService );
            dispatcher.start();
            // The dispatcher reference is kept so that detach can stop it.
            session.setDispatcher( dispatcher );

            // 检查目标初始状态: 如果所有线程都已挂起, 直接进入 SUSPENDED
            if ( isAllSuspended( vm ) ) {
                // Every thread was already suspended at attach time, so the session starts out
                // stopped; a single running thread leads to ATTACHED instead.
                session.setState( SessionState.SUSPENDED );
            }
            else {
                session.setState( SessionState.ATTACHED );
            }

        } catch ( final ApiException e ) {
            // ApiExceptions such as CONNECTOR_NOT_FOUND pass through unchanged instead of being
            // wrapped again as ATTACH_FAILED.
            throw e;
        } catch ( final Exception e ) {
            // Any other error becomes a 500 whose message is the exception's simple class name, a
            // colon and its message.
            throw new ApiException( 500, "ATTACH_FAILED",
                e.getClass().getSimpleName() + ": " + e.getMessage() );
        }
    }

    /**
     * Detach. 停止事件分发, 断开目标 VM, session 进入 DETACHED.
     */
    public void detach( final String sessionId ) {
        final DebugSession session = sessionService.get( sessionId );

        // 唤醒任何正在等待 step 完成的请求
        session.abortStepWait();

        // 停止 dispatcher
        try {
            // A failure to stop the dispatcher is swallowed, so the VM is still disposed
            // afterwards.
            if ( session.getDispatcher() != null ) {
                session.getDispatcher().stopDispatcher();
            }
        } catch ( final Exception ignored ) {
        }

        try {
            // dispose disconnects from the target; the VM field and state below are reset even if
            // it throws.
            if ( session.getVm() != null ) {
                session.getVm().dispose();
            }
        } catch ( final Exception ignored ) {
            // disconnect 异常忽略
        }

        // A null VM lets a later attach start fresh; detach never checks the prior state, so
        // calling it twice is harmless.
        session.setVm( null );
        session.setState( SessionState.DETACHED );
    }

    /**
     * An empty thread list gives true; any JDI exception gives false, so attach then chooses
     * ATTACHED.
     */
    private boolean isAllSuspended( final VirtualMachine vm ) {
        try {
            for ( final ThreadReference t : vm.allThreads() ) {
                if ( !t.isSuspended() ) return false;
            }
            return true;
        } catch ( final Exception e ) {
            return false;
        }
    }
}
