package com.dorsatix.infrastructure.sources.urcontrol.client.psci;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.infrastructure.sources.PSCISource;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static com.dorsatix.infrastructure.sources.RobotDataTest.json;
import static org.junit.Assert.assertEquals;

/**
 * The primary interface's rules, read as the program reads the controller: PSCISource's PSCIDataStream on the
 * controller's port 30001 (served here by the test, with messages built here after a Version message) decodes
 * them, and MessageAssemblers hands each package to the encoders.
 */
public class PrimaryInterfaceRulesTest {

    /**
     * The controller version is sent first, because the type ids of program variables depend on
     * it.
     */
    private static final int[] V5_11 = {5, 11};

    @Test
    public void robotStatePackagesAreReadWithinTheirBounds() throws Exception {
        // robot mode: timestamp, real robot connected, enabled, power on, emergency stop, protective stop, running,
        // paused, robot mode -1 (NO_CONTROLLER: signed); tool data (2) has no decoder: skipped
        byte[] robotMode = message(0, 7L, true, true, true, true, false, false, true, (byte) -1);
        // The two ints are the digital input and output bit words. 0x3F0301 gives DIn 1, CfgDIn 3
        // and ToolDIn 15, with bits 20 and 21 dropped; 0x010104 gives DOut 4, CfgDOut 1 and
        // ToolDOut 1.
        byte[] masterboard = message(3, 0x3F0301, 0x010104, (byte) 0, (byte) 0, 1.5, 2.5, (byte) 0, (byte) 0, 0.25, 0.75,
                35f, 47.5f, 1.25f, 0.5f, (byte) 3, (byte) 0);
        // The tool data package sits between the two and must be skipped by its length for the
        // masterboard to be read.
        List<CloudMessage> messages = decode(V5_11, 4, message(16, robotMode, message(2, 1, 2, 3), masterboard));
        // The masterboard package yields three payloads.
        assertEquals("[statusRuntime, metricsBoardLoad, ioTerminalDigitalCollection, ioTerminalAnalogIo]", types(messages));
        assertEquals(json("{robotMode: -1, powerOn: true, programRunning: false, programPaused: true,"
                + " emergencyStopped: true, protectiveStopped: false}"), messages.get(0).getJsonPayload());
        // digital bits 0-7 standard, 8-15 configurable, 16-19 tool
        assertEquals(json("{DIn: 1, DOut: 4, CfgDIn: 3, CfgDOut: 1, ToolDIn: 15, ToolDOut: 1}"), messages.get(2).getJsonPayload());

        // a package that ends before its fields (5 joints), or that overruns its message, is malformed: the reading
        // stops there
        List<Object> joints = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // A joint is 3 doubles, 4 floats and a byte, 41 bytes, so 5 joints are 205 bytes where
            // 6 would be 246.
            joints.add(bytes(1.0, 2.0, 3.0, 4f, 48f, 40f + i, 50f, (byte) 253));
        }
        // The second malformed message has a package whose length says 100, while its message
        // holds 13 bytes of body.
        for (byte[] malformed : new byte[][] {message(16, message(1, joints.toArray())), message(16, bytes(100, (byte) 0, 7L))}) {
            // With 2 expected, the wait runs its full 3 s, and then a single statusRuntime is
            // asserted.
            assertEquals("[statusRuntime]", types(decode(V5_11, 2, message(16, robotMode), malformed, message(16, robotMode))));
        }
    }

    @Test
    public void errorCodesAreSentByReportLevel() throws Exception {
        // timestamp, source, robot message type 6; code, argument, report level, data type, data, text
        List<CloudMessage> messages = decode(V5_11, 1,
                message(20, 1L, (byte) -2, (byte) 6, 999, 0, 4, (byte) 0, 0, "fault"),
                message(20, 2L, (byte) -2, (byte) 6, 998, 0, 1, (byte) 0, 0, "info"));
        // no texts for an unknown code; INFO is neither an error nor a warning
        assertEquals("[diagnosticsErrors]", types(messages));
        // The code and the argument form the code text: 999 and 0 give CODE_999A0. Report level 4
        // is FAULT, and level 1 (INFO) is dropped.
        assertEquals(json("{code: 'CODE_999A0', lvl: 'FAULT'}"), messages.get(0).getJsonPayload());
    }

    @Test
    public void programVariablesAreSentOnceDeclaredAndWhenChanged() throws Exception {
        // Values go to names in order: 7 to the hidden name, the six floats to e, 0x00 to f. The
        // string and the list carry their own counts (4 bytes, 2 items).
        byte[] values = variables(0, bytes((byte) 0x0F, 7), bytes((byte) 0x04, (short) 4, "text"), bytes((byte) 0x0D, true),
                bytes((byte) 0x10, Float.NaN), bytes((byte) 0x0C, 1f, 2f, 3f, 4f, 5f, 6f), bytes((byte) 0x00),
                bytes((byte) 0x11, (short) 2, (byte) 0x0F, 1, (byte) 0x0F, 2));
        // The values are sent twice, unchanged the second time.
        List<CloudMessage> messages = decode(V5_11, 1, setup(0, "_hidden_verificationVariable\nb\nc\nd\ne\nf\ng\n"), values, values);
        // sent once while unchanged; the hidden variable, the pose (unsupported) and an unset one left out
        assertEquals("[programVariablesRecords]", types(messages));
        assertEquals(json("{b: 'text', c: 'true', d: 'NaN', g: '[1,2]'}"), messages.get(0).getJsonPayload());

        // names and values in two parts (start index 0 and 2)
        messages = decode(V5_11, 1, setup(0, "a\nb\n"), setup(2, "c\n"),
                variables(0, bytes((byte) 0x0F, 1), bytes((byte) 0x0F, 2)), variables(2, bytes((byte) 0x0F, 3)));
        // The two setup parts and the two value parts make a single message.
        assertEquals(1, messages.size());
        assertEquals(json("{a: '1', b: '2', c: '3'}"), messages.get(0).getJsonPayload());

        // before 5.9 the type ids differ: 0x0E is an int (from 5.9 on: a float)
        messages = decode(new int[] {5, 4}, 1, setup(0, "a\n"), variables(0, bytes((byte) 0x0E, 5)));
        assertEquals(json("{a: '5'}"), messages.get(0).getJsonPayload());
    }

    private static String types(List<CloudMessage> messages) {
        List<String> types = new ArrayList<>();
        for (CloudMessage message : messages) {
            types.add(message.getMsgType());
        }
        return types.toString();
    }

    // the CloudMessages the program makes of the messages a controller of the version sends, once the expected
    // number came (or a moment passed)
    private static List<CloudMessage> decode(int[] version, int expected, byte[]... messages) throws Exception {
        final List<CloudMessage> out = new CopyOnWriteArrayList<>();
        try (ServerSocket controller = new ServerSocket()) {
            // Set before bind, so port 30001 binds again right after the previous test's socket
            // closed.
            controller.setReuseAddress(true);
            controller.bind(new InetSocketAddress("127.0.0.1", 30001));
            Closeable source = new PSCISource(AssemblyFacilitiesCreator.createDefault()).connect(
                    new Channel.SourceCallback<CloudMessage>() {
                        public void accept(CloudMessage message) {
                            out.add(message);
                        }
                    }, null);
            try (Socket connection = controller.accept()) {
                // The Version message goes ahead of the rest because decoding depends on it; 9 is
                // the length of "URControl".
                connection.getOutputStream().write(bytes(message(20, 0L, (byte) -2, (byte) 3, (byte) 9, "URControl",
                        (byte) version[0], (byte) version[1], 0, 0, "12-11-2021, 09:43:10"), bytes((Object[]) messages)));
                // Waits up to 3 s for the expected count.
                for (long end = System.currentTimeMillis() + 3000; out.size() < expected && System.currentTimeMillis() < end; ) {
                    Thread.sleep(20);
                }
                Thread.sleep(300); // and what more comes
            } finally {
                source.close();
            }
        }
        return out;
    }

    // program state messages: timestamp, type (0 setup, 1 update), start index, then names or values
    private static byte[] setup(int startIndex, String names) throws IOException {
        // The names are one string, each name ended by a newline.
        return message(25, 0L, (byte) 0, (short) startIndex, names);
    }

    private static byte[] variables(int startIndex, byte[]... values) throws IOException {
        List<Object> fields = new ArrayList<>();
        for (byte[] value : values) {
            fields.add(value);
            // Each value is ended by a newline byte.
            fields.add((byte) '\n');
        }
        return message(25, 0L, (byte) 1, (short) startIndex, bytes(fields.toArray()));
    }

    // a message or a package: int length, uint8 type, body
    private static byte[] message(int type, Object... body) throws IOException {
        byte[] data = bytes(body);
        // The length counts the 4-byte length and the type byte, so an empty body gives 5.
        return bytes(data.length + 5, (byte) type, data);
    }

    // big-endian, as the controller sends
    private static byte[] bytes(Object... fields) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Object field : fields) {
            if (field instanceof Byte) {
                out.writeByte((Byte) field);
            } else if (field instanceof Boolean) {
                out.writeBoolean((Boolean) field);
            } else if (field instanceof Short) {
                out.writeShort((Short) field);
            } else if (field instanceof Integer) {
                out.writeInt((Integer) field);
            } else if (field instanceof Long) {
                out.writeLong((Long) field);
            } else if (field instanceof Float) {
                out.writeFloat((Float) field);
            } else if (field instanceof Double) {
                out.writeDouble((Double) field);
            } else if (field instanceof String) {
                // Strings are written without a length; callers write one before them where the
                // format needs it.
                out.write(((String) field).getBytes(StandardCharsets.UTF_8));
            } else {
                // Anything else must be a byte[], or the cast throws a ClassCastException.
                out.write((byte[]) field);
            }
        }
        return bytes.toByteArray();
    }
}
