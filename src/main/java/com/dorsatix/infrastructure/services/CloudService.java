package com.dorsatix.infrastructure.services;

import com.dorsatix.application.services.ICloudService;
import com.dorsatix.domain.CustomUrCapMessage;
import com.dorsatix.domain.exceptions.SourceNotConnectedException;
import com.dorsatix.infrastructure.sources.URCapSource;

/**
 * Hands the messages that other URCaps send through the API to the {@link URCapSource},
 * which passes them on to the myUR cloud with the telemetry.
 */
public class CloudService implements ICloudService {

    @Override
    public Boolean canAddToQueue() {
        return URCapSource.IsConnected();
    }

    @Override
    public void AddCustomUrCapMessageToQueue(CustomUrCapMessage customUrCapMessage)
            throws SourceNotConnectedException {
        // Messages are queued only while URCapSource reports a connection. Otherwise the caller
        // gets the exception, naming that source.
        if (!canAddToQueue()) {
            throw new SourceNotConnectedException(URCapSource.class.getSimpleName());
        }
        URCapSource.AddMessageToQueue(customUrCapMessage);
    }
}
