/*
 * Takes a bounded snapshot of one object in a debug session, named by a numeric object id in the
 * path. Optional body fields set depth, node, byte and collection limits plus masking and render
 * mode, each defaulting when missing. The service's result is merged after a success flag.
 */
package com.ixnorel.debug.web;

import com.ixnorel.debug.snapshot.SnapshotService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/session")
public class SnapshotController {

    private final SnapshotService snapshotService;

    public SnapshotController(SnapshotService snapshotService) {
        this.snapshotService = snapshotService;
    }

    @PostMapping(value = "/{sessionId}/object/{objectId}/snapshot")
    public Map<String, Object> snapshot(@PathVariable String sessionId,
                                         @PathVariable long objectId,
                                         @RequestBody(required = false) Map<String, Object> body) {
        int depth = getInt(body, "depth", 1);
        int maxNodes = getInt(body, "maxNodes", 200);
        // The defaults are depth 1, 200 nodes, 262144 bytes (256 KiB) and 50 collection entries.
        // Values are not clamped here, and a fractional number such as 2.7 becomes 2 through
        // intValue.
        int maxBytes = getInt(body, "maxBytes", 262144);
        int collectionLimit = getInt(body, "collectionLimit", 50);
        // Masking is off unless maskSensitive is exactly Boolean true, so the string "true" leaves
        // it off.
        boolean maskSensitive = body != null && Boolean.TRUE.equals(body.get("maskSensitive"));
        String renderMode = getString(body, "renderMode", "readable");

        Map<String, Object> result = snapshotService.snapshot(
                sessionId, objectId, depth, maxNodes, maxBytes,
                collectionLimit, renderMode, maskSensitive);
        Map<String, Object> resp = new LinkedHashMap<>();
        resp.put("success", true);
        resp.putAll(result);
        return resp;
    }

    private static int getInt(Map<String, Object> body, String key, int def) {
        if (body != null && body.get(key) instanceof Number n) return n.intValue();
        return def;
    }

    private static String getString(Map<String, Object> body, String key, String def) {
        // A blank string counts as absent, so renderMode " " becomes "readable".
        if (body != null && body.get(key) instanceof String s && !s.isBlank()) return s;
        return def;
    }
}
