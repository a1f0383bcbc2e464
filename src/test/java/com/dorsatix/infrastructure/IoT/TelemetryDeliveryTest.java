/*
 * Tests the delivery of queued CloudMessages as JSON batches to the daemon that DaemonRecords
 * starts and records. Some tests fill the shared queue by hand, connect an IotChannelSink to it
 * and call drain themselves. Others run a TelemetryManager on a scheduled executor and drive it
 * through the XML-RPC server or a robot controller, then poll the recorded batches. The last test
 * drives ChannelRunner and BatchDelivery with inline callbacks to check the idle warning and late
 * confirmations. Each test gets a fresh queue, error list and DaemonRecords. Each test starts the
 * daemon before it connects a sink or starts telemetry, and closes the connection or stops
 * telemetry before the daemon's try block ends.
 */
package com.dorsatix.infrastructure.IoT;

import static com.dorsatix.testing.DaemonRecords.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorsatix.application.delivery.BatchDelivery;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.Optional;
import com.dorsatix.application.utils.Predicate;
import com.dorsatix.application.utils.Supplier;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.testing.DaemonRecords;
import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.impl.RPCServer;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.ur.urcap.host.Screens;

import java.io.Closeable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Jobs 4, 5 and 6, delivery: the queue drained by IotChannelSink into JSON batches the daemon stand-in receives. */
public class TelemetryDeliveryTest {
    /**
     * Gives each test a new root directory for DaemonRecords, so no records survive from an
     * earlier test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Concurrent, so the messages the test adds and the sink drains are safe across threads.
     */
    private final ConcurrentLinkedQueue<CloudMessage> queue = new ConcurrentLinkedQueue<CloudMessage>();
    /**
     * Filled through collect(errors), the error callback of every sink and runner here; a
     * copy-on-write list lets callback threads add while the test reads.
     */
    private final List<Exception> errors = new CopyOnWriteArrayList<Exception>();
    private DaemonRecords daemon;

    @BeforeClass
    public static void polyScope() throws Exception {
        Screens.urConnectNodeCreated(); // PolyScope 5.11.0
    }

    /**
     * A new DaemonRecords on the fresh folder, so calls() and batches() hold only this test's
     * traffic.
     */
    @Before
    public void setUp() {
        daemon = new DaemonRecords(folder.getRoot());
    }

    /**
     * Eleven messages of four types go into one batch: repeated metricsOs keeps only the newest,
     * notifications keep all six in order, variables keep only the later record, and the single
     * error stays a plain object.
     */
    @Test
    public void queuedMessagesReachTheDaemonAsOneBatch() throws Exception {
        long now = System.currentTimeMillis();
        // Messages 1 and 3 share one timestamp and the 400 argument, so both are still current
        // when drain runs at once.
        queue.add(new CloudMessage(1, "metricsOs", "{\"cpu\": 1}", now, 400));
        queue.add(new CloudMessage(2, "programVariablesRecords", "{\"v\": 1}"));
        queue.add(new CloudMessage(3, "metricsOs", "{\"cpu\": 3}", now, 400));
        for (int i = 4; i <= 9; i++) {
            queue.add(new CloudMessage(i, "programNotificationsRecords", "{\"n\": " + i + "}"));
        }
        queue.add(new CloudMessage(10, "programVariablesRecords", "{\"v\": 2}"));
        queue.add(new CloudMessage(11, "diagnosticsErrors", "{\"code\": 11}"));

        // The daemon is started with the same "1234" the sink is built with.
        try (StandIn ignored = daemon.start("1234")) {
            IotChannelSink sink = new IotChannelSink("1234", "20235500001");
            Closeable connection = sink.connect(queue, collect(errors));
            assertTrue(sink.drain().isPresent());
            // All eleven queued messages went into the first batch, so nothing is left to send.
            assertFalse(sink.drain().isPresent()); // the queue went into the one batch
            // Closed inside the try so the sink's disconnect reaches the daemon before it stops,
            // giving the last recorded call.
            connection.close();
        }
        assertEquals(Arrays.asList("get_connection_string", "connect_device_client", "init_listeners",
                "send_message", "disconnect_device_client"), daemon.calls());
        JsonNode batch = daemon.batches().get(0);
        assertTrue(batch.has("localTs"));
        // Messages 1 and 3 both carry metricsOs; only the later one, cpu 3, is left.
        assertEquals(3, batch.get("metricsOs").get("cpu").asInt()); // a cycled type: only the newest
        assertEquals("[{\"n\":4},{\"n\":5},{\"n\":6},{\"n\":7},{\"n\":8},{\"n\":9}]",
                batch.get("programNotificationsRecords").get("records").toString());
        // Messages 2 and 10 are both variables, yet the batch keeps only v 2, still wrapped in a
        // one-element records array.
        assertEquals("[{\"v\":2}]", batch.get("programVariablesRecords").get("records").toString());
        assertEquals(11, batch.get("diagnosticsErrors").get("code").asInt());
        assertTrue(errors.isEmpty());
    }

