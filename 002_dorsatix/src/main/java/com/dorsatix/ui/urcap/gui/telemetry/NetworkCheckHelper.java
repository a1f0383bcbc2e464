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

@Slf4j
public class NetworkCheckHelper {
    private static final String USB_REMOTE0_INTERFACE = "usb_remote0";
    private static final String NTP_NOT_ENABLED = "NTP enabled: no";
    private static final String NTP_NOT_SYNCHRONIZED = "NTP synchronized: no";

    public boolean isConnectedToInternetViaAdapter() {
        // NOTE: Only check against usb if we are actually on a robot; elsewhere the usb network adapter
        // is allowed to be missing.
        if (Directories.isOnRobot()) {
            String usbInterface = getIPAddressForInterface(USB_REMOTE0_INTERFACE);
            return usbInterface.length() > 0;
        }
        return true;
    }

    public static boolean hasInternetAccess() {
        HttpURLConnection connection = null;
        boolean reachable = false;
        try {
            final URL url = new URL("https://www.robot-vendor.example/");
            connection = (HttpURLConnection) url.openConnection();
            connection.setUseCaches(false);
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

    public static boolean isUSBAdapterDetected() {
        return isNetworkInterfaceReachable(USB_REMOTE0_INTERFACE);
    }

    private String getIPAddressForInterface(String interfaceName) {
        NetworkInterface networkInterface;
        try {
            networkInterface = NetworkInterface.getByName(interfaceName);
        } catch (SocketException e) {
            //an I/O error occurred while looking up the interface
            return "";
        }

        try {
            final Enumeration<InetAddress> inetAddress = networkInterface.getInetAddresses();
            InetAddress currentaddress;

            do {
                if (!inetAddress.hasMoreElements()) {
                    return "";
                }
                currentaddress = inetAddress.nextElement();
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
            final int returnVal = process.waitFor();
            Scanner s = new Scanner(process.getInputStream());
            StringBuilder text = new StringBuilder();
            while (s.hasNextLine()) {
                text.append(s.nextLine());
                text.append("\n");
            }
            s.close();
            log.warn("DIAGNOSTICS: CMD : {} \nOUTPUT: {}", cmd, text );

            reachable = returnVal == 0;

        }catch (IOException | InterruptedException e){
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
            ntpEnabled = text.indexOf(NTP_NOT_ENABLED) < 0 && text.indexOf(NTP_NOT_SYNCHRONIZED) < 0;
           final int exitValue = process.waitFor();
            ntpEnabled = ntpEnabled && exitValue == 0;
        }catch (Exception e){
            log.error("Unable to execute command {}", cmd);
        }
        return ntpEnabled;
    }

}
