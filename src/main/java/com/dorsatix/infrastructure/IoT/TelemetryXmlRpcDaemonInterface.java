package com.dorsatix.infrastructure.IoT;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.TimingOutCallback;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
    Class to hold XML RPC communication with the local telemetry
    daemon process.
*/

public class TelemetryXmlRpcDaemonInterface {
    private XmlRpcClient xmlRpcClient;
    /**
     * Reply wait for sendMessageSynchronously, set to 20000 ms by getInstance.
     */
    private final int TIMEOUT_MILLISECONDS;

    private static final Logger LOGGER = LoggerFactory.getLogger(TelemetryXmlRpcDaemonInterface.class.getName());

    private static TelemetryXmlRpcDaemonInterface daemonInterface;

    private TelemetryXmlRpcDaemonInterface(String host, int port, int timeout_milliseconds) {
        this.TIMEOUT_MILLISECONDS = timeout_milliseconds;
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        // Allows the Apache XML-RPC extension types beyond the standard XML-RPC ones.
        config.setEnabledForExtensions(true);

        try {
            config.setServerURL(new URL("http://" + host + ":" + port + "/RPC2"));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        // 1000 ms bounds opening the connection, not the wait for a reply.
        config.setConnectionTimeout(1000);

        this.xmlRpcClient = new XmlRpcClient();
        this.xmlRpcClient.setConfig(config);
    }

    /**
     * The first call creates the instance and later calls return it, so all callers share its
     * client and its send timeout.
     */
    public static TelemetryXmlRpcDaemonInterface getInstance() {
        if (daemonInterface != null) {
            return daemonInterface;
        }

        daemonInterface = new TelemetryXmlRpcDaemonInterface("127.0.0.1", IotHubDeviceClient.PORT, 20000);
        return daemonInterface;
    }

    public String getConnectionString(String url) throws XmlRpcException, UnknownResponseException {
        LOGGER.info("Getting connection string with url " + url);
        ArrayList<String> args = new ArrayList<String>();
        args.add(url);

        Object result = xmlRpcClient.execute("get_connection_string", args);
        // A result that is not a String raises UnknownResponseException.
        return this.processString(result);
    }

    public boolean connectDeviceClient(String productInfo) throws XmlRpcException, UnknownResponseException {
        LOGGER.info("Connecting device client");
        ArrayList<String> args = new ArrayList<String>();
        args.add(productInfo);

        Object result = xmlRpcClient.execute("connect_device_client", args);
        return this.processBoolean(result);
    }

    public void initIoTServices(String baseUrl) throws XmlRpcException, UnknownResponseException {
        LOGGER.info("Initialize Iot Hub Message listener");
        ArrayList<String> args = new ArrayList<String>();
        LOGGER.info("URL for checking update " + baseUrl);
        args.add(baseUrl);

        // The result of init_listeners is ignored.
        xmlRpcClient.execute("init_listeners", args);
    }

    public void sendMessageSynchronously(String message)
            throws XmlRpcException, UnknownResponseException, TimeoutException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(message);

        // This timeout covers the whole wait for the reply.
        TimingOutCallback callback = new TimingOutCallback(this.TIMEOUT_MILLISECONDS);
        //sending async and using callback to achieve timeout
        xmlRpcClient.executeAsync("send_message", args, callback);

        try {
            // Returns once the daemon replies, and the reply value is ignored. The catch takes
            // every Throwable, so an error from the call itself also surfaces as a
            // TimeoutException with the network-timeout text.
            callback.waitForResponse();
        } catch (Throwable e) {
            // TimingOutCallback.waitForResponse throws Throwable, not a specific type
            LOGGER.warn("Timed out while trying to send message to hub.");

            throw new TimeoutException(ErrorMessage.NETWORK_TIMEOUT.getMessage());
        }
    }

    /**
     * Both values go as strings; accepted becomes "true" or "false".
     */
    public void sendAllowAccessResponse(UUID correlationId, Boolean accepted) throws XmlRpcException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(correlationId.toString());
        args.add(accepted.toString());

