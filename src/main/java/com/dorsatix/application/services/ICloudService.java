/*
 * Contract for a queue of CustomUrCapMessage objects: canAddToQueue reports whether a message may
 * be added, and adding may fail with SourceNotConnectedException.
 */
package com.dorsatix.application.services;

import com.dorsatix.domain.CustomUrCapMessage;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;

public interface ICloudService
{
    public Boolean canAddToQueue();
    void AddCustomUrCapMessageToQueue(CustomUrCapMessage customUrCapMessage)
        throws SourceNotConnectedException;
}
