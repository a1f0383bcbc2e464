package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.USBEthernetDriverInstaller;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;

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
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Run some network connectivity checks and report the results.
 */
@Slf4j
public class ConnectionDiagnostics {
    /**
     * Must stay declared above networkTestMap. Static initializers run in textual order, and
     * initTests() reads this field, so declaring it later would leave it null there.
     */
    private static final USBEthernetDriverInstaller usbEthernetDriverInstaller = InstallationFactory.getUsbEthernetDriverInstaller();

    /**
     * Builds the ordered test map once, at class load. Keys are localized bundle strings. A
     * duplicate key replaces the earlier test but keeps its original position. The USB adapter
     * test is included only if drivers were installed at load time, and the list does not change
     * afterwards.
     */
    private static HashMap<String, ConnectionTest> initTests() {
        ResourceBundle bundle = ApplicationSettings.Instance().getBundle();
        // Use LinkedHashMap to preserve the order
        networkTestMap = new LinkedHashMap<>();

        // pre-installation check
        addTestsToMap(new CheckForInstallationPrerequisites(), bundle.getString("pre.installation.check"));
        // timezone diagnostic check
        addTestsToMap(new TimezoneCheck(), bundle.getString("timezone.diagnostic.check"));
        // add socket tests
        int port443 = 443;
        String myUrUrl = "api-service.example";
        String azureUrl = "device-hub.example";
        // Only the hub host is checked on TCP 443; the other hosts get DNS checks only.
        addTestsToMap(new SocketTest(azureUrl, port443), bundle.getString("tcp.port"));
        // add DNS lookup tests
        addTestsToMap(new DnsLookupTest(azureUrl), bundle.getString("iot.hub"));
        addTestsToMap(new DnsLookupTest(myUrUrl), bundle.getString("application.service"));
        // add azure blob dns look up
        String blobUrl = "blob-storage.example";
        addTestsToMap(new DnsLookupTest(blobUrl), bundle.getString("azure.blob"));

        if (usbEthernetDriverInstaller.hasDriversPreviouslyInstalled()){
            addTestsToMap(new UsbEthInterfaceTest(), bundle.getString("usb.eth.adapter.ip"));
        }
        return networkTestMap;
    }

    /**
     * Writes into the static map directly, so it is only valid once initTests() has created the
     * map.
     */
    private static void addTestsToMap(ConnectionTest test, String name){
        networkTestMap.put(name, test);
    }

    private interface ConnectionTest {
        boolean run();
    }

    // Map to store connection tests and their associated names
    static HashMap<String, ConnectionTest> networkTestMap = initTests();

    // Static method to get the list of test names
    public static String[] getListOfTestNames() {
        // Returns names in insertion order; the panel shows these before any run has produced
        // results.
        return networkTestMap.keySet().toArray(new String[0]);
    }

