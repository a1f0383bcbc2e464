package com.dorsatix.infrastructure.sources.urcontrol.client.psci;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.infrastructure.IoT.encoder.DiagnosticsErrorAndWarnings;
import com.dorsatix.infrastructure.IoT.encoder.IOAnalog;
import com.dorsatix.infrastructure.IoT.encoder.IODigital;
import com.dorsatix.infrastructure.IoT.encoder.MetricsBoardLoad;
import com.dorsatix.infrastructure.IoT.encoder.MetricsJointLoad;
import com.dorsatix.infrastructure.IoT.encoder.ProgramVariables;
import com.dorsatix.infrastructure.IoT.encoder.RCEventEncoder;
import com.dorsatix.infrastructure.IoT.encoder.StatusRobotRuntime;
import com.dorsatix.infrastructure.sources.urcontrol.client.ProtocolVersion;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.DecoderFlyweight;
import com.dorsatix.infrastructure.sources.urcontrol.io.pipeline.DecodePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.io.pipeline.MessagePipeline;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static com.dorsatix.infrastructure.sources.RobotDataTest.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The primary interface's decoders and the encoders: primary interface messages built here are read by the
 * project's pipeline (ReadChannelPipeline, DecodePipeline, MessageDecoderMetadata) and encoded.
 */
public class PrimaryInterfaceRulesTest {

    private static final ProtocolVersion V5_11 = new ProtocolVersion(5, 11, 0);

    @Test
    public void robotStatePackagesAreReadAtTheirOffsetsAndWithinTheirBounds() throws Exception {
        byte[] robotMode = message(0, 7L, true, true, true, true, false, false, true, (byte) -1);
        byte[] masterboard = message(3, 0x3F0301, 0x010104, (byte) 0, (byte) 0, 1.5, 2.5, (byte) 0, (byte) 0, 0.25, 0.75,
                35f, 47.5f, 1.25f, 0.5f, (byte) 3, (byte) 0);
        List<Object> joints = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            joints.add(bytes(1.0, 2.0, 3.0, 4f, 48f, 40f + i, 50f, (byte) 253));
        }
        // robot mode: timestamp, real robot connected, enabled, power on, emergency stop, protective stop, running,
        // paused, robot mode -1 (NO_CONTROLLER: signed); tool data (2) has no decoder: skipped
        List<CloudMessage> messages = decode(V5_11, message(16, robotMode, message(2, 1, 2, 3), masterboard));
        assertEquals("[statusRuntime, metricsBoardLoad, ioTerminalDigitalCollection, ioTerminalAnalogIo]", types(messages));
        assertEquals(json("{robotMode: -1, powerOn: true, programRunning: false, programPaused: true,"
                + " emergencyStopped: true, protectiveStopped: false}"), messages.get(0).getJsonPayload());
        // digital bits 0-7 standard, 8-15 configurable, 16-19 tool
        assertEquals(json("{DIn: 1, DOut: 4, CfgDIn: 3, CfgDOut: 1, ToolDIn: 15, ToolDOut: 1}"), messages.get(2).getJsonPayload());