        xmlRpcClient.execute("send_allow_access_response", args);
    }

    public void closeRemoteAccessTunnel(UUID correlationId) throws XmlRpcException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(correlationId.toString());

        xmlRpcClient.execute("close_remote_access_session", args);
    }

    /**
     * Called with an empty argument list.
     */
    public boolean disconnectDeviceClient() throws XmlRpcException, UnknownResponseException {
        LOGGER.info("Disconnecting device client");
        ArrayList<String> args = new ArrayList<String>();

        Object result = xmlRpcClient.execute("disconnect_device_client", args);
        return this.processBoolean(result);
    }

    /**
     * Any failure during the wait, including a non-boolean result rejected by processBoolean
     * inside the try, is reported as CREATE_TUNNEL_TIMEOUT.
     */
    public boolean createTunnel(UUID correlationId, String domain) throws XmlRpcException, TimeoutException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(correlationId.toString());
        args.add(domain);

        // The create_tunnel call uses its own timeout instead of TIMEOUT_MILLISECONDS
        TimingOutCallback callback = new TimingOutCallback(12 * 1000);
        //sending async and using callback to achieve timeout
        xmlRpcClient.executeAsync("create_tunnel", args, callback);

        try {
            Object result = callback.waitForResponse();
            return this.processBoolean(result);
        } catch (Throwable e) {
            // TimingOutCallback.waitForResponse throws Throwable, not a specific type
            LOGGER.warn("Timed out while trying to create ssh tunnel.", e);

            throw new TimeoutException(ErrorMessage.CREATE_TUNNEL_TIMEOUT.getMessage());
        }
    }

    /**
     * Same remote procedure with four arguments, called without a callback; a null or non-Boolean
     * result gives false instead of an exception.
     */
    public boolean createTunnel(UUID correlationId, String requester, String otp, String domain) throws XmlRpcException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(correlationId.toString());
        args.add(requester);
        args.add(otp);
        args.add(domain);
        return Boolean.TRUE.equals(xmlRpcClient.execute("create_tunnel", args));
    }

    public void sendRemoteAccessClientConnectedEvent(UUID correlationId) throws XmlRpcException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(correlationId.toString());

        xmlRpcClient.execute("send_remote_access_client_connected_event", args);
    }

    public void startSoftwareUpdate(String newVersion) throws XmlRpcException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(newVersion);

        xmlRpcClient.execute("start_software_update", args);
    }

    public boolean uploadURCapLogsToBlob(String apiURL, String filePath) throws XmlRpcException, UnknownResponseException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(apiURL);
        args.add(filePath);

        Object result = xmlRpcClient.execute("upload_urcap_logs", args);
        return this.processBoolean(result);
    }

    public boolean uploadServiceFileToBlob() throws XmlRpcException, UnknownResponseException {
        ArrayList<String> args = new ArrayList<String>();

        Object result = xmlRpcClient.execute("upload_service_file", args);
        return this.processBoolean(result);
    }

    public boolean generateServiceFileForUSB(String filePath) throws XmlRpcException, UnknownResponseException {
        ArrayList<String> args = new ArrayList<String>();
        args.add(filePath);

        Object result = xmlRpcClient.execute("generate_service_file_for_usb", args);
        return this.processBoolean(result);
    }

    /**
     * Only a Boolean is accepted; null or any other type raises UnknownResponseException.
     */
    private boolean processBoolean(Object response) throws UnknownResponseException {
        if (response instanceof Boolean) {
            Boolean val = (Boolean) response;
            return val.booleanValue();
        } else {
            // Unknown response
            throw new UnknownResponseException();
        }
    }

    /**
     * Same check for String results; getConnectionString relies on it.
     */
    private String processString(Object response) throws UnknownResponseException {
        if (response instanceof String) {
            return (String) response;
        } else {
            throw new UnknownResponseException();
        }
    }

}
