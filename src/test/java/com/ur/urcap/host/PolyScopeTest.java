/*
 * Checks that start() registers the bundle's services in a fixed order and brings up the HTTP API
 * on 36011 and the XML-RPC server on 40474, and that stop() ends them along with the daemon. Each
 * test first sets the robot's state through Screens (installed or freshRobot), and then calls
 * start(). Every test stops PolyScope in a finally block, because later tests expect these ports
 * to be free. The program node tests fill in the nodes' Swing panels and read the script that
 * PolyScope.script renders. They then replay each script line as an XML-RPC call, so the script
 * format and the server's methods must agree.
 */
package com.ur.urcap.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dorsatix.testing.StandIn;
import com.dorsatix.ui.urcap.gui.impl.NotifyProgramNodeService;
import com.dorsatix.ui.urcap.gui.impl.TelemetryDaemonService;
import com.dorsatix.ui.urcap.gui.impl.VncDaemonInstallationNodeService;
import com.dorsatix.ui.urcap.gui.impl.cycle.CycleCountProgramNodeService;
import com.dorsatix.ui.urcap.gui.impl.myURApiInstallationNodeService;
import com.dorsatix.ui.urcap.gui.impl.myURInstallationNodeService;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;

import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.Test;

/** The start (job 1) and what the started bundle offers: the program nodes' scripts (5, 6), the API tab's code (12). */
public class PolyScopeTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets its own PolyScope over the
     * same StandIn.ROOT.
     */
    private final PolyScope polyScope = new PolyScope(StandIn.ROOT);

    @Test
    public void startRegistersTheServicesAndServesTheApiUntilStop() throws Exception {
        // installed() must run before start(): on a fresh robot only the installation tabs start
        // and neither server listens, as the second test shows.
        Screens.installed();
        polyScope.start();
        try {
            // The lists are compared in order, so the same services registered in a different
            // order fail these assertions.
            assertEquals(Arrays.asList(TelemetryDaemonService.class), classes(polyScope.services(DaemonService.class)));
            assertEquals(Arrays.asList(myURInstallationNodeService.class, myURApiInstallationNodeService.class, VncDaemonInstallationNodeService.class),
                    classes(polyScope.services(SwingInstallationNodeService.class)));
            assertEquals(Arrays.asList(NotifyProgramNodeService.class, CycleCountProgramNodeService.class),
                    classes(polyScope.services(SwingProgramNodeService.class)));
            HttpURLConnection api = (HttpURLConnection) new URL("http://127.0.0.1:36011/api/get-global-variables").openConnection();
            assertEquals(200, api.getResponseCode());
            // The flag is passed as the string "false", not a boolean, because generated scripts
            // pass every argument as a quoted string.
            assertEquals(true, rpc("notify.log", "started", "false"));
            // Extensions let this client send null as nil, and the server must reject the call
            // with an XmlRpcException; reaching fail() means the server accepted it.
            try { // no Java extension types (nil, serialized objects) from the network
                XmlRpcClient client = client();
                ((XmlRpcClientConfigImpl) client.getClientConfig()).setEnabledForExtensions(true);
                client.execute("notify.log", new Object[] {"started", null});
                fail("an extension type was accepted");
            } catch (XmlRpcException expected) {
            }

            // the daemon PolyScope runs for the bundle: stubs/daemon/myur_daemon.py
            DaemonContribution daemon = polyScope.services(DaemonService.class).get(0).getDaemon();
            daemon.start();
            // Waiting for the daemon's port first means RUNNING is checked only once its process
            // listens.
            Screens.waitFor("the daemon's port", () -> Screens.listening(40472));
            assertEquals(DaemonContribution.State.RUNNING, daemon.getState());
        } finally {
            // Runs even when an assertion fails, so the ports are freed for the next test.
            polyScope.stop();
        }
        assertFalse(Screens.listening(36011));
        // The API port is checked at once, but the XML-RPC listener takes a moment to end, so its
        // port is polled.
        Screens.waitFor("the XML-RPC server stopped", () -> !Screens.listening(40474)); // its listener ends within seconds
        assertEquals(DaemonContribution.State.STOPPED, polyScope.services(DaemonService.class).get(0).getDaemon().getState());
    }

    @Test
    public void beforeInstallOnlyTheTabsStartAndNoServerListens() throws Exception {
        // With no install done, start() must register only the installation tabs.
        Screens.freshRobot();
        polyScope.start();
        try {
            // These are the same three installation node services as on an installed robot, but
            // there are no program nodes.
            assertEquals(3, polyScope.services(SwingInstallationNodeService.class).size());
            assertTrue(polyScope.services(SwingProgramNodeService.class).isEmpty());
            assertFalse(Screens.listening(36011));
            assertFalse(Screens.listening(40474));
        } finally {
            polyScope.stop();
        }
    }

    @Test
    public void programNodesWriteScriptsTheXmlRpcServerAccepts() throws Exception {
        Screens.installed();
        polyScope.start();
        try {
            JPanel panel = new JPanel();
            // Screens.find returns the first text field, combo box and check box in the panel, so
            // a new component of one of these types placed earlier in the panel would change what
            // this test fills in.
            ProgramNodeContribution notify = polyScope.programNode(Screens.service(polyScope, SwingProgramNodeService.class, NotifyProgramNodeService.class), panel);
            assertFalse(notify.isDefined());
            // The double quotes in this text must come out as single quotes in the script, or they
            // would end its string literal early.
            Screens.find(panel, JTextField.class, null).setText("Gripper \"A\" lost its part");
            Screens.find(panel, JComboBox.class, null).setSelectedItem("attention");
            Screens.find(panel, JCheckBox.class, null).setSelected(true);
            Screens.click(panel, "Apply");
            // Screens.click runs doClick later on the event thread, so isDefined is polled instead
            // of read right away.
            Screens.waitFor("the notification stored", notify::isDefined);
            // Traced: the text, the level "attention" and the checked box give notify.attention
            // with the text in single quotes and "true".
            assertEquals("myurRPC.notify.attention(\"Gripper 'A' lost its part\", \"true\")\n", script(notify));
            // call() turns the line into method notify.attention with two string arguments, and
            // the server answers true.
            assertEquals(true, call(script(notify)));

            panel = new JPanel();
            ProgramNodeContribution cycle = polyScope.programNode(Screens.service(polyScope, SwingProgramNodeService.class, CycleCountProgramNodeService.class), panel);
            // An untouched cycle node renders no script line at all.
            assertEquals("", script(cycle));
            Screens.click(panel, "Start");
            Screens.waitFor("a cycle start", cycle::isDefined);
            assertEquals("myurRPC.cycle.start(\"cycle1\")\n", script(cycle));
            assertEquals(true, call(script(cycle)));
            // isDefined is already true after Start, so the wait below looks for "stop" in the
            // script; the cycle name stays "cycle1" after Reset.
            Screens.click(panel, "Reset");
            Screens.click(panel, "End");
            Screens.waitFor("a cycle end", () -> script(cycle).contains("stop"));
            assertEquals("myurRPC.cycle.stop(\"cycle1\")\n", script(cycle));
            assertEquals(true, call(script(cycle)));
        } finally {
            polyScope.stop();
        }
    }

    @Test
    public void apiTabShowsTheVerificationCodeAfterTenClicks() throws Exception {
        Screens.freshRobot();
        // The serial file goes into the user's home before start(), as a single line holding
        // PolyScope.SERIAL_NUMBER.
        try (FileWriter serial = new FileWriter(new File(System.getProperty("user.home"), "ur-serial"))) {
            serial.write(PolyScope.SERIAL_NUMBER + "\n");
        }
        polyScope.start();
        try {
            JPanel panel = new JPanel();
            polyScope.installationNode(Screens.service(polyScope, SwingInstallationNodeService.class, myURApiInstallationNodeService.class), panel);
            // The label is final so the wait below can read it from a lambda.
            final JLabel label = Screens.find(panel, JLabel.class, "VERIFICATION CODE");
            assertTrue(label.getText().contains("CANNOT BE USED IN SIMULATION MODE"));
            // press() queues each click on the event thread, so the label's text is polled
            // afterwards.
            for (int i = 0; i < 10; i++) {
                Screens.press(label, MouseEvent.MOUSE_CLICKED);
            }
            Screens.waitFor("the code", () -> label.getText().contains("<b>E0D20RR</b>"));
        } finally {
            polyScope.stop();
        }
    }

    /**
     * Keeps the order of the services, so the assertions above compare exact implementation
     * classes in registration order.
     */
    private static List<Class<?>> classes(List<?> services) {
        List<Class<?>> result = new ArrayList<Class<?>>();
        for (Object service : services) {
            result.add(service.getClass());
        }
        return result;
    }

    private static String script(ProgramNodeContribution node) {
        // Renders a program with no installation nodes and this one node, then removes the first
        // "# " through the end of its line, leaving only the node's script.
        return PolyScope.script(Collections.emptyList(), Collections.singletonList(node)).replaceFirst("# .*\n", "");
    }

    /** Runs a script line myurRPC.a.b("x", ...) the way the robot does, against the bundle's XML-RPC server. */
    private static Object call(String line) throws Exception {
        // Group 1 is the two-part method name and group 2 is everything between the first and the
        // last quote; matches() needs the whole text, so a script of two lines fails the
        // assertion.
        Matcher call = Pattern.compile("myurRPC\\.(\\w+\\.\\w+)\\(\"(.*)\"\\)\n").matcher(line);
        assertTrue(line, call.matches());
        // "cycle1" splits into one argument and the notify line into two; the cast passes the
        // array as the argument list.
        return rpc(call.group(1), (Object[]) call.group(2).split("\", \""));
    }

    private static Object rpc(String method, Object... args) throws Exception {
        return client().execute(method, args);
    }

    private static XmlRpcClient client() throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // Every call uses a new client for loopback port 40474, path /RPC2, with extensions left
        // off unless a test turns them on.
        config.setServerURL(new URL("http://127.0.0.1:40474/RPC2"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        return client;
    }
}
