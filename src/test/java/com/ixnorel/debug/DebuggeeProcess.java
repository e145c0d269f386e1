/*
 * Runs the test debuggee (com.ixnorel.debuggee.Debuggee) as a child JVM that listens for JDWP on a
 * free loopback port, and finds the lines its "mark:" comments name.
 */
package com.ixnorel.debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class DebuggeeProcess implements AutoCloseable {

    public static final String MAIN = "com.ixnorel.debuggee.Debuggee";
    public static final String LATE = "com.ixnorel.debuggee.Late";

    private final Process process;
    public final int port;

    public DebuggeeProcess() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        process = new ProcessBuilder(java,
                "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + port,
                "-cp", "target/test-classes", MAIN)
                .redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String first = out.readLine();
        if (first == null || !first.startsWith("Listening")) {
            throw new IOException("debuggee did not start: " + first);
        }
    }

    /** Makes the debuggee load the class Late. */
    public void sendLine() throws IOException {
        OutputStream in = process.getOutputStream();
        in.write("go\n".getBytes(StandardCharsets.UTF_8));
        in.flush();
    }

    /** The line of the debuggee source that carries "mark:" + name. */
    public static int line(String name) throws IOException {
        String file = name.equals("late") ? "Late.java" : "Debuggee.java";
        List<String> lines = Files.readAllLines(Path.of("src/test/java/com/ixnorel/debuggee", file));
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).endsWith("// mark:" + name)) return i + 1;
        }
        throw new IllegalArgumentException(name);
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
