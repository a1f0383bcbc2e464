/*
 * A stage that processes or fills one message's bytes in a shared buffer.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde;

import java.io.IOException;
import java.nio.ByteBuffer;

public interface MessagePipeline {


    void accept(ByteBuffer byteBuffer) throws IOException;


}
