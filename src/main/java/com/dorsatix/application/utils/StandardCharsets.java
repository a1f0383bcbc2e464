package com.dorsatix.application.utils;

import java.nio.charset.Charset;

/**
 * Constant definitions for the standard {@link Charset Charsets}.
 */
public final class StandardCharsets
{
    /**
     * A private constructor, so this class only holds constants.
     */
    private StandardCharsets()
    {
    }

    /**
     * Eight-bit UCS Transformation Format
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");
}
