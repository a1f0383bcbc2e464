package com.dorsatix.ui.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.IoT.DashboardServer;
import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.impl.Directories;
import com.dorsatix.ui.urcap.gui.impl.ExportFileUtility;
import com.dorsatix.ui.urcap.gui.impl.InfoStore;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManagerState;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ur.urcap.host.PolyScope;
import com.ur.urcap.host.Screens;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.ZipInputStream;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The local HTTP API (job 10) as the started bundle serves it on 36011: myUR installed, PolyScope's frame with its
 * installation tabs open, the daemon PolyScope runs for the bundle and the robot controller stand-in.
 */
public class ApiServerTest {
    /**
     * Folder the daemon records into; read through state.json and messages.jsonl.
     */
    private static final File DAEMON_DATA = new File(StandIn.RUN_DIR, "daemon");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Set once in start and shared by all tests; stop releases them in roughly reverse order.
     */
    private static ResourceBundle bundle;
    private static StandIn controller;
    private static PolyScope polyScope;
    private static JFrame frame;
    private static DashboardServer dashboard;

    @BeforeClass
    public static void start() throws Exception {
        Screens.installed();
        controller = StandIn.controller("--start", "power_off");
        polyScope = new PolyScope(StandIn.ROOT);
        polyScope.start();
        // show must run on the Swing event thread; invokeAndWait blocks until it returns, so frame
        // is set before the next line.
        SwingUtilities.invokeAndWait(() -> frame = polyScope.show()); // its UR Connect tab starts the daemon
        // Waits up to 20 s until something listens on the daemon's port 40472.
        await(() -> Screens.listening(40472));
        bundle = ApplicationSettings.Instance().getBundle();

        // the bundle's dashboard client connects in the background; a controller started before it may have ended
        DashboardServer shared = DashboardServer.getInstance();
        // Waiting for the first background connection before closeAll and createConnection keeps
        // that connect from racing the reconnect.
        await(shared::isConnected);
        shared.closeAll();
        shared.createConnection();
        // A second client of the test's own sends power on, play, stop and the like, apart from
        // the bundle's shared one.
        dashboard = new DashboardServer("127.0.0.1", 29999);
        dashboard.createConnection();
    }

    @AfterClass
    public static void stop() throws Exception {
        // Tear-down: the dashboard clients, then the frame on the event thread, then PolyScope,
        // then the controller process.
        dashboard.closeAll();
        DashboardServer.getInstance().closeAll();
        SwingUtilities.invokeAndWait(frame::dispose);
        polyScope.stop();
        controller.close();
    }

