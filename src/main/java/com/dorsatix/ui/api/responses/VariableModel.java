/*
 * An immutable name/value pair of strings; Lombok @Value generates its constructor, getters and
 * equality.
 */
package com.dorsatix.ui.api.responses;

import lombok.Value;

@Value
public class VariableModel {
    String name;
    String value;
}
