/*
 * Keeps a TCP connection to an RTDE endpoint alive and forwards each decoded data message to a
 * callback supplied by the caller. initialize() tries a first connect and starts a watchdog. Every
 * 10 seconds the watchdog tears down and rebuilds the connection if no message arrived in the last
 * 10 seconds. Each connect() opens a fresh socket, builds an encode, write, read and decode
 * pipeline around one shared buffer, and loops it on the scheduler. The decode stage stamps the
 * message time and passes a reused event to whatever callback startListening last stored, so that
 * callback survives reconnects; destroy() ends everything.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.rtde;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessageEncoder;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.MessagePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.CreateReadDataConnection;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.DecodePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.EncodePipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.RTDEData;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.ReadChannelPipeline;
import com.dorsatix.infrastructure.sources.urcontrol.rtde.pipeline.WriteChannelPipeline;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTDEDataStream {

    private static final Logger LOGGER = LoggerFactory.getLogger(RTDEDataStream.class);

    private final String host;

    private final int port;

    private final Properties config;

    /**
     * Two threads: one runs the watchdog, and the other is held by the reader loop of the current
     * connection for as long as that loop runs.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);

    private ScheduledFuture<?> watchDog;

    private Future<?> readerJob;

    private Future<?> pipelineProcessorTask;

    /**
     * No-op callback used until startListening supplies one, so messages decoded before then are
     * dropped.
     */
    private static final Consumer<RCEvent> NULL_CLB_REF = new Consumer<RCEvent>() {
        @Override
        public void accept(RCEvent event) {

        }
    };

    /**
     * Read by the reader thread on every message and replaced by startListening. disconnect() does
     * not reset it, so a stored callback keeps receiving data after the watchdog reconnects.
     */
    private final AtomicReference<Consumer<RCEvent>> callbackReference = new AtomicReference<>(NULL_CLB_REF);

    /**
     * Written by the reader thread on each message and read by the watchdog. It starts at 0, so if
     * no message ever arrives, the first watchdog check sees a huge elapsed time and reconnects.
     */
    private volatile long lastMessageTimestamp;

    /**
     * Set only at the end of a connect() that got through every step, and cleared by disconnect().
     */
    private volatile boolean connected;

    private SocketChannel socketChannel;

    private Socket socket;

    public RTDEDataStream(String host, int port, Properties config) {
        this.host = host;
        this.port = port;
        this.config = config;
    }

    /**
     * The callback applies to all later messages. Throws IllegalStateException while no connection
     * is up, including after a failed first connect until the watchdog succeeds.
     */
    public synchronized void startListening(Consumer<RCEvent> callback) {
        if (!connected) {
            throw new IllegalStateException("call connect first");
        }

        callbackReference.set(callback);
    }

    /**
     * A failed first connect is only logged, because the watchdog retries it. Must be called
     * before destroy(), which cancels the watchdog scheduled here.
     */
    public synchronized void initialize() {
        try {
            connect();
        } catch (Exception e) {
            LOGGER.info("Controller is not reachable at the moment", e);
        }

        watchDog = scheduler.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                LOGGER.debug("WatchDog");
                if (isNeededToRestart()) {
                    LOGGER.warn("need to reconnect");
                    try {
                        disconnect();
                        LOGGER.warn("disconnected");
                        connect();
                        LOGGER.warn("connected");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }, 10, 10, TimeUnit.SECONDS);
    }

    /**
     * Example: a last message 10500 ms before the check gives elapsed 10500 > 10000, so the
     * connection restarts; at exactly 10000 ms it does not.
     */
    private synchronized boolean isNeededToRestart() {
        final long elapsed = System.currentTimeMillis() - lastMessageTimestamp;
        return elapsed > 10000;
    }

    private synchronized void updateMessageTimeStamp() {
        lastMessageTimestamp = System.currentTimeMillis();
    }

    /**
     * Must follow initialize(), since watchDog is null until then. Cancelling first keeps the
     * watchdog from reconnecting while the connection is being torn down.
     */
    public synchronized void destroy() {
        watchDog.cancel(true);
        disconnect();
        scheduler.shutdown();
    }

    /**
     * Connects in blocking mode, bounded by a 1000 ms timeout, then switches the channel to
     * non-blocking for the pipeline stages. If any step throws, connected stays false and the
     * exception reaches the caller.
     */
    private synchronized void connect() throws Exception {

        final InetSocketAddress inetSocketAddress = new InetSocketAddress(host, port);
        socketChannel = SocketChannel.open();
        socket = socketChannel.socket();
        socket.setSoLinger(false, -1);
        socket.setTcpNoDelay(true);
        socket.setReceiveBufferSize(512);
        socket.setSendBufferSize(128);
        socket.connect(inetSocketAddress, 1000);
        socketChannel.configureBlocking(false);

        // Missing settings fall back to protocol version 2, 1.00 Hz and the single field
        // "timestamp". Non-numeric values make parseInt or parseDouble throw, which fails the
        // connect.
        final int configProtocolVersion = Integer.parseInt(config.getProperty(RTDERCConfigKeys.PROTOCOL_VERSION_NUM, "2"));
        final double configFrequency = Double.parseDouble(config.getProperty(RTDERCConfigKeys.FREQUENCY_HZ, "1.00"));
        final String configVariables = config.getProperty(RTDERCConfigKeys.FIELDS_CSV, "timestamp");

        // One event per connection is rewrapped for every message, so a callback must read what it
        // needs during accept and not keep the event.
        final RtdeRcEvent rtdeRcEvent = new RtdeRcEvent();
        final Consumer<RTDEData> dataConsumer = new Consumer<RTDEData>() {

            @Override
            public void accept(RTDEData rtdeData) {
                // Refreshing the timestamp here is what stops the watchdog from restarting a live
                // connection.
                updateMessageTimeStamp();
                rtdeRcEvent.wrap(configVariables, rtdeData);
                callbackReference.get().accept(rtdeRcEvent);
            }

        };

        // Shared by CreateReadDataConnection, which queues outgoing messages keyed by an integer,
        // and EncodePipeline, which drains them.
        final ConcurrentLinkedQueue<Map.Entry<Integer, Consumer<MessageEncoder>>> messageQueue = new ConcurrentLinkedQueue<Map.Entry<Integer, Consumer<MessageEncoder>>>();
        final CreateReadDataConnection createReadDataConnection = new CreateReadDataConnection(configProtocolVersion, messageQueue, dataConsumer, configFrequency, configVariables);
        createReadDataConnection.init();

        // Stages run in this order on every pass: queued messages are encoded and written to the
        // channel, incoming bytes are read and decoded, and the buffer is flipped last.
        final MessagePipeline[] pipelines = new MessagePipeline[] {
                new EncodePipeline(messageQueue),
                new WriteChannelPipeline(socketChannel),
                new ReadChannelPipeline(socketChannel),
                new DecodePipeline(createReadDataConnection),
                new MessagePipeline() {
                    @Override
                    public void accept(ByteBuffer buffer) throws IOException {
                        buffer.flip();
                    }
                }
        };

        // A single 4096-byte direct buffer that all stages share; only the reader thread touches
        // it.
        final ByteBuffer byteBuffer = ByteBuffer.allocateDirect(4096);

        readerJob = scheduler.submit(new Runnable() {

            @Override
            public void run() {
                // The loop ends once the channel reports not connected, or when disconnect's
                // cancel(true) interrupts this thread.
                while (socketChannel.isConnected() && !Thread.currentThread().isInterrupted()) {

                    for (MessagePipeline pipeline : pipelines) {
                        try {
                            pipeline.accept(byteBuffer);
                        } catch (IOException e) {
                            LOGGER.info("Stopping the pipeline processor: {}", e.getLocalizedMessage());
                            return;
                        }
                    }

                }
            }

        });

        connected = true;
    }

    /**
     * Cancelling with interrupt stops the reader loop before the channel closes. Close failures
     * are ignored, which also covers fields never set because connect never ran.
     */
    private synchronized void disconnect() {
        if (readerJob != null) {
            readerJob.cancel(true);
        }
        try {
            socketChannel.close();
        } catch (Exception e) {

        }
        try {
            socket.close();
        } catch (Exception e) {

        }
        connected = false;
    }

}
