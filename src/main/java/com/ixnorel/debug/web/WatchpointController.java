/*
 * Spring REST controller that sets, lists, reports and removes JDI field watchpoints for a debug
 * session. Setting and listing go through WatchpointService. The last-hit and delete handlers read
 * the DebugSession from SessionService directly: its last recorded watchpoint event, its last
 * location, and its map from watchpoint ids to JDI event requests. Delete needs an attached VM,
 * and it removes the id from that map before disabling and deleting the JDI request.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.json.JsonMapper;
import com.ixnorel.debug.json.RenderOptions;
import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.watchpoint.WatchpointService;
import com.sun.jdi.Value;
import com.sun.jdi.event.AccessWatchpointEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.sun.jdi.request.EventRequest;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Watchpoint endpoints:
 *
 * <pre>
 *   POST /session/{id}/watch   body {"className":"A","fieldName":"count","kind":"modification"}
 *   POST /session/{id}/watches
 * </pre>
 */
@RestController
@RequestMapping("/session")
public class WatchpointController {

    private final WatchpointService watchpointService;
    private final SessionService sessionService;

    public WatchpointController(WatchpointService watchpointService, SessionService sessionService) {
        this.watchpointService = watchpointService;
        this.sessionService = sessionService;
    }

    @PostMapping("/{sessionId}/watch")
    public Map<String, Object> watch(@PathVariable String sessionId,
                                     @RequestBody Map<String, Object> body) {
        // A missing key gives null, which is passed on to setWatchpoint unchanged. A non-string
        // value fails this cast with ClassCastException.
        String className = (String) body.get("className");
        String fieldName = (String) body.get("fieldName");
        // Under the Map contract the default applies only when the key is absent, so an explicit
        // JSON null for kind stays null.
        String kind = (String) body.getOrDefault("kind", "modification");
        String wpId = watchpointService.setWatchpoint(sessionId, className, fieldName, kind);
        // LinkedHashMap keeps insertion order, so the JSON fields appear in the order they are
        // put.
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("watchpointId", wpId);
        resp.put("className", className);
        resp.put("fieldName", fieldName);
        resp.put("kind", kind);
        return resp;
    }

    @PostMapping("/{sessionId}/watches")
    public Map<String, Object> list(@PathVariable String sessionId) {
        List<String> ids = watchpointService.listWatchpoints(sessionId);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.put("watchpoints", ids);
        return resp;
    }

    /**
     * GET /session/{id}/watch/last-hit
     *
     * Returns details of the last recorded watchpoint hit.
     * Includes the before/after values of the field and location info.
     *
     * If no watchpoint hit has occurred, returns {"hit": false}.
     */
    @GetMapping("/{sessionId}/watch/last-hit")
    public Map<String, Object> lastHit(@PathVariable String sessionId) {
        DebugSession session = sessionService.get(sessionId);
        // A null from the session's last-event holder means no hit has been recorded for this
        // session.
        WatchpointEvent we = session.getLastWatchpointEvent().get();
        Map<String, Object> resp = new LinkedHashMap<>();
        // This early return also skips the @version stamp and all value rendering.
        if (we == null) {
            resp.put("success", false);
            resp.put("message", "no watchpoint hit recorded yet");
            resp.put("hit", false);
            return resp;
        }

        resp.put("success", true);
        resp.put("hit", true);
        resp.put("@version", JsonMapper.snapshotVersion());

        // Field info
        try {
            // Any exception while resolving the declaring type or field name is reported as "?"
            // rather than failing the request.
            resp.put("field", we.field().declaringType().name() + "." + we.field().name());
        } catch (Exception e) {
            resp.put("field", "?");
        }
        // Every event that is not an AccessWatchpointEvent is labelled modification.
        resp.put("kind", (we instanceof AccessWatchpointEvent) ? "access" : "modification");

        // Before/after values.
        RenderOptions opts = RenderOptions.builder().depth(1).collectionLimit(50).build();
        // One counter is shared by both renders, so oldValue and newValue draw on a single
        // maxNodes budget, and newValue gets only what oldValue left unused.
        JsonMapper.Counter counter = new JsonMapper.Counter(opts.maxNodes());
        // For a modification event this is the field's value before the write. For an access event
        // it is the value being read.
        resp.put("oldValue", JsonMapper.toJson(we.valueCurrent(), opts, counter));
        Value newVal = null;
        if (we instanceof ModificationWatchpointEvent mwe) {
            try {
                newVal = mwe.valueToBe();
            } catch (Exception ex) {
                newVal = null;
            }
        }
        // Access events, and modification events whose valueToBe threw, pass null here.
        resp.put("newValue", JsonMapper.toJson(newVal, opts, counter));

        // Location (where it happened)
        try {
            // If the location lookup throws, the location key is left out of the response
            // entirely.
            resp.put("location", session.getLastLocation().get());
        } catch (Exception e) {
            // not critical
        }
        return resp;
    }

    /**
     * DELETE /session/{id}/watch/{watchpointId}
     *
     * Removes a previously set watchpoint. Returns success=false with
     * WATCHPOINT_NOT_FOUND if the watchpoint does not exist.
     */
    @DeleteMapping("/{sessionId}/watch/{watchpointId}")
    public Map<String, Object> removeWatchpoint(@PathVariable String sessionId,
                                                @PathVariable String watchpointId) {
        DebugSession session = sessionService.get(sessionId);
        // The 409 is raised before the watchpoint map is touched, so nothing is removed while
        // detached.
        if (session.getVm() == null) {
            throw new ApiException(409, "NOT_ATTACHED", "session is not attached");
        }
        // Removing the entry first means a repeated delete of the same id returns
        // WATCHPOINT_NOT_FOUND.
        EventRequest req = session.getWatchpoints().remove(watchpointId);
        Map<String, Object> resp = new LinkedHashMap<>();
        if (req == null) {
            resp.put("success", false);
            resp.put("error", "WATCHPOINT_NOT_FOUND");
            resp.put("message", "watchpoint " + watchpointId + " not found (already removed or not set)");
            return resp;
        }
        // Failures in disable and in deleteEventRequest are swallowed, so the response reports
        // success once the map entry is gone, even if the VM calls fail.
        try {
            req.disable();
        } catch (Exception ignored) {}
        try {
            session.getVm().eventRequestManager().deleteEventRequest(req);
        } catch (Exception ignored) {}
        resp.put("success", true);
        resp.put("watchpointId", watchpointId);
        return resp;
    }
}
