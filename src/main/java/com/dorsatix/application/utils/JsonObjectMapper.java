/*
 * Lazily creates one shared Jackson ObjectMapper on the first call and hands that same instance
 * back on every later call.
 */
package com.dorsatix.application.utils;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonObjectMapper
{
    static ObjectMapper objectMapper;
    public static ObjectMapper ObjectMapper()
    {
        if (objectMapper == null)
        {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }
}
