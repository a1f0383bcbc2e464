package com.dorsatix.infrastructure.IoT;

/**
    Exception thrown when XML RPC daemon returns something
    other than the expected value type
 */
public class UnknownResponseException extends Exception
{
    /**
     * Carries no message or cause, so getMessage() returns null.
     */
    public UnknownResponseException() {
    }
}
