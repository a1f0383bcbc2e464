/*
 * Decoders read fields in place from a buffer once wrap points them at a package's payload.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde;

import java.nio.ByteBuffer;

public interface MessageDecoder extends Message {

    MessageDecoder wrap(ByteBuffer buffer, int offset, int packageSize, int protocolVersion);
}
