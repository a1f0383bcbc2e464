/*
 * Adapts a decoder to the event interface by reflection. Each select call turns a field name into
 * an accessor name, finds that public method on the decoder's class, invokes it and converts the
 * result. Found methods are cached for all instances by decoder class, field name and parameter
 * type. wrap points the event at another decoder and clears the cached meta.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.psci;

import com.dorsatix.infrastructure.sources.urcontrol.client.ProtocolVersion;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEventDefaultImpl;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.DecoderFlyweight;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One package of the primary interface: its meta is the decoder's description and a field is selected by the
 * name the description gives it, through the decoder's accessor of that name ("T_motor" reads tMotor(int),
 * "masterBoardTemperature" reads masterBoardTemperature()).
 */
class PSCIRcEvent extends RCEventDefaultImpl {

    /**
     * Keys look like "<decoder class name>#T_motor(int)"; accessors without arguments have no
     * parameter part.
     */
    private static final Map<String, Method> ACCESSORS = new ConcurrentHashMap<>();

    private DecoderFlyweight decoder;

    private ProtocolVersion protocolVersion = ProtocolVersion.NO_VERSION;

    private String meta;

    void wrap(DecoderFlyweight decoder, ProtocolVersion protocolVersion) {
        this.decoder = decoder;
        this.protocolVersion = protocolVersion;
        // Cleared so that the next meta call describes the new decoder instead of returning the
        // old text.
        this.meta = null;
    }

    @Override
    public String meta() {
        if (meta == null) {
            final StringBuilder description = new StringBuilder();
            try {
                // The description is built once per wrap, on first use, and reused by later calls.
                decoder.describe(description);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            meta = description.toString();
        }
        return meta;
    }

    @Override
    public ProtocolVersion protocolVersion() {
        return protocolVersion;
    }

    @Override
    public boolean selectBool(String s) {
        // The result is cast, so a non-Boolean result throws ClassCastException and a null one
        // throws NullPointerException on unboxing.
        return (Boolean) select(s);
    }

    @Override
    public short selectUnsignedByte(String s) {
        return ((Number) select(s)).shortValue();
    }

    @Override
    public int selectInt(String s) {
        return ((Number) select(s)).intValue();
    }

    @Override
    public double selectDouble(String s) {
        return ((Number) select(s)).doubleValue();
    }

    @Override
    public float selectFloat(String s) {
        return ((Number) select(s)).floatValue();
    }

    @Override
    public float selectFloatAt(String s, int i) {
        // The index becomes the accessor's one int argument, e.g. selectFloatAt("T_motor", 2)
        // calls tMotor(2).
        return ((Number) select(s, int.class, i)).floatValue();
    }

    @Override
    public Appendable selectAppendable(String s, Appendable res) {
        // The caller's Appendable goes to the accessor as its argument, and whatever the accessor
        // returns is handed back.
        return (Appendable) select(s, Appendable.class, res);
    }

    @Override
    public ByteBuffer selectByteBuffer(String s, ByteBuffer res) {
        return (ByteBuffer) select(s, ByteBuffer.class, res);
    }

    @Override
    public String selectString(String s) {
        // String.valueOf turns a null result into the text null.
        return String.valueOf(select(s));
    }

    private Object select(String name) {
        return invoke(accessor(name), new Object[0]);
    }

    private Object select(String name, Class<?> parameterType, Object argument) {
        return invoke(accessor(name, parameterType), new Object[] { argument });
    }

    private Object invoke(Method accessor, Object[] arguments) {
        try {
            return accessor.invoke(decoder, arguments);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the accessor are unwrapped: runtime ones propagate as they are,
            // checked ones are wrapped in IllegalStateException.
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    private Method accessor(String name, Class<?>... parameterTypes) {
        final String key = decoder.getClass().getName() + '#' + name + (parameterTypes.length > 0 ? "(" + parameterTypes[0].getName() + ")" : "");
        Method accessor = ACCESSORS.get(key);
        if (accessor == null) {
            try {
                // getMethod finds public methods only, inherited ones included.
                accessor = decoder.getClass().getMethod(accessorName(name), parameterTypes);
            } catch (NoSuchMethodException e) {
                throw new IllegalArgumentException("No field " + name + " in " + decoder.getClass().getSimpleName(), e);
            }
            ACCESSORS.put(key, accessor);
        }
        return accessor;
    }

    // "T_motor" -> "tMotor", "InReducedMode" -> "inReducedMode"
    private static String accessorName(String name) {
        // An empty part, as from a leading or doubled underscore, makes substring throw
        // StringIndexOutOfBoundsException.
        final String[] parts = name.split("_");
        final StringBuilder accessorName = new StringBuilder(parts[0].substring(0, 1).toLowerCase()).append(parts[0].substring(1));
        for (int i = 1; i < parts.length; i++) {
            accessorName.append(parts[i].substring(0, 1).toUpperCase()).append(parts[i].substring(1));
        }
        return accessorName.toString();
    }
}
