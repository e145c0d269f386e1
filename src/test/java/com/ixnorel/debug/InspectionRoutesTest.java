/*
 * Locals, watchpoints and object snapshots with their rendering rules, against a live debuggee.
 */
package com.ixnorel.debug;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static com.ixnorel.debug.DebuggeeProcess.LATE;
import static com.ixnorel.debug.DebuggeeProcess.MAIN;
import static org.assertj.core.api.Assertions.assertThat;

class InspectionRoutesTest extends RouteTestSupport {

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> locals(int frameIndex) {
        // Returns the "locals" list of the given frame, each entry a map with at least name, type
        // and value.
        return (List<Map<String, Object>>) post("locals", Map.of("frameIndex", frameIndex)).getBody().get("locals");
    }

    private static Map<String, Object> named(List<Map<String, Object>> locals, String name) {
        // Picks the first local with that name; orElseThrow fails the test if the name is absent.
        return locals.stream().filter(l -> name.equals(l.get("name"))).findFirst().orElseThrow();
    }

    @Test
    void localsOfFramesAtBreakpoint() throws Exception {
        attach(debuggee);
        // With no frameIndex and no stop, the refusal is NOT_SUSPENDED.
        assertThat(error(post("locals", Map.of()))).isEqualTo("NOT_SUSPENDED");
        breakpoint(MAIN, "total", null);
        awaitStop();
        List<Map<String, Object>> top = locals(0);
        // containsExactly also fixes the order, which must follow the frame's declared locals
        // visible at the total mark.
        assertThat(top).extracting(l -> l.get("name")).containsExactly("i", "account", "doubled", "label");
        assertThat(named(top, "doubled")).containsEntry("type", "int");
        // An object value is rendered as a map carrying @type, @id and fields.
        Map<String, Object> account = map(named(top, "account").get("value"));
        assertThat(account).containsEntry("@type", MAIN + "$Account").containsKey("@id");
        Map<String, Object> fields = map(account.get("fields"));
        assertThat(fields).containsEntry("name", "alice").containsEntry("age", 42);
        // An array is rendered with its length but without a fields entry.
        assertThat(map(fields.get("scores"))).doesNotContainKey("fields").containsEntry("length", 3);
        // Frame 1 is the caller of work, whose locals include app, account and i.
        assertThat(locals(1)).extracting(l -> l.get("name")).contains("app", "account", "i");
        // A frame index past the stack depth answers 400 with INVALID_FRAME.
        ResponseEntity<Map<String, Object>> bad = post("locals", Map.of("frameIndex", 99));
        assertThat(status(bad)).isEqualTo(400);
        assertThat(error(bad)).isEqualTo("INVALID_FRAME");
    }

    @Test
    void watchpointOnLoadedClassStopsAndIsRemoved() throws Exception {
        attach(debuggee);
        assertThat(get("watch/last-hit").getBody()).containsEntry("hit", false);
        // Of these kinds only "modification" is accepted; "write" is refused as INVALID_KIND.
        assertThat(error(post("watch", Map.of("className", MAIN, "fieldName", "total", "kind", "write"))))
                .isEqualTo("INVALID_KIND");
        String id = (String) post("watch", Map.of("className", MAIN, "fieldName", "total", "kind", "modification"))
                .getBody().get("watchpointId");
        assertThat(post("watches", null).getBody().get("watchpoints")).isEqualTo(List.of(id));
        // The modification watchpoint stops at the assignment to total, which is the line marked
        // total in work.
        assertThat(awaitStop()).isEqualTo(MAIN + ".work:" + DebuggeeProcess.line("total"));
        Map<String, Object> hit = get("watch/last-hit").getBody();
        assertThat(hit).containsEntry("hit", true).containsEntry("field", MAIN + ".total")
                .containsEntry("kind", "modification").containsEntry("location", session().getLastLocation().get());
        // Each hit adds doubled to total, so the new value minus the old value must equal doubled
        // in the stopped frame.
        assertThat((Integer) hit.get("newValue") - (Integer) hit.get("oldValue")).isEqualTo((Integer) eval("doubled"));
        assertThat(call(HttpMethod.DELETE, "watch/" + id, null).getBody()).containsEntry("success", true);
        // Deleting the same id a second time answers WATCHPOINT_NOT_FOUND.
        assertThat(call(HttpMethod.DELETE, "watch/" + id, null).getBody()).containsEntry("error", "WATCHPOINT_NOT_FOUND");
    }

