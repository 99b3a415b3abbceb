/*
 * Starts a stub HTTP server as a separate Java process and waits until it accepts connections on a
 * local port. start() picks a free port, and the constructor checks that port, launches the stub
 * and polls it. close() kills the process and waits for it to exit.
 */
package com.evsalix.maydayimenes;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Runs stubs/AudioHost.java in its own JVM for a test and stops it again. */
final class AudioHostProcess implements AutoCloseable {
    final int port;
    private final Process process;

    /** Fails at once when the port is taken, so that no other server answers in its place. */
    AudioHostProcess(int port, String folder) throws IOException, InterruptedException {
        this.port = port;
        // Binding to the loopback address checks the same interface that the readiness loop
        // connects to; a taken port throws here, before any process starts.
        new ServerSocket(port, 1, InetAddress.getLoopbackAddress()).close();
        // Uses the java binary of the JVM running the tests, which runs the stub straight from its
        // source file.
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // The stub's normal output is discarded, while its errors appear in the test output.
        process = new ProcessBuilder(java, "stubs/AudioHost.java", String.valueOf(port), folder)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .redirectError(ProcessBuilder.Redirect.INHERIT)
                .start();
        long deadline = System.currentTimeMillis() + 30000;
        while (true) {
            // A stub that has died fails the start at once with its exit code instead of waiting
            // for the deadline.
            if (!process.isAlive()) {
                throw new IOException("AudioHost exited with " + process.exitValue());
            }
            // A successful connection means the stub is listening, and the socket is closed at
            // once.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    // Kills the stub before failing, so no process outlives a start that timed
                    // out.
                    close();
                    throw new IOException("AudioHost did not start on port " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    /** Starts the host on a free port, serving the stubs folder. */
    static AudioHostProcess start() throws IOException, InterruptedException {
        int port;
        // Port 0 lets the system choose a free port. The socket is closed before the stub binds
        // the port, and the constructor's own bind check fails if another process took it in
        // between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        return new AudioHostProcess(port, "stubs");
    }

    String baseUrl() {
        return "http://127.0.0.1:" + port + "/";
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        // Waits for the process to exit, so its port is released before this returns.
        process.waitFor();
    }
}
