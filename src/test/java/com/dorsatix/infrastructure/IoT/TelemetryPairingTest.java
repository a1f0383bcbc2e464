package com.dorsatix.infrastructure.IoT;

import static com.dorsatix.infrastructure.IoT.DaemonRecords.setPolyScope;
import static com.dorsatix.infrastructure.IoT.DaemonRecords.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.GroupedOptions;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter.Event;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManagerState;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 3: pairing with a PIN through the presenter, TelemetryManager and IotChannelSink against the daemon stand-in. */
public class TelemetryPairingTest {
    private static final String SERIAL = "20235500001";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
    private TelemetryManager telemetry;
    private DaemonRecords daemon;

    @Before
    public void setUp() {
        setPolyScope(5, 11, 0);
        telemetry = new TelemetryManager(executor, AssemblyFacilitiesCreator.createDefault());
        daemon = new DaemonRecords(folder.getRoot());
    }

    @After
    public void tearDown() {
        telemetry.stopTelemetry();
        executor.shutdownNow();
    }

    @Test
    public void pinPairsWrongPinShowsItsErrorCardDisconnectEndsTheSession() throws Exception {
        final List<String> shown = new CopyOnWriteArrayList<String>();
        PairingPresenter.PairingDevicesView view = (PairingPresenter.PairingDevicesView) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {PairingPresenter.PairingDevicesView.class},
                (proxy, method, args) -> {
                    shown.add(method.getName());
                    return null;
                });
        final PairingPresenter presenter = new PairingPresenter(view, new PairingPresenter.PairingDevicesProxyClient() {
            public void start(String pinCode, String serial, GroupedOptions options, long periodMillis) {
                telemetry.startTelemetry(new StartTelemetryRequest(pinCode, serial, periodMillis));
            }

            public void stop() {
                telemetry.stopTelemetry();
            }
        });
        // what the installation node does with the manager's events (myURInstallationNodeContribution)
        telemetry.addConnectionAliveListener(new Consumer<Object>() {
            public void accept(Object sessionKey) {
                presenter.onEvent(new Event.Connected(null, SERIAL, null, 200));
            }
        });
        telemetry.addConnectionErrorListener(new Consumer<Exception>() {
            public void accept(Exception e) {
                if (e.getMessage().contains(ErrorMessage.INCORRECT_PIN_CODE.getMessage())) {
                    presenter.onEvent(new Event.IncorrectPinCodeError());
                }
            }
        });
        presenter.onEvent(new Event.Initialize(SERIAL, null, 200));

        try (StandIn ignored = daemon.start("1234")) {
            presenter.updatePinCode("1234");
            presenter.connect();
            assertEquals(TelemetryManagerState.STARTED, TelemetryManager.getState());
            assertEquals(Arrays.asList("get_connection_string", "connect_device_client", "init_listeners"), daemon.calls());
            waitUntil("the connected card", () -> shown.get(shown.size() - 1).equals("showConnected"));

            presenter.disconnect();
            assertEquals(TelemetryManagerState.STOPPED, TelemetryManager.getState());
            assertEquals("disconnect_device_client", daemon.calls().get(3));

            presenter.updatePinCode("9999");
            presenter.connect();
            waitUntil("the PIN error card", () -> shown.get(shown.size() - 1).equals("showErrorIncorrectPinCode"));
            waitUntil("telemetry stopped", () -> TelemetryManager.getState() == TelemetryManagerState.STOPPED);
        }
    }

    @Test
    public void pairingErrorsComeBackAsTheirErrorMessage() throws Exception {
        // the stand-in's timedatectl: NTP off, so a refused credential is put down to the time zone
        new ProcessBuilder(new File(StandIn.ROOT, "stubs/bin/timedatectl").getPath(), "set-ntp", "false")
                .start().waitFor();
        try (StandIn ignored = daemon.start("1234", "--min-polyscope", "5.4.0")) {
            assertEquals(ErrorMessage.INCORRECT_PIN_CODE.getMessage(), pairingError("9999"));

            setPolyScope(3, 15, 0);
            assertEquals(ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage(), pairingError("1234"));
            setPolyScope(5, 11, 0);

            TimeZone zone = TimeZone.getDefault();
            TimeZone.setDefault(new SimpleTimeZone(5 * 3600 * 1000, "UTC")); // says UTC, runs 5 hours ahead
            try {
                assertEquals(ErrorMessage.INCORRECT_TIMEZONE.getMessage(), pairingError("1234"));
            } finally {
                TimeZone.setDefault(zone);
            }
        }
    }

    @Test
    public void aLostDaemonPausesTelemetryAndAStartResumesIt() throws Exception {
        StandIn stand = daemon.start("1234");
        telemetry.startTelemetry(new StartTelemetryRequest("1234", SERIAL, 200));
        stand.close();
        new NotificationServer().log("undeliverable", "false");
        waitUntil("telemetry paused", () -> TelemetryManager.getState() == TelemetryManagerState.PAUSED);

        try (StandIn ignored = daemon.start("1234")) {
            telemetry.startTelemetry(new StartTelemetryRequest("1234", SERIAL, 200));
            assertEquals(TelemetryManagerState.STARTED, TelemetryManager.getState());
            telemetry.stopTelemetry();
        }
    }

    private String pairingError(String pin) {
        try {
            new IotHubDeviceClient(pin, SERIAL).openConnection();
            fail("paired with PIN " + pin);
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
        return null;
    }
}
