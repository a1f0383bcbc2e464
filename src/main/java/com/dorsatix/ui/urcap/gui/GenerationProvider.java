/*
 * Keeps one process-wide Generation value in a static field, and get returns null until set is
 * called.
 */
package com.dorsatix.ui.urcap.gui;

public class GenerationProvider {

  private static Generation generation;

  private GenerationProvider() {
  }

  public enum Generation {
    G3, G5;
  }

  public static Generation get() {
    return generation;
  }

  public static void set(Generation generationVal) {
    generation = generationVal;
  }
}
