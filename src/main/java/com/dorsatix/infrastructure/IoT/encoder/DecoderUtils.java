package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.DecoderFlyweight;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Mapping Utils
 */
public final class DecoderUtils {
  private DecoderUtils(){}

  private static <M extends DecoderFlyweight> boolean isChanged(double[] array, MessageToIndexedDoubleValueComparator<M> comparator, M message) {
    // An empty array never counts as changed.
    for (int i = 0; i < array.length; i++) {
      double v = array[i];
      if (0 != comparator.compare(i, v, message)) {
        return true;
      }
    }
    return false;
  }

  private static <M extends DecoderFlyweight> void fill(double[] array, MessageToIndexedDoubleValue<M> mapper, M message) {
    for (int i = 0; i < array.length; i++) {
      array[i] = mapper.value(i, message);
    }
  }

  public interface MessageToIndexedDoubleValueComparator<M extends DecoderFlyweight> {
    int compare(int i, double v, M message);
  }

  public interface MessageToIndexedDoubleValue<M extends DecoderFlyweight> {
    double value(int i, M message);
  }

  /**
   * Returns a new array of mapped values when the comparator reports any element as different,
   * otherwise an array of length 0, never null. The given array is not modified. For example, an
   * unchanged array of length 3 gives length 0.
   */
  public static <M extends DecoderFlyweight> double[] convertIfChanged(
      double[] array, M message,
      MessageToIndexedDoubleValueComparator<M> comparator,
      MessageToIndexedDoubleValue<M> mapper
      ) {
    if (isChanged(array, comparator, message)){
      final double[] v = new double[array.length];
      fill(v, mapper, message);
      return v;
    }
    return new double[0];
  }

  /**
   * @param values to convert to Double List values
   * @return list version of given values
   */
  public static List<Double> toList(double[] values) {
    final List<Double> list = new ArrayList<>();
    for (double value : values) {
      list.add(value);
    }
    return list;
  }

  /**
   * @param src byte buffer to check for changes
   * @param dst byte buffer's copy buffer used for comparision and updating
   * @return boolean indicating if buffer has changed
   */
  public static boolean copyIfChanged(ByteBuffer src, ByteBuffer dst) {
    // src must be in write mode, since flip makes what was written readable. After a copy, src has
    // been fully read.
    src.flip();
    dst.rewind();
    if (!src.equals(dst)) {
      dst.clear();
      // dst needs room for everything src holds, or put throws BufferOverflowException.
      dst.put(src);
      dst.flip();
      return true;
    }
    return false;
  }

  /**
   * @param src char buffer to check for changes
   * @param dst char buffer's copy buffer used for comparision and updating
   * @return boolean indicating if buffer has changed
   */
  public static boolean copyIfChanged(CharBuffer src, CharBuffer dst) throws IOException {
    src.flip();
    dst.rewind();
    if (!src.equals(dst)) {
      dst.clear();
      // Moves all remaining chars of src into dst, which needs the same room.
      src.read(dst);
      dst.flip();
      return true;
    }
    return false;
  }
}
