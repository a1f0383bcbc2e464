/*
 * Keeps a TCP connection to the controller and turns its byte stream into events for one
 * replaceable listener. initialize connects and starts a watchdog that reconnects after more than
 * 10 s without a package. A reader task starts once both a connection and a listener exist,
 * whichever comes second. The reader decodes through the pipelines and stamps the last-message
 * time and the protocol version that each event carries.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.psci;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.client.ProtocolVersion;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.DecoderFlyweight;
import com.dorsatix.infrastructure.sources.urcontrol.io.decoder.Version_RobotMessageDecoder;
import com.dorsatix.infrastructure.sources.urcontrol.io.pipeline.DecodePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.io.pipeline.MessagePipeline;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client of the controller's primary interface: reads the messages the controller sends, decodes them and hands
 * each package to the listener as an {@link RCEvent}. A watchdog reconnects when nothing came for 10 seconds.
 */
public class PSCIDataStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(PSCIDataStream.class);

    // the largest message read; program variable messages are the longest
    private static final int MAX_MESSAGE_SIZE = 1048576;

    private final String host;

    private final int port;

    /**
     * Two threads: the reader loop holds one for as long as the connection lasts, so the watchdog
     * needs the other.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private ScheduledFuture<?> watchDog;

    private Future<?> readerJob;

    /**
     * Placeholder meaning no listener is set yet; connect compares against it by identity to
     * decide whether to start reading.
     */
    private static final Consumer<RCEvent> NULL_CLB_REF = new Consumer<RCEvent>() {
        @Override
        public void accept(RCEvent event) {

        }
    };

    private final AtomicReference<Consumer<RCEvent>> callbackReference = new AtomicReference<>(NULL_CLB_REF);

    /**
     * Written by the reader thread and read by the watchdog thread. It stays 0 until a connect
     * succeeds, so after a failed first connect the watchdog's first check already retries.
     */
    private volatile long lastMessageTimestamp;

    // the controller's software version, from the version message it sends first
    private volatile ProtocolVersion protocolVersion = ProtocolVersion.NO_VERSION;

    private SocketChannel socketChannel;

    public PSCIDataStream(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public synchronized void startListening(Consumer<RCEvent> callback) {
        // The reader looks the listener up on every package, so a new callback takes effect on the
        // next package without restarting the reader.
        callbackReference.set(callback);
        if (readerJob == null && socketChannel != null && socketChannel.isConnected()) {
            startReading();
        }
    }

    public synchronized void initialize() {
        try {
            connect();
        } catch (Exception e) {
            LOGGER.info("Controller is not reachable at the moment: {}", e.getMessage());
        }

        // Scheduled even when the first connect failed, so connecting is retried every 10 s; the
        // first check runs 10 s after initialize.
        watchDog = scheduler.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                if (isNeededToRestart()) {
                    LOGGER.warn("need to reconnect");
                    try {
                        disconnect();
                        connect();
                        LOGGER.info("connected");
                    } catch (Exception e) {
                        LOGGER.info("Controller is not reachable at the moment: {}", e.getMessage());
                    }
                }
            }

        }, 10, 10, TimeUnit.SECONDS);
    }

    private boolean isNeededToRestart() {
        final long elapsed = System.currentTimeMillis() - lastMessageTimestamp;
        // Strictly more than 10000 ms: if the last package came exactly 10000 ms ago, nothing
        // happens and the next check comes 10 s later.
        return elapsed > 10000;
    }

    private void updateMessageTimeStamp() {
        lastMessageTimestamp = System.currentTimeMillis();
    }

    public synchronized void destroy() {
        // Needs initialize to have run first, since watchDog is set only there. It is cancelled
        // first, so it cannot reconnect while the connection is closing.
        watchDog.cancel(true);
        disconnect();
        scheduler.shutdown();
    }

    private synchronized void connect() throws IOException {
        final SocketChannel channel = SocketChannel.open();
        // Stored before connecting, so a channel whose connect fails is still closed by the next
        // disconnect.
        socketChannel = channel;
        final Socket socket = channel.socket();
        socket.setTcpNoDelay(true);
        socket.connect(new InetSocketAddress(host, port), 1000);
        // Reset so that events of a new connection never carry the previous connection's version.
        protocolVersion = ProtocolVersion.NO_VERSION;
        // Gives the new connection a full 10 s before the watchdog counts it as silent.
        updateMessageTimeStamp();
        readerJob = null;
        if (callbackReference.get() != NULL_CLB_REF) {
            startReading();
        }
    }

    // reads once a listener is set, so that the messages the controller sends on connect reach it
    private void startReading() {
        final SocketChannel channel = socketChannel;
        // One event object is rewrapped for every package, so a listener must copy what it needs
        // before accept returns.
        final PSCIRcEvent event = new PSCIRcEvent();
        final Consumer<DecoderFlyweight> packageConsumer = new Consumer<DecoderFlyweight>() {

            @Override
            public void accept(DecoderFlyweight decoder) {
                updateMessageTimeStamp();
                if (decoder instanceof Version_RobotMessageDecoder) {
                    final Version_RobotMessageDecoder version = (Version_RobotMessageDecoder) decoder;
                    // Set before wrapping, so the version message's own event already carries the
                    // new version.
                    protocolVersion = new ProtocolVersion(version.majorVersion(), version.minorVersion(), version.bugfixVersion());
                }
                event.wrap(decoder, protocolVersion);
                try {
                    callbackReference.get().accept(event);
                } catch (RuntimeException e) {
                    // A failing listener is logged and the stream keeps reading.
                    LOGGER.warn("Listener failed on " + event.meta(), e);
                }
            }

        };

        final MessagePipeline[] pipelines = DecodePipeline.readAndDecode(channel, packageConsumer);
        final ByteBuffer byteBuffer = ByteBuffer.allocate(MAX_MESSAGE_SIZE);

        readerJob = scheduler.submit(new Runnable() {

            @Override
            public void run() {
                while (channel.isConnected() && !Thread.currentThread().isInterrupted()) {

                    for (MessagePipeline pipeline : pipelines) {
                        try {
                            pipeline.decode(byteBuffer);
                        } catch (IOException e) {
                            LOGGER.info("Stopping the pipeline processor: {}", e.getLocalizedMessage());
                            // An IOException ends the reader task; nothing restarts it until the
                            // watchdog sees 10 s of silence and reconnects.
                            return;
                        }
                    }

                }
            }

        });
    }

    private synchronized void disconnect() {
        if (readerJob != null) {
            // Cancelling with interrupt ends the reader loop at its next interrupt check.
            readerJob.cancel(true);
        }
        try {
            if (socketChannel != null) {
                socketChannel.close();
            }
        } catch (Exception e) {

        }
    }

}
