/*
 * Base for encoders that turn controller events into cloud messages: a caller asks test whether an
 * encoder applies and then calls encode, which hands messages to a consumer. Subclasses build the
 * message text with a MessageBuilder. Each field is appended to a shared StringBuilder as a comma
 * followed by a "key": value pair, and creating the message removes the first comma and wraps the
 * text in braces. A static, process-wide map gives each string key a fixed deduplication number.
 */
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

import org.apache.commons.text.StringEscapeUtils;

/**
 * Creates txtMsg messages from {@link RCEvent rc events}.
 */
public abstract class RCEventEncoder {
    /**
     * Shared by every encoder; a key keeps its number for the life of the process.
     */
    private static final Map<String, Integer> deduplicationIds = new ConcurrentHashMap<>();
    private static final AtomicInteger idSequence = new AtomicInteger();

    /**
     * Returns the deduplication ID for the key, reserving a new one on first use.
     */
    @SuppressWarnings("ConstantConditions")
    public static int reserveDeduplicationId(String key) {
        // The first call for a key takes the next sequence number, starting at 1; later calls
        // return that same number.
        Integer id = deduplicationIds.get(key);
        if (id == null) {
            Integer newId = idSequence.incrementAndGet();
            if (newId != null) {
                deduplicationIds.put(key, newId);
            }
            id = newId;
        }
        return id;
    }

    public static int getDeduplicationId(String key){
        // Unlike reserveDeduplicationId, this only looks up and returns -1 for an unknown key.
        return deduplicationIds.getOrDefault(key,-1);
    }
    /**
     * Tells if the encoder is applicable.
     */
    public abstract boolean test(AssemblyFacilities facilities, RCEvent event);

    /**
     * Encodes the event.
     */
    public abstract void encode(RCEvent event, AssemblyFacilities facilities, Channel.SourceCallback<CloudMessage> consumer);

    /**
     * Every field starts with a comma, so the first comma is the leading one. Example: ,"a":
     * "1","b": "2" becomes { \n "a": "1","b": "2" \n }. With no fields there is no comma to remove
     * and the braces are empty.
     */
    private CloudMessage createMessage(long id, Formatter formatter, String msgType) {
        String messageText = formatter.out().toString();
        String payload = String.format("{ \n %s \n }", messageText.replaceFirst(",", ""));
        return new CloudMessage(id, msgType, payload);
    }

    private CloudMessage createCycledMessage(long id, Formatter formatter, String msgType) {
        long createdAt = System.currentTimeMillis();
        // The payload is the same as in createMessage; the creation time and 400 are passed to
        // CloudMessage, which uses them as the message's timing fields.
        int expiredWithin = 400;
        String messageText = formatter.out().toString();
        String payload = String.format("{ \n %s \n }", messageText.replaceFirst(",", ""));
        return new CloudMessage(id, msgType, payload, createdAt, expiredWithin);
    }

    /**
     * Creates new message builder without pre-defined msg property.
     * @param messageNumber assigned ID of the message.
     * @param type assigned type (topic) of the message.
     */
    protected MessageBuilder messageBuilder(long messageNumber, String type) {
        // Without a bundle, any rblMsg call on this builder throws IllegalStateException.
        return messageBuilder(messageNumber, type, null);
    }

    /**
     * Creates a representation of a resource ID together with the data to insert into its text.
     */
    protected ResourceId createResourceId(String key, String data) {
        return new ResourceId(key, data);
    }

    /**
     * Replaces the first section from "{" to "}" in the message with the given data.
     */
    private String replaceDataSection(String msg, String data) {
        //data will be passed as {0}, {1}, ... strings from msg bundle
        int bidx = msg.indexOf("{");
        // Example: "Joint {0} fault" with data "3" gives "Joint 3 fault"; text without braces is
        // returned unchanged.
        if (bidx == -1) {
            return msg;
        }
        int eidx = msg.indexOf("}");
        if (eidx == -1) {
            return msg;
        }
        // String.replace changes every occurrence of the first "{…}" text, so "{0} and {0}" has
        // both replaced.
        return msg.replace(msg.substring(bidx, eidx + 1), data);
    }

