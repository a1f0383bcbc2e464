/*
 * Opens, uses and closes the device-to-hub connection held by the local telemetry daemon, reached
 * through the shared TelemetryXmlRpcDaemonInterface. openConnection must succeed before sends: it
 * validates the connection string, connects the device client, then starts the listeners. Failures
 * it recognizes become IllegalArgumentException carrying an ErrorMessage text, and other failures
 * give false. Sends report their outcome only through callbacks.
 */
package com.dorsatix.infrastructure.IoT;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.ui.urcap.gui.telemetry.NetworkCheckHelper;

import java.util.concurrent.TimeoutException;

import org.apache.xmlrpc.XmlRpcException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IotHubDeviceClient {
    private static final Logger LOGGER = LoggerFactory.getLogger(IotHubDeviceClient.class.getName());
    /**
     * Port of the local daemon; TelemetryXmlRpcDaemonInterface builds its endpoint URL from it.
     */
    public static final int PORT = 40472;

    private final String deviceId;
    private final ApplicationSettings applicationSettings;
    private TelemetryXmlRpcDaemonInterface xmlRpcDaemonInterface;
    private final String serialNumber;

    public IotHubDeviceClient(String pinCode, String serialNumber) {
        // Device id is the serial number followed by the pin code, e.g. serial AB12 and pin 0007
        // give AB120007.
        this.deviceId = serialNumber + pinCode;
        this.serialNumber = serialNumber;
        // Uses the single shared daemon interface, so every client instance talks over the same
        // XML-RPC client.
        this.xmlRpcDaemonInterface = TelemetryXmlRpcDaemonInterface.getInstance();
        applicationSettings = ApplicationSettings.Instance();
    }

    /**
     * Blocks until the daemon answers or the send times out. The accepted callback runs only after
     * a send without exception, and each of the three checked failures goes to
     * notDeliveredCallback instead of propagating.
     */
    public void sendEventAsync(final String message, final Consumer<String> acceptedCallback,
                               Consumer<Exception> notDeliveredCallback) {
        try {
            this.xmlRpcDaemonInterface.sendMessageSynchronously(message);
            acceptedCallback.accept(message);
        } catch (UnknownResponseException exception) {
            notDeliveredCallback.accept(exception);
        } catch (TimeoutException exception) {
            notDeliveredCallback.accept(exception);
        } catch (XmlRpcException exception) {
            notDeliveredCallback.accept(exception);
        }
    }

    /**
     * Asks the daemon for the connection string for this device's fleet URL. The daemon signals a
     * bad pin or an incompatible version by returning the matching ErrorMessage text, and that
     * text is turned into an IllegalArgumentException.
     */
    private String getConnectionString() throws XmlRpcException, UnknownResponseException {
        String connectionString = xmlRpcDaemonInterface
                .getConnectionString(applicationSettings.getFleetAPIConnectURL(deviceId));
        if (ErrorMessage.INCORRECT_PIN_CODE.getMessage().equals(connectionString)) {
            LOGGER.warn("Unable to connect due to incorrect pin code");
            throw new IllegalArgumentException(ErrorMessage.INCORRECT_PIN_CODE.getMessage());
        }
        if (ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage().equals(connectionString)) {
            LOGGER.warn("Unable to connect due to incompatible Software Version.");
            throw new IllegalArgumentException(ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage());
        }
        return connectionString;
    }

    public boolean openConnection() {
        try {
            // Called only for its checks; the returned string is not used here.
            getConnectionString();
            boolean deviceClientConnected = xmlRpcDaemonInterface
                    .connectDeviceClient(applicationSettings.getProductInfo());
            // A false answer stops here, before the listeners are started.
            if (!deviceClientConnected) {
                LOGGER.warn("Unable to connect device client");
                return false;
            }
            // Listeners start only after the device client is connected.
            this.xmlRpcDaemonInterface.initIoTServices(applicationSettings.getURCapUpdateAPIURL());
            LOGGER.info("Iot hub services are initialized");
            return true;
        } catch (XmlRpcException exception) {
            LOGGER.warn("Unable to communicate to XML RPC server", exception);
            // a urllib connection error is reported as a network timeout
            if (exception.getMessage() != null && exception.getMessage().contains("urlopen error")) {
                throw new IllegalArgumentException(ErrorMessage.NETWORK_TIMEOUT.getMessage());
            }
            // Other XML-RPC failures give false unless throwTimeError recognizes an authorization
            // refusal.
            throwTimeError(exception);
            return false;
        } catch (UnknownResponseException exception) {
            LOGGER.warn("Unable to open connection to the device", exception);
            throwTimeError(exception);
            return false;
        }
    }

    /**
     * An authorization refusal with NTP disabled is reported as a wrong time zone; with NTP
     * enabled this returns normally and the caller returns false.
     */
    private void throwTimeError(Exception exception) {
        if (exception.getMessage() != null && (exception.getMessage().contains("Connection Refused: not authorised.")
                || exception.getMessage().contains("CredentialError"))
                && !NetworkCheckHelper.isNTPEnabled()) {
            throw new IllegalArgumentException(ErrorMessage.INCORRECT_TIMEZONE.getMessage());
        }
    }

    public void closeConnection() {
        try {
            // Failures are logged and swallowed, so closing never throws these, and the daemon's
            // boolean result is ignored.
            xmlRpcDaemonInterface.disconnectDeviceClient();
        } catch (XmlRpcException exception) {
            LOGGER.warn("Unable to close client connection property", exception);
        } catch (UnknownResponseException exception) {
            LOGGER.warn("Unable to close client connection property", exception);
        }
    }

}