    // Main method to run diagnostics
    /**
     * Run all our network tests and report in both log and on screen.
     *
     * @param dlm List box model for screen status display
     */
    public static void run(DefaultListModel dlm) {
        // All tests run one after another on a new thread, and this method returns at once, before
        // any result exists. List updates are posted with invokeLater so the Swing model changes
        // on the event thread. A null dlm means results go to the log only.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // run each network test and log and report results
                for (String testName : networkTestMap.keySet()) {
                    ConnectionTest test = networkTestMap.get(testName);
                    boolean testRunPassed = test.run();
                    // add pass or fail to mark what we did and the result
                    String output = testName + (testRunPassed ? " -succeeded" : " -failed");
                    if(dlm != null){
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                dlm.addElement(output);
                            }
                        });
                    }
                    logDiagnostics(output);
                }
                // Runs after every test has finished, so the command output follows the pass/fail
                // lines in the log.
                executeMoreCommands();
            }
        }).start();
    }

    /**
     * Log more information to log
     */
    private static void executeMoreCommands() {
        String[] commands = {
                "date",
                "net-statistics",
                "ip a",
                "ip route",
                "ls /root/.urcaps/",
                "lsusb",
        };
        for(String cmd : commands){
            try {
                // Only stdout is logged. The exit status is neither waited for nor checked.
                Process process = Runtime.getRuntime().exec(cmd);
                Scanner s = new Scanner(process.getInputStream());
                StringBuilder text = new StringBuilder();
                while (s.hasNextLine()) {
                    text.append(s.nextLine());
                    text.append("\n");
                }
                logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                s.close();
            } catch (IOException e) {
                log.error("Unable to execute command {}", cmd);
            }
        }
    }

    // Utility method to log diagnostics messages
    private static void logDiagnostics(String message) {
        log.warn("DIAGNOSTICS: {}", message);
    }

    // Class to test installation prerequisites
    /**
     * Check that the required packages are installed
     */
    private static class CheckForInstallationPrerequisites implements ConnectionTest {
        public CheckForInstallationPrerequisites() {}

        @Override
        public boolean run() {
            // Every command runs even after a failure, so each one's output is logged. The result
            // is true only if every exit code was 0.
            boolean allInstalled = true;
            String[] commands = {
                    VncInstaller.VNC_INSTALL_CHECK_CMD,
                    "which python3",
                    "pip2 -q --no-python-version-warning show azure-iot-device",
                    "pip2 -q --no-python-version-warning show azure-storage-blob",
                    "pip2 -q --no-python-version-warning show watchdog",
                    "pip2 -q --no-python-version-warning show pathtools"
            };

            for(String cmd : commands){
                try {
                    Process process = Runtime.getRuntime().exec(cmd);
                    Scanner s = new Scanner(process.getInputStream());
                    StringBuilder text = new StringBuilder();
                    while (s.hasNextLine()) {
                        text.append(s.nextLine());
                        text.append("\n");
                    }
                    logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                    s.close();
                    // stdout is read to the end before waitFor(), so a full output pipe cannot
                    // block the child process while we wait.
                    int exitValue = process.waitFor();
                    allInstalled =  allInstalled && exitValue == 0;
                } catch (Exception e) {
                    log.error("Unable to execute command {}", cmd);
                    // A command that cannot be started counts as missing.
                    allInstalled = false;
                }
            }
            return allInstalled;
        }
    }

    // Class to test timezone settings
    /**
     * Run the isNTPEnabled check
     */
    private static class TimezoneCheck implements ConnectionTest {
        public TimezoneCheck() {}

        @Override
        public boolean run() {
            return NetworkCheckHelper.isNTPEnabled();
        }
    }

    // Class to test USB Ethernet interface
    private static class UsbEthInterfaceTest implements ConnectionTest {
        public UsbEthInterfaceTest() {}

        @Override
        public boolean run() {
            return NetworkCheckHelper.isUSBAdapterDetected();
        }
    }

    // Class to test socket connection
    /**
     * Open a TCP connection and return success if it connects
     * Either create the Socket Test that uses a socket connection to verify if reachable on a
     * specific port.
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
            // try-with-resources closes the socket on every path. The 2000 ms connect timeout
            // bounds each test.
            try (Socket socket = new Socket()) {
                // Connect with a timeout of 2000 milliseconds (2 seconds)
                socket.connect(new InetSocketAddress(address, port), 2000);

                // If we reach this point, the connection was successful
                reachable = socket.isConnected();
            } catch (Exception e) {
                // The exception is passed last, so SLF4J logs it with its stack trace.
                log.error("Unable to connect to  {} : {} because of :", address,port,e);
            }
            return reachable;
        }
    }


    // Class to test DNS lookup
    /**
     * Run a DNS lookup and return success if we find an IP Address
     * Or simply use a DNS lookup to check if reachable at all
     */
    private static class DnsLookupTest implements ConnectionTest {
        private final String address;

        public DnsLookupTest(String address) {
            this.address = address;
        }

        @Override
        public boolean run() {
            boolean reachable = false;
            try {
                // Uses the system resolver. An unresolvable name throws UnknownHostException,
                // which yields false.
                InetAddress inetAddress = InetAddress.getByName(address);
                String hostAddress = inetAddress.getHostAddress();
                log.info("Resolved {} to {}", address, hostAddress);
                reachable = hostAddress != null && !hostAddress.isEmpty();
            } catch (UnknownHostException e) {
                // Ignored exception
            }
            return reachable;
        }
    }

}