    //resourceBundle can be passed as null if messages bundle not required for encoder
    protected MessageBuilder messageBuilder(long messageNumber, String type, ResourceBundle resourceBundle) {
        // Every consumer below writes to this one StringBuilder through the formatter, and
        // createMessage reads it back, so each builder holds the fields of one message.
        StringBuilder messageBuilder = new StringBuilder();
        Formatter formatter = new Formatter(messageBuilder);
        BiConsumer<String, String> msgTextBuild = new BiConsumer<String, String>() {
            @Override
            public void accept(String msgProp, String value) {
                messageBuilder.append(",");
                // Key and value are JSON-escaped and quoted.
                formatter.format("\"%s\": \"%s\"", StringEscapeUtils.escapeJson(msgProp) , StringEscapeUtils.escapeJson(value));
            }
        };
        BiConsumer<String, Object> nonStringMsgBuild = new BiConsumer<String, Object>() {
            @Override
            public void accept(String msgProp, Object value) {
                messageBuilder.append(",");
                // The value is written unquoted through its toString form, for example
                // txtMsgIntValue("n", 5) gives ,"n": 5; the key is not escaped.
                formatter.format("\"%s\": %s", msgProp, value);
            }
        };
        BiConsumer<String, String> msgObjBuild = new BiConsumer<String, String>() {
            @Override
            public void accept(String msgProp, String value) {
                messageBuilder.append(",");
                // The value is written raw, so objMsg expects text that is already valid JSON.
                formatter.format("\"%s\": %s", msgProp, value);
            }
        };
        BiConsumer<String, ResourceId> msgBundledBuild = new BiConsumer<String, ResourceId>() {
            @Override
            public void accept(String msgProp, ResourceId resourceId) {
                // A key missing from the bundle adds nothing, not even a comma, so optional texts
                // are just absent.
                if (!resourceBundle.containsKey(resourceId.key))
                    return;
                messageBuilder.append(",");
                String msgText = resourceBundle.getString(resourceId.key);
                msgText = replaceDataSection(msgText, resourceId.data);
                formatter.format("\"%s\": \"%s\"", StringEscapeUtils.escapeJson(msgProp), StringEscapeUtils.escapeJson(msgText));
            }
        };
        return new MessageBuilder() {
            @Override
            public MessageBuilder txtMsg(String prop, String value) {
                msgTextBuild.accept(prop, value);
                return this;
            }

            @Override
            public MessageBuilder txtMsgIntValue(String prop, int value) {
                nonStringMsgBuild.accept(prop,value);
                return this;
            }

            @Override
            public MessageBuilder txtMsgBoolValue(String prop, boolean value) {
                nonStringMsgBuild.accept(prop,value);
                return this;
            }

            @Override
            public MessageBuilder txtMsgDoubleValue(String prop, double value) {
                nonStringMsgBuild.accept(prop, value);
                return this;
            }
            @Override
            public MessageBuilder txtMsgLongValue(String prop, long value) {
                nonStringMsgBuild.accept(prop,value);
                return this;
            }

            @Override
            public MessageBuilder rblMsg(String prop, ResourceId resourceId) {
                if (resourceBundle == null)
                    throw new IllegalStateException("message bundle is not specified");
                msgBundledBuild.accept(prop, resourceId);
                return this;
            }
            @Override
            public CloudMessage createMessage(long id, String msgType) {
                // The field text is never reset, so calling createMessage again gives the same
                // fields plus any added since.
                return RCEventEncoder.this.createMessage(id, formatter, msgType);
            }
            @Override
            public CloudMessage createCycledMessage(long id, String msgType){
                return RCEventEncoder.this.createCycledMessage(id, formatter, msgType);
            }
            @Override
            public MessageBuilder objMsg(String prop, String value){
                msgObjBuild.accept(prop,value);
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
        CloudMessage createMessage(long id, String msgType);
        CloudMessage createCycledMessage(long id, String msgType);
    }

    /**
     * An inner class, so each ResourceId is tied to an encoder instance; subclasses create it
     * through createResourceId.
     */
    public class ResourceId {
        public String key;
        public String data;

        public ResourceId(String key, String data) {
            this.key = key;
            this.data = data;
        }
    }
}
