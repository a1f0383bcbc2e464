package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Scanner;

import lombok.extern.slf4j.Slf4j;

/**
 * Test if a user has network access through the interface named usb_remote0.
 */
@Slf4j
public class NetworkCheckHelper {
    private final static String USB_REMOTE0_INTERFACE = "usb_remote0";
    private static final String NTP_NOT_ENABLED = "NTP enabled: no";
    private static final String NTP_NOT_SYNCHRONIZED = "NTP synchronized: no";

    /**
     * Check if the usb_remote0 interface has an IPv4 address when running on the robot.
     */
    public boolean isConnectedToInternetViaAdapter() {
        return Directories.isOnRobot() ? getIPAddressForInterface(USB_REMOTE0_INTERFACE).length() > 0 : true;
    }
    
    /**
     * Check against a URL to validate internet access exists.
     */
    public static boolean hasInternetAccess() {
        HttpURLConnection connection = null;
        boolean reachable = false;
        try {
            URL url = new URL("https://www.vendor-site.example/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            connection.connect();
            reachable = true;
        } catch (Exception exception) {
            reachable = false;
        } finally {
            connection.disconnect();
        }
        return reachable;        
        
    }

    public boolean isUSBAdapterDetected() {
        return isNetworkInterfaceReachable(USB_REMOTE0_INTERFACE);
    }

    /**
     * Expects a string interfaceName e.g "eth0" and returns the corresponding active IP address
     * associated with that network adapter.
     *
     *  @param interfaceName: string representing the network interface
     *  @return: IP address associated with interfaceName as a string or an empty string if it is not found.
     */
    private String getIPAddressForInterface(String interfaceName) {
        NetworkInterface networkInterface;
        try {
            networkInterface = NetworkInterface.getByName(interfaceName);
        } catch (SocketException e) {
            return "";
        }

        try {
            Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();

            InetAddress currentaddress;

            while (inetAddress.hasMoreElements()) {
                currentaddress = inetAddress.nextElement();
                if (currentaddress instanceof Inet4Address) {
                    return currentaddress.getHostAddress();
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    private boolean isNetworkInterfaceReachable(String interfaceName) {
        boolean reachable = false;

        try {
            String cmd = "ifconfig" + " " + interfaceName;
            Process process = Runtime.getRuntime().exec(cmd);
            int returnVal = process.waitFor();
            reachable = returnVal == 0;
            reachable = returnVal == 0;
        } catch (IOException | InterruptedException e) {
            // do nothing
        }
        return reachable;
    }

    public static boolean isNTPEnabled() {
        boolean ntpEnabled = false;
        String cmd = "timedatectl status";
        try {
            final Process process = Runtime.getRuntime().exec(cmd);
            final Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }
            s.close();
            if (text.indexOf(NTP_NOT_ENABLED) < 0 && text.indexOf(NTP_NOT_SYNCHRONIZED) < 0) {
                // NTP appears to be enabled and synchronized
                // but we cannot be 100% sure
                ntpEnabled = true;
            }
            final int exitValue = process.waitFor();
            ntpEnabled = ntpEnabled && (exitValue == 0);
        }
        catch (final Exception e) {
            log.error("Unable to execute command {}", cmd);
        }
        return ntpEnabled;
    }
}
