package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.ui.urcap.gui.impl.Directories;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;

public class NetworkCheckHelper {

    private static final String USB_REMOTE0_INTERFACE = "usb_remote0";

    public boolean isConnectedToInternetViaAdapter() {

        if (Directories.isOnRobot()) {
            return getIPAddressForInterface(USB_REMOTE0_INTERFACE).length() > 0;
        }
        else {
            return true;
        }
    }

    public static boolean hasInternetAccess() {
        boolean reachable = false;
        try {
            URL url = new URL("https://www.vendor.example/");
            URLConnection conn = url.openConnection();
            conn.connect();
            reachable = true;
        } catch (Exception e) {
            reachable = false;
        }
        return reachable;
    }

    public boolean isUSBAdapterDetected() {
        return isNetworkInterfaceReachable(USB_REMOTE0_INTERFACE);
    }


    // Look up a network adapter by name and return its IPv4 address
    private String getIPAddressForInterface(String interfaceName) {
        NetworkInterface networkInterface;
        try {
            //Get network interface
            networkInterface = NetworkInterface.getByName(interfaceName);
        } catch (SocketException e) {
            return "";
        }

        try {
            //Get IpV4 Address of Network Interface
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();

            InetAddress currentaddress;

            while (inetAddresses.hasMoreElements()) {

                currentaddress = inetAddresses.nextElement();
                if (currentaddress instanceof Inet4Address) {
                    return currentaddress.getHostAddress();
                }
            }
        } catch (Exception e) {
            return "";
        }
        return "";
    }

    private boolean isNetworkInterfaceReachable(String name) {
        boolean reachable = false;
        try {
            String cmd = "ifconfig " + name;
            Process process = Runtime.getRuntime().exec(cmd);
            int returnVal = process.waitFor();
            reachable = (returnVal == 0);

            reachable = (returnVal == 0);
        } catch (IOException | InterruptedException e) {
            // Empty
        }
        return reachable;
    }

}
