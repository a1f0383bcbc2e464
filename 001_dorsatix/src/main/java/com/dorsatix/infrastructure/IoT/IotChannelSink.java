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
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotChannelSink implements Channel.Sink<CloudMessage> {
    private static final int MAX_BATCH_SIZE = 1024;
    private static final SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
    private BatchDelivery<CloudMessage,String> batchDelivery;
    private final IotHubDeviceClient iotHubDeviceClient;
    private static final Logger LOGGER = LoggerFactory.getLogger(IotChannelSink.class.getName());

    public IotChannelSink(String pinCode, String serialNumber) {
        iotHubDeviceClient = new IotHubDeviceClient(pinCode,serialNumber);
    }

    public IotChannelSink(IotHubDeviceClient iotHubDeviceClient){
        this.iotHubDeviceClient = iotHubDeviceClient;
    }

    @Override
    public Closeable connect(final ConcurrentLinkedQueue<CloudMessage> queue, final Consumer<Exception> onError)
    {
        try {
            boolean connected = false;
            connected = iotHubDeviceClient.openConnection();
            if (!connected) {
                onError.accept(new IllegalStateException("Unable to connect"));
                return new Closeable() {
                    @Override
                    public void close() {
                        //Nothing to be done here.
                    }
                };
            }
        } catch (IllegalArgumentException exception) {
            onError.accept(exception);
            return new Closeable() {
                @Override
                public void close() {
                    //Nothing to be done here.
                }
            };
        }

        final Consumer<Exception> notDeliveredCallback = new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
                    onError.accept(exception);
            }
        };
        final BiConsumer<String,Consumer<String>> iotClient = new BiConsumer<String, Consumer<String>>() {
            @Override
            public void accept(String msg, Consumer<String> clb)
            {
                iotHubDeviceClient.sendEventAsync(msg, clb, notDeliveredCallback);
            }
        };

        batchDelivery =  new BatchDelivery<CloudMessage, String>(createMessageProducer(queue), iotClient);

        return new Closeable() {
            @Override
            public void close() {
                iotHubDeviceClient.closeConnection();
            }
        };

    }

    private static Supplier<Optional<String>> createMessageProducer(final ConcurrentLinkedQueue<CloudMessage> queue)
    {
        final Comparator<CloudMessage> reverseComparator = new Comparator<CloudMessage>(){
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

                if (buffer.isEmpty()) return Optional.empty();

                final Map<Integer,List<CloudMessage>> mapOfMessageListByType = new HashMap<Integer, List<CloudMessage>>();
                final Map<Integer,HashSet<String>> mapOfNonCyclableMessageListByType = new HashMap<Integer, HashSet<String>>();
                for (CloudMessage message : buffer) {
                    if (!message.isCycledMessage()) {
                        HashSet<String> value = mapOfNonCyclableMessageListByType.getOrDefault(message.getType(),new HashSet<String>());
                        value.add(message.getPayload());
                        mapOfNonCyclableMessageListByType.put(message.getType(), value);
                    }
                    else{
                        List<CloudMessage> value = mapOfMessageListByType.getOrDefault(message.getType(),new ArrayList<CloudMessage>());
                        value.add(message);
                        mapOfMessageListByType.put(message.getType(), value);
                    }
                }

                final StringBuilder joiner = new StringBuilder();
                for (List<CloudMessage> ml : mapOfMessageListByType.values()) {

                    final List<CloudMessage> toSort = new ArrayList<CloudMessage>();
                    for (CloudMessage message : ml){
                        {
                            toSort.add(message);
                        }
                    }
                    sortListUsingComparator(toSort, reverseComparator);
                    Optional<CloudMessage> first = Optional.empty();
                    long limit = 1;
                    for (CloudMessage message : toSort) {
                        if(limit-- == 0) break;
                        {
                            first = Optional.of(message);
                        }
                    }

                    if (first.isPresent()) {
                        CloudMessage message  = first.get();
                        String payload = message.getPayload();
                        joiner.append(payload);
                        joiner.append(",");
                    }
                }


                for (HashSet<String> ncMS : mapOfNonCyclableMessageListByType.values()) {
                    //Create JSON object with unique timestamp and accumulated record objects.
                    ArrayList<String> payloadDataList = new ArrayList<String>();
                    String payloadHeader = "";
                    for (String payload : ncMS
                         ) {
                        if (payload != null) {
                            int startIdx = payload.indexOf("{");
                            int endIdx = payload.lastIndexOf("}");
                            if (payloadHeader == "") {
                                payloadHeader = payload.substring(0,startIdx-2);
                            }
                            String dataMsg = payload.substring(startIdx, endIdx+1);
                            payloadDataList.add(dataMsg);
                        }

                    }

                    if (!payloadDataList.isEmpty() && !payloadHeader.isEmpty()) {
                        String nonCycledMessages = String.format("\n%s : {\n \"records\" : [ %s ]\n}", payloadHeader, String.join(", ",payloadDataList));
                        joiner.append(nonCycledMessages);
                        joiner.append(","); //Additional , added which is removed before sending to the cloud
                    }
                }

                int lastComma = joiner.lastIndexOf(",");
                if (lastComma >= 0) {
                    joiner.deleteCharAt(lastComma);
                }
                String msg = joiner.toString();
                if (msg.length() > 0) {
                    String template = "{\n  \"localTs\": \"%s\",\n %s \n}\n";
                    final Date date = new Date();
                    return Optional.of(String.format(template, formatter.format(date), msg));
                }

                return Optional.empty();
            }
        };
    }

    private static void sortListUsingComparator(List<CloudMessage> list, Comparator<? super CloudMessage> comparator) {
        Object[] array = list.toArray();
        Arrays.sort(array, comparator);
        ListIterator<CloudMessage> listIterator = list.listIterator();
        for(Object element : array) {
            listIterator.next();
            listIterator.set((CloudMessage) element);
        }
    }

    private static List<CloudMessage> readBatch(ConcurrentLinkedQueue<CloudMessage> queue)
    {
        List<CloudMessage> buffer = new ArrayList<CloudMessage>();
        int count = 0;
        try {
            CloudMessage message;
            while(count++ < MAX_BATCH_SIZE && null!=(message = queue.poll()))
            {
                buffer.add(message);
            }
        }
        catch(NoSuchElementException e) {
        }
        return buffer;
    }

    public Optional<String> drain() throws InterruptedException {
        return batchDelivery.batchSend();

    }
}
