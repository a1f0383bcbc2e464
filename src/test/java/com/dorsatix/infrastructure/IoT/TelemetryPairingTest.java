/*
 * Tests the groundwork of pairing with a DaemonRecords daemon. The first test opens an
 * IotHubDeviceClient and checks that a daemon requiring a newer PolyScope, and a credential
 * refused while the clock is off, come back as their ErrorMessage texts. The second test closes
 * the daemon under a running TelemetryManager and waits for PAUSED. It then checks that a start
 * against a new daemon brings batches again. The NTP setting and the default time zone are
 * process-wide, so that test restores both in a finally.
 */
package com.dorsatix.infrastructure.IoT;

import static com.dorsatix.testing.DaemonRecords.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.testing.DaemonRecords;
import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManagerState;
import com.ur.urcap.host.PolyScope;
import com.ur.urcap.host.Screens;

import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 3, what the pairing rests on (the UR Connect tab's pairing itself is UrConnectTabTest's): the errors the
 * daemon's answers come back as, and a lost daemon, against the daemon stand-in.
 */
public class TelemetryPairingTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void polyScope() throws Exception {
        Screens.urConnectNodeCreated(); // PolyScope 5.11.0
    }

    @Test
    public void pairingErrorsComeBackAsTheirErrorMessage() throws Exception {
        // The daemon requires a minimum PolyScope version above the one set up for the class.
        try (StandIn ignored = new DaemonRecords(folder.getRoot()).start(StandIn.DAEMON_PIN, "--min-polyscope", "5.12.0")) {
            assertEquals(ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage(), pairingError());
        }
        // NTP off (the stand-in's timedatectl): a refused credential is put down to the time zone
        boolean ntp = NetworkCheckHelper.isNTPEnabled();
        // Both the NTP flag and the default zone are saved first and restored in the finally, so
        // later tests see the original clock settings.
        Screens.setNtp(false);
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(new SimpleTimeZone(5 * 3600 * 1000, "UTC")); // says UTC, runs 5 hours ahead
        // A new folder keeps this daemon's records apart from the first one's.
        try (StandIn ignored = new DaemonRecords(folder.newFolder()).start(StandIn.DAEMON_PIN)) {
            assertEquals(ErrorMessage.INCORRECT_TIMEZONE.getMessage(), pairingError());
        } finally {
            TimeZone.setDefault(zone);
            Screens.setNtp(ntp);
        }
    }

    @Test
    public void aLostDaemonPausesTelemetryAndAStartResumesIt() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
        TelemetryManager telemetry = new TelemetryManager(executor, AssemblyFacilitiesCreator.createDefault());
        try {
            // Not in a try-with-resources, because the test closes it halfway through.
            StandIn stand = new DaemonRecords(folder.getRoot()).start(StandIn.DAEMON_PIN);
            telemetry.startTelemetry(new StartTelemetryRequest(StandIn.DAEMON_PIN, PolyScope.SERIAL_NUMBER, 200));
            stand.close();
            // Logs a notification after the daemon is gone, so telemetry has a message to send,
            // then the test waits for the manager to report PAUSED.
            new NotificationServer().log("undeliverable", "false");
            waitUntil("telemetry paused", () -> TelemetryManager.getState() == TelemetryManagerState.PAUSED);

            // A new folder, so the batches waited for come only from the restarted daemon.
            final DaemonRecords restarted = new DaemonRecords(folder.newFolder());
            try (StandIn ignored = restarted.start(StandIn.DAEMON_PIN)) {
                telemetry.startTelemetry(new StartTelemetryRequest(StandIn.DAEMON_PIN, PolyScope.SERIAL_NUMBER, 200));
                waitUntil("a batch at the restarted daemon", () -> !restarted.batches().isEmpty());
                // Stopped before the restarted daemon closes; the finally stops again and also
                // covers the paths that leave early.
                telemetry.stopTelemetry();
            }
        } finally {
            telemetry.stopTelemetry();
            executor.shutdownNow();
        }
    }

    /**
     * Returns the message of the IllegalArgumentException from openConnection; if the connection
     * opens, fail throws an AssertionError, which the catch does not take, so the test fails.
     */
    private static String pairingError() {
        try {
            new IotHubDeviceClient(StandIn.DAEMON_PIN, PolyScope.SERIAL_NUMBER).openConnection();
            fail("paired");
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return null;
    }
}