    @Test
    void pendingWatchpointActivatesWhenClassLoads() throws Exception {
        // Uses a debuggee of its own, because sendLine makes it load Late and the shared one must
        // keep Late unloaded.
        try (DebuggeeProcess fresh = new DebuggeeProcess()) {
            attach(fresh);
            // No kind is given here. While Late is not loaded, the watchpoint is accepted but is
            // not listed among the active ones.
            String id = (String) post("watch", Map.of("className", LATE, "fieldName", "ticks")).getBody().get("watchpointId");
            assertThat(post("watches", null).getBody().get("watchpoints")).isEqualTo(List.of());
            fresh.sendLine();
            // Once Late loads, the pending watchpoint becomes active and stops at the write to
            // ticks on the late mark.
            assertThat(awaitStop()).isEqualTo(LATE + ".tick:" + DebuggeeProcess.line("late"));
            assertThat(post("watches", null).getBody().get("watchpoints")).isEqualTo(List.of(id));
            assertThat(get("watch/last-hit").getBody()).containsEntry("field", LATE + ".ticks");
        }
    }

    @Test
    void snapshotRendersReachableObject() throws Exception {
        stopOnceAt("work");
        Object id = map(named(locals(0), "account").get("value")).get("@id");
        // A depth of 2 reaches the account's fields and the elements of its scores array.
        Map<String, Object> snap = post("object/" + id + "/snapshot", Map.of("depth", 2)).getBody();
        assertThat(snap).containsEntry("success", true).containsKey("@version");
        Map<String, Object> fields = map(map(snap.get("object")).get("fields"));
        // Without maskSensitive, the password field is returned as it is.
        assertThat(fields).containsEntry("password", "s3cret");
        assertThat(map(fields.get("scores")).get("elements")).isEqualTo(List.of(3, 5, 8));
        // With maskSensitive, the password becomes "***" while ordinary fields such as name stay
        // readable.
        Map<String, Object> masked = post("object/" + id + "/snapshot", Map.of("depth", 2, "maskSensitive", true)).getBody();
        assertThat(map(map(masked.get("object")).get("fields"))).containsEntry("password", "***").containsEntry("name", "alice");
        // An id that names no known object answers 404 with OBJECT_NOT_FOUND.
        ResponseEntity<Map<String, Object>> missing = post("object/987654321/snapshot", Map.of());
        assertThat(status(missing)).isEqualTo(404);
        assertThat(error(missing)).isEqualTo("OBJECT_NOT_FOUND");
    }

    @Test
    void snapshotRenderingLimitsAndModes() throws Exception {
        stopOnceAt("work");
        Object id = map(named(locals(0), "account").get("value")).get("@id");
        // Raw mode renders the boxed age as an object with @type java.lang.Integer instead of a
        // plain number. collectionLimit 2 keeps two elements while length still reports 3, and
        // maxBytes 3 cuts the name to its first three characters.
        Map<String, Object> raw = map(post("object/" + id + "/snapshot",
                Map.of("depth", 2, "renderMode", "raw", "collectionLimit", 2, "maxBytes", 3)).getBody().get("object"));
        Map<String, Object> fields = map(raw.get("fields"));
        assertThat(map(fields.get("age"))).containsEntry("@type", "java.lang.Integer");
        assertThat(map(fields.get("scores"))).containsEntry("length", 3).containsEntry("elements", List.of(3, 5));
        assertThat(fields).containsEntry("name", "ali");
        // Depth 0 renders only the object's identity, with no fields.
        Map<String, Object> shallow = map(post("object/" + id + "/snapshot", Map.of("depth", 0)).getBody().get("object"));
        assertThat(shallow).containsKeys("@type", "@id").doesNotContainKey("fields");
        // With maxNodes 2 the account and its name use up the budget, so the next field, age, is
        // replaced by the placeholder.
        Map<String, Object> capped = map(post("object/" + id + "/snapshot", Map.of("maxNodes", 2)).getBody().get("object"));
        assertThat(map(capped.get("fields"))).containsEntry("name", "alice").containsEntry("age", "<maxNodes reached>");
        // An unknown renderMode is refused as INVALID_RENDER_MODE.
        assertThat(error(post("object/" + id + "/snapshot", Map.of("renderMode", "pretty")))).isEqualTo("INVALID_RENDER_MODE");
    }
}
