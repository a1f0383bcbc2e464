/*
 * Fans one callback and one error handler out to four sources and joins their connections into a
 * single Closeable. The constructor fixes which sources exist and their order. connect opens them
 * in that order, and closing the result closes every connection in turn.
 */
package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The telemetry's one source: the robot controller's primary interface, the program's XML-RPC notifications,
 * the URCap's own messages and the OS metrics, all delivered to the same callback.
 */
public class MergedSources implements Channel.Source<CloudMessage> {

    private final List<Channel.Source<CloudMessage>> sources = new ArrayList<>();

    public MergedSources(AssemblyFacilities facilities) {
        sources.add(new PSCISource(facilities));
        sources.add(new RPCSource(facilities));
        sources.add(new URCapSource(facilities));
        sources.add(new OSMetricsSource(facilities));
    }

    @Override
    public Closeable connect(Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> onError) {
        final List<Closeable> connections = new ArrayList<>();
        for (Channel.Source<CloudMessage> source : sources) {
            // Every source gets the same callback, so messages from all of them reach the same
            // clb.
            connections.add(source.connect(clb, onError));
        }
        return new Closeable() {
            @Override
            public void close() throws IOException {
                // Every connection is closed even when an earlier one fails. If several fail, only
                // the last IOException is rethrown, and only after the loop.
                IOException failure = null;
                for (Closeable connection : connections) {
                    try {
                        connection.close();
                    } catch (IOException e) {
                        failure = e;
                    }
                }
                if (failure != null) {
                    throw failure;
                }
            }
        };
    }
}