    /**
     * Checks the count cap (1030 notifications make batches of 1024 and 6) and the size cap, where
     * an oversized variables message is replaced by a notification about it.
     */
    @Test
    public void batchesHoldAtMost1024MessagesAnd256KB() throws Exception {
        for (int i = 1; i <= 1030; i++) {
            queue.add(new CloudMessage(i, "programNotificationsRecords", "{\"n\": " + i + "}"));
        }
        // The string grows in 10-character steps to at least 300 * 1024 = 307200 ASCII characters,
        // above the 256 * 1024 = 262144-byte limit.
        StringBuilder big = new StringBuilder("{\"v\": \"");
        while (big.length() < 300 * 1024) {
            big.append("0123456789");
        }
        try (StandIn ignored = daemon.start("1234")) {
            IotChannelSink sink = new IotChannelSink("1234", "20235500001");
            Closeable connection = sink.connect(queue, collect(errors));
            // The first drain takes 1024 of the 1030 notifications and the second takes the other
            // 6.
            sink.drain();
            sink.drain();
            // Appending the closing quote and brace makes the oversized payload valid JSON.
            queue.add(new CloudMessage(2000, "programVariablesRecords", big.append("\"}").toString()));
            queue.add(new CloudMessage(2001, "programNotificationsRecords", "{\"n\": 2001}"));
            assertTrue(sink.drain().get().getBytes().length <= 256 * 1024);
            connection.close();
        }
        List<JsonNode> batches = daemon.batches();
        assertEquals(1024, batches.get(0).get("programNotificationsRecords").get("records").size());
        assertEquals(6, batches.get(1).get("programNotificationsRecords").get("records").size());
        // The third batch drops the variables, keeps notification 2001 first, and adds the size
        // notice as the second record.
        assertFalse(batches.get(2).has("programVariablesRecords"));
        JsonNode notifications = batches.get(2).get("programNotificationsRecords").get("records");
        assertEquals(2001, notifications.get(0).get("n").asInt());
        assertEquals("Program variables are not being transmitted due to message size constraints",
                notifications.get(1).get("msg").asText());
    }

