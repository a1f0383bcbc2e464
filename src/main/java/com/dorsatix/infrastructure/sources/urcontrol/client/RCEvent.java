/*
 * Read-only access to the fields of a controller event, by name or by position. Array and buffer
 * variants take a caller-supplied result object and return the filled result. Unsigned values come
 * back in the next wider type.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client;

import com.dorsatix.application.utils.Function;
import com.dorsatix.application.utils.Optional;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public interface RCEvent {
    /**
     * A tag for the kind of event; the notification and cycle events in RPCSource return fixed
     * strings here.
     */
    String meta();

    /**
     * Returns protocol version or {@link ProtocolVersion#NO_VERSION} if it cannot be determined.
     * @return protocol version or {@link ProtocolVersion#NO_VERSION}
     */
    ProtocolVersion protocolVersion();

    boolean selectBool(String s);

    /**
     * An unsigned byte can reach 255, which does not fit in a byte, so it is widened to short.
     */
    short selectUnsignedByte(String s);

    int selectInt(String s);

    /**
     * The res array is supplied by the caller and is what gets returned, so nothing needs to be
     * allocated on each call.
     */
    int[] selectInts(String s, int[] res);

    /**
     * Widened to long because an unsigned 32-bit value can exceed Integer.MAX_VALUE.
     */
    long selectUnsignedInt(String s);

    long selectLong(String s);

    /**
     * BigInteger because an unsigned 64-bit value can exceed Long.MAX_VALUE.
     */
    BigInteger selectUnsignedLong(String s);

    double selectDouble(String s);

    float selectFloat(String s);

    double[] selectDoubles(String s, double[] res);

    /**
     * Reads element i of a named array field, without copying the whole array.
     */
    double selectDoubleAt(String s, int i);

    float selectFloatAt(String s, int i);

    Appendable selectAppendable(String s, Appendable res);

    ByteBuffer selectByteBuffer(String s, ByteBuffer res);

    String selectString(String s);

    /**
     * The positional variants address fields by index rather than by name.
     */
    byte selectByte(int position);

    boolean selectBool(int position);

    short selectUnsignedByte(int position);

    int selectInt(int position);

    int[] selectInts(int position, int[] res);

    long selectUnsignedInt(int position);

    long selectLong(int position);

    BigInteger selectUnsignedLong(int position);

    double selectDouble(int position);

    double[] selectDoubles(int position, double[] res);

    <T> Optional<T> selectPayload(String s, Function<Serializable, T> converter);
}
