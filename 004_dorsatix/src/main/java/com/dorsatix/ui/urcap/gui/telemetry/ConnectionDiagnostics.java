package com.dorsatix.ui.urcap.gui.telemetry;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Scanner;

import javax.swing.DefaultListModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionDiagnostics {

    static HashMap<String, ConnectionTest> networkTestMap = initTests();

    private static final NetworkCheckHelper networkCheckHelper = new NetworkCheckHelper();
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectionDiagnostics.class.getName());

    private static HashMap<String, ConnectionTest> initTests() {
        networkTestMap = new LinkedHashMap<>();

        addTestsToMap(new CheckForInstallationPrerequisites(), "Prerequisites installation check");

        int port443 = 443;
        String myUrUrl = "fleet-api.example";
        String azureUrl = "fleet-hub.example";
        addTestsToMap(new SocketTest(azureUrl, port443), "TCP/IP Communication port 443");
        addTestsToMap(new DnsLookupTest(azureUrl), "IoT Hub Accessible");
        addTestsToMap(new DnsLookupTest(myUrUrl), "Application Service Accessible");
        String blobUrl = "fleet-blob.example";
        addTestsToMap(new DnsLookupTest(blobUrl), "Azure Blob Accessible");

        return networkTestMap;
    }

    private static void addTestsToMap(ConnectionTest test, String name) {
        networkTestMap.put(name, test);
    }

    public static String[] getListOfTestNames() {
        return networkTestMap.keySet().toArray(new String[0]);
    }

    /*
     * Run diagnostics
     */
    static void run(final DefaultListModel dlm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (String testName : networkTestMap.keySet()) {
                    ConnectionTest test = networkTestMap.get(testName);
                    boolean testRunPassed = test.run();
                    String output = testName + (testRunPassed ? " -succeeded" : " -failed");
                    dlm.addElement(output);
                    logDiagnostics(output);
                }
                executeMoreCommands();
            }
        }).start();
    }

    private static void executeMoreCommands() {
        String[] commands = new String[] {
            "date",
            "net-statistics",
            "ip a",
            "ip route",
            "ls /root/.urcaps/",
            "lsusb"
        };

        for (String cmd : commands) {
            try {
                Process process = Runtime.getRuntime().exec(cmd);

                Scanner scanner = new Scanner(process.getInputStream());
                StringBuilder text = new StringBuilder();
                while (scanner.hasNextLine()) {
                    text.append(scanner.nextLine());
                    text.append("\n");
                }
                logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                scanner.close();
            }
            catch (IOException e) {
                LOGGER.error("Unable to execute command " + cmd);
            }
        }
    }

    private static void logDiagnostics(String message) {
        LOGGER.warn("DIAGNOSTICS: " + message);
    }


    private interface ConnectionTest {
        boolean run();
    }

    private static class CheckForInstallationPrerequisites implements ConnectionTest {

        public CheckForInstallationPrerequisites() {
            // Empty
        }

        @Override
        public boolean run() {

            String[] commands = new String[] {
                    "which x11vnc",
                    "which python3",
                    "which ngrok",
                    "pip -q --no-python-version-warning show azure-iot-device" ,
                    "pip -q --no-python-version-warning show azure-storage-blob",
                    "pip -q --no-python-version-warning show watchdog",
                    "pip -q --no-python-version-warning show pathtools"
            };

            boolean allInstalled = true;

            for (String cmd : commands) {
                try {
                    Process process = Runtime.getRuntime().exec(cmd);
                    Scanner scanner = new Scanner(process.getInputStream());
                    StringBuilder text = new StringBuilder();
                    while (scanner.hasNextLine()) {
                        text.append(scanner.nextLine());
                        text.append("\n");
                    }
                    logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                    scanner.close();
                    int exitValue = process.waitFor();
                    allInstalled &= (exitValue == 0);
                }
                catch (Exception e) {
                    LOGGER.error("Unable to execute command " + cmd);
                }
            }
            return allInstalled;
        }
    }

    /**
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
            Socket socket = new Socket();
            boolean reachable = false;
            try {
                socket.connect(new InetSocketAddress(address, port), 2000);
                reachable = true;
            } catch (IOException e) {
            } finally {
                try {
                    socket.close();
                } catch (IOException e) {
                }
            }
            return reachable;
        }
    }

    /**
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
                InetAddress.getByName(address);
                reachable = true;
            } catch (UnknownHostException e) {
                // NOP
            }
            return reachable;
        }
    }
}
