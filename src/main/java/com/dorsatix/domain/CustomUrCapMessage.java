package com.dorsatix.domain;

import lombok.Value;

/**
 * A message that another URCap sends to the myUR cloud through the API: its name and its JSON payload.
 */
@Value
public class CustomUrCapMessage {
    String name;
    String payload;
}
