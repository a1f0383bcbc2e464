package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.ResourceBundle;
import java.util.Scanner;

import javax.swing.DefaultListModel;

import lombok.extern.slf4j.Slf4j;

/**
 * Run some network connectivity checks and report the results.
 */
@Slf4j
public class ConnectionDiagnostics {

    private static HashMap<String, ConnectionTest> initTests() {

        ResourceBundle bundle = ApplicationSettings.Instance().getBundle();
        networkTestMap = new LinkedHashMap<>();

        // pre-installation check
        addTestsToMap(new CheckForInstallationPrerequisites(), bundle.getString("pre.installation.check"));

        // timezone diagnostic check
        addTestsToMap(new TimezoneCheck(), bundle.getString("timezone.diagnostic.check"));

        // add socket tests
        final int port443 = 443;
        final String myUrUrl = "telemetry-api.example";
        final String azureUrl = "device-hub.example";
        addTestsToMap(new SocketTest(azureUrl, port443), bundle.getString("tcp.port"));

        // add DNS lookup tests
        addTestsToMap(new DnsLookupTest(azureUrl), bundle.getString("iot.hub"));
        addTestsToMap(new DnsLookupTest(myUrUrl), bundle.getString("application.service"));

        // add azure blob dns look up
        final String blobUrl = "file-storage.example";
        addTestsToMap(new DnsLookupTest(blobUrl), bundle.getString("azure.blob"));

        return networkTestMap;
    }

    private static void addTestsToMap(ConnectionTest test, String name) {
        networkTestMap.put(name, test);
    }

    private interface ConnectionTest {
        boolean run();
    }

    static HashMap<String, ConnectionTest> networkTestMap = initTests();


    public static String[] getListOfTestNames() {
        return networkTestMap.keySet().toArray(new String[0]);
    }

    /**
     * Run all our network tests and report in both log and on screen.
     *
     * @param dlm List box model for screen status display
     */
    public static void run(final DefaultListModel dlm) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // run each network test and log and report results 
                for (String testName : networkTestMap.keySet()) {
                    ConnectionTest test = networkTestMap.get(testName);
                    boolean testRunPassed = test.run();

                    // add pass or fail to mark what we did and the result
                    String passFailMsg = testRunPassed ? " -succeeded" : " -failed";
                    String msg = testName + passFailMsg;
                    if (dlm != null)
                        dlm.addElement(msg);
                    logDiagnostics(msg);
                }
                executeMoreCommands();
            }
        }).start();
    }

    /**
     * Log more information to log
     */
    private static void executeMoreCommands() {

        String[] diagnosticCmds = new String[] {
            "date",
            "net-statistics",
            "ip a",
            "ip route",
            "ls /root/.urcaps/",
            "lsusb"
        };

        for (final String cmd : diagnosticCmds) {
            try {
                final Process process = Runtime.getRuntime().exec(cmd);
                final Scanner s = new Scanner(process.getInputStream());
                StringBuilder text = new StringBuilder();
                while (s.hasNextLine()) {
                    text.append(s.nextLine());
                    text.append("\n");
                }
                logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                s.close();
            }
            catch (final IOException e) {
                log.error("Unable to execute command {}", cmd);
            }
        }
    }
    
    private static void logDiagnostics(final String message) {
        log.warn("DIAGNOSTICS: {}", message);
    }

    /**
     * Check that the required packages are installed
     *
     */
    private static class CheckForInstallationPrerequisites implements ConnectionTest {

        public CheckForInstallationPrerequisites() {
        }

        @Override
        public boolean run() {
            final String[] cmds =
            {
                "dpkg -S x11vnc libvncclient.so libvncserver.so",
                "which python3",
                "pip2 -q --no-python-version-warning show azure-iot-device",
                "pip2 -q --no-python-version-warning show azure-storage-blob",
                "pip2 -q --no-python-version-warning show watchdog",
                "pip2 -q --no-python-version-warning show pathtools"
            };
            boolean allInstalled = true;
            for (final String cmd : cmds)
            {
                try {
                    final Process process = Runtime.getRuntime().exec(cmd);
                    final Scanner s = new Scanner(process.getInputStream());
                    StringBuilder text = new StringBuilder();
                    while (s.hasNextLine()) {
                        text.append(s.nextLine());
                        text.append("\n");
                    }
                    logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                    s.close();
                    final int exitValue = process.waitFor();
                    allInstalled = allInstalled && (exitValue == 0);
                }
                catch (final Exception e) {
                    log.error("Unable to execute command {}", cmd);
                }
            }
            return allInstalled;
        }

    }

    /**
     * Run the isNTPEnabled check
     *
     */
    private static class TimezoneCheck implements ConnectionTest {
        public TimezoneCheck() {
        }

        @Override
        public boolean run() {
            return NetworkCheckHelper.isNTPEnabled();
        }
    }

    /**
     * Open a TCP connection and return success if it connects
     *
     */
    private static class SocketTest implements ConnectionTest {
        private final String address;
        private final int port;

        public SocketTest(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public boolean run() {
            boolean reachable = false;
            try (Socket socket = new Socket())
            {
                socket.connect(new InetSocketAddress(address, port), 2000);
                reachable = socket.isConnected();
            }
            catch (final Exception e)
            {
                log.error("Unable to connect to  {} : {} because of :", address, port, e);
            }
            return reachable;
        }
    }

    /**
     * Run a DNS lookup and return success if we find an IP Address
     *
     */
    private static class DnsLookupTest implements ConnectionTest {
        private final String address;

        public DnsLookupTest(String address) {
            this.address = address;
        }

        @Override
        public boolean run() {
            boolean reachable = false;
            try
            {
                InetAddress inetAddress = InetAddress.getByName(address);
                String hostAddress = inetAddress.getHostAddress();
                log.info("Resolved {} to {}", address, hostAddress);
                reachable = hostAddress != null && !hostAddress.isEmpty();
            }
            catch (UnknownHostException ex)
            {
                // do nothing
            }
            return reachable;
        }
    }
}