        // a package that ends before its fields (5 joints), or that overruns its message, is malformed
        for (byte[] malformed : new byte[][] {message(16, message(1, joints.subList(0, 5).toArray())),
                message(16, bytes(100, (byte) 0, 7L))}) {
            try {
                decode(V5_11, malformed);
                fail("malformed");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void errorCodesAreSentByReportLevel() throws Exception {
        // timestamp, source, robot message type 6; code, argument, report level, data type, data, text
        List<CloudMessage> messages = decode(V5_11,
                message(20, 1L, (byte) -2, (byte) 6, 999, 0, 4, (byte) 0, 0, "fault"),
                message(20, 2L, (byte) -2, (byte) 6, 998, 0, 1, (byte) 0, 0, "info"));
        // no texts for an unknown code; INFO is neither an error nor a warning
        assertEquals(1, messages.size());
        assertEquals("diagnosticsErrors", messages.get(0).getMsgType());
        assertEquals(json("{code: 'CODE_999A0', lvl: 'FAULT'}"), messages.get(0).getJsonPayload());
    }

    @Test
    public void programVariablesAreSentOnceDeclaredAndWhenChanged() throws Exception {
        byte[] values = variables(0, bytes((byte) 0x0F, 7), bytes((byte) 0x04, (short) 4, "text"), bytes((byte) 0x0D, true),
                bytes((byte) 0x10, Float.NaN), bytes((byte) 0x0C, 1f, 2f, 3f, 4f, 5f, 6f), bytes((byte) 0x00),
                bytes((byte) 0x11, (short) 2, (byte) 0x0F, 1, (byte) 0x0F, 2));
        // values before their names are not sent
        assertEquals(0, decode(V5_11, AssemblyFacilitiesCreator.createOffline(), new ProgramVariables(), values).size());
        AssemblyFacilities facilities = AssemblyFacilitiesCreator.createOffline();
        ProgramVariables encoder = new ProgramVariables();
        List<CloudMessage> messages = decode(V5_11, facilities, encoder, setup(0, "_hidden_verificationVariable\nb\nc\nd\ne\nf\ng\n"),
                values, values);
        // sent once while unchanged; the hidden variable, the pose (unsupported) and an unset one left out
        assertEquals(1, messages.size());
        assertEquals(json("{b: 'text', c: 'true', d: 'NaN', g: '[1,2]'}"), messages.get(0).getJsonPayload());

        // names and values in two parts (start index 0 and 2)
        messages = decode(V5_11, facilities, encoder, setup(0, "a\nb\n"), setup(2, "c\n"),
                variables(0, bytes((byte) 0x0F, 1), bytes((byte) 0x0F, 2)), variables(2, bytes((byte) 0x0F, 3)));
        assertEquals(1, messages.size());
        assertEquals(json("{a: '1', b: '2', c: '3'}"), messages.get(0).getJsonPayload());

        // before 5.9 the type ids differ: 0x0E is an int (from 5.9 on: a float)
        messages = decode(new ProtocolVersion(5, 4, 0), AssemblyFacilitiesCreator.createOffline(), new ProgramVariables(),
                setup(0, "a\n"), variables(0, bytes((byte) 0x0E, 5)));
        assertEquals(json("{a: '5'}"), messages.get(0).getJsonPayload());
    }

    private static String types(List<CloudMessage> messages) {
        List<String> types = new ArrayList<>();
        for (CloudMessage message : messages) {
            types.add(message.getMsgType());
        }
        return types.toString();
    }

    private static List<CloudMessage> decode(ProtocolVersion version, byte[]... messages) throws IOException {
        return decode(version, AssemblyFacilitiesCreator.createDefault(), null, messages);
    }

    // reads the messages as PSCIDataStream does and hands each package to the encoders that take it
    private static List<CloudMessage> decode(final ProtocolVersion version, final AssemblyFacilities facilities,
                                             ProgramVariables variables, byte[]... messages) throws IOException {
        final RCEventEncoder[] encoders = variables != null ? new RCEventEncoder[] {variables} : new RCEventEncoder[] {
                new StatusRobotRuntime(), new MetricsJointLoad(), new MetricsBoardLoad(), new IODigital(), new IOAnalog(),
                new DiagnosticsErrorAndWarnings()};
        final List<CloudMessage> out = new ArrayList<>();
        final PSCIRcEvent event = new PSCIRcEvent();
        final ByteBuffer input = ByteBuffer.wrap(bytes((Object[]) messages));
        MessagePipeline[] pipelines = DecodePipeline.readAndDecode(new ByteChannel() {
            public int read(ByteBuffer dst) {
                int n = Math.min(dst.remaining(), input.remaining());
                dst.put(input.array(), input.position(), n);
                input.position(input.position() + n);
                return n > 0 ? n : -1;
            }

            public int write(ByteBuffer src) {
                throw new UnsupportedOperationException();
            }

            public boolean isOpen() {
                return true;
            }

            public void close() {
            }
        }, new Consumer<DecoderFlyweight>() {
            public void accept(DecoderFlyweight decoder) {
                event.wrap(decoder, version);
                for (RCEventEncoder encoder : encoders) {
                    if (encoder.test(facilities, event)) {
                        encoder.encode(event, facilities, new Channel.SourceCallback<CloudMessage>() {
                            public void accept(CloudMessage message) {
                                out.add(message);
                            }
                        });
                    }
                }
            }
        });
        ByteBuffer buffer = ByteBuffer.allocate(65536);
        while (input.hasRemaining()) {
            for (MessagePipeline pipeline : pipelines) {
                pipeline.decode(buffer);
            }
        }
        return out;
    }

    // program state messages: timestamp, type (0 setup, 1 update), start index, then names or values
    private static byte[] setup(int startIndex, String names) throws IOException {
        return message(25, 0L, (byte) 0, (short) startIndex, names);
    }

    private static byte[] variables(int startIndex, byte[]... values) throws IOException {
        List<Object> fields = new ArrayList<>();
        for (byte[] value : values) {
            fields.add(value);
            fields.add((byte) '\n');
        }
        return message(25, 0L, (byte) 1, (short) startIndex, bytes(fields.toArray()));
    }

    // a message or a package: int length, uint8 type, body
    private static byte[] message(int type, Object... body) throws IOException {
        byte[] data = bytes(body);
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
                out.write(((String) field).getBytes(StandardCharsets.UTF_8));
            } else {
                out.write((byte[]) field);
            }
        }
        return bytes.toByteArray();
    }
}