    @After
    public void closeDialogs() throws Exception {
        // A dialog a failed test left open would be found by title in the next test, so every
        // JDialog is disposed on the event thread after each test.
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog) {
                    window.dispose();
                }
            }
        });
    }

    @Test
    public void globalVariablesAreTheLoadedProgramsInstallationVariables() throws Exception {
        // a blank line and one without a value are no variables
        Files.write(new File(StandIn.RUN_DIR, "controller/programs/default.variables").toPath(),
                "\nmyur_note\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        // A null body sends the GET with no body.
        HttpResponse<String> response = call("GET", "get-global-variables", null);
        assertEquals(200, response.statusCode());
        // Only the three named variables come back: the appended blank line and the bare name
        // without a value are skipped.
        assertEquals("{\"globalVariables\":[{\"name\":\"myur_station\",\"value\":\"3\"},"
                + "{\"name\":\"myur_total_parts\",\"value\":\"0\"},{\"name\":\"myur_rejected_parts\",\"value\":\"0\"}]}",
                response.body());
        // This route answers GET only; a POST gets 405.
        assertEquals(405, call("POST", "get-program-variables", "").statusCode());
    }

    @Test
    public void autoConnectStartsTelemetryThatCarriesSendToCloudMessagesAndProgramVariables() throws Exception {
        String token = UUID.randomUUID().toString();
        String body = "{\"name\":\"apiTest\",\"payload\":{\"token\":\"" + token + "\"}}";
        // Before a PIN is stored and telemetry runs, send-to-cloud refuses the message with 400.
        assertReply(400, bundle.getString("cloud.api.message.send.error"), call("POST", "send-to-cloud", body));
        // Stores the PIN the daemon accepts so auto-connect can reach it; removed again in
        // finally.
        InfoStore.getInstance().savePinCode(StandIn.DAEMON_PIN);
        try {
            // Power on, brake release and play leave a program running before auto-connect is
            // asked.
            dashboard.execute("power on");
            dashboard.execute("brake release");
            dashboard.execute("play");
            assertReply(200, "AutoConnect started successfully.", call("POST", "auto-connect", ""));
            await(() -> TelemetryManager.getState() == TelemetryManagerState.STARTED);
            // An empty body is rejected with 400 even while telemetry runs.
            assertEquals(400, call("POST", "send-to-cloud", "").statusCode());
            assertReply(200, bundle.getString("cloud.api.message.send"), call("POST", "send-to-cloud", body));
            File messages = new File(DAEMON_DATA, "messages.jsonl");
            // The payload must reach the daemon's messages file under externals, keyed by the
            // message name; the random token tells this run's message apart from any earlier one.
            await(() -> messages.isFile() && read(messages).contains("\"externals\": {\"apiTest\": {\"token\": \"" + token));
            // Polled, since program variables show up only after the running program has reported
            // them.
            await(() -> call("GET", "get-program-variables", null).body().contains("{\"name\":\"myur_cycles\",\"value\":"));
        } finally {
            // Undone in turn: telemetry, the stored PIN, then the power, so later tests start from
            // a powered-off robot with no PIN.
            TelemetryManager.getInstance().stopTelemetry();
            InfoStore.getInstance().removePinCode();
            dashboard.execute("power off");
        }
    }

    @Test
    public void remoteAccessGoesFromRequestThroughAcceptedSessionToEnd() throws Exception {
        String requester = "{\"requesters_name\":\"ann@dorsatix.com\"";
        HttpResponse<String> requested = call("POST", "request-remote-access", requester + "}");
        assertEquals(200, requested.statusCode());
        // The reply's message field carries the new request id, used in every later status call.
        String id = message(requested);
        String status = "{\"request_id\":\"" + id + "\"}";
        assertReply(200, "AWAITING_USER_RESPONSE", call("GET", "request-remote-access-status", status));
        // dialog waits until the request dialog with this title is visible; accepting it records
        // the answer in the daemon state.
        JDialog request = dialog(bundle.getString("remote.access.connection"));
        click(request, bundle.getString("remote.access.accept"));
        assertFalse(request.isVisible());
        // The daemon keeps one answer per request id: true here, false after a rejection.
        assertTrue(daemonState().get("accessAnswers").get(id).asBoolean());
        assertReply(200, "REQUEST_ACCEPTED", call("GET", "request-remote-access-status", status));

        // Starting the session replies with the same request id as its message.
        assertReply(200, id, call("POST", "request-start-remote-access-session",
                requester + ",\"domain\":\"ra.dorsatix.com\"}"));
        // The session turns active asynchronously, after the daemon opens the tunnel.
        await(() -> "SESSION_ACTIVE".equals(message(call("GET", "request-remote-access-status", status))));
        JsonNode tunnel = daemonState().get("tunnels").get(id);
        assertEquals("ra.dorsatix.com", tunnel.get("domain").asText());
        assertTrue(tunnel.get("open").asBoolean());
        // running in vnc.json is true while the screen share is on.
        assertTrue(vncRunning());

        // After the end the tunnel is closed, VNC stopped and the request dropped, so status falls
        // back to REQUEST_NOT_FOUND.
        assertReply(200, "Session has ended", call("POST", "end-remote-session", ""));
        await(() -> !daemonState().get("tunnels").get(id).get("open").asBoolean() && !vncRunning());
        assertReply(200, "REQUEST_NOT_FOUND", call("GET", "request-remote-access-status", status));
    }

    @Test
    public void remoteAccessRefusalsAndResolveByTheApi() throws Exception {
        // A resolve body for a correlation id no request has; used twice to show a stray id gives
        // 400.
        String other = "{\"action\":\"ACCEPT\",\"correlationId\":\"" + UUID.randomUUID() + "\"}";
        // no active request
        assertReply(200, "REQUEST_NOT_FOUND", call("GET", "request-remote-access-status", "{\"request_id\":\"1\"}"));
        // Starting a session with no accepted request is a conflict, 409.
        assertEquals(409, call("POST", "request-start-remote-access-session",
                "{\"requesters_name\":\"ann@dorsatix.com\",\"domain\":\"ra.dorsatix.com\"}").statusCode());
        assertEquals(400, call("POST", "remote-access-request/resolve", other).statusCode());
        // Ending a session when none is active still answers 200 with the usual message.
        assertReply(200, "Session has ended", call("POST", "end-remote-session", ""));
        // bad body; robot not powered off
        assertEquals(400, call("POST", "request-remote-access", "{}").statusCode());
        assertEquals(400, call("GET", "request-remote-access-status", "").statusCode());
        // Remote access may only be requested with the robot powered off; it is powered back off
        // right after.
        dashboard.execute("power on");
        assertReply(409, "Robot needs to be powered off to initiate remote access.",
                call("POST", "request-remote-access", "{\"requesters_name\":\"bob@dorsatix.com\"}"));
        dashboard.execute("power off");

        String id = message(call("POST", "request-remote-access", "{\"requesters_name\":\"bob@dorsatix.com\"}"));
        JDialog request = dialog(bundle.getString("remote.access.connection"));
        assertEquals(400, call("POST", "remote-access-request/resolve", other).statusCode());
        // A body without action is rejected even with the right id.
        assertEquals(400, call("POST", "remote-access-request/resolve", "{\"correlationId\":\"" + id + "\"}").statusCode());
        HttpResponse<String> rejected = call("POST", "remote-access-request/resolve",
                "{\"action\":\"REJECT\",\"correlationId\":\"" + id + "\"}");
        assertEquals(200, rejected.statusCode());
        // Rejecting through the API closes the open dialog and records false for that id.
        assertFalse(request.isVisible());
        assertFalse(daemonState().get("accessAnswers").get(id).asBoolean());
        assertReply(200, "REQUEST_NOT_FOUND", call("GET", "request-remote-access-status", "{\"request_id\":\"" + id + "\"}"));

        // accepted, but the daemon opens no tunnel to a mistyped domain: the screen is given back
        String bob = "{\"requesters_name\":\"bob@dorsatix.com\"";
        id = message(call("POST", "request-remote-access", bob + "}"));
        click(dialog(bundle.getString("remote.access.connection")), bundle.getString("remote.access.accept"));
        // After accepting, the glass pane covers the frame while the session is pending.
        assertTrue(frame.getGlassPane().isVisible());
        // A domain with a space is still taken with 200; the failure shows later as an error
        // dialog, and the request is dropped.
        assertEquals(200, call("POST", "request-start-remote-access-session", bob + ",\"domain\":\"ra dorsatix\"}").statusCode());
        dialog(bundle.getString("error"));
        String status = "{\"request_id\":\"" + id + "\"}";
        await(() -> "REQUEST_NOT_FOUND".equals(message(call("GET", "request-remote-access-status", status))));
        // The glass pane comes off once the request is gone.
        assertFalse(frame.getGlassPane().isVisible());
    }

    @Test
    public void aDashboardClientOfItsOwnIsConnectedWithoutTheSharedOne() throws Exception {
        // dashboardServer is the private static holding the shared client; clearing it shows the
        // test's own client stays connected without it.
        Field shared = DashboardServer.class.getDeclaredField("dashboardServer");
        shared.setAccessible(true);
        Object instance = shared.get(null);
        shared.set(null, null); // as where nothing asked for the shared one yet
        try {
            assertTrue(dashboard.isConnected());
        } finally {
            // Restored in finally so later tests and stop use the same shared client.
            shared.set(null, instance);
        }
    }

    @Test
    public void urcapUpdateNoticeAsksWhileNoProgramRuns() throws Exception {
        // Clears the ignore flag so the notice dialog can show; cleared again in finally whatever
        // the dialog choice left.
        ApplicationSettings.Instance().setToIgnoreURCapUpdateForVersion(false);
        String notice = "{\"latestUrCapVersion\":\"1.1.0\"}";
        try {
            dashboard.execute("power on");
            dashboard.execute("brake release");
            dashboard.execute("play");
            // While a program plays the notice is refused; after stop the same body is accepted.
            assertEquals(500, call("POST", "notify-urcap-update-available", notice).statusCode()); // program running
            dashboard.execute("stop");
            assertEquals(200, call("POST", "notify-urcap-update-available", notice).statusCode());
            click(dialog(bundle.getString("new.urcap.title")), bundle.getString("new.urcap.remind.later"));
            // A body without latestUrCapVersion gives 400, while an empty version is accepted and
            // opens the update-not-available dialog instead.
            assertEquals(400, call("POST", "notify-urcap-update-available", "{}").statusCode());
            assertEquals(200, call("POST", "notify-urcap-update-available", "{\"latestUrCapVersion\":\"\"}").statusCode());
            click(dialog(bundle.getString("update.not.available")), bundle.getString("ok.button"));
        } finally {
            ApplicationSettings.Instance().setToIgnoreURCapUpdateForVersion(false);
            dashboard.execute("power off");
        }
    }

    @Test
    public void softwareUpdateRequestStartsTheUpdateFromItsDialog() throws Exception {
        String request = "{\"target_version\":\"5.12.0\"}";
        assertEquals(200, call("POST", "notify-software-update-requested", request).statusCode());
        JDialog update = dialog(bundle.getString("software.update"));
        // A second request while the first dialog still waits for the user is refused with 500.
        assertReply(500, "Software update request already in progress, waiting for user response",
                call("POST", "notify-software-update-requested", request));
        assertEquals(400, call("POST", "notify-software-update-requested", "{}").statusCode());
        click(update, bundle.getString("software.update.now"));
        // path yields a missing node instead of null, so the condition stays false until the
        // daemon records the version.
        await(() -> daemonState().get("softwareUpdate").path("version").asText().equals("5.12.0"));
    }

    @Test
    public void serviceFileIsCopiedToTheUsbDriveOrExtractedIntoTheReply() throws Exception {
        // The USB folder is removed first, so the first copy finds no drive and answers 500.
        File usb = new File(Directories.USBDISK);
        deleteTree(usb);
        assertReply(500, bundle.getString("export.no.usb"), call("POST", "service-file/copy-to-usb", ""));
        usb.mkdirs();
        try {
            assertReply(200, bundle.getString("export.service.usb.success"), call("POST", "service-file/copy-to-usb", ""));
            File[] copied = usb.listFiles();
            assertEquals(1, copied.length);
            // The copy is named after the serial number, and no file of that name is left in the
            // zipped service file folder.
            assertTrue(copied[0].getName(), copied[0].getName().matches("ur_service_" + PolyScope.SERIAL_NUMBER + "_.*\\.zip"));
            assertFalse(new File(ExportFileUtility.MYUR_ZIPPED_SERVICE_FILE_PATH, copied[0].getName()).exists());

            // Fetched as bytes since the body is a zip archive; its first entry must be
            // service_info.json.
            HttpResponse<byte[]> extracted = HTTP.send(HttpRequest.newBuilder(URI.create(
                    "http://127.0.0.1:36011/api/service-file/extract")).build(), HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, extracted.statusCode());
            assertEquals("application/zip", extracted.headers().firstValue("Content-Type").get());
            try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(extracted.body()))) {
                assertEquals("service_info.json", zip.getNextEntry().getName());
            }
        } finally {
            // The USB folder is removed again so no other test sees a drive.
            deleteTree(usb);
        }
    }

    private static HttpResponse<String> call(String method, String route, String body) throws Exception {
        // A null body sends none; an empty string sends an empty one, which several routes reject
        // with 400.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:36011/api/" + route))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                .build();
        return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static String message(HttpResponse<String> response) throws Exception {
        // Every reply checked here is a JSON object with a message field; a body without one fails
        // with a NullPointerException.
        return JSON.readTree(response.body()).get("message").asText();
    }

    private static void assertReply(int status, String message, HttpResponse<String> response) throws Exception {
        // The body is the assertion message, so a wrong status shows what the server said.
        assertEquals(response.body(), status, response.statusCode());
        assertEquals(message, message(response));
    }

    private static JsonNode daemonState() throws Exception {
        return JSON.readTree(new File(DAEMON_DATA, "state.json"));
    }

    private static boolean vncRunning() throws Exception {
        return JSON.readTree(new File(StandIn.RUN_DIR, "os/vnc.json")).get("running").asBoolean();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Polls every 100 ms and fails once 20 s pass without the condition holding; an exception from
     * the condition ends the wait at once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 20 s");
            }
            Thread.sleep(100);
        }
    }

    /** The visible dialog with this title, once it shows. */
    private static JDialog dialog(String title) throws Exception {
        // A one-element array lets the lambda hand its result out; if several visible dialogs
        // share the title, the last one found wins.
        final JDialog[] found = new JDialog[1];
        await(() -> {
            for (Window window : Window.getWindows()) {
                if (window instanceof JDialog && window.isVisible() && title.equals(((JDialog) window).getTitle())) {
                    found[0] = (JDialog) window;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static void click(Container container, String text) throws Exception {
        AbstractButton button = button(container, text);
        if (button == null) {
            fail("no button " + text);
        }
        SwingUtilities.invokeAndWait(button::doClick);
    }

    /**
     * Depth-first search over the component tree; returns the first button whose text equals the
     * label, or null.
     */
    private static AbstractButton button(Container container, String text) {
        for (Component child : container.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            AbstractButton found = child instanceof Container ? button((Container) child, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Children go before their folder, since File.delete removes only empty folders; a missing
     * file is simply skipped.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
