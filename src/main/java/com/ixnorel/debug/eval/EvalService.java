/*
 * Evaluates an expression in one stack frame of a suspended thread and renders the result as
 * JSON-ready data. eval resolves the thread from the session and checks both the session state and
 * the thread's JDI suspension. It then picks the frame, runs an ExpressionEvaluator bound to it,
 * and renders the Value through JsonMapper with fixed limits. Every failure leaves as an
 * ApiException: 409 for state problems, 400 for a bad frame index or an expression error, 500 for
 * anything else.
 */
package com.ixnorel.debug.eval;

import com.ixnorel.debug.json.JsonMapper;
import com.ixnorel.debug.json.RenderOptions;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Eval 表达式执行.
 * <p>
 * 注意: 所有 eval 必须在 SUSPENDED 状态下执行.
 */
@Service
public class EvalService
{
    private final SessionService sessionService;

    public EvalService( final SessionService sessionService ) {
        this.sessionService = sessionService;
    }

    /**
     * 执行表达式求值.
     *
     * @param sessionId  session id
     * @param threadId   ThreadReference.uniqueID (0=取 session.currentSuspendedThread)
     * @param frameIndex frame 下标: 0 = 最顶层, 1 = caller, ...
     * @param expression 表达式
     * @return Map { success, expression, threadId, frameIndex, resultType, result, @version }
     */
    public Map<String, Object> eval( final String sessionId, final long threadId, final int frameIndex,
                                     final String expression ) {
        final DebugSession session = sessionService.get( sessionId );

        // 解析 thread: threadId=0 → 取 session 当前 suspended thread
        final ThreadReference thread;
        // A threadId of 0 means the thread recorded on the session at the last stop; any other
        // value is looked up by its JDI uniqueID.
        if ( threadId == 0L ) {
            thread = session.getCurrentSuspendedThread();
        }
        else {
            thread = session.getThread( threadId );
        }
        // A missing thread and a session that is not SUSPENDED produce the same 409 NOT_SUSPENDED.
        if ( thread == null || session.getState() != SessionState.SUSPENDED ) {
            throw new ApiException( 409, "NOT_SUSPENDED",
                "no stop event yet, session state: " + session.getState() );
        }

        // Session state can lag behind the target, so the thread's suspension is checked again at
        // the JDI level; frames() fails on a running thread.
        try {
            // 再次确认线程确实挂起: race condition 防护
            if ( !thread.isSuspended() ) {
                throw new ApiException( 409, "THREAD_NOT_SUSPENDED",
                    "thread is not suspended at JDI level (race condition?)" );
            }

            // 取 frame
            final List<StackFrame> frames = thread.frames();
            // Valid indices are 0..size-1; with 3 frames, index 3 fails and the message shows the
            // range 0..2.
            if ( frameIndex < 0 || frameIndex >= frames.size() ) {
                throw new ApiException( 400, "INVALID_FRAME",
                    "frameIndex " + frameIndex + " out of range (0.." + (frames.size() - 1) + ")" );
            }
            final StackFrame frame = frames.get( frameIndex );

            // 执行 eval
            final ExpressionEvaluator evaluator = new ExpressionEvaluator( session.getVm(), thread, frame );
            // A new evaluator is built for each call; a null value is reported with resultType
            // "null".
            final Value value = evaluator.eval( expression );

            // 渲染结果
            final RenderOptions opts = RenderOptions.builder()
                .depth( 2 )
                .maxNodes( 200 )
                .maxBytes( 256 * 1024 )
                .collectionLimit( 50 )
                .renderMode( RenderOptions.defaults().renderMode() )
                .build();
            // The limits are depth 2, 200 nodes, 262144 bytes and 50 collection elements; only the
            // render mode comes from the defaults, and the counter starts from the 200-node cap.
            final JsonMapper.Counter counter = new JsonMapper.Counter( opts.maxNodes() );
            final Object json = JsonMapper.toJson( value, opts, counter );

            // LinkedHashMap keeps the response keys in insertion order.
            final Map<String, Object> resp = new LinkedHashMap<>();
            resp.put( "success", true );
            resp.put( "expression", expression );
            resp.put( "threadId", thread.uniqueID() );
            resp.put( "frameIndex", frameIndex );
            resp.put( "resultType", value == null ? "null" : value.type().name() );
            resp.put( "result", json );
            resp.put( "@version", JsonMapper.snapshotVersion() );

            return resp;

        } catch ( final ApiException e ) {
            // Classified errors from the checks above are rethrown as they are, so the generic
            // handler does not turn them into a 500.
            throw e; // 已分类错误
        } catch ( final ExpressionEvaluator.EvalException e ) {
            // Evaluator and lexer errors are both treated as caller errors with status 400.
            throw new ApiException( 400, "EVAL_FAILED", e.getMessage() );
        } catch ( final ExpressionLexer.EvalException e ) {
            throw new ApiException( 400, "EVAL_FAILED", e.getMessage() );
        } catch ( final Exception e ) {
            // Any other failure, for example a JDI error while reading frames or evaluating,
            // becomes a 500 that names the exception class.
            throw new ApiException( 500, "EVAL_FAILED",
                "eval crashed: " + e.getClass().getSimpleName() + ": " + e.getMessage() );
        }
    }
}
