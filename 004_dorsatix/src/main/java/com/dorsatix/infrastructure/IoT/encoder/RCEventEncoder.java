package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;

import java.util.Formatter;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class RCEventEncoder {
    private static final Map<String, Integer> deduplicationIds = new ConcurrentHashMap<String, Integer>();
    private static final AtomicInteger idSequence = new AtomicInteger();

    public static int reserveDeduplicationId(String key) {
        Integer value = deduplicationIds.get(key);
        if (value == null) {
            Integer newValue = idSequence.incrementAndGet();
            if (newValue != null) {
                deduplicationIds.put(key, newValue);
            }
            return newValue;
        }
        return value;
    }

    public abstract boolean test(AssemblyFacilities facilities, RCEvent event);

    public abstract void encode(RCEvent aEvent, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer);

    private CloudMessage createMessage(long id, int deduplicationHint, Formatter formatter, String msgType) {

            String messageText = formatter.out().toString();
            final String payload = String.format("\"%s\" : { \n %s \n }",
                    msgType, messageText.replaceFirst(",", ""/*replacement*/));
            return new CloudMessage(id, deduplicationHint, payload);

    }

    private CloudMessage createCycledMessage(long id, int deduplicationHint, Formatter formatter, String msgType) {
            long cycleInterval = System.currentTimeMillis();
            int surviveSeveralCycles  = 400;

            String messageText = formatter.out().toString();
            final String payload = String.format("\"%s\" : { \n %s \n }",
                    msgType, messageText.replaceFirst(",", ""/*replacement*/));
            return new CloudMessage(id, deduplicationHint, payload, cycleInterval, surviveSeveralCycles);

    }

    protected MessageBuilder messageBuilder(long messageNumber, String type) {
        return messageBuilder(messageNumber, type, null);
    }

    private String escapeJsonString(String str) {
        return str.replace("\"", "\\\"");
    }

    protected ResourceId createResourceId(String key, String data) {
        return new ResourceId(key, data);
    }

    //data will be passed as {0}, {1}, ... strings from msg bundle
    private String replaceDataSection(String msg, String data) {
        int startIdx = msg.indexOf("{");
        if (startIdx == -1) return msg;
        int endIdx = msg.indexOf("}");
        if (endIdx == -1) return msg;

        return msg.replace(msg.substring(startIdx, endIdx + 1), data);
    }

    //resourceBundle can be passed as null if messages bundle not required for encoder
    protected MessageBuilder messageBuilder(long messageNumber, final String type, final ResourceBundle resourceBundle) {
        final StringBuilder messageBuilder = new StringBuilder();
        final Formatter formatter = new Formatter(messageBuilder);
        final BiConsumer<String, String> msgTextBuild = new BiConsumer<String, String>() {
            @Override
            public void accept(String msgProp, String value) {
                messageBuilder.append(",");
                formatter.format("\"%s\": \"%s\"", msgProp, value);
            }
        };

        final BiConsumer<String, Object> nonStringMsgBuild = new BiConsumer<String, Object>() {
            @Override
            public void accept(String msgProp, Object value) {
                messageBuilder.append(",");
                formatter.format("\"%s\": %s", msgProp, value);
            }
        };

        final BiConsumer<String, String> msgObjBuild = new BiConsumer<String, String>() {
            @Override
            public void accept(String msgProp, String value) {
                messageBuilder.append(",");
                formatter.format("\"%s\": %s", msgProp, value);
            }
        };

        final BiConsumer<String, ResourceId> msgBundledBuild = new BiConsumer<String, ResourceId>() {
            @Override
            public void accept(String msgProp, ResourceId resourceId) {
                if (!resourceBundle.containsKey(resourceId.key)) return;

                messageBuilder.append(",");
                String msgText = resourceBundle.getString(resourceId.key);
                msgText = replaceDataSection(msgText, resourceId.data);
                msgText = escapeJsonString(msgText);
                formatter.format("\"%s\": \"%s\"", msgProp, msgText);
            }
        };

        return new MessageBuilder() {
            public MessageBuilder txtMsg(String prop, String value) {
                msgTextBuild.accept(prop, value);
                return this;
            }

            public MessageBuilder txtMsgIntValue(String prop, int value) {
                nonStringMsgBuild.accept(prop, value);
                return this;
            }

            public MessageBuilder txtMsgBoolValue(String prop, boolean value) {
                nonStringMsgBuild.accept(prop, value);
                return this;
            }

            public MessageBuilder txtMsgDoubleValue(String prop, double value) {
                nonStringMsgBuild.accept(prop, value);
                return this;
            }

            public MessageBuilder txtMsgLongValue(String prop, long value) {
                nonStringMsgBuild.accept(prop, value);
                return this;
            }

            public MessageBuilder rblMsg(String prop, ResourceId resourceId) {
                if (resourceBundle == null) throw new IllegalStateException("message bundle is not specified");

                msgBundledBuild.accept(prop, resourceId);
                return this;
            }

            public CloudMessage createMessage(long id, int deduplicationHint, String msgType) {
                return RCEventEncoder.this.createMessage(id, deduplicationHint, formatter, msgType);
            }
            public CloudMessage createCycledMessage(long id, int deduplicationHint, String msgType) {
                return RCEventEncoder.this.createCycledMessage(id, deduplicationHint, formatter, msgType);
            }
            public MessageBuilder objMsg(String prop, String value) {
                msgObjBuild.accept(prop, value);
                return this;
            }

        };
    }

    interface MessageBuilder {
        MessageBuilder txtMsg(String prop, String value);

        MessageBuilder txtMsgIntValue(String prop, int value);

        MessageBuilder txtMsgBoolValue(String prop, boolean value);

        MessageBuilder txtMsgDoubleValue(String prop, double value);

        MessageBuilder txtMsgLongValue(String prop, long value);

        MessageBuilder objMsg(String prop, String value);

        MessageBuilder rblMsg(String prop, ResourceId resourceId);

        CloudMessage createMessage(long id, int deduplicationHint, String msgType);
        CloudMessage createCycledMessage(long id, int deduplicationHint, String msgType);

    }

    public class ResourceId {
        public String key;
        public String data;

        public ResourceId(String key, String data) {
            this.key = key;
            this.data = data;
        }
    }
}