    /**
     * Drives the full path: XML-RPC calls on the RPCServer become notification and cycle records
     * in the batches TelemetryManager sends every 200 ms.
     */
    @Test
    public void notificationsAndCyclesArriveInTheNextBatches() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        TelemetryManager telemetry = new TelemetryManager(executor, AssemblyFacilitiesCreator.createDefault());
        RPCServer rpcServer = new RPCServer();
        try (StandIn ignored = daemon.start("1234")) {
            // waitUntil retries start until it succeeds.
            waitUntil("the XML-RPC server listens on 40474", rpcServer::start); // a stopped one frees it within 4 s
            telemetry.startTelemetry(new StartTelemetryRequest("1234", "20235500001", 200));
            try {
                XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
                config.setServerURL(new URL("http://127.0.0.1:40474/RPC2")); // as the program's myurRPC calls it
                XmlRpcClient program = new XmlRpcClient();
                program.setConfig(config);
                // The second argument is the popup flag as a string; the method name gives the
                // level (log, attention, error).
                program.execute("notify.log", new Object[] {"Part done", "false"});
                program.execute("notify.attention", new Object[] {"Low on parts", "true"});
                program.execute("notify.error", new Object[] {"Gripper lost", "true"});
                // A start and a stop of one cycle name come back as the events "start" and "end".
                program.execute("cycle.start", new Object[] {"cycle1"});
                program.execute("cycle.stop", new Object[] {"cycle1"});
                // Batches come every 200 ms, so the test waits for all five records, not for one
                // batch.
                waitUntil("the notifications and cycles are delivered",
                        () -> daemon.records("programNotificationsRecords").size() == 3
                                && daemon.records("cycleNotifications").size() == 2);
            } finally {
                // Both are stopped in the finally, so the manager and server shut down even when
                // the wait times out.
                telemetry.stopTelemetry();
                rpcServer.stop();
            }
        } finally {
            // The executor is shut down only after the daemon's block closes, so it stops even if
            // the daemon fails to start.
            executor.shutdownNow();
        }
        // Each record is flattened into one string, so a single assertion checks content and order
        // across every batch.
        List<String> records = new ArrayList<String>();
        for (JsonNode record : daemon.records("programNotificationsRecords")) {
            records.add(record.get("level").asText() + " " + record.get("msg").asText() + " " + record.get("popup").asText());
        }
        for (JsonNode record : daemon.records("cycleNotifications")) {
            records.add(record.get("event").asText() + " " + record.get("cycleName").asText());
        }
        assertEquals(Arrays.asList("log Part done false", "attention Low on parts true", "error Gripper lost true",
                "start cycle1", "end cycle1"), records);
    }

    /**
     * With a 3000 ms interval, the controller runs only for the first second, so the following
     * batch is built long after its last robot message.
     */
    @Test
    public void messagesThatExpireBeforeTheirBatchAreNotDelivered() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        TelemetryManager telemetry = new TelemetryManager(executor, AssemblyFacilitiesCreator.createDefault());
        try (StandIn ignored = daemon.start("1234")) {
            try (StandIn controller = StandIn.controller("--start", "power_off")) {
                telemetry.startTelemetry(new StartTelemetryRequest("1234", "20235500001", 3000)); // a batch now, then in 3 s
                Thread.sleep(1000); // the robot's state flows into the queue, each message valid for 400 ms
            }
            // Read after the controller is closed, so the batch waited for below is one built
            // after the last robot state.
            final int before = daemon.batches().size();
            waitUntil("the next batch", () -> daemon.batches().size() > before);
        } finally {
            telemetry.stopTelemetry();
            executor.shutdownNow();
        }
        JsonNode batch = daemon.batches().get(daemon.batches().size() - 1);
        // metricsOs is still expected once the controller is gone.
        assertTrue(batch.toString(), batch.has("metricsOs")); // still produced
        assertFalse(batch.toString(), batch.has("statusRuntime")); // the last came 2 s before the batch
    }

    /**
     * First, a ChannelRunner whose connections do nothing and whose predicate rejects every
     * message gets no data and must warn "time out". Then a BatchDelivery whose "first" batch is
     * confirmed 2.5 s late and whose "second" batch is never confirmed must report no success on
     * either call.
     */
    @Test
    public void aChannelWithoutDataIsReportedIdleAndALateConfirmationIsNotTheNextOnes() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(2);
        final List<String> warnings = new CopyOnWriteArrayList<String>();
        // The source and sink factories return no-op closers and the predicate always returns
        // false, so nothing ever flows through the channel.
        ChannelRunner<CloudMessage, String> runner = new ChannelRunner<CloudMessage, String>(executor, new ChannelRunner.Config(),
                (callback, onError) -> () -> { }, (messages, onError) -> () -> { }, () -> { },
                new Predicate<CloudMessage>() {
                    public boolean test(CloudMessage message) {
                        return false;
                    }
                }, collect(new ArrayList<CloudMessage>()));
        // The last collector takes into a throwaway list whatever the runner hands that callback.
        runner.start("session", collect(errors), collect(warnings), collect(new ArrayList<Object>()));
        try {
            waitUntil("a warning", () -> !warnings.isEmpty());
        } finally {
            runner.stop();
            executor.shutdownNow();
        }
        assertEquals("time out", warnings.get(0));

        // the hub confirms the first batch after its 2 s wait, the second never
        final ConcurrentLinkedQueue<String> batches = new ConcurrentLinkedQueue<String>(Arrays.asList("first", "second"));
        // The supplier hands out "first", then "second", then empty once the queue is drained.
        BatchDelivery<CloudMessage, String> delivery = new BatchDelivery<CloudMessage, String>(new Supplier<Optional<String>>() {
            public Optional<String> get() {
                String batch = batches.poll();
                return batch == null ? Optional.<String>empty() : Optional.of(batch);
            }
        }, new BiConsumer<String, Consumer<String>>() {
            // Only "first" is ever confirmed, from its own thread; "second" gets no call to
            // confirm.
            public void accept(final String batch, final Consumer<String> confirm) {
                if (batch.equals("first")) {
                    new Thread(() -> {
                        try {
                            // 2500 ms is past the delivery's 2 s wait, so the confirmation arrives
                            // after the first call has given up.
                            Thread.sleep(2500);
                        } catch (InterruptedException e) {
                            // An interrupted sleep confirms nothing.
                            return;
                        }
                        confirm.accept(batch);
                    }).start();
                }
            }
        });
        // No confirmation has arrived yet, so the first send reports nothing.
        assertFalse(delivery.batchSend().isPresent());
        // After this sleep the late confirmation of "first" has arrived, before the second call
        // sends "second".
        Thread.sleep(1000);
        // That late confirmation of "first" must not count as one for "second", so this call also
        // reports nothing.
        assertFalse(delivery.batchSend().isPresent());
    }

    /**
     * Adapts a list to the project's Consumer; the "? super T" bound lets a List of Object collect
     * values of any type.
     */
    private static <T> Consumer<T> collect(final List<? super T> into) {
        return new Consumer<T>() {
            public void accept(T t) {
                into.add(t);
            }
        };
    }
}
