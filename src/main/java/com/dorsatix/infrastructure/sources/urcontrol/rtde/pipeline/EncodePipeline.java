/*
 * Fills a caller's buffer with the next queued outgoing message, or leaves it empty. Each call
 * polls one entry and picks the reusable encoder for its type. The entry's callback writes the
 * payload after the three header bytes, then the header is written at offset 0 with the total size
 * and type. On return the position is 0 and the limit marks the message end; a limit of 0 means
 * there is nothing to send.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessagePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.ControlPackageSetupOutputsEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.ControlPackageStartEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.HeaderEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.encoders.RequestProtocolVersionEncoder;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class EncodePipeline implements MessagePipeline {
    private final Queue<Map.Entry<Integer, Consumer<MessageEncoder>>> messageQueue;
    private final HeaderEncoder headerEncoder = new HeaderEncoder();

    private final Map<Integer, MessageEncoder> encoders;

    public EncodePipeline(Queue<Map.Entry<Integer, Consumer<MessageEncoder>>> messageQueue) {
        this.messageQueue = messageQueue;
        encoders = new HashMap<Integer, MessageEncoder>();
        encoders.put(RequestProtocolVersionEncoder.PACKAGE_TYPE,
                new RequestProtocolVersionEncoder());
        encoders.put(ControlPackageSetupOutputsEncoder.PACKAGE_TYPE,
                new ControlPackageSetupOutputsEncoder());
        encoders.put(ControlPackageStartEncoder.PACKAGE_TYPE,
                new ControlPackageStartEncoder());
    }

    @Override
    public void accept(ByteBuffer byteBuffer) {
        // Resetting first makes the buffer usable however a previous send left its position and
        // limit.
        byteBuffer.limit(byteBuffer.capacity()).position(0);

        Map.Entry<Integer, Consumer<MessageEncoder>> msg = messageQueue.poll();
        if (msg == null) {
            byteBuffer.limit(0);
            return;
        }
        MessageEncoder encoder = encoders.get(msg.getKey());
        // An entry whose type has no encoder has already been polled, so it is dropped, not
        // retried.
        if (encoder == null) {
            byteBuffer.limit(0);
            return;
        }
        byteBuffer.limit(byteBuffer.capacity());
        encoder.wrap(byteBuffer, headerEncoder.packageSize());


        // The callback runs before the header is written because the size depends on what it
        // wrote, for example the setup config length.
        msg.getValue().accept(encoder);
        headerEncoder.wrap(byteBuffer, 0)
                .encodedPackageSize(headerEncoder.packageSize() + encoder.encodedSize())
                .encodedPackageType(encoder.packageType());

        // Example: a version request has a 2-byte payload, so the limit becomes 5 and the bytes 0
        // to 4 are ready to send.
        byteBuffer.limit(headerEncoder.packageSize() + encoder.encodedSize());

    }

}
