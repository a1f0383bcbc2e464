/*
 * Runs an Apache XML-RPC WebServer on a fixed port that routes the "notify" handler name to
 * NotificationServer and the "cycle" handler name to CycleServer. start configures the handler
 * mapping and the server settings before starting the server, and it reports success as a boolean
 * instead of throwing. stop shuts the server down if one was created.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.infrastructure.IoT.CycleServer;
import com.dorsatix.infrastructure.IoT.NotificationServer;

import lombok.extern.slf4j.Slf4j;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;

@Slf4j
public class RPCServer {

	public static final String XML_RPC_NOTIFY_KEY = "notify";
	public static final String XML_RPC_CYCLE_KEY = "cycle";
	private static final int XML_RPC_PORT = 40474;

	private WebServer server;

	public boolean start() {
		try {
			server = new WebServer(XML_RPC_PORT);

			PropertyHandlerMapping phm = new PropertyHandlerMapping();

			phm.addHandler(RPCServer.XML_RPC_NOTIFY_KEY, NotificationServer.class);
			phm.addHandler(RPCServer.XML_RPC_CYCLE_KEY, CycleServer.class);
			// Without this, handler methods declared void would not be exposed to callers.
			phm.setVoidMethodEnabled(true);

			XmlRpcServer xmlRpcServer = server.getXmlRpcServer();
			xmlRpcServer.setHandlerMapping(phm);

			XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xmlRpcServer.getConfig();
			// Restricts calls to standard XML-RPC types, with no vendor extensions, and makes
			// Content-Length non-optional.
			serverConfig.setEnabledForExtensions(false);
			serverConfig.setContentLengthOptional(false);

			xmlRpcServer.setConfig(serverConfig);

			server.start();
			log.info("XMLRPC Server Started on port {}", XML_RPC_PORT);
			return true;
		} catch (Exception e) {
			log.warn("Failed to start XML RPC Server on port {}",XML_RPC_PORT, e);
		}

		return false;
	}

	public boolean stop() {

		// Treats a server that was never started as already stopped.
		if (server == null) return true;

		try {
			if (server != null) {
				server.shutdown();
				log.info("Webserver Stopped");
			}

			return true;
		} catch (Exception e) {
			log.warn("Failed to stop XML RPC Server", e);
		}

		return false;
	}
}
