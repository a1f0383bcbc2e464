/*
 * Defines the shared services message encoders use: a message sequence number, checks on
 * configured options, a translation bundle and a keyed context store.
 */
package com.dorsatix.infrastructure.IoT.encoder;

import com.dorsatix.application.utils.Supplier;

import java.util.ResourceBundle;

public interface AssemblyFacilities {
  long messageNumIncrementAndGet();
  boolean isConfigured(String option);
  boolean isConfigured(String... options);
  ResourceBundle resourceBundle();
  <T> T getContext(String contextKey, Supplier<T> createNewValue);
  void putContext(String contextKey, Object value);
}
