/*
 * Renders one object of a stopped target by its uniqueID, the "@id" that locals and eval print.
 * The object is looked for among those reachable from the current thread's frames: this and the
 * visible locals of each frame, then their fields and array elements, breadth first, each object
 * once and at most MAX_VISITED in all.
 */
package com.ixnorel.debug.snapshot;

import com.ixnorel.debug.json.JsonMapper;
import com.ixnorel.debug.json.RenderOptions;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;
import com.ixnorel.debug.web.ApiException;
import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;

/**
 * Needs a stopped target, since the search walks the current thread's frames and reads their
 * values.
 */
@Service
public class SnapshotService {

    /** How many objects one search visits at most. */
    private static final int MAX_VISITED = 10_000;

    private final SessionService sessionService;

    public SnapshotService(SessionService sessionService) {
        this.sessionService = sessionService;
    }

    /**
     * @return {objectId, @version, object}
     * @throws ApiException INVALID_RENDER_MODE 400, NOT_SUSPENDED 409, OBJECT_NOT_FOUND 404
     */
    public Map<String, Object> snapshot(String sessionId, long objectId, int depth, int maxNodes, int maxBytes,
                                        int collectionLimit, String renderMode, boolean maskSensitive) {
        // Checked before the session is fetched, so a bad mode gives 400 without creating a
        // session for an unknown id.
        if (!"readable".equals(renderMode) && !"raw".equals(renderMode)) {
            throw new ApiException(400, "INVALID_RENDER_MODE", "renderMode must be 'readable' or 'raw', got: " + renderMode);
        }
        DebugSession session = sessionService.get(sessionId);
        ThreadReference thread = session.getCurrentSuspendedThread();
        // Without a recorded stop there are no frames to search from.
        if (thread == null || session.getState() != SessionState.SUSPENDED) {
            throw new ApiException(409, "NOT_SUSPENDED",
                    "no stop event yet, session state: " + session.getState());
        }
        ObjectReference target;
        // Any JDI failure during the search, such as a frame that became invalid, is answered as
        // SNAPSHOT_FAILED 500.
        try {
            target = find(thread, objectId);
        } catch (Exception e) {
            throw new ApiException(500, "SNAPSHOT_FAILED", e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Null covers an object no frame reaches and one that lies beyond the first MAX_VISITED
        // objects searched.
        if (target == null) {
            throw new ApiException(404, "OBJECT_NOT_FOUND", "no reachable object with id " + objectId);
        }
        // The caller's limits pass through as given; no range is checked here.
        RenderOptions opts = RenderOptions.builder()
                .depth(depth)
                .maxNodes(maxNodes)
                .maxBytes(maxBytes)
                .collectionLimit(collectionLimit)
                .renderMode(renderMode)
                .maskSensitive(maskSensitive)
                .build();
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("objectId", objectId);
        resp.put("@version", JsonMapper.snapshotVersion());
        // The Counter gets the same maxNodes as the options; each rendered value, primitives and
        // nulls included, takes one count, and values past the maximum render as "<maxNodes
        // reached>".
        resp.put("object", JsonMapper.toJson(target, opts, new JsonMapper.Counter(maxNodes)));
        return resp;
    }

    /**
     * All roots of every frame are queued before any field is followed: if frame 0's this holds
     * field a and frame 1 has local b, the order is frame 0's this, frame 0's locals, frame 1's
     * this, b, then a.
     */
    private static ObjectReference find(ThreadReference thread, long objectId) throws Exception {
        Deque<ObjectReference> queue = new ArrayDeque<>();
        for (StackFrame frame : thread.frames()) {
            // A static or native frame has no this; enqueue drops the null because it is not an
            // ObjectReference.
            enqueue(queue, frame.thisObject());
            try {
                // Only the variables in scope at the frame's current location are read.
                enqueue(queue, frame.getValues(frame.visibleVariables()).values());
            } catch (AbsentInformationException ignored) {
                // a frame without local variable information offers only this
            }
        }
        Set<Long> visited = new HashSet<>();
        // The limit counts distinct objects; once 10,000 have been visited the search gives up and
        // returns null, even if the target is still queued.
        while (!queue.isEmpty() && visited.size() < MAX_VISITED) {
            ObjectReference obj = queue.poll();
            // An object reached a second time is skipped, which also keeps reference cycles from
            // looping.
            if (!visited.add(obj.uniqueID())) {
                continue;
            }
            // A root can itself be the match.
            if (obj.uniqueID() == objectId) {
                return obj;
            }
            // Every element of an array is read, however long it is; primitive elements are
            // dropped by enqueue.
            if (obj instanceof ArrayReference arr) {
                enqueue(queue, arr.getValues());
            } else {
                // allFields includes inherited fields; static fields are left out, so only
                // instance state is followed.
                for (Field f : obj.referenceType().allFields()) {
                    if (!f.isStatic()) {
                        enqueue(queue, obj.getValue(f));
                    }
                }
            }
        }
        return null;
    }

    /**
     * Values of any kind may come in; only object references are queued.
     */
    private static void enqueue(Deque<ObjectReference> queue, Collection<? extends Value> values) {
        values.forEach(v -> enqueue(queue, v));
    }

    private static void enqueue(Deque<ObjectReference> queue, Value value) {
        // Primitives and nulls fail this test and are never queued, so every queued entry has a
        // uniqueID.
        if (value instanceof ObjectReference obj) {
            queue.add(obj);
        }
    }
}
