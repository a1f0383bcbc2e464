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

/**
 * Estimates if cob can connect to remote server
 * by checking if usb adapter is reachable and connecting to a remote host.
 */
public class NetworkCheckHelper {
    private final static String USB_REMOTE0_INTERFACE = "usb_remote0";

    public boolean isConnectedToInternetViaAdapter() {

        if (Directories.isOnRobot()) {
            return getIPAddressForInterface(USB_REMOTE0_INTERFACE).length() > 0;
        } else {
            return true ;
        }
    }

    public static boolean hasInternetAccess() {
        boolean hasAccess = false ;

        HttpURLConnection connection = null ;
        try {
            URL url = new URL("https://www.robotvendor.example/");
            connection = (HttpURLConnection)  url.openConnection();
            connection.setUseCaches(false);
            connection.connect();
            hasAccess = true ;
        } catch (Exception e){
            hasAccess = false ;
        } finally {
            connection.disconnect();
        }
        return hasAccess;
    }


    public boolean isUSBAdapterDetected() {
        return isNetworkInterfaceReachable(USB_REMOTE0_INTERFACE) ;
    }

    /**
     * Retrieves ip address for a given interfaceName
     * @param interfaceName name of the network interface
     * @return the first IPv4 address of the interface, or an empty string if there is none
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
            InetAddress currentAddress;
            while (inetAddress.hasMoreElements()){
                currentAddress = inetAddress.nextElement();

                if (currentAddress instanceof Inet4Address) {
                    //Change to Inet6 if return value a ip6 address is required
                    return currentAddress.getHostAddress();
                }
            }
        }
        catch (Exception e) {
            return "";
        }
        return "";
    }

    private boolean isNetworkInterfaceReachable(String name ) {
        boolean reachable = false ;
        try {
            String cmd = "ifconfig " + name ;
            Process p1 = Runtime.getRuntime().exec(cmd);
            int returnVal = p1.waitFor();
            reachable = returnVal == 0 ;
            reachable = ( returnVal == 0 );
        } catch (IOException | InterruptedException e) {
        }
        return reachable ;
    }
}
