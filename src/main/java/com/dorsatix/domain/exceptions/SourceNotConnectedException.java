/*
 * Checked exception signalling that a source was not connected or initiated; the second
 * constructor puts the source's name into the message.
 */
package com.dorsatix.domain.exceptions;

public class SourceNotConnectedException extends Exception
{
    public SourceNotConnectedException()
    {
        super("Source was not connected or initiated. Please restart the service.");
    }

    public SourceNotConnectedException(String sourceName)
    {
        super("Source " + sourceName + " was not connected or initiated. Please restart the service.");
    }
}
