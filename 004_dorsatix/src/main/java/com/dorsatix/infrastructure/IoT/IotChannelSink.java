package com.dorsatix.infrastructure.IoT;

import com.dorsatix.application.delivery.BatchDelivery;
import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.application.utils.Supplier;

import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

public class IotChannelSink implements Channel.Sink<CloudMessage> {
    private static final int MAX_BATCH_SIZE = 1024;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private BatchDelivery<CloudMessage, String> batchDelivery;
    private final IotHubDeviceClient iotHubDeviceClient;

    public IotChannelSink(String pinCode, String serialNumber) {
        iotHubDeviceClient = new IotHubDeviceClient(pinCode, serialNumber);
    }

    public IotChannelSink(IotHubDeviceClient iotHubDeviceClient){
        this.iotHubDeviceClient = iotHubDeviceClient;
    }

    @Override
    public Closeable connect(final ConcurrentLinkedQueue<CloudMessage> queue, final Consumer<Exception> onError) {
        boolean connected = false;
        try {
            connected = iotHubDeviceClient.openConnection();
            if (!connected) {
                onError.accept(new IllegalStateException("Unable to connect"));
                return new Closeable() {
                    @Override
                    public void close() {
                    }
                };
            }
        } catch (IllegalArgumentException exception) {
            onError.accept(exception);
            return new Closeable() {
                @Override
                public void close() {
                }
            };
        }

        final Consumer<Exception> notDeliveredCallback = new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
                onError.accept(exception);
            }
        };

        BiConsumer<String, Consumer<String>> iotClient = new BiConsumer<String, Consumer<String>>() {
            @Override
            public void accept(String msg, Consumer<String> clb) {
                iotHubDeviceClient.sendEventAsync(msg, clb, notDeliveredCallback);
            }
        } ;

        batchDelivery = new BatchDelivery<CloudMessage, String>(createMessageProducer(queue), iotClient);

        return new Closeable() {
            @Override
            public void close() {
                iotHubDeviceClient.closeConnection();
            }
        };
    }

    private static Supplier<Optional<String>> createMessageProducer(final ConcurrentLinkedQueue<CloudMessage> queue) {

        final Comparator<CloudMessage> reverseComparator = new Comparator<CloudMessage>() {
            @Override
            public int compare(CloudMessage o1, CloudMessage o2) {
                long x = o1.getId();
                long y = o2.getId();
                return (x > y ? -1 : (x == y ? 0 : 1));
            }
        };

        return new Supplier<Optional<String>>() {
            @Override
            public Optional<String> get() {
                List<CloudMessage> buffer = readBatch(queue);
                if (buffer.isEmpty()) {
                    return Optional.<String>empty();
                }

                Map<Integer, List<CloudMessage>> mapOfMessageListByType = new HashMap<Integer, List<CloudMessage>>();
                for (CloudMessage message : buffer) {
                    List<CloudMessage> value = mapOfMessageListByType.get(message.getType());
                    if (value == null) {
                        // mimic Java 8 Map.computeIfAbsent
                        List<CloudMessage> newValue = new ArrayList<CloudMessage>();
                        if (newValue != null) {
                            value = mapOfMessageListByType.put(message.getType(), newValue);
                            if (value == null) {
                                value = newValue;
                            }
                        }
                    }
                    value.add(message);
                }

                StringBuilder joiner = new StringBuilder();

                long limit;
                for (List<CloudMessage> ml : mapOfMessageListByType.values()) {
                    List<CloudMessage> toSort = new ArrayList<CloudMessage>();
                    for (CloudMessage message : ml) {
                        toSort.add(message);
                    }
                    sortListUsingComparator(toSort, reverseComparator);
                    limit = 1;
                    Optional<CloudMessage> first = Optional.empty();
                    for (CloudMessage message : toSort) {
                        if(limit-- == 0){
                            break;
                        } else {
                            first = Optional.of(message);
                        }
                    }

                    if (first.isPresent()) {
                        CloudMessage message = first.get();
                        String payload = message.getPayload();
                        joiner.append(payload);
                        joiner.append(",");
                    }
                }

                String msg = joiner.deleteCharAt(joiner.lastIndexOf(",")).toString();
                if (msg.length() > 0) {
                    final String template = "{\n  \"localTs\": \"%s\",\n %s \n}\n";
                    Date date = new Date();

                    return Optional.<String>of(String.format(template, formatter.format(date), msg));
                }
                return Optional.<String>empty();
            }
        };
    }

    /**
     * Sorts the list in place using the given comparator.
     */
    private static <T> void sortListUsingComparator(List<T> list, Comparator<? super T> c) {
        Object[] array = list.toArray();
        Arrays.sort(array, (Comparator) c);
        ListIterator<T> iterator = list.listIterator();
        for (Object element : array) {
            iterator.next();
            iterator.set((T) element);
        }
    }

    private static List<CloudMessage> readBatch(ConcurrentLinkedQueue<CloudMessage> queue) {
        List<CloudMessage> buffer = new ArrayList<CloudMessage>();
        CloudMessage message;
        int count = 0;
        try {
            while ((count++ < MAX_BATCH_SIZE) && (null != (message = queue.poll()))) {
                buffer.add(message);
            }
        } catch (NoSuchElementException e) {
        }

        return buffer;
    }

    public Optional<String> drain() throws InterruptedException {
        return batchDelivery.batchSend();
    }
}
