package com.dorsatix.infrastructure.sources.urcontrol.io.pipeline;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * One step of handling a primary interface message held in the buffer.
 */
public interface MessagePipeline {

    /**
     * Steps share one buffer; each sees the position and limit the previous step left.
     */
    void decode(ByteBuffer byteBuffer) throws IOException;
}
