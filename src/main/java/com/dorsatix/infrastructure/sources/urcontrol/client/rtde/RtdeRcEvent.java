/*
 * Presents one decoded RTDE data message as an event with typed lookups by field position or by
 * configured field name. wrap() points the reused instance at new data. meta() rebuilds a
 * description and a name-to-index map whenever the data reports different received types. Named
 * selectors resolve the name through that map and then call the same index-based RTDEData reads as
 * the index selectors, so meta() must run at least once before any named lookup.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.rtde;

import com.dorsatix.application.utils.Function;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEventDefaultImpl;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.RTDEData;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class RtdeRcEvent extends RCEventDefaultImpl {

    private String config;

    private String receivedTypes;

    private String meta;

    private RTDEData data;

    private Map<String, Integer> configFields;

    private Function<String, Optional<Serializable>> includedPayload;

    /**
     * receivedTypes starts null, so the first call always builds, and later calls rebuild only
     * when the type string changes. Example: config "timestamp,actual_q" maps timestamp to 0 and
     * actual_q to 1, and meta holds "RTDE", the config and the received types on three lines.
     */
    @Override
    public String meta() {
        final String newReceivedTypes = data.getReceivedTypes();
        if (!newReceivedTypes.equals(receivedTypes)) {
            receivedTypes = newReceivedTypes;
            meta = new StringBuilder()
                    .append("RTDE").append('\n')
                    .append(config).append('\n')
                    .append(receivedTypes)
                    .toString();
            final String[] fields = config.split(",");
            final Map<String, Integer> fieldMap = new HashMap<String, Integer>();
            for (int i = 0; i < fields.length; i++) {
                fieldMap.put(fields[i], i);
            }
            configFields = Collections.unmodifiableMap(fieldMap);
        }
        return meta;
    }

    /**
     * Called by RTDEDataStream for each message; includedPayload keeps whatever it held before.
     */
    void wrap(String configVariables, RTDEData rtdeData) {
        config = configVariables;
        data = rtdeData;
    }

    /**
     * Also sets the function that selectPayload looks ids up with.
     */
    public void wrap(String configVariables, RTDEData rtdeData, Function<String, Optional<Serializable>> includedPayloadFunc) {
        config = configVariables;
        data = rtdeData;
        includedPayload = includedPayloadFunc;
    }

    /**
     * An unknown name throws NullPointerException rather than returning a default. A lookup before
     * meta() has built configFields ends in the same exception.
     */
    private int fieldIndex(String name) {
        final Integer idx = configFields.get(name);
        if (idx == null) {
            throw new NullPointerException();
        }
        return idx.intValue();
    }

    /**
     * Only a positive stored byte reads as true; 0 and negative bytes read as false.
     */
    @Override
    public boolean selectBool(String name) {
        return data.selectByte(fieldIndex(name)) > 0;
    }

    @Override
    public short selectUnsignedByte(String name) {
        return data.selectUnsignedByte(fieldIndex(name));
    }

    @Override
    public int selectInt(String name) {
        return data.selectInt(fieldIndex(name));
    }

    @Override
    public int[] selectInts(String name, int[] v) {
        return data.selectInts(fieldIndex(name), v);
    }

    @Override
    public long selectUnsignedInt(String name) {
        return data.selectUnsignedInteger(fieldIndex(name));
    }

    @Override
    public long selectLong(String name) {
        return data.selectLong(fieldIndex(name));
    }

    @Override
    public BigInteger selectUnsignedLong(String name) {
        return data.selectUnsignedLong(fieldIndex(name));
    }

    @Override
    public double selectDouble(String name) {
        return data.selectDouble(fieldIndex(name));
    }

    @Override
    public double[] selectDoubles(String name, double[] v) {
        return data.selectDoubles(fieldIndex(name), v);
    }

    @Override
    public boolean selectBool(int idx) {
        return data.selectByte(idx) > 0;
    }

    @Override
    public short selectUnsignedByte(int idx) {
        return data.selectUnsignedByte(idx);
    }

    @Override
    public int selectInt(int idx) {
        return data.selectInt(idx);
    }

    @Override
    public int[] selectInts(int idx, int[] v) {
        return data.selectInts(idx, v);
    }

    @Override
    public double selectDoubleAt(String name, int idx) {
        return 0;
    }

    @Override
    public long selectLong(int idx) {
        return data.selectLong(idx);
    }

    @Override
    public BigInteger selectUnsignedLong(int idx) {
        return data.selectUnsignedLong(idx);
    }

    @Override
    public double selectDouble(int idx) {
        return data.selectDouble(idx);
    }

    @Override
    public double[] selectDoubles(int idx, double[] v) {
        return data.selectDoubles(idx, v);
    }

    @Override
    public byte selectByte(int idx) {
        return data.selectByte(idx);
    }

    @Override
    public long selectUnsignedInt(int idx) {
        return data.selectUnsignedInteger(idx);
    }

    /**
     * Looks the id up through the function given to the three-argument wrap, and maps a present
     * value with m.
     */
    @Override
    public <T> Optional<T> selectPayload(String id, Function<Serializable, T> m) {
        return includedPayload.apply(id).map(m);
    }

}
