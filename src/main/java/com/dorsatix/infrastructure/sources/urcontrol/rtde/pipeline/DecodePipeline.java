/*
 * Turns one received message held in a buffer into a call on the consumer. It reads the header at
 * offset 0 and looks up a decoder by the header's type. It then points that decoder at the payload
 * just after the three header bytes, with a length of header size minus 3, and passes it on. Types
 * without a registered decoder are dropped. Each type has a single reused decoder, so a consumer
 * must finish with it before the next accept call.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessagePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.ControlPackageSetupOutputsReturnDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.ControlPackageStartReturnDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.DataPackageDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.HeaderDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.decoders.RequestProtocolVersionReturnDecoder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DecodePipeline implements MessagePipeline {

    private final Consumer<MessageDecoder> consumer;
    private final HeaderDecoder headerDecoder = new HeaderDecoder();

    private final Map<Integer, MessageDecoder> decoders;

    public DecodePipeline(Consumer<MessageDecoder> consumer) {
        this.consumer = consumer;
        decoders = new HashMap<Integer, MessageDecoder>();
        decoders.put(RequestProtocolVersionReturnDecoder.PACKAGE_TYPE, new RequestProtocolVersionReturnDecoder());
        decoders.put(ControlPackageSetupOutputsReturnDecoder.PACKAGE_TYPE, new ControlPackageSetupOutputsReturnDecoder());
        decoders.put(ControlPackageStartReturnDecoder.PACKAGE_TYPE, new ControlPackageStartReturnDecoder());
        decoders.put(DataPackageDecoder.PACKAGE_TYPE, new DataPackageDecoder());
    }

    @Override
    public void accept(ByteBuffer byteBuffer) throws IOException {
        // The reads that follow are absolute, so the rewind only serves the hasRemaining check,
        // which skips a buffer whose limit is 0.
        byteBuffer.rewind();
        if (byteBuffer.hasRemaining()) {
            headerDecoder.wrap(byteBuffer, 0, -1, -1);
            int decodedPackageType = headerDecoder.decodedPackageType();
            MessageDecoder decoder = decoders.get(decodedPackageType);
            if (decoder != null) {
                // Example: a header size of 20 gives a 17-byte payload starting at index 3. The
                // protocol version passed is the literal 2.
                decoder.wrap(byteBuffer, headerDecoder.packageSize(), headerDecoder.decodedPackageSize() - headerDecoder.packageSize(), 2);
                consumer.accept(decoder);
            }
        }
    }


}
