/*
 * Runs one test over the whole data path, timed by the robot's own actions. It starts a controller
 * that begins powered off with 0.5 s cycles and a fault every cycle, plus a daemon, and runs
 * TelemetryManager at 200 ms. Next it drives the robot through power on, play and unlock with
 * dashboard commands. After each step, await polls the recorded batches for the first payload of a
 * type whose field has a given value. Fields that vary from run to run are removed and
 * range-checked, and the rest is compared whole with a lenient-parsed expected node.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.testing.DaemonRecords;
import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ur.urcap.host.PolyScope;
import com.ur.urcap.host.Screens;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 4 end to end: the robot controller stand-in's primary interface -> PSCIDataStream -> MergedSources ->
 * TelemetryManager -> IotChannelSink -> the daemon stand-in's batches. Each payload is compared field by field with
 * the stand-in's simulated robot: powered off first (fixed values), then powered on and playing its program
 * (variables of the start, a protective stop at the end of cycle 1, a runtime exception at the end of 2).
 */
public class RobotDataTest {

    /**
     * Lenient parsing lets expected payloads use single quotes and unquoted names; JsonNode
     * equality still tells number node types apart, so 0.0 and 0 differ.
     */
    private static final ObjectMapper JSON = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true)
            .configure(JsonParser.Feature.ALLOW_UNQUOTED_FIELD_NAMES, true);

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private DaemonRecords daemon;

    @Test
    public void theRobotsStateAndProgramReachTheDaemonInBatches() throws Exception {
        // Set up before either process starts, as the class setup does in the other telemetry
        // tests.
        Screens.urConnectNodeCreated(); // PolyScope 5.11.0
        daemon = new DaemonRecords(folder.getRoot());
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        TelemetryManager telemetry = new TelemetryManager(executor, AssemblyFacilitiesCreator.createDefault());
        // Both processes close only after the finally below has stopped telemetry and the
        // executor.
        try (StandIn controller = StandIn.controller("--start", "power_off", "--cycle-seconds", "0.5", "--fault-every", "1");
             StandIn ignored = daemon.start("1234")) {
            telemetry.startTelemetry(new StartTelemetryRequest("1234", PolyScope.SERIAL_NUMBER, 200));
            try {
                assertEquals(json("{robotMode: 3, powerOn: false, programRunning: false, programPaused: false,"
                        + " emergencyStopped: false, protectiveStopped: false}"), await("statusRuntime", "robotMode", "3"));
                // motors at ambient temperature, 28 + 0.4 * joint (floats)
                assertEquals(json("{T_motor: [28.0, 28.4, 28.8, 29.2, 29.6, 30.0]}"), await("metricsJointLoad", null, null));
                ObjectNode board = await("metricsBoardLoad", "safetyMode", "1");
                // Removed before the comparison because the board temperature drifts; only its
                // range is checked.
                double temperature = board.remove("masterBoardTemperature").asDouble();
                assertTrue("cooling from 31 to 30: " + temperature, temperature >= 30 && temperature <= 31);
                // (double) 0.04f is the float 0.04 widened to double, the value a float field
                // carries, which differs from the double 0.04.
                assertEquals(json("{robotVoltage48V: 0.0, robotCurrent: 0.0, masterIOCurrent: " + (double) 0.04f
                        + ", safetyMode: 1}"), board);
                // safeguard inputs CI0 and CI1 closed, every output off
                assertEquals(json("{DIn: 0, DOut: 0, CfgDIn: 3, CfgDOut: 0, ToolDIn: 0, ToolDOut: 0}"),
                        await("ioTerminalDigitalCollection", null, null));
                ObjectNode analog = await("ioTerminalAnalogIo", null, null);
                // AIn1 varies between readings, so it is range-checked and removed before the rest
                // is compared.
                double ain1 = analog.remove("AIn1").asDouble();
                assertTrue("2.5 +- 0.5: " + ain1, ain1 >= 2 && ain1 <= 3);
                assertEquals(json("{AIn0: 4.0, AOut0: 0.0, AOut1: 0.0}"), analog);

                // Each command is sent only after the previous reply line, so power on, brake
                // release and play run in this order.
                dashboard("power on", "brake release", "play");
                assertEquals(json("{robotMode: 7, powerOn: true, programRunning: true, programPaused: false,"
                        + " emergencyStopped: false, protectiveStopped: false}"), await("statusRuntime", "programRunning", "true"));
                // the program's globals: the hidden one and the pose (unsupported) are left out
                ObjectNode variables = await("programVariablesRecords", "myur_cycles", "0");
                String step = variables.remove("myur_step").asText(); // the batch's last record: its step is timing
                assertTrue("a step of the cycle, 0 to 3: " + step, step.matches("[0-3]"));
                assertEquals(json("{myur_cycles: '0', myur_part: 'part-0000', myur_ok: 'true',"
                        + " myur_cycle_time: '0.5', myur_counts: '[0,0]'}"), variables);

                assertEquals(json("{code: 'CODE_209A1', lvl: 'VIOLATION', ct: 'Protective stop',"
                        + " ce: 'The robot stopped to protect itself or its surroundings.',"
                        + " cs: 'Inspect the cause of the protective stop before the program goes on.',"
                        + " at: 'Protective stop: collision detected by joint 1',"
                        + " ae: 'The torque of joint 1 exceeded the limit expected for the planned motion.',"
                        + " as: 'Check the robot\\'s path and payload settings for obstacles or a wrong payload.'}"),
                        await("diagnosticsErrors", "code", "CODE_209A1"));
                // Only three fields are checked here; the rest of the safety-mode payload is not
                // compared.
                ObjectNode stop = await("diagnosticsSafetymode", "code", "CODE_209A1");
                assertEquals("3", stop.get("safetyModeType").asText());
                assertEquals("Protective stop", stop.get("msg").asText());
                assertEquals("Protective stop: collision detected by joint 1", stop.get("at").asText());
                assertEquals(json("{robotMode: 7, powerOn: true, programRunning: false, programPaused: true,"
                        + " emergencyStopped: false, protectiveStopped: true}"), await("statusRuntime", "protectiveStopped", "true"));

                // The unlock clears the protective stop, so a warning, a return to normal safety
                // mode and the cycle 2 runtime exception follow.
                dashboard("unlock protective stop");
                assertEquals(json("{code: 'CODE_210A0', lvl: 'WARNING', ct: 'Protective stop released',"
                        + " at: 'Protective stop released, the program continues (protective stop 1)',"
                        + " ae: 'The safety system returned to normal mode after a protective stop.'}"),
                        await("diagnosticsWarnings", "code", "CODE_210A0"));
                assertEquals(json("{code: 'CODE_211A0', safetyModeType: '1', msg: 'Safety mode normal', at: 'Safety mode normal',"
                        + " ae: 'The safety system is in normal mode.'}"), await("diagnosticsSafetymode", "code", "CODE_211A0"));
                assertEquals(json("{scriptLineNumber: 27, scriptColumnNumber: 14,"
                        + " msg: 'Index out of bounds: myur_counts[3], the list has 2 elements'}"),
                        await("diagnosticsRuntimeException", null, null));
                // By cycle 2 the counters read [2,0] and the step is back at 0, so the whole
                // record can be compared.
                assertEquals(json("{myur_cycles: '2', myur_step: '0', myur_part: 'part-0002', myur_ok: 'true',"
                        + " myur_cycle_time: '0.5', myur_counts: '[2,0]'}"), await("programVariablesRecords", "myur_cycles", "2"));
            } finally {
                telemetry.stopTelemetry();
                executor.shutdownNow();
            }
        }
        // "Robot powered on" is an INFO robot message: neither an error nor a warning
        for (JsonNode batch : daemon.batches()) {
            // Checks the whole batch text, so the code cannot appear under any type.
            assertFalse(batch.toString(), batch.toString().contains("CODE_0A0"));
        }
    }

    /**
     * Public and static so other tests can build expected payloads with the same lenient parser.
     */
    public static JsonNode json(String text) throws Exception {
        return JSON.readTree(text);
    }

    // the first payload of the type in the batches the daemon received whose field has the value (any, if field is null)
    private ObjectNode await(String type, String field, String value) throws Exception {
        // Polls every 50 ms for up to 8 s and rescans all batches from the first each time, so it
        // returns the earliest match; the deep copy lets callers remove fields without touching
        // the recorded batch.
        for (long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            for (JsonNode batch : daemon.batches()) {
                JsonNode node = batch.path(type);
                // A type with records is searched record by record; otherwise the node itself is
                // the only candidate, and a missing type yields a missing node, which the check
                // below skips.
                for (JsonNode payload : node.has("records") ? node.get("records") : Collections.singletonList(node)) {
                    // asText turns numbers and booleans into text, so "3" matches 3 and "true"
                    // matches true.
                    if (!payload.isMissingNode() && (field == null || payload.path(field).asText().equals(value))) {
                        return (ObjectNode) payload.deepCopy();
                    }
                }
            }
        }
        // Names the type, the field and value, and how many batches were searched, for a failed
        // wait.
        throw new AssertionError("no " + type + " with " + field + "=" + value + " in " + daemon.batches().size() + " batches");
    }

    /**
     * Reads the greeting line, then sends each command and reads exactly one reply line before the
     * next; the replies are not checked.
     */
    private static void dashboard(String... commands) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 29999)) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
            in.readLine();
            for (String command : commands) {
                out.println(command);
                in.readLine();
            }
        }
    }
}
