/*
 * Checks that RTDEDataStream, set up with a field list and a 20 Hz frequency, delivers decoded
 * packages from the controller's RTDE port and stops its reader once the controller ends. listen
 * configures, initializes and starts the stream, and its consumer turns each RCEvent into an
 * Object array holding the meta text and one typed value per field, queued for the test thread to
 * poll. The test checks eleven packages field by field, derives the send period from their
 * timestamps, then closes the controller and watches the private reader future finish.
 */
package com.dorsatix.infrastructure.sources.urcontrol.client.rtde;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.testing.StandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: RTDEDataStream against the controller's RTDE port (the stand-in, robot powered off: fixed values).
 */
public class RTDEDataStreamTest {

    /**
     * Order matters: the meta text checked below lists these names in this order, with one RTDE
     * type each from DOUBLE to UINT32.
     */
    private static final String FIELDS = "timestamp,robot_mode,actual_q,actual_digital_input_bits,runtime_state";

    @Test
    public void streamsTheSetUpOutputsAtTheAskedFrequency() throws Exception {
        try (StandIn controller = StandIn.controller("--start", "power_off")) {
            final BlockingQueue<Object[]> received = new LinkedBlockingQueue<>();
            RTDEDataStream stream = listen(FIELDS, received);
            try {
                List<Double> timestamps = new ArrayList<>();
                // Eleven packages give ten intervals between the first and last timestamp.
                for (int i = 0; i < 11; i++) {
                    // The five second limit per package keeps a stalled stream from hanging the
                    // test; a null result fails the next assertion.
                    Object[] data = received.poll(5, TimeUnit.SECONDS);
                    assertNotNull("data package " + i, data);
                    assertEquals("RTDE\n" + FIELDS + "\nDOUBLE,INT32,VECTOR6D,UINT64,UINT32", data[0]);
                    timestamps.add((Double) data[1]);
                    // POWER_OFF, the joints at rest at HOME + AMPLITUDE * sin(PHASE), the safeguard inputs CI0 and CI1
                    // closed, the program STOPPED
                    assertEquals(3, data[2]);
                    assertArrayEquals(new double[] {0.0, -1.5708 + 0.2 * Math.sin(0.6), 1.5708 + 0.3 * Math.sin(1.2),
                            -1.5708 + 0.25 * Math.sin(1.8), -1.5708 + 0.3 * Math.sin(2.4), 0.6 * Math.sin(3.0)},
                            (double[]) data[3], 1e-12);
                    assertEquals(0x300L, data[4]);
                    assertEquals(1L, data[5]);
                }
                // At 20 Hz each interval is 0.05 s, so ten intervals span about 0.5 s; the check
                // allows 10% either way.
                double period = (timestamps.get(10) - timestamps.get(0)) / 10;
                assertTrue("20 Hz: " + period, period > 0.045 && period < 0.055);

                // the controller goes away: the reader stops instead of reading the closed connection forever
                controller.close();
                // readerJob is private, so reflection reads the Future of the reader task to see
                // when it finishes.
                Field readerJob = RTDEDataStream.class.getDeclaredField("readerJob");
                readerJob.setAccessible(true);
                Future<?> reader = (Future<?>) readerJob.get(stream);
                // Polls every 50 ms for up to 5 s instead of blocking on get, so a reader that
                // never ends fails the assertion rather than hanging.
                for (long end = System.currentTimeMillis() + 5000; !reader.isDone() && System.currentTimeMillis() < end; ) {
                    Thread.sleep(50);
                }
                assertTrue(reader.isDone());
            } finally {
                // destroy runs even when an assertion fails, so the stream is not left running.
                stream.destroy();
            }
        }
    }

    private static RTDEDataStream listen(String fields, final BlockingQueue<Object[]> received) {
        Properties config = new Properties();
        config.setProperty(RTDERCConfigKeys.FREQUENCY_HZ, "20");
        config.setProperty(RTDERCConfigKeys.FIELDS_CSV, fields);
        RTDEDataStream stream = new RTDEDataStream("127.0.0.1", 30004, config);
        stream.initialize();
        stream.startListening(new Consumer<RCEvent>() {
            public void accept(RCEvent event) {
                // Each selector matches the type the meta text gives that field: selectInt for
                // INT32, selectLong for UINT64, selectUnsignedInt for UINT32, and actual_q filled
                // into a fresh six-element array.
                received.add(new Object[] {event.meta(), event.selectDouble("timestamp"), event.selectInt("robot_mode"),
                        event.selectDoubles("actual_q", new double[6]), event.selectLong("actual_digital_input_bits"),
                        event.selectUnsignedInt("runtime_state")});
            }
        });
        return stream;
    }
}
