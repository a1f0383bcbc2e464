/*
 * Turns the controller's global-variable events into "programVariablesRecords" cloud messages of
 * variable name and value pairs. A setup event carries newline-separated names, and an update
 * event carries a binary block that variablesValues decodes into one string per value. Either may
 * arrive in parts: startIndex 0 starts a new list in the facilities context and any other
 * startIndex appends to it. A message is sent only once the joined value list is as long as the
 * name list, and the sent pairs are kept in the static mem. While a program plays or is paused,
 * other admitted events resend those pairs. test must run before encode for the same event,
 * because it sets the static isProgramRunning flag that encode reads.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.StandardCharsets;
import com.dorsatix.application.utils.Supplier;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.services.DashboardServerService;
import com.dorsatix.infrastructure.sources.urcontrol.client.ProtocolVersion;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramVariables extends RCEventEncoder {
    /**
     * Static and so shared by every instance; test overwrites it on each call, and encode's
     * fallback branch reads the value left by the latest test.
     */
    private static boolean isProgramRunning = false;
    /**
     * Pairs sent last, shared by all instances: cleared by the constructor and by each setup
     * event, filled by the update branch, and replayed by the fallback branch.
     */
    private static Map<String, String> mem = new HashMap<>();
    // variable names from the latest declaration event
    private List<String> newVariableList;

    /**
     * Creating an instance clears the shared mem, so pairs remembered through earlier instances
     * are no longer replayed.
     */
    public ProgramVariables(){
        newVariableList = new ArrayList<>();
        mem.clear();

    }

    @Override
    public boolean test(AssemblyFacilities facilities, RCEvent event) {

        // A new service is built on every test call, and its answer is cached in the static flag
        // for encode to use.
        DashboardServerService service = new DashboardServerService();
        isProgramRunning = service.isProgramPlayingOrPaused();

        //
        // Enabled if configuration flag is set and...
        //      declaration or update event arrived
        //      OR a program is playing or paused
        //
        return facilities.isConfigured("programVariablesRecords")
                && (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_SETUP")
                    || event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_UPDATE")
                    || isProgramRunning);
    }

    // 1 MB
    final int DEFAULT_MAX_MESSAGE_BLOCK_SIZE = 1048576;

    @Override
    public void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer) {

        // Setup branch: collects variable names, sends nothing, and only prepares newVariableList
        // for later update events.
        if (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_SETUP")) {
            // Old pairs are dropped so that values from a previous declaration are not replayed
            // under a new one.
            mem.clear();

            // The supplier runs only when the context has no entry under this key, so the
            // 1048576-char buffer is then reused across events.
            CharBuffer temp = facilities.getContext("programVariables.DeclarationTemp", new Supplier<CharBuffer>() {
                @Override
                public CharBuffer get() {
                    return CharBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                }
            });
            CharBuffer declarationsLastSeen = facilities.getContext("programVariables.DeclarationLastSeen", new Supplier<CharBuffer>() {
                @Override
                public CharBuffer get() {
                    return CharBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                }
            });

            try {
                // The buffer is cleared first so the new names block overwrites the previous one
                // instead of being appended after it.
                temp.clear();
                event.selectAppendable("variableNames", temp);
                // Names are parsed from declarationsLastSeen rather than temp, so this branch
                // depends on copyIfChanged having placed the new block there when it returns true.
                if (DecoderUtils.copyIfChanged(temp, declarationsLastSeen)) {
                    String text = declarationsLastSeen.toString();
                    // An empty block returns early and leaves newVariableList as it was.
                    if (text.isEmpty()) {
                        return;
                    }
                    // Example: "a\nb\nc" gives [a, b, c]; String.split drops trailing empty
                    // strings, so a final newline adds no empty name.
                    String[] split = text.split("\n");
                    newVariableList = new ArrayList<>();
                    newVariableList.addAll(Arrays.asList(split));
                    int startIndex = event.selectInt("startIndex");
                    // startIndex 0 marks the first part and replaces the stored list. Example: a
                    // part [a, b] at 0 and then [c] at 2 give the joined list [a, b, c].
                    if (startIndex == 0){
                        facilities.putContext("programVariables.DeclarationList",newVariableList);
                    }else{
                        List<String> declarations = facilities.getContext("programVariables.DeclarationList",
                                new Supplier<List<String>>() {
                                    @Override
                                    public List<String> get() {
                                        return new ArrayList<String>();
                                    }
                                });
                        declarations.addAll(newVariableList);
                        // From here newVariableList is the same list object as the one held in the
                        // context, so later appends to either show in both.
                        newVariableList = declarations; // the names of all parts, as the values are joined
                    }
                }
            }catch (IOException e) {
                // The exception is only printed; the event yields no message either way, and
                // newVariableList keeps whatever it held before.
                e.printStackTrace();
            }

        }else if (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_UPDATE")) {

            // Value buffers are byte buffers under their own context keys, kept apart from the
            // char buffers that hold the names.
            ByteBuffer temp = facilities.getContext("programVariables.valuesTemp", new Supplier<ByteBuffer>() {
                @Override
                public ByteBuffer get() {
                    return ByteBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                }
            });
            ByteBuffer lastSeen = facilities.getContext("programVariables.valuesLastSeen", new Supplier<ByteBuffer>() {
                @Override
                public ByteBuffer get() {
                    return ByteBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                }
            });

            // The buffer is cleared first so the incoming value block overwrites the previous one.
            temp.clear();
            event.selectByteBuffer("variableValues", temp);
            if (DecoderUtils.copyIfChanged(temp, lastSeen)) {
                // Values that arrive before any names are known are not decoded.
                if (newVariableList.isEmpty()){
                    return;
                }
                // Decoding reads lastSeen with relative gets, so it moves that buffer's position
                // forward.
                List<String> newValuesList = variablesValues(lastSeen, event.protocolVersion());
                int startIndex = event.selectInt("startIndex");
                // Values are joined by the same rule as names: startIndex 0 replaces the stored
                // list, and any other value appends to it.
                if (startIndex == 0){
                    facilities.putContext("programVariables.ValueList",newValuesList);
                } else {
                    List<String> values = facilities.getContext("programVariables.ValueList",
                            new Supplier<List<String>>() {
                                @Override
                                public List<String> get() {
                                    return new ArrayList<String>();
                                }
                            });
                    values.addAll(newValuesList);
                }
                // The joined list is read again so both branches above reach the size check with
                // the same object; the default here is an empty list.
                List<String> values = facilities.getContext("programVariables.ValueList",
                        new Supplier<List<String>>() {
                            @Override
                            public List<String> get() {
                                return Collections.emptyList();
                                }
                        });
        // Waits until every part has arrived. Example: 3 names but only 2 values after the first
        // part returns; a later part that brings the count to 3 goes on to send.
        if (values.size() != newVariableList.size()){
            return;
        }
                    // A message number is taken only once a message will certainly be sent.
                    long messageNumber = facilities.messageNumIncrementAndGet();
                    String type = "programVariablesRecords";
                    RCEventEncoder.MessageBuilder messageBuilder = messageBuilder(messageNumber, type);

            for (int i = 0; i < newVariableList.size(); i++){
                String varName = newVariableList.get(i);
                String value = values.get(i);

                // Skipped entries: names that are null or empty, the hidden verification variable,
                // values marked "unsupported" (poses), and empty values (uninitialized variables
                // decode to ""). Only included pairs go into mem.
                if ( varName != null && !varName.isEmpty()
                        && !varName.equals("_hidden_verificationVariable")
                        && !value.equals("unsupported") && !value.isEmpty()) {
                    messageBuilder.txtMsg(varName, value);
                    mem.put(varName, value);
                }
            }
            // If every pair was filtered out, the message is still sent with an empty body.
            consumer.accept(messageBuilder.createMessage(messageNumber, type));
                }
        }
        else {
            // This branch handles events that are neither setup nor update, which test admits only
            // while a program is running; it resends the remembered pairs.
            if (isProgramRunning && !mem.isEmpty()){
                long messageNumber = facilities.messageNumIncrementAndGet();
                String type = "programVariablesRecords";
                RCEventEncoder.MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
                // mem is a HashMap, so the field order in the message is not defined.
                for (String key : mem.keySet()){
                    messageBuilder.txtMsg(key,mem.get(key));
                }
                consumer.accept(messageBuilder.createMessage(messageNumber, type));
            }
        }
    }

    /**
     * Order matters: the first flyweight whose wrap matches the type byte decodes the value.
     * PoseListType is listed so its bytes are consumed before the value is replaced by
     * "unsupported".
     */
    private static final DeserializationFlyweight[] SUPPORTED_TYPES = new DeserializationFlyweight[] {
            new IntType(), new StringType(),
            new BoolType(), new FloatType(),
            new UninitializedType(),
            new ListType(), new PoseListType(), new MatrixType() };


    /**
     * These types are decoded only so the buffer moves past them; their value is then reported as
     * "unsupported".
     */
    private static final DeserializationFlyweight[] UNWANTED_TYPES = new DeserializationFlyweight[] { new PoseListType()};

    /**
     * The newline byte that follows each top-level value.
     */
    private static final int DATA_SEPARATOR = 0x0A;

    /**
     * Walks the block from offset 0: it reads the type byte at offset, decodes the payload, then
     * consumes one separator byte. Example: an INT value is 1 type byte, 4 data bytes and 1
     * separator, so the next offset is offset+6. At the first type id it does not know, it returns
     * the values so far. That list is then shorter than the names, so encode sends nothing.
     */
    static List<String> variablesValues(ByteBuffer bb, ProtocolVersion protocolVersion) {
        List<String> result = new ArrayList<>();
        for (int offset = 0; bb.remaining() > 0 && offset < bb.limit(); offset = bb.position()) {
            boolean unsupported = true;
            for (DeserializationFlyweight flyweight : SUPPORTED_TYPES) {
                if (flyweight.wrap(bb, offset,protocolVersion)) {
                    result.add(flyweight.deserialize());
                    unsupported = false;
                    break;
                }
            }
            // Checked on the same type byte, so a value already decoded as a pose is replaced by
            // "unsupported".
            for (DeserializationFlyweight flyweight : UNWANTED_TYPES) {
                if (flyweight.sameId(bb.get(offset),protocolVersion)) {
                    if (!unsupported) {
                        result.remove(result.size() -1);
                        result.add("unsupported");
                    }
                }
            }
            if (unsupported) {
                return result;
            }
            // Consumes the separator after the value; the assert is checked only when assertions
            // are enabled.
            byte divider = bb.get();
            assert divider == DATA_SEPARATOR;
        }
        return result;
    }
    /**
     * List layout: a type byte, a 2-byte item count, then the items, each starting with its own
     * type byte.
     */
    static class ListType extends  DeserializationFlyweight {

        private static final DeserializationFlyweight[] PRIMITIVES = new DeserializationFlyweight[] {
                new IntType(), new StringType(),
                new BoolType(), new FloatType(),
                new UninitializedType() };

        ListType() {
            super(VariableType.LIST);
        }

        @Override
        public String deserialize() {
            // wrap set the position to offset+1, so the count is read there, and the first item
            // starts after the type byte and count, at offset+3.
            short n = buffer.getShort();
            int valuesOffset = offset+1+2;
            ListDeserializer listDeserializer = new ListDeserializer(protocolVersion);
            return listDeserializer.deserialize(buffer, valuesOffset, n);
        }
    }

    /**
     * Formats n consecutive items as "[a,b,c]"; items may themselves be poses or nested lists.
     */
    static class ListDeserializer {

        private static final DeserializationFlyweight[] PRIMITIVES = new DeserializationFlyweight[] {
                new IntType(), new StringType(),
                new BoolType(), new FloatType(),
                new UninitializedType(),
                new PoseListType(), new ListType()};

        ProtocolVersion protocolVersion;
        ListDeserializer(ProtocolVersion protocolVersion){
            this.protocolVersion = protocolVersion;
        }

        public String deserialize(ByteBuffer bb, int offset, int n)
        {
            StringBuilder sb = new StringBuilder("[");
            // Each pass starts at offset, and the next offset is taken from the position the
            // previous item left.
            for (int i = 0; i < n; i++) {
                DeserializationFlyweight deserializer = deserializer(bb, offset);
                if (deserializer != null) {
                    String v = deserializer.deserialize();
                    // A comma is written before each decoded item whose index is above 0.
                    if (i > 0) {
                        sb.append(",");
                    }
                    sb.append(v);
                } else {
                    // An item of unknown type is left out of the text; bytes are skipped up to and
                    // including the next separator, or to the end of the buffer.
                    scrollToSeparator(bb);
                }
                offset = bb.position();
            }
            sb.append("]");
            return sb.toString();
        }

        /**
         * Returns the first flyweight whose wrap matches, already positioned after the type byte,
         * or null with the position unchanged.
         */
        private DeserializationFlyweight deserializer(ByteBuffer buffer, int offset) {
            for (DeserializationFlyweight t : PRIMITIVES) {
                if (t.wrap(buffer, offset,protocolVersion)) {
                    return t;
                }
            }
            return null;
        }

        private void scrollToSeparator(ByteBuffer buffer) {
            while (buffer.remaining() > 0 && buffer.get() != DATA_SEPARATOR) {
                // seek data separator
            }
        }
    }


    /**
     * Matrix layout: a type byte, a 2-byte row count m and a 2-byte column count n, then m rows of
     * n items. Example: m=2, n=2 gives "[[1,2],[3,4]]".
     */
    static class MatrixType extends  DeserializationFlyweight {

        MatrixType() {
            super(VariableType.MATRIX);
        }

        @Override
        public String deserialize() {
            short m = buffer.getShort();
            short n = buffer.getShort();
            // The first row starts after the type byte and both counts, that is 1+2+2 bytes after
            // offset.
            int valuesOffset = offset+1+2+2;
            ListDeserializer listDeserializer = new ListDeserializer(protocolVersion);
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < m; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(listDeserializer.deserialize(buffer, valuesOffset, n));
                // Each row starts where the previous row's items ended.
                valuesOffset = buffer.position();
            }
            sb.append("]");
            return sb.toString();
        }
    }

    /**
     * Reads six 4-byte floats after the type byte, 24 bytes in all, into "p[f1,f2,f3,f4,f5,f6]".
     */
    static class PoseListType extends  DeserializationFlyweight {

        PoseListType() {
            super(VariableType.POSE);
        }

        @Override
        public String deserialize() {
            return "p[" + buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() + ']';
        }

    }

    // Variable type
    enum VariableType {
        NONE,
        CONST_STRING,
        VAR_STRING,
        LIST,
        POSE,
        BOOL,
        NUM,
        INT,
        FLOAT,
        MATRIX;
        //Type ids for protocol versions below 5.9 (or 3.14)
        private static final EnumMap<VariableType, Integer> v_up_to_5_9 = new EnumMap<>(new HashMap<VariableType, Integer>() {{
            // Ids used when getId picks the older table; here LIST is 0x05 and there is no MATRIX.
            put(NONE, 0x00);
            put(CONST_STRING, 0x03);
            put(VAR_STRING, 0x04);
            put(LIST, 0x05);
            put(POSE, 0x0A);
            put(BOOL, 0x0C);
            put(NUM, 0x0D);
            put(INT, 0x0E);
            put(FLOAT, 0x0F);
        }});
        //Type ids from protocol 5.9 (or 3.14) on, including Matrix as an additional data type
        private static final EnumMap<VariableType, Integer> v_5_9_plus     = new EnumMap<>(new HashMap<VariableType, Integer>() {{
            // Newer table: POSE and every later type are shifted, LIST moves to 0x11, and MATRIX
            // is added at 0x12.
            put(NONE, 0x00);
            put(CONST_STRING, 0x03);
            put(VAR_STRING, 0x04);
            put(POSE, 0x0C);
            put(BOOL, 0x0D);
            put(NUM, 0x0E);
            put(INT, 0x0F);
            put(FLOAT, 0x10);
            put(LIST, 0x11);
            put(MATRIX,0x12);
        }});

        public int getId(ProtocolVersion protocolVersion){
            Integer id;
            // && binds tighter than ||, so the newer table applies to major 3 with minor 14 or
            // more, or major 5 with minor 9 or more. Example: 5.8 uses LIST 0x05 and 5.9 uses
            // 0x11; any other major, such as 4, uses the older table.
            if(protocolVersion.getMajor() ==3 && protocolVersion.getMinor()>=14 || protocolVersion.getMajor()==5 && protocolVersion.getMinor()>=9) {
                id = v_5_9_plus.get(this);
            } else {
                id = v_up_to_5_9.get(this);
            }
            // types unknown to this protocol version match no id
            return id != null ? id : -1;
        }
    }

    /**
     * Matches either the NUM or the FLOAT id, and both are read as a 4-byte float.
     */
    static class FloatType extends DeserializationFlyweight {

        FloatType() {
            super(VariableType.NUM, VariableType.FLOAT);
        }

        @Override
        public String deserialize() {
            return String.valueOf(buffer.getFloat());
        }

    }

    /**
     * Has no payload; it decodes to "", which encode leaves out of the message.
     */
    static class UninitializedType extends DeserializationFlyweight {

        UninitializedType() {
            super(VariableType.NONE);
        }

        @Override
        public String deserialize() {
            return "";
        }
    }

    // java Flyweight pattern disguise
    static abstract class DeserializationFlyweight implements SerializableType {

        /**
         * Every type listed here is accepted by sameId.
         */
        private final VariableType[] type;
        /**
         * Cursor state set by the latest wrap. The instances live in static arrays, so every
         * decode shares them, and deserialize must follow a successful wrap on the same instance.
         */
        ByteBuffer buffer;
        int offset;
        ProtocolVersion protocolVersion;

        DeserializationFlyweight(VariableType... type) {
            this.type = type;
        }

        /**
         * The absolute get at offset leaves the position unmoved. On a match the position goes to
         * offset+1, so deserialize reads the payload with relative gets. On a mismatch the state
         * is reset and the position is left as it was.
         */
        final boolean wrap(ByteBuffer buffer, int offset, ProtocolVersion protocolVersion) {
            byte b = buffer.get(offset);
            if (sameId(b,protocolVersion)) {
                this.buffer = buffer;
                this.offset = offset;
                // position before data section
                buffer.position(offset + 1);
                this.protocolVersion = protocolVersion;
                return true;
            } else {
                this.buffer = null;
                this.offset = -1;
                this.protocolVersion = ProtocolVersion.NO_VERSION;
                return false;
            }
        }

        /**
         * True if any of this flyweight's types has the given id under the protocol version.
         */
        public boolean sameId(byte id, ProtocolVersion protocolVersion) {
            for (VariableType vt : type) {
                if (vt.getId(protocolVersion) == id)
                    return true;
            }
            return false;
        }

    }
    /**
     * Reads a 4-byte int in the buffer's byte order.
     */
    static class IntType extends DeserializationFlyweight {

        IntType() {
            super(VariableType.INT);
        }

        @Override
        public String deserialize() {
            return String.valueOf(buffer.getInt());
        }

    }
    /**
     * Reads a 2-byte length and then that many bytes as UTF-8. Example: length 3 with "abc" takes
     * 5 bytes after the type byte.
     */
    static class StringType extends DeserializationFlyweight {

        StringType() {
            super(VariableType.CONST_STRING, VariableType.VAR_STRING);
        }

        @Override
        public String deserialize() {
            short length = buffer.getShort();
            byte[] bytes = new byte[length];
            buffer.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }

    }

    /**
     * Reads one byte; a positive byte gives "true" and zero gives "false".
     */
    static class BoolType extends DeserializationFlyweight {

        BoolType() {
            super(VariableType.BOOL);
        }

        @Override
        public String deserialize() {
            return String.valueOf(buffer.get() > 0);
        }

    }
    // java Flyweight disguise
    interface SerializableType {
        /**
         * Reads from the position wrap set and leaves the position just after the value.
         */
        String deserialize();
    }
}
