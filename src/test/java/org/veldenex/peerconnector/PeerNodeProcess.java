/*
 * Starts a PeerNode in a child JVM so that each instance can have its own database, and waits
 * until its log names the port it bound. The child runs the test JVM's own java binary and class
 * path, with any extra -D options put before the main class. Construction either returns with the
 * URL set or kills the child and throws with the whole log. Callers use try-with-resources so that
 * close ends the child.
 */
package org.veldenex.peerconnector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A PeerNode started as its own process, with its own database, on a free port.
 */
class PeerNodeProcess implements AutoCloseable {

    /**
     * Group 1 captures the port digits, which are only known after the child binds.
     */
    private static final Pattern LISTENING = Pattern.compile("PeerNode listening on 127\\.0\\.0\\.1:(\\d+)");

    private final Process process;
    private final String url;

    /** @param systemProperties -D options of the peer's JVM */
    PeerNodeProcess(final String... systemProperties) throws Exception {
        // The child's output goes to this file, which is read and searched on each poll.
        final File log = File.createTempFile("peernode", ".log");
        log.deleteOnExit();
        final List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path")));
        command.addAll(List.of(systemProperties));
        // The argument 0 asks for port 0, so the OS picks a free port; the real port is then read
        // from the log.
        command.addAll(List.of("org.veldenex.standin.PeerNode", "0"));
        // Stderr is merged into the log so that a start-up error shows in the exception below.
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
        // Up to 300 polls 100 ms apart give the child about 30 seconds to start.
        for (int i = 0; i < 300; i++) {
            final Matcher matcher = LISTENING.matcher(Files.readString(log.toPath()));
            if (matcher.find()) {
                url = "http://127.0.0.1:" + matcher.group(1) + "/";
                return;
            }
            // A child that has already exited will never log the line, so polling stops early.
            if (!process.isAlive()) {
                break;
            }
            Thread.sleep(100);
        }
        process.destroyForcibly();
        throw new IllegalStateException("PeerNode did not start: " + Files.readString(log.toPath()));
    }

    String getUrl() {
        return url;
    }

    @Override
    public void close() throws Exception {
        // Waiting for the exit frees the port and database before the next test starts one.
        process.destroy();
        process.waitFor();
    }
}
