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
 * Estimates if cob can connect to remote server
 * by checking if usb adapter is reachable and connecting to a remote host.
 * Test if a user has network access through the interface named usb_remote0.
 */
@Slf4j
public class NetworkCheckHelper {
    /**
     * The interface name has to match the OS name exactly, since both the Java lookup and the
     * ifconfig call use it verbatim.
     */
    private static final String USB_REMOTE0_INTERFACE = "usb_remote0";
    private static final String NTP_NOT_ENABLED = "NTP enabled: no";
    /**
     * These markers are matched as plain substrings of the timedatectl output, so spacing and
     * wording must match exactly.
     */
    private static final String NTP_NOT_SYNCHRONIZED = "NTP synchronized: no";

    /**
     * Check if the usb_remote0 interface has an IPv4 address when running on the robot.
     */
    public boolean isConnectedToInternetViaAdapter() {
        // NOTE: Only check against usb if we are actually on a robot; elsewhere the usb network adapter
        // is allowed to be missing.
        if (Directories.isOnRobot()) {
            // An empty string means the interface is missing, has no IPv4 address, or the lookup
            // failed; all three count as not connected.
            String usbInterface = getIPAddressForInterface(USB_REMOTE0_INTERFACE);
            return usbInterface.length() > 0;
        }
        // Off the robot this check always passes.
        return true;
    }

    /**
     * Check against a URL to validate internet access exists.
     */
    public static boolean hasInternetAccess() {
        HttpURLConnection connection = null;
        boolean reachable = false;
        try {
            final URL url = new URL("https://www.robot-vendor.example/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
            // Only opening the connection is tested. The response code is never read, so any HTTP
            // status counts as reachable, while any exception gives false.
            connection.connect();
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return reachable;
    }

    /**
     * Unlike isConnectedToInternetViaAdapter, this ignores Directories.isOnRobot and depends on an
     * ifconfig executable being present.
     */
    public static boolean isUSBAdapterDetected() {
        return isNetworkInterfaceReachable(USB_REMOTE0_INTERFACE);
    }

    /**
     * Retrieves ip address for a given interfaceName
     * Expects a string interfaceName e.g "eth0" and returns the corresponding active IP address
     * associated with that network adapter.
     *
     * @param interfaceName name of the network interface
     * @return the first IPv4 address of the interface, or an empty string if there is none
     */
    private String getIPAddressForInterface(String interfaceName) {
        NetworkInterface networkInterface;
        try {
            //Get network interface
            networkInterface = NetworkInterface.getByName(interfaceName);
        } catch (SocketException e) {
            //an I/O error occurred while looking up the interface
            return "";
        }

        try {
            //Get IpV4 Address of Network Interface
            final Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();
            InetAddress currentaddress;

            do {
                if (!inetAddress.hasMoreElements()) {
                    return "";
                }
                currentaddress = inetAddress.nextElement();
                //Change to Inet6 if return value a ip6 address is required
            } while (!(currentaddress instanceof Inet4Address));

            return currentaddress.getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }
    private static boolean isNetworkInterfaceReachable(String name){
        boolean reachable = false;
        String cmd = "ifconfig " + name  ;
        try{
            final Process process = Runtime.getRuntime().exec(cmd);
            // Blocks until ifconfig exits. The output is only logged afterwards and is never
            // parsed.
            final int returnVal = process.waitFor();
            Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }
            s.close();
            log.warn("DIAGNOSTICS: CMD : {} \nOUTPUT: {}", cmd, text );

            // Reachability rests on the exit code alone.
            reachable = returnVal == 0;

        }catch (IOException | InterruptedException e){
            // Any failure to run or wait reports false.
            log.error("Unable to execute command {}", cmd);
        }
        return reachable;
    }

    public static boolean isNTPEnabled() {
        boolean ntpEnabled = false;
        String cmd = "timedatectl status";
        try{
            final Process process = Runtime.getRuntime().exec(cmd);

            Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }
            s.close();
            // NTP appears to be enabled and synchronized
            // but we cannot be 100% sure
            ntpEnabled = text.indexOf(NTP_NOT_ENABLED) < 0 && text.indexOf(NTP_NOT_SYNCHRONIZED) < 0;
           final int exitValue = process.waitFor();
            // Both the text check and exit code 0 are needed; any exception leaves the result
            // false.
            ntpEnabled = ntpEnabled && exitValue == 0;
        }catch (Exception e){
            log.error("Unable to execute command {}", cmd);
        }
        return ntpEnabled;
    }

}
