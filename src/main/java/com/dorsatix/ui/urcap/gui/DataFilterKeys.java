/*
 * Holds the string constants used as data filter keys, grouped by area: status, metrics,
 * diagnostics, I/O, program and cycle data. The class only exposes these values.
 */
package com.dorsatix.ui.urcap.gui;

public final class DataFilterKeys {

  /**
   * The private constructor, together with the final class, means the class cannot be instantiated
   * or subclassed.
   */
  private DataFilterKeys() {
  }

  public static final String STATUS__RUNTIME = "statusRuntime";
  // Metrics
  public static final String METRICS__JOINT_LOAD = "metricsJointLoad";
  public static final String METRICS__BOARD_LOAD = "metricsBoardLoad";
  public static final String METRICS__OS = "metricsOs";
  // Diagnostics
  public static final String DIAGNOSTICS__ERRORS = "diagnosticsErrors";
  public static final String DIAGNOSTICS__WARNINGS = "diagnosticsWarnings";
  public static final String DIAGNOSTICS__SAFETYMODE = "diagnosticsSafetymode";
  public static final String DIAGNOSTICS__RUNTIME_EXCEPTION = "diagnosticsRuntimeException";
  // I/O
  public static final String IO__DIGITAL_IO = "ioTerminalDigitalIo";
  public static final String IO__CONFIGURABLE_IO = "ioTerminalConfigurableIo";
  public static final String IO__TOOL_DIGITAL_IO = "ioTerminalToolDigitalIo";
  public static final String IO__ANALOG_IO = "ioTerminalAnalogIo";
  public static final String PROGRAM__VARIABLES = "programVariablesRecords";
  public static final String PROGRAM__NOTIFICATIONS = "programNotificationsRecords";

  public static final String CYCLE__NOTIFICATIONS = "cycleNotifications";
  /**
   * This value is dotted rather than camelCase, so any match must use this exact string.
   */
  public static final String NOTIFICATION__COLLECTION = "notification.collection";

}
