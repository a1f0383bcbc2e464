/*
 * A base event that implements every RCEvent accessor with a fixed placeholder, so subclasses
 * override only the fields they actually carry. Numeric accessors return an extreme or NaN value,
 * array and buffer accessors return the caller's object untouched, and selectString returns an
 * empty string. The version is NO_VERSION and selectPayload is always empty.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client;

import com.dorsatix.application.utils.Function;
import com.dorsatix.application.utils.Optional;

import java.io.Serializable;
import java.math.BigInteger;
import java.nio.ByteBuffer;

public class RCEventDefaultImpl implements RCEvent {
    /**
     * Used by all floating-point accessors; test for it with isNaN, because NaN never equals
     * itself.
     */
    private static final double UNDEFINED_VALUE = Double.NaN;

    public String meta() {
        return "???";
    }

    public ProtocolVersion protocolVersion() {
        return ProtocolVersion.NO_VERSION;
    }

    public boolean selectBool(String s) {
        return false;
    }

    public short selectUnsignedByte(String s) {
        // A negative result cannot be a real unsigned byte, so Short.MIN_VALUE marks that no value
        // is present.
        return Short.MIN_VALUE;
    }

    public int selectInt(String s) {
        // Integer.MIN_VALUE can also be a real signed value, so callers cannot tell it apart from
        // an actual reading.
        return Integer.MIN_VALUE;
    }

    public int[] selectInts(String s, int[] res) {
        // The array is returned unchanged, so callers see whatever it held before the call.
        return res;
    }

    public long selectUnsignedInt(String s) {
        // A negative long cannot be a real unsigned int, so this marks that no value is present.
        return Long.MIN_VALUE;
    }

    public long selectLong(String s) {
        return Long.MIN_VALUE;
    }

    public BigInteger selectUnsignedLong(String s) {
        // Zero is a valid unsigned value, so this default cannot be told apart from a real zero.
        return BigInteger.ZERO;
    }

    public double selectDouble(String s) {
        return UNDEFINED_VALUE;
    }

    public float selectFloat(String s) {
        // Casting NaN to float keeps it NaN.
        return (float) UNDEFINED_VALUE;
    }

    public double[] selectDoubles(String s, double[] res) {
        return res;
    }

    public double selectDoubleAt(String s, int i) {
        return UNDEFINED_VALUE;
    }

    public float selectFloatAt(String s, int i) {
        return (float) UNDEFINED_VALUE;
    }

    public Appendable selectAppendable(String s, Appendable res) {
        return res;
    }

    public ByteBuffer selectByteBuffer(String s, ByteBuffer res) {
        return res;
    }

    public String selectString(String s) {
        // Subclasses in RPCSource return "No matching string" for unknown keys instead of this
        // empty string.
        return "";
    }

    public byte selectByte(int position) {
        // Byte.MIN_VALUE is also a valid signed byte, so it does not clearly mark a missing value.
        return Byte.MIN_VALUE;
    }

    public boolean selectBool(int position) {
        return false;
    }

    public short selectUnsignedByte(int position) {
        return Short.MIN_VALUE;
    }

    public int selectInt(int position) {
        return Integer.MIN_VALUE;
    }

    public int[] selectInts(int position, int[] res) {
        return res;
    }

    public long selectUnsignedInt(int position) {
        return Long.MIN_VALUE;
    }

    public long selectLong(int position) {
        return Long.MIN_VALUE;
    }

    public BigInteger selectUnsignedLong(int position) {
        // Returns the same BigInteger.ZERO default as the named variant.
        return BigInteger.ZERO;
    }

    public double selectDouble(int position) {
        return UNDEFINED_VALUE;
    }

    public double[] selectDoubles(int position, double[] res) {
        return res;
    }

    public <T> Optional<T> selectPayload(String s, Function<Serializable, T> converter) {
        // The converter is never called.
        return Optional.empty();
    }
}
