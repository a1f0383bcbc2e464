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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionDiagnostics  {

    static HashMap<String,ConnectionTest>  networkTestMap = initTests() ;
    private static final NetworkCheckHelper networkCheckHelper = new NetworkCheckHelper();

    private final static Logger LOGGER = LoggerFactory.getLogger( ConnectionDiagnostics.class.getName() );


    private static HashMap<String,ConnectionTest> initTests() {
        ResourceBundle bundle = ApplicationSettings.Instance().getBundle() ;

        networkTestMap = new LinkedHashMap<>() ;
        addTestsToMap(new CheckForInstallationPrerequisites() , bundle.getString("pre.installation.check"));
        addTestsToMap(new TimezoneCheck() , bundle.getString("timezone.diagnostic.check"));

        int port443 = 443 ;
        String myUrUrl = "telemetry-api.example";
        String azureUrl = "telemetry-hub.example";
        addTestsToMap(new SocketTest(azureUrl, port443) , bundle.getString("tcp.port"));
        addTestsToMap(new DnsLookupTest(azureUrl) ,  bundle.getString("iot.hub") );
        addTestsToMap(new DnsLookupTest(myUrUrl) , bundle.getString("application.service")) ;
        String blobUrl = "telemetry-storage.example" ;
        addTestsToMap(new DnsLookupTest(blobUrl) , bundle.getString("azure.blob")) ;

        return networkTestMap ;
    }



    private static void addTestsToMap(ConnectionTest test, String name) {
        networkTestMap.put(name , test) ;
    }

    public static String[] getListOfTestNames() {
        return networkTestMap.keySet().toArray(new String[0]) ;
    }

    public static void run(DefaultListModel dlm) {
        new Thread (new Runnable () {

            @Override
            public void run() {
                for(String testName : networkTestMap.keySet() ){
                    ConnectionTest test = networkTestMap.get(testName) ;
                    boolean testRunPassed = test.run();
                    String output = testName + ( testRunPassed ? " -succeeded" : " -failed");

                    if(dlm != null) {
                        dlm.addElement(output);
                    }

                    logDiagnostics(output);
                }

                executeMoreCommands();
            }


        }).start();
    }

    private static void executeMoreCommands() {
        String[] commands = new String[] {"date", "net-statistics", "ip a", "ip route", "ls /root/.urcaps/", "lsusb"} ;
        for(String cmd : commands) {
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
            } catch (IOException e) {
                LOGGER.error("Unable to execute command " + cmd );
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
        }

        @Override
        public boolean run() {

            String[] commands = new String[] {"which x11vnc", "which python3",
                "pip -q --no-python-version-warning show azure-iot-device", 
                "pip -q --no-python-version-warning show azure-storage-blob",
                "pip -q --no-python-version-warning show watchdog",
                "pip -q --no-python-version-warning show pathtools"} ;

            boolean allInstalled = true;
            for(String cmd : commands) {
                try {
                    Process process = Runtime.getRuntime().exec( cmd);
                    Scanner s = new Scanner(process.getInputStream());
                    StringBuilder text = new StringBuilder();
                    while (s.hasNextLine()) {
                        text.append(s.nextLine());
                        text.append("\n");
                    }
                    logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                    s.close();
                    int exitValue = process.waitFor();
                    allInstalled = allInstalled && ( exitValue == 0 );
                } catch (Exception e) {
                    LOGGER.error("Unable to execute command " + cmd );
                }
            }

            return allInstalled;
        }
    }

	private static class TimezoneCheck implements ConnectionTest {

        public TimezoneCheck() {
        }

        @Override
        public boolean run() {

            String cmd = "timedatectl status";

            boolean ntpEnabled = false ;
            try {
                Process process = Runtime.getRuntime().exec( cmd);
                Scanner s = new Scanner(process.getInputStream());
                StringBuilder text = new StringBuilder();
                while (s.hasNextLine()) {
                    text.append(s.nextLine());
                    text.append("\n");
                }
                logDiagnostics("CMD : " + cmd + " \nOUTPUT: " + text);
                s.close();
                String NTP_NOT_ENABLED = "NTP enabled: no" ;
                if (text.indexOf(NTP_NOT_ENABLED) < 0 ) {
                    ntpEnabled = true ;
                }
                int exitValue = process.waitFor();
                ntpEnabled = ntpEnabled && ( exitValue == 0 );
            } catch (Exception e) {
                LOGGER.error("Unable to execute command " + cmd );
            }

            return ntpEnabled ;
        }
    }

    private static class SocketTest implements ConnectionTest {

        private final String address;
        private final int port;

        public SocketTest(String address, int port) {
            this.address = address;
            this.port = port;
        }

        @Override
        public boolean run() {
            boolean reachable = false ;
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), 2000); // Timeout in milliseconds
                reachable = socket.isConnected() ;
            } catch (Exception e) {
                LOGGER.error("Unable to connect to  {} : {} because of : {} " , address, port, e ) ;
            }

            return reachable ;
        }
    }

    private static class DnsLookupTest implements ConnectionTest {

        private final String address ;

        public DnsLookupTest(String address) {
            this.address = address;
        }

        @Override
        public boolean run() {
            boolean reachable = false ;
            try  {
                InetAddress inetAddress = InetAddress.getByName(address);
                String hostAddress = inetAddress.getHostAddress();
                LOGGER.info("Resolved {} to {}" , address, hostAddress);
                reachable = hostAddress != null && !hostAddress.isEmpty() ;
            } catch (UnknownHostException e) {
            }
            return reachable ;
        }
    }

}
