/*
 * An immutable holder of one message string; Lombok @Value generates its constructor, getter and
 * equality.
 */
package com.dorsatix.ui.api.responses;

import lombok.Value;

@Value
public class MessageResponse {
    String message;
}
