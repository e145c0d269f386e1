/*
 * Base of the route tests: the whole service on a random port, one debuggee per test class, a
 * fresh session id per test (detached afterwards), and small helpers to call routes.
 */
package com.ixnorel.debug;

import com.ixnorel.debug.session.DebugSession;
import com.ixnorel.debug.session.SessionService;
import com.ixnorel.debug.session.SessionState;

import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * The whole application starts on a random port, so the routes are exercised over real HTTP.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
public abstract class RouteTestSupport {

    /**
     * Static and shared by all tests of one class. It is started once in startDebuggee and killed
     * in stopDebuggee.
     */
    protected static DebuggeeProcess debuggee;

    @Autowired
    protected TestRestTemplate rest;

    @Autowired
    protected SessionService sessionService;

    /**
     * Set afresh before each test, so every test addresses a session of its own under
     * /session/{sid}.
     */
    protected String sid;

    @BeforeAll
    static void startDebuggee() throws Exception {
        debuggee = new DebuggeeProcess();
    }

    @AfterAll
    static void stopDebuggee() {
        debuggee.close();
    }

    @BeforeEach
    void newSession() {
        sid = "t-" + UUID.randomUUID();
    }

    @AfterEach
    void detach() {
        // Detaches each test's session after the test, so it does not stay attached to the shared
        // debuggee while the next test attaches under its new id.
        post("detach", null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    protected ResponseEntity<Map<String, Object>> call(HttpMethod method, String path, Object body) {
        // Every route lives under /session/{sid}/. A null body sends no entity, and the body is
        // read as a raw Map, which is why the raw and unchecked casts are needed.
        ResponseEntity r = rest.exchange("/session/" + sid + "/" + path, method,
                body == null ? null : new HttpEntity<>(body), Map.class);
        return r;
    }

    protected ResponseEntity<Map<String, Object>> post(String path, Object body) {
        return call(HttpMethod.POST, path, body);
    }

    protected ResponseEntity<Map<String, Object>> get(String path) {
        return call(HttpMethod.GET, path, null);
    }

    protected DebugSession session() {
        return sessionService.get(sid);
    }

    protected void attach(DebuggeeProcess target) {
        // Attach must answer 200; any failure stops the test here.
        assertThat(post("attach", Map.of("host", "127.0.0.1", "port", target.port)).getStatusCode().value()).isEqualTo(200);
    }

    /** Sets a line breakpoint at a marked line of the debuggee and returns its id. */
    protected String breakpoint(String className, String mark, String condition) throws Exception {
        // Copied into a HashMap because Map.of is immutable, and condition is put only when
        // present because Map.of also rejects null values.
        Map<String, Object> body = new java.util.HashMap<>(Map.of("className", className, "line", DebuggeeProcess.line(mark)));
        if (condition != null) body.put("condition", condition);
        return (String) post("breakpoint", body).getBody().get("breakpointId");
    }

    /** Attaches to the shared debuggee, stops it once at a marked line of Debuggee and removes that breakpoint. */
    protected void stopOnceAt(String mark) throws Exception {
        attach(debuggee);
        String id = breakpoint(DebuggeeProcess.MAIN, mark, null);
        awaitStop();
        // Removing the breakpoint keeps later resumes from stopping again at the same line.
        post("breakpoint/" + id + "/remove", null);
    }

    /** Waits until the target has stopped, and returns the session's last location. */
    protected String awaitStop() throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 seconds in total, for the state to become
        // SUSPENDED.
        for (int i = 0; i < 200 && session().getState() != SessionState.SUSPENDED; i++) {
            Thread.sleep(50);
        }
        // Fails the test if the loop ran out before the target stopped.
        assertThat(session().getState()).isEqualTo(SessionState.SUSPENDED);
        // The location reads as "class.method:line", which callers compare against marked lines.
        return session().getLastLocation().get();
    }

    protected Object eval(String expression) {
        ResponseEntity<Map<String, Object>> r = post("eval", Map.of("expression", expression));
        // On failure, the message shows the expression and the whole answer body.
        assertThat(r.getStatusCode().value()).as(expression + " -> " + r.getBody()).isEqualTo(200);
        return r.getBody().get("result");
    }

    @SuppressWarnings("unchecked")
    protected static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }

    protected static int status(ResponseEntity<?> r) {
        return r.getStatusCode().value();
    }

    protected static Object error(ResponseEntity<Map<String, Object>> r) {
        // The error code, or null when the answer carries none.
        return r.getBody().get("error");
    }
}
