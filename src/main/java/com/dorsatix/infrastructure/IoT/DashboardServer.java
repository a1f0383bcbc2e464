/*
 * Line-based TCP client for a dashboard server, by default on port 29999: each command is written
 * as one line and one reply line is read back. getInstance keeps a single lazily created instance
 * for the local address and starts its connection on a daemon thread. Remote addresses and the
 * public constructor give unconnected instances that need createConnection. createConnection tries
 * again after a five-second pause until a connection is open and the greeting has been read, and
 * closeAll tears the streams down again.
 */
package com.dorsatix.infrastructure.IoT;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DashboardServer
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DashboardServer.class.getName());

    private Socket socket;
    private SocketChannel socketChannel;
    private PrintWriter socketOut;
    private BufferedReader socketIn;
    private static final String IP_ADDRESS_LOCAL = "127.0.0.1";
    private final String hostAddress;
    private int port = 29999;
    /**
     * Returned by execute when writing or reading throws, including when no connection exists yet.
     */
    public static final String UNAVAILABLE = "UNAVAILABLE";

    /**
     * Shared local instance; remote instances are never stored here.
     */
    private static DashboardServer dashboardServer;

    public static DashboardServer getInstance()
    {
        if (dashboardServer == null)
        {
            dashboardServer = new DashboardServer(IP_ADDRESS_LOCAL);
            // connects in the background: createConnection retries until the dashboard server answers
            Thread connector = new Thread(new Runnable() {
                @Override
                public void run() {
                    dashboardServer.createConnection();
                }
            }, "dashboard-server-connect");
            // Daemon, so a connection attempt that never succeeds does not keep the JVM alive.
            connector.setDaemon(true);
            connector.start();
        }
        return dashboardServer;
    }

    public static DashboardServer getInstanceForRemote(final String ipAddress)
    {
        if (!IP_ADDRESS_LOCAL.equals(ipAddress)) {
            return new DashboardServer(ipAddress);
        }

        return getInstance();
    }

    private DashboardServer(String ipAddress)
    {
        this.hostAddress = ipAddress;
    }

    public DashboardServer(final String hostAddress,
                           final int port)
    {
        this.port = port;
        this.hostAddress = hostAddress;
    }

    /**
     * Returns the reply line, UNAVAILABLE when an exception occurs, or null when the server has
     * closed the stream.
     */
    public String execute(String command)
    {
        LOGGER.debug("Execute {} ", command);
        String result = UNAVAILABLE;
        // the same socket is reused for every command
        try
        {
            // Before a connection exists socketOut is null, so this throws NullPointerException,
            // which is caught below, and the call returns UNAVAILABLE.
            socketOut.println(command);
            result = socketIn.readLine();
        }
        catch(IOException e)
        {
            LOGGER.debug("Error executing dashboard command {} : {}", command, e);

        }
        catch (Exception e)
        {
            LOGGER.debug("Error executing dashboard command {} : {}", command, e);
        }
        return result;
    }

    public void createConnection()
    {
        LOGGER.debug("Dashboard server source initialising ...");
        // An instance that is already connected returns at once, so a second call does not open
        // another socket.
        if (this.socketChannel != null)
        {
            return;
        }

        // retries until the dashboard server answers
        do
        {
            try
            {
                final InetSocketAddress inetSocketAddress = new InetSocketAddress(hostAddress, port);
                // socketChannel is set here, before the greeting is read; the loop ends only once
                // every later step also succeeds, because a failure sets it back to null.
                this.socketChannel = SocketChannel.open(inetSocketAddress);

                this.socket = this.socketChannel.socket();
                // Disables Nagle's algorithm so that each short command line is sent without
                // delay.
                this.socket.setTcpNoDelay(true);

                // Autoflush on println pushes each command out immediately.
                socketOut = new PrintWriter(this.socket.getOutputStream(), true);
                socketIn = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));

                // skip the server's greeting line
                socketIn.readLine();

                LOGGER.info("Successfully connected to dashboard server");
            }
            catch (Exception e)
            {
                LOGGER.debug("Unable to connect to dashboard server, {} {}", hostAddress, e.getMessage());
                closeAndWaitBeforeRetry();
            }
        }
        while (this.socketChannel == null);
    }
    private void closeAndWaitBeforeRetry()
    {
        try
        {
            // a connection that failed after it opened is closed before the next attempt
            closeAll();
            // If closeAll throws, the sleep is skipped and the next attempt starts at once.
            Thread.sleep(5000);
        }
        catch (Exception e) {
            LOGGER.debug("Retry attempt also failed, will try again after some time ", e);
        }
    }

    /**
     * Each field is set to null after closing, so repeated calls do nothing and isConnected turns
     * false.
     */
    public void closeAll() throws IOException
    {
        if (socket != null)
        {
            socket.close();
            socket = null;
        }

        if (socketChannel != null)
        {
            socketChannel.close();
            socketChannel = null;
        }

        if (socketOut != null)
        {
            socketOut.close();
            socketOut = null;
        }

        if (socketIn != null)
        {
            socketIn.close();
            socketIn = null;
        }
    }

    public boolean isConnected() {

        // Tracks the writer, which exists from the moment a connection opens until closeAll runs.
        return socketOut != null;
    }
}
