/*
 * Holds one fixed-size binary record whose layout comes from a comma-separated list of type names,
 * and reads single fields from it by their position in that list. The constructor turns the list
 * into per-field byte sizes, running start offsets and a zeroed byte array of the total size. A
 * ByteBuffer wraps that same array. Callers fill the public data array, then each select method
 * moves the shared buffer to the field's offset and reads a big-endian value. selectObject picks
 * the reader from the field's type name.
 */
package com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class RTDEData
{
    /**
     * Public so received bytes can be copied straight in; the select methods see those bytes
     * because the buffer wraps this same array.
     */
    public final byte[] data;
    private final ByteBuffer variablesBuffer;

    private final String receivedTypes;
    private final Integer[] offsets;
    private final String[] dataTypes;

    public RTDEData(String receivedTypes)
    {
        this.receivedTypes = receivedTypes;

        dataTypes = receivedTypes.split(",");
        ArrayList<Integer> typeSizes = new ArrayList<>();

        for (String dataType : dataTypes)
        {
            int val = typeSize(dataType);
            typeSizes.add(val);
        }

        ArrayList<Integer> l = new ArrayList<>();
        l.add(0);
        // Each offset is the sum of the sizes before it, so the last size is not needed here: for
        // DOUBLE,INT32,BOOL the sizes 8,4,1 give offsets [0,8,12], and below a 13-byte array.
        for (int i = 0; i < dataTypes.length - 1; i++)
            l.add(l.get(l.size() - 1) + typeSizes.get(i));

        offsets = l.toArray(new Integer[0]);

        int sizeBytes = 0;
        for (int val : typeSizes)
            sizeBytes += val;

        this.data = new byte[sizeBytes];
        this.variablesBuffer = ByteBuffer.wrap(this.data);
    }

    public String getReceivedTypes()
    {
        return this.receivedTypes;
    }

    @Override public String toString()
    {
        return "RTDEData{" + "receivedTypes='" + receivedTypes + '\'' + ", offsets=" +
                Arrays.toString(offsets) + '}';
    }

    public byte selectByte(int idx)
    {
        // Every select sets the position first, so a result does not depend on earlier reads; an
        // index past the type list throws ArrayIndexOutOfBoundsException.
        this.variablesBuffer.position(this.offsets[idx]);
        return this.variablesBuffer.get();
    }

    public short selectUnsignedByte(int idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        int val = this.variablesBuffer.get();
        // Masking undoes sign extension: byte 0xFF reads as -1 and becomes 255.
        return (short) (val & 0xFF);
    }

    public int selectInt(int idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        return this.variablesBuffer.getInt();
    }

    /**
     * Reads v.length consecutive ints starting at the field, fills the caller's array in place and
     * returns that same array.
     */
    public int[] selectInts(int idx, int[] v)
    {
        this.variablesBuffer.position(this.offsets[idx]);

        for (int i = 0; i < v.length; i++)
        {
            v[i] = this.variablesBuffer.getInt();
        }

        return v;
    }

    public long selectLong(int idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        return this.variablesBuffer.getLong();
    }

    public double selectDouble(Integer idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        return this.variablesBuffer.getDouble();
    }

    public double[] selectDoubles(int idx, double[] v)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        for (int i = 0; i < v.length; i++)
        {
            v[i] = this.variablesBuffer.getDouble();
        }

        return v;
    }

    public long selectUnsignedInteger(int idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        int val = this.variablesBuffer.getInt();
        return val & 0xFFFFFFFFL;
    }

    public BigInteger selectUnsignedLong(int idx)
    {
        this.variablesBuffer.position(this.offsets[idx]);
        long val = this.variablesBuffer.getLong();

        return new BigInteger(getUnsignedLongString(val));
    }

    // Decimal representation of a long interpreted as unsigned 64-bit value
    private String getUnsignedLongString(Long value)
    {
        // A negative long stands for value + 2^64; an unsigned shift right by one and then
        // division by 5 gives that number divided by 10, and wrapping arithmetic yields the last
        // digit. For -1 the quotient is 1844674407370955161, quotient*10 wraps to -6, the
        // remainder is 5, and the text is 18446744073709551615.
        if (value >= 0)
            return Long.toString(value, 10);

        long quotient = (value >>> 1) / 5;
        long remainder = value - quotient * 10;
        return Long.toString(quotient) + remainder;
    }

    public Object selectObject(int idx)
    {
        String dataType = this.dataTypes[idx];

        if ("BOOL".equals(dataType))
        {
            boolean value = selectByte(idx) > 0;
            return value;
        }
        else if ("UINT8".equals(dataType))
        {
            return selectUnsignedByte(idx);
        }
        else if ("INT32".equals(dataType))
        {
            return selectInt(idx);
        }
        else if ("UINT32".equals(dataType))
        {
            return selectUnsignedInteger(idx);
        }
        else if ("UINT64".equals(dataType))
        {
            return selectLong(idx);
        }
        else if ("DOUBLE".equals(dataType))
        {
            return selectDouble(idx);
        }
        else if ("VECTOR6UINT32".equals(dataType) || "VECTOR6INT32".equals(dataType))
        {
            return selectInts(idx, new int[6]);
        }
        else if ("VECTOR3D".equals(dataType))
        {
            return selectDoubles(idx, new double[3]);
        }
        else if ("VECTOR6D".equals(dataType))
        {
            return selectDoubles(idx, new double[6]);
        }

        return null;
    }

    private static int typeSize(String type)
    {
        if ("BOOL".equals(type) || "UINT8".equals(type))
        {
            return 1;
        }
        else if ("INT32".equals(type) || "UINT32".equals(type))
        {
            return 4;
        }
        else if ("UINT64".equals(type) || "DOUBLE".equals(type))
        {
            return 8;
        }
        else if ("VECTOR6UINT32".equals(type) || "VECTOR6INT32".equals(type))
        {
            return 24;
        }
        else if ("VECTOR3D".equals(type))
        {
            return 24;
        }
        else if ("VECTOR6D".equals(type))
        {
            return 48;
        }

        // Unknown type names take no bytes, so they share the next field's offset, and
        // selectObject returns null for them.
        return 0;
    }
}
