/*
 * Builds AssemblyFacilities objects from a GroupedOptions option set. Each object also holds its
 * own message counter, a translation resource bundle and a concurrent context map. createDefault
 * keeps the first object it builds in a static field and returns that object on later calls.
 * createOffline builds a new object on every call.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.utils.Supplier;
import com.dorsatix.infrastructure.sources.PSCISource;
import com.dorsatix.ui.urcap.gui.GroupedOptions;

import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class AssemblyFacilitiesCreator {

  /**
   * Filled by the first createDefault call while it is still null.
   */
  static AssemblyFacilities assemblyFacilities;

  /**
   * @return a default AssemblyFacilities
   */
  public static AssemblyFacilities createDefault() {
    var groupedOptions = new GroupedOptions();
    groupedOptions.createOptions();
    // Later calls return the object built on the first call.
    if (assemblyFacilities == null) {
      assemblyFacilities = getAssemblyFacilities(groupedOptions);
    }
    return assemblyFacilities;
  }

  /**
   * @return a default offline AssemblyFacilities
   */
  public static AssemblyFacilities createOffline() {
    var groupedOptions = new GroupedOptions();
    groupedOptions.createOfflineOptions();
    return getAssemblyFacilities(groupedOptions);
  }

  private static AssemblyFacilities getAssemblyFacilities(final GroupedOptions groupedOptions) {
    // Each facilities object has its own counter starting at 0, so its first
    // messageNumIncrementAndGet returns 1.
    final AtomicLong messageSeq = new AtomicLong();
    return new AssemblyFacilities(){
      ResourceBundle bundle = ResourceBundle.getBundle(
          "channel/errorcodes-polyscope-messagecodes_translation", Locale.getDefault(), PSCISource.class.getClassLoader()
      );

      @Override
      public long messageNumIncrementAndGet() {
        return messageSeq.incrementAndGet();
      }

      @Override
      public boolean isConfigured(String option) {
        // The option set is read from the atomic reference on every call, so a set swapped in
        // later is seen.
        return groupedOptions.getAtomicReferenceOptions().get().contains(option);
      }

      // Returns true as soon as any one given option is configured; an empty argument list returns
      // false.
      @Override
      public boolean isConfigured(String... options) {
        final Set<String> refs = groupedOptions.getAtomicReferenceOptions().get();
        for (String option : options) {
          if (refs.contains(option)) {
            return true;
          }
        }
        return false;
      }

      @Override
      public ResourceBundle resourceBundle() {
        return bundle;
      }

      private final Map<String, Object> mem = new ConcurrentHashMap<>();

      @Override
      public <T> T getContext(String contextKey, Supplier<T> createNewValue) {
        final Object value = mem.get(contextKey);
        // A supplier that returns null is not stored, so it runs again on the next call for that
        // key.
        if (value == null) {
          final T newValue = createNewValue.get();
          if (newValue != null) {
            mem.put(contextKey, newValue);
          }
          return newValue;
        } else {
          // Unchecked cast: reading a key as a different type than was stored fails with
          // ClassCastException at the caller's use.
          return (T)value;
        }
      }

      @Override
      public void putContext(String contextKey, Object value) {
        // Overwrites any earlier value; ConcurrentHashMap throws NullPointerException for a null
        // value.
        mem.put(contextKey, value);
      }
    };
  }

}
