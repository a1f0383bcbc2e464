/*
 * Ships queued CloudMessage items to the IoT hub through IotHubDeviceClient. connect opens the
 * client connection and, only on success, builds a BatchDelivery from two parts: a producer over
 * the shared queue and a sender that hands JSON strings to the client. drain then asks that
 * BatchDelivery for one batch send. Each producer call polls up to 1024 messages and folds them
 * into one JSON object keyed by message type. Cycled types keep only the payload with the highest
 * id, other types are collected, and the three list types are wrapped under records. An oversized
 * result drops program variables and adds an informational notification in their place.
 */
package com.dorsatix.infrastructure.IoT;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.dorsatix.application.delivery.BatchDelivery;
import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.application.utils.Supplier;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotChannelSink implements Channel.Sink<CloudMessage> {
    /**
     * Byte limit checked against the encoded JSON of a whole batch; above it
     * programVariablesRecords are removed.
     */
    private static final int MAX_JSON_SIZE = 256 * 1024; // 256KB
    /**
     * Upper bound on messages polled per producer call; anything beyond it stays in the queue for
     * the next call.
     */
    private static final int MAX_BATCH_SIZE = 1024;
    /**
     * Formats the batch-level localTs in the JVM default time zone, unlike the UTC ISO-8601
     * timestamp of the size notice.
     */
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    /**
     * Assigned only in a successful connect, so drain needs that connect to have happened first.
     */
    private BatchDelivery<CloudMessage, String> batchDelivery;
    private final IotHubDeviceClient iotHubDeviceClient;

    private static final Logger LOGGER = LoggerFactory
            .getLogger(IotChannelSink.class.getName());

    /**
     * Builds its own device client from the pin code and serial number.
     */
    public IotChannelSink(String pinCode, String serialNumber) {
        this.iotHubDeviceClient = new IotHubDeviceClient(pinCode, serialNumber);
    }

    /**
     * Takes an already built client instead of creating one.
     */
    public IotChannelSink(IotHubDeviceClient iotHubDeviceClient) {
        this.iotHubDeviceClient = iotHubDeviceClient;
    }

    /**
     * When the client returns false or throws IllegalArgumentException (bad pin, incompatible
     * version, network timeout, wrong time zone), the error goes to onError and the returned
     * Closeable does nothing, leaving batchDelivery unset.
     */
    @Override
    public Closeable connect(ConcurrentLinkedQueue<CloudMessage> queue, final Consumer<Exception> onError) {
        try {
            boolean connected = false;
            connected = iotHubDeviceClient.openConnection();
            if (!connected) {
                onError.accept(new IllegalStateException("Unable to connect"));
                return new Closeable() {
                    @Override
                    public void close() {
                        // Nothing to close
                    }
                };
            }
        } catch (IllegalArgumentException exception) {
            onError.accept(exception);
            return new Closeable() {
                @Override
                public void close() {
                    // Nothing to close
                }
            };

        }

        // Delivery failures reported by the client (unknown response, timeout, XML-RPC error) are
        // passed unchanged to the caller's onError.
        final Consumer<Exception> notDeliveredCallback = new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
                onError.accept(exception);
            }
        };

        // Sender given to BatchDelivery: each JSON batch goes to the client together with the
        // callback it was handed, which the client calls after a send without exception.
        final BiConsumer<String, Consumer<String>> iotClient = new BiConsumer<String, Consumer<String>>() {
            @Override
            public void accept(String msg, Consumer<String> clb) {
                iotHubDeviceClient.sendEventAsync(msg, clb, notDeliveredCallback);
            }
        };

        // Pairs the queue-reading producer with the sender; a later connect replaces any earlier
        // BatchDelivery.
        this.batchDelivery = new BatchDelivery<>(createMessageProducer(queue), iotClient);
        // Closing this handle disconnects the device client; errors there are only logged by the
        // client.
        return new Closeable() {
            @Override
            public void close() {
                iotHubDeviceClient.closeConnection();
            }
        };
    }

    private static Supplier<Optional<String>> createMessageProducer(final ConcurrentLinkedQueue<CloudMessage> queue) {
        // Orders by id descending, so after sorting the first element is the message with the
        // largest id of its type.
        final Comparator<CloudMessage> reverseComparator = new Comparator<CloudMessage>() {
            @Override
            public int compare(CloudMessage o1, CloudMessage o2) {
                long x = o1.getId();
                long y = o2.getId();
                return (x > y) ? -1 : ((x == y) ? 0 : 1);
            }
        };

        return new Supplier<Optional<String>>() {
            @Override
            public Optional<String> get() {
                // An empty poll yields an empty Optional, so nothing is serialized for it.
                List<CloudMessage> buffer = readBatch(queue);
                if (buffer.isEmpty()) {
                    return Optional.<String>empty();
                }
                Map<String, List<CloudMessage>> mapOfMessageListByType = new HashMap<>();
                Map<String, HashSet<JsonNode>> mapOfNonCyclableMessageListByType = new HashMap<>();
                boolean hasPutOneProgramVariableIn = false; // only the last programVariablesRecords of the batch is sent

                // Separate multi-value message types in to a cycled lists.
                // Use 2 pointers to iterate from the beginning and the end
                int bufferLength = buffer.size();
                // i walks forward and j backward over the same buffer, with j equal to
                // bufferLength - 1 - i; for 3 messages the pairs are (0,2), (1,1), (2,0).
                for (int i = 0, j = bufferLength - 1; i < bufferLength; i++, j--) {
                    CloudMessage message = buffer.get(i);
                    CloudMessage messageReverse = buffer.get(j);

                    // Scanning from the end, the first non-cycled programVariablesRecords found is
                    // the last one in queue order, and the flag then blocks all earlier ones; for
                    // [pv#1, status, pv#3] only pv#3's payload is kept.
                    if (!messageReverse.isCycledMessage() &&
                            messageReverse.getMsgType().equals("programVariablesRecords") && !hasPutOneProgramVariableIn) {
                        HashSet<JsonNode> value = mapOfNonCyclableMessageListByType.getOrDefault(messageReverse.getMsgType(),
                                new LinkedHashSet<>()); // keeps the records in the order they came
                        value.add(messageReverse.getJsonPayload());
                        mapOfNonCyclableMessageListByType.put(messageReverse.getMsgType(), value);
                        hasPutOneProgramVariableIn = true;
                    }

                    // exclude programVariablesRecord
                    if (!message.getMsgType().equals("programVariablesRecords")) {
                        // Non-cycled payloads are gathered per type in arrival order, and equal
                        // JSON payloads collapse into one set entry.
                        if (!message.isCycledMessage()) {
                            HashSet<JsonNode> value = mapOfNonCyclableMessageListByType.getOrDefault(message.getMsgType(),
                                    new LinkedHashSet<>()); // keeps the records in the order they came
                            value.add(message.getJsonPayload());
                            mapOfNonCyclableMessageListByType.put(message.getMsgType(), value);
                        } else {
                            // Cycled messages are kept whole so their ids can decide which one is
                            // sent.
                            List<CloudMessage> value = mapOfMessageListByType.getOrDefault(message.getMsgType(),
                                    new ArrayList<>());
                            value.add(message);
                            mapOfMessageListByType.put(message.getMsgType(), value);
                        }
                    }
                }

                ObjectMapper mapper = new ObjectMapper();
                String jsonString;
                ObjectNode rootNode = mapper.createObjectNode();
                rootNode.put("localTs", formatter.format(new Date()));

                // first, extract unique values and put them to json body
                for (List<CloudMessage> ml : mapOfMessageListByType.values()) {
                    // Order by msg.id, descending
                    List<CloudMessage> toSort = new ArrayList<>(ml);
                    // Sorting a copy leaves the grouped list as built; ids 4, 9, 7 become 9, 7, 4,
                    // and message 9's payload is used.
                    sortListUsingComparator(toSort, reverseComparator);

                    if (!toSort.isEmpty()) {
                        // Choose the message with the highest id.
                        CloudMessage message = toSort.get(0);
                        rootNode.set(message.getMsgType(), message.getJsonPayload());
                    }
                }

                // Array types that should be wrapped around 'records' object
                String[] validKeys = { "programNotificationsRecords", "programVariablesRecords", "cycleNotifications" };

                // Runs after the cycled types, so a type present in both maps ends up with its
                // non-cycled value.
                for (Map.Entry<String, HashSet<JsonNode>> entry : mapOfNonCyclableMessageListByType.entrySet()) {
                    // convert HashSet to ArrayNode
                    ArrayNode arrayNode = mapper.createArrayNode();
                    for (JsonNode payload : entry.getValue()) {
                        arrayNode.add(payload);
                    }

                    // The three record types are sent as an object whose records array holds every
                    // collected payload.
                    if (Arrays.asList(validKeys).contains(entry.getKey())) {
                        ObjectNode wrappedNode = mapper.createObjectNode();
                        wrappedNode.set("records", arrayNode);
                        rootNode.set(entry.getKey(), wrappedNode);
                    } else if (!arrayNode.isEmpty()) {
                        // Any other non-cycled type sends only its first collected payload, the
                        // earliest arrival; later ones in the same batch are not sent.
                        rootNode.set(entry.getKey(), arrayNode.get(0));
                    }
                }
                try {
                    jsonString = mapper.writeValueAsString(rootNode);
                    // Size is measured on the encoded bytes of the whole batch; for example, 300
                    // KB of variables exceeds the 262144-byte limit.
                    if (jsonString.getBytes().length > MAX_JSON_SIZE) {
                        // If the JSON is too large to be sent, remove program variables from the message
                        rootNode.remove("programVariablesRecords");
                        // Notice added so the receiver learns variables were dropped; its
                        // timestamp is UTC ISO-8601 rather than the localTs format.
                        JsonNode informationalProgramNotificationJson = mapper.createObjectNode()
                                .put("localTs", ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_INSTANT))
                                .put("level", "info")
                                .put("msg", "Program variables are not being transmitted due to message size constraints")
                                .put("popup", "false");

                        // Building a CloudMessage parses the notice text back into a JsonNode
                        // through its constructor.
                        CloudMessage informationalProgramNotification =
                                new CloudMessage(
                                0, "programNotificationsRecords", informationalProgramNotificationJson.toString());

                        ArrayNode arrayNode = mapper.createArrayNode();
                        if (rootNode.has("programNotificationsRecords")) { // keep the batch's own notifications
                            // Expects the records array created by the wrapping step above, and
                            // keeps those notifications ahead of the new notice.
                            arrayNode.addAll((ArrayNode) rootNode.get("programNotificationsRecords").get("records"));
                        }
                        arrayNode.add(informationalProgramNotification.getJsonPayload());
                        ObjectNode wrappedNode = mapper.createObjectNode();
                        wrappedNode.set("records", arrayNode);
                        rootNode.set("programNotificationsRecords", wrappedNode);
                        // Replace JSON string with the truncated version
                        jsonString = mapper.writeValueAsString(rootNode);
                    }
                    // Returns either the full JSON or, when oversized, the version without
                    // variables.
                    return Optional.of(jsonString);
                } catch (Exception e) {
                    // A serialization or cast failure drops this batch: its messages were already
                    // polled and are not put back.
                    LOGGER.error("Error serializing message", e);
                    return Optional.empty();
                }
            }
        };
    }

    /**
     * Sorts the list in place using the given comparator.
     */
    @SuppressWarnings({ "hiding", "unchecked" })
    private static void sortListUsingComparator(List<CloudMessage> list, Comparator<? super CloudMessage> c) {
        // Copies the list to an array, sorts the array and writes the result back through the list
        // iterator; Arrays.sort on objects is stable, so equal ids keep their order.
        Object[] a = list.toArray();
        Arrays.sort(a, (Comparator) c);
        ListIterator<CloudMessage> i = list.listIterator();
        for (Object e : a) {
            i.next();
            i.set((CloudMessage) e);
        }
    }

    /**
     * Polls without blocking; an empty queue gives an empty list.
     */
    private static List<CloudMessage> readBatch(final ConcurrentLinkedQueue<CloudMessage> queue) {
        List<CloudMessage> buffer = new ArrayList<CloudMessage>();
        CloudMessage v;
        // The short-circuit && tests count before polling: after 1024 messages, count is 1025 at
        // the next test and poll is not called.
        int count = 0;
        try {
            // check the limit before polling so no message is taken from the queue and dropped
            while (count++ < MAX_BATCH_SIZE && null != (v = queue.poll())) {
                buffer.add(v);
            }
        } catch (final NoSuchElementException e) {
        }
        return buffer;
    }

    /**
     * Delegates one batch send to the BatchDelivery built in connect.
     */
    public Optional<String> drain() throws InterruptedException {
        return this.batchDelivery.batchSend();
    }

}
