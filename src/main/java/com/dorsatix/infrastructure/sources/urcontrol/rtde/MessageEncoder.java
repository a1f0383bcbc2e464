/*
 * Encoders write fields in place into a buffer at the offset set by wrap, and report how many
 * bytes they wrote.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde;

import java.nio.ByteBuffer;

public interface MessageEncoder extends Message {

    ByteBuffer buffer();

    int encodedSize();

    MessageEncoder wrap(ByteBuffer buffer, int offset);
}
