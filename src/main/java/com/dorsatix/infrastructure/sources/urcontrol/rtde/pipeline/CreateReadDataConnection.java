/*
 * Drives a read connection's handshake by reacting to decoded replies and queuing each next
 * request for the sending side. init queues a protocol version request. Its reply triggers an
 * output-setup request with the given frequency and config. The setup reply records the recipe id,
 * builds an RTDEData from the returned type list and queues a start request. Each later data
 * package is copied into that RTDEData and handed to the data consumer. Each queue entry pairs a
 * package type with a callback that fills in the matching encoder.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.StandardCharsets;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.ControlPackageSetupOutputsReturnDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.DataPackageDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.RequestProtocolVersionReturnDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.ControlPackageSetupOutputsEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.ControlPackageStartEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.RequestProtocolVersionEncoder;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CreateReadDataConnection extends Consumer<MessageDecoder> {

    private final int protocolVersion;
    /**
     * Shared with the sending side, which polls entries. Each key selects an encoder registered by
     * EncodePipeline, and the value writes that encoder's fields.
     */
    private final ConcurrentLinkedQueue<Map.Entry<Integer, Consumer<MessageEncoder>>> messageQueue;
    private final Consumer<RTDEData> dataConsumer;
    private final double frequency;
    private final String config;
    /**
     * Set by the setup reply and reused for every data package, so each delivery overwrites the
     * previous values in the same object.
     */
    private RTDEData rtdeData;
    private byte recipeId;

    public CreateReadDataConnection(final int protocolVersion,
                                    ConcurrentLinkedQueue<Map.Entry<Integer, Consumer<MessageEncoder>>> messageQueue,
                                    Consumer<RTDEData> dataConsumer,
                                    double frequency,
                                    String config) {
        this.protocolVersion = protocolVersion;
        this.messageQueue = messageQueue;
        this.dataConsumer = dataConsumer;
        this.frequency = frequency;
        this.config = config;
    }

    /**
     * Must be called before any replies are expected, since the whole sequence starts from this
     * version request.
     */
    public void init() {
        enqueueVersionMessage(protocolVersion);
    }

    @Override
    public void accept(MessageDecoder m) {
        // The decoder passed in is a shared instance reused per type by DecodePipeline, so its
        // fields are only meaningful during this call.
        switch (m.packageType()) {
            case ControlPackageSetupOutputsReturnDecoder.PACKAGE_TYPE:
                ControlPackageSetupOutputsReturnDecoder dec = (ControlPackageSetupOutputsReturnDecoder) m;
                try {
                    recipeId = dec.outputRecipeId();
                    String variableTypes = dec.variableTypes(new StringBuilder()).toString();
                    // NOT_FOUND means a requested variable is not available. This exception leaves
                    // accept, so no start request is queued.
                    if (variableTypes.contains("NOT_FOUND"))
                        throw new IllegalStateException("bad config (NOT_FOUND received) ");
                    rtdeData = new RTDEData(variableTypes);

                } catch (IOException e) {
                    // The IOException comes from the Appendable signature; StringBuilder does not
                    // throw it.
                    e.printStackTrace();
                }
                // Queued after the try block, so the start request still goes out if reading the
                // type list failed with an IOException.
                enqueueStartMessage();
                break;
            case DataPackageDecoder.PACKAGE_TYPE:
                DataPackageDecoder dec2 = (DataPackageDecoder) m;
                // Copies packageSize - 1 bytes into rtdeData.data, which must be at least that
                // long.
                dec2.variables(rtdeData.data);
                dataConsumer.accept(rtdeData);
                break;
            case RequestProtocolVersionReturnDecoder.PACKAGE_TYPE:
                // The reply's accepted byte is not read, so any version reply leads to the setup
                // request.
                enqueueSetupMessage(frequency, config);
                break;
            default:
                break;
        }
    }

    /**
     * The version is captured by the callback and written only when the sending side polls this
     * entry.
     */
    private void enqueueVersionMessage(final int protocolVersion) {
        messageQueue.add(new AbstractMap.SimpleEntry<Integer, Consumer<MessageEncoder>>(RequestProtocolVersionEncoder.PACKAGE_TYPE,
                new Consumer<MessageEncoder>() {

                    @Override
                    public void accept(MessageEncoder me) {
                        // The type check means a mismatched encoder gets nothing written instead
                        // of a cast failure.
                        if (me instanceof RequestProtocolVersionEncoder)
                            ((RequestProtocolVersionEncoder) me).protocolVersion(protocolVersion);
                    }
                }));
    }

    private void enqueueSetupMessage(double frequency, String config) {
        enqueueSetupMessage(new Consumer<MessageEncoder>() {

            @Override
            public void accept(MessageEncoder me) {

                // The config text is encoded as UTF-8 when the entry is sent. The encoder places
                // these bytes right after the eight-byte frequency.
                if (me instanceof ControlPackageSetupOutputsEncoder) {
                    ((ControlPackageSetupOutputsEncoder) me)
                            .frequency(frequency)
                            .config(config.getBytes(StandardCharsets.UTF_8));
                }
            }
        });
    }

    private void enqueueSetupMessage(Consumer<MessageEncoder> messageCreator) {

        messageQueue.add(new AbstractMap.SimpleEntry<Integer, Consumer<MessageEncoder>>(
                ControlPackageSetupOutputsEncoder.PACKAGE_TYPE,
                messageCreator));
    }

    private void enqueueStartMessage() {
        // The start request has no payload, so the callback has nothing to write.
        enqueueStartMessage(new Consumer<MessageEncoder>() {

            @Override
            public void accept(MessageEncoder me) {
            }
        });
    }

    private void enqueueStartMessage(Consumer<MessageEncoder> messageCreator) {
        messageQueue.add(new AbstractMap.SimpleEntry<Integer, Consumer<MessageEncoder>>(
                ControlPackageStartEncoder.PACKAGE_TYPE,
                messageCreator));
    }
}
