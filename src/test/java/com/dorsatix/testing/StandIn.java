package com.dorsatix.testing;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the python stand-ins in stubs/ (daemon, robot controller, fleet API) for a test:
 * starts it, waits for its ready line, and stops it by its process.
 */
public final class StandIn implements AutoCloseable {

    public static final File ROOT = new File(System.getProperty("myur.root", ".")).getAbsoluteFile();
    /**
     * Left relative: it resolves against the JVM's working directory, not against ROOT.
     */
    public static final File RUN_DIR = new File(System.getenv().getOrDefault("MYUR_RUN_DIR", "run"));
    /** The PIN the daemon stand-in accepts when it is not given one (as PolyScope runs it for the bundle). */
    public static final String DAEMON_PIN = "123456";

    private final Process process;
    private final String readyLine;

    /**
     * Blocks with no time limit until a stdout line contains the marker. stderr goes to this JVM's
     * stderr.
     */
    private StandIn(String script, String readyMarker, String... args) throws IOException {
        List<String> cmd = new ArrayList<String>(Arrays.asList("python3", new File(ROOT, script).getPath()));
        cmd.addAll(Arrays.asList(args));
        process = new ProcessBuilder(cmd).directory(ROOT).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        // Lines before the marker are dropped. The marker matches as a substring anywhere in the
        // line.
        while ((line = out.readLine()) != null && !line.contains(readyMarker)) {
        }
        // stdout ended before any ready line.
        if (line == null) {
            throw new IOException(script + " did not start");
        }
        readyLine = line;
        final BufferedReader rest = out;
        Thread drain = new Thread(new Runnable() {
            public void run() {
                try {
                    while (rest.readLine() != null) {
                    }
                } catch (IOException ignored) {
                }
            }
        });
        drain.setDaemon(true);
        drain.start();
    }

    /** The myUR daemon stand-in on 127.0.0.1:40472, accepting the given PIN. */
    public static StandIn daemon(String pin, String... more) throws IOException {
        List<String> args = new ArrayList<String>(Arrays.asList("--pin", pin));
        args.addAll(Arrays.asList(more));
        return new StandIn("stubs/daemon/myur_daemon.py", "listening", args.toArray(new String[0]));
    }

    /** The robot controller stand-in: primary interface 30001, RTDE 30004, dashboard 29999. */
    public static StandIn controller(String... args) throws IOException {
        return new StandIn("stubs/controller/robot_controller.py", "ready", args);
    }

    /** The fleet API stand-in on https://127.0.0.1:40480. */
    public static StandIn fleet(String... args) throws IOException {
        return new StandIn("stubs/fleet/fleet_server.py", "ready", args);
    }

    /**
     * The whole line that contained the marker, not just the marker.
     */
    public String readyLine() {
        return readyLine;
    }

    @Override
    public void close() throws InterruptedException {
        // Asks politely first, allows 5 s, then kills. Calling this twice is harmless.
        process.destroy();
        if (!process.waitFor(5, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
    }
}
