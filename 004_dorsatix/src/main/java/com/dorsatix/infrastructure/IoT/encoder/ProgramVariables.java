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
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgramVariables extends RCEventEncoder {
    private static boolean isProgramRunning = false;
    private static Map<String,String> mem = new HashMap<String, String>();
    // variable names from the latest declaration event
    private List<String> newVariableList = new ArrayList<String>();

    public ProgramVariables() {
        mem.clear();
    }
    @Override
    public boolean test(final AssemblyFacilities facilities,
                        final RCEvent event) {
        DashboardServerService service = new DashboardServerService();
        isProgramRunning = service.isProgramPlayingOrPaused();
       //
       // Enabled if configuration flag is set and...
       //      declaration or update event arrived
       //      OR a program is playing or paused
       //
      return facilities.isConfigured("programVariables") &&
               (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_SETUP") || event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_UPDATE") || isProgramRunning);
    }

    final int DEFAULT_MAX_MESSAGE_BLOCK_SIZE = 1024*1024;  // 1 MB

    @Override
    public void encode(final RCEvent event,
                       final AssemblyFacilities facilities,
                       final Channel.SourceCallback<CloudMessage> consumer) {
       if (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_SETUP")){
           mem.clear();
          final CharBuffer temp = facilities.getContext(
                "programVariables.DeclarationTemp", new Supplier<CharBuffer>() {
                   public CharBuffer get() {
                      return CharBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                   }
                });
          final CharBuffer dcnLastSeen = facilities.getContext(
                "programVariables.DeclarationLastSeen", new Supplier<CharBuffer>() {
                   public CharBuffer get() {
                      return CharBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                   }
                });
          try {
             temp.clear();
             event.selectAppendable("variableNames", temp);
             if (DecoderUtils.copyIfChanged(temp, dcnLastSeen)) {
                String s = dcnLastSeen.toString();
                if (s.length() > 0) {
                    String[] split = s.split("\n");
                    newVariableList = new ArrayList<String>();
                    for (String s1 : split) {
                        newVariableList.add(s1);
                    }
                   int startIndex = event.selectInt("startIndex") ;
                  if (startIndex == 0) {
                     facilities.putContext("programVariables.DeclarationList", newVariableList);
                  } else {
                     List<String> declarations = facilities.getContext(
                        "programVariables.DeclarationList", new Supplier<List<String>>() {
                           public List<String> get() {
                              return Collections.emptyList();
                           }
                        });
                     declarations.addAll(newVariableList);
                  }
                }
             }
          } catch (IOException e) {
             e.printStackTrace();
          }
       } else if (event.meta().contains("PROGRAM_STATE_MESSAGE_TYPE_GLOBAL_VARIABLES_UPDATE")) {
          final ByteBuffer temp = facilities.getContext(
                "programVariables.valuesTemp", new Supplier<ByteBuffer>() {
                   public ByteBuffer get() {
                      return ByteBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                   }
                });
          final ByteBuffer lastSeen = facilities.getContext(
                "programVariables.valuesLastSeen", new Supplier<ByteBuffer>() {
                   public ByteBuffer get() {
                      return ByteBuffer.allocate(DEFAULT_MAX_MESSAGE_BLOCK_SIZE);
                   }
                });
          temp.clear();
          event.selectByteBuffer("variableValues", temp);
          if (DecoderUtils.copyIfChanged(temp, lastSeen)) {
             if (newVariableList.isEmpty()) {
                 return;
             }
             final List<String> newValuesList = variablesValues(lastSeen, event.protocolVersion());
             int startIndex = event.selectInt("startIndex") ;
             if (startIndex == 0) {
                facilities.putContext("programVariables.ValueList", newValuesList);
             } else {
                List<String> values = facilities.getContext(
                   "programVariables.ValueList", new Supplier<List<String>>() {
                      public List<String> get() {
                         return Collections.emptyList();
                      }
                   });
                values.addAll(newValuesList);
             }
             List<String> values = facilities.getContext(
                "programVariables.ValueList", new Supplier<List<String>>() {
                   public List<String> get() {
                      return Collections.emptyList();
                   }
                });
             if (values.size() != newVariableList.size()) {
                return;
             }
             final long messageNumber = facilities.messageNumIncrementAndGet();
             final String type = "programVariables";
             MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
             for (int i = 0; i < newVariableList.size(); i++) {
                String varName = newVariableList.get(i);
                if (varName != null && varName.length() > 0 && !varName.equals("_hidden_verificationVariable")) {
                   messageBuilder.txtMsg(varName, values.get(i));
                   mem.put(varName, values.get(i));
                }
             }
             int deduplicationHint = reserveDeduplicationId("programVariables");
             final CloudMessage message = messageBuilder.createMessage(messageNumber, deduplicationHint, type);
             consumer.accept(message);
          }
       } else if (isProgramRunning && !mem.isEmpty()) {
           final long messageNumber = facilities.messageNumIncrementAndGet();
           final String type = "programVariables";
           MessageBuilder messageBuilder = messageBuilder(messageNumber, type);
           for (String key : mem.keySet()) {
               messageBuilder.txtMsg(key, mem.get(key));
           }
           int deduplicationHint = reserveDeduplicationId("programVariables");
           final CloudMessage message = messageBuilder.createMessage(messageNumber, deduplicationHint, type);
           consumer.accept(message);
       }
    }
    private final static  DeserializationFlyweight[] SUPPORTED_TYPES = {
       new IntType(),
       new StringType(),
       new BoolType(),
       new FloatType(),
       new UninitializedType(),
       new ListType(),
       new PoseListType(),
       new MatrixType()
    };
    private final static int DATA_SEPARATOR = (byte)'\n';

    static List<String> variablesValues(final ByteBuffer bb, final ProtocolVersion protocolVersion) {
       List<String> result = new ArrayList<String>();
       int offset = 0;
       while (bb.remaining() > 0 && offset < bb.limit()) {
          boolean unsupported = true;
          for (DeserializationFlyweight dzt : SUPPORTED_TYPES) {
             if (dzt.wrap(bb, offset, protocolVersion)) {
                 result.add(dzt.deserialize());
                 unsupported = false;
                 break;
             }
          }
          if (unsupported) {
             return result;
          }
          byte divider = bb.get();
          assert divider == DATA_SEPARATOR;
          offset = bb.position();
       }
       return result;
    }

    // Variable type
    enum VariableType  {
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

        private static final EnumMap<VariableType, Integer> v_up_to_5_9;
        private static final EnumMap<VariableType, Integer> v_5_9_plus;

        static {
            v_up_to_5_9 = new EnumMap<VariableType, Integer>(new HashMap<VariableType, Integer>() {{
                put(NONE, 0);
                put(CONST_STRING, 3);
                put(VAR_STRING, 4);
                put(LIST, 5);
                put(POSE, 10);
                put(BOOL, 12);
                put(NUM, 13);
                put(INT, 14);
                put(FLOAT, 15);
            }});

            v_5_9_plus = new EnumMap<VariableType, Integer>(new HashMap<VariableType, Integer>() {{
                put(NONE, 0);
                put(CONST_STRING, 3);
                put(VAR_STRING, 4);
                put(POSE, 12);
                put(BOOL, 13);
                put(NUM, 14);
                put(INT, 15);
                put(FLOAT, 16);
                put(LIST, 17);
                put(MATRIX, 18);
            }});
        }

        public int getId(final ProtocolVersion protocolVersion) {
            Integer id;
            if (protocolVersion.getMajor() == 3 && protocolVersion.getMinor() >= 14 || protocolVersion.getMajor() == 5 && protocolVersion.getMinor() >= 9 )
                id = v_5_9_plus.get(this);
            else
                id = v_up_to_5_9.get(this);
            // types unknown to this protocol version match no id
            return id != null ? id : -1;
        }
     }

    abstract static class DeserializationFlyweight implements SerializableType {  // java Flyweight pattern disguise
        private final VariableType[] type;
        ByteBuffer buffer;
        int offset;
        ProtocolVersion protocolVersion;
        DeserializationFlyweight(final VariableType... vtype) {
           this.type = vtype;
        }

        final boolean wrap(final ByteBuffer buffer, final int offset, final ProtocolVersion protocolVersion) {
           final byte b = buffer.get(offset);
           if (sameId(b, protocolVersion)) {
              this.buffer = buffer;
              this.offset = offset;
              // position before data section
              buffer.position(offset + 1 /* size of type in byte */);
              this.protocolVersion = protocolVersion;
              return true;
           }
           this.buffer = null;
           this.offset = -1;
           this.protocolVersion = ProtocolVersion.NO_VERSION;
           return false;
        }
        private boolean sameId(final byte id, final ProtocolVersion protocolVersion) {
           for (VariableType vt : type) {
              if (vt.getId(protocolVersion) == id) return true;
           }
           return false;
        }
     }

     static class BoolType extends DeserializationFlyweight {
        BoolType() {
           super(VariableType.BOOL);
        }
        @Override
        public String deserialize() {
           return String.valueOf(buffer.get() > 0);
        }

     }

     static class IntType extends DeserializationFlyweight {
        IntType() {
           super(VariableType.INT);
        }
        @Override
        public String deserialize() {
           return String.valueOf(buffer.getInt());
        }
     }

     static class StringType extends DeserializationFlyweight {
        StringType() {
           super(VariableType.CONST_STRING, VariableType.VAR_STRING);
        }
        @Override
        public String deserialize() {
           short length = buffer.getShort();
           byte bytes[] = new byte[length];
           buffer.get(bytes);
           return new String(bytes, StandardCharsets.UTF_8);
        }
     }

     static class FloatType extends DeserializationFlyweight {
        FloatType() {
           super(VariableType.NUM, VariableType.FLOAT);
        }
        @Override
        public String deserialize() {
           return String.valueOf(buffer.getFloat());
        }
     }

     static class UninitializedType extends DeserializationFlyweight {
        UninitializedType() {
           super(VariableType.NONE);
        }

        @Override
        public String deserialize() {
           return "";
        }
     }

     static class ListDeserializer {
        private static final DeserializationFlyweight[] PRIMITIVES = {
           new IntType(),
           new StringType(),
           new BoolType(),
           new FloatType(),
           new UninitializedType(),
           new  PoseListType(),
           new ListType()

        };
        ProtocolVersion protocolVersion;
        ListDeserializer(ProtocolVersion protocolVersion) {
           this.protocolVersion = protocolVersion;
        }
        public String deserialize(final ByteBuffer bb, final int offset, final int n) {
           StringBuilder sb = new StringBuilder("[");
           int o = offset;
           for (int i = 0; i < n; ++i) {
              DeserializationFlyweight deserializer = deserializer(bb, o);
              if (deserializer != null) {
                 String v = deserializer.deserialize();
                 if (i > 0) {
                    sb.append(",");
                 }
                 sb.append(v);
              } else {
                 scrollToSeparator(bb);
              }
              o = bb.position();
           }
           sb.append("]");
           return sb.toString();
        }

        private DeserializationFlyweight deserializer(final ByteBuffer buffer, final int offset) {
           for (DeserializationFlyweight t : PRIMITIVES) {
              if (t.wrap(buffer, offset, protocolVersion)) {
                 return t;
              }
           }
           return null;
        }
        private void scrollToSeparator(final ByteBuffer buffer) {
           while (buffer.remaining() > 0 && buffer.get() != DATA_SEPARATOR) {
              // seek data separator
           }
        }
     }


     static class ListType extends DeserializationFlyweight {
        private static final DeserializationFlyweight[] PRIMITIVES = {
           new IntType(),
           new StringType(),
           new BoolType(),
           new FloatType(),
           new UninitializedType()
        };

        ListType() {
           super(VariableType.LIST);
        }
        @Override
        public String deserialize() {
           short n = buffer.getShort();
           int o = offset + 1 /* typeId */ + Short.SIZE / Byte.SIZE;
           ListDeserializer listDeserializer = new ListDeserializer(protocolVersion);
           return listDeserializer.deserialize(buffer, o, n);
        }
     }

     static class MatrixType extends DeserializationFlyweight {
        MatrixType() {
           super(VariableType.MATRIX);
        }
        @Override
        public String deserialize() {
           short m = buffer.getShort();
           short n = buffer.getShort();
           int o = offset + 1 /* typeId */ + Short.SIZE / Byte.SIZE + Short.SIZE / Byte.SIZE;
           ListDeserializer listDeserializer = new ListDeserializer(protocolVersion);
           StringBuilder sb = new StringBuilder("[");
           for (int i = 0; i < m; ++i) {
              if (i > 0) {
                 sb.append(",");
              }
              String s = listDeserializer.deserialize(buffer, o, n);
              sb.append(s);
              o = buffer.position();
           }
           sb.append("]");
           return sb.toString();
        }
     }

     static class PoseListType extends DeserializationFlyweight {
        PoseListType() {
           super(VariableType.POSE);
        }

        @Override
        public String deserialize() {
           return "p[" +
              buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() + ',' +
              buffer.getFloat() + ',' + buffer.getFloat() + ',' + buffer.getFloat() +
              ']';
        }
     }

     interface SerializableType { // java Flyweight disguise
        String deserialize();
     }


}
