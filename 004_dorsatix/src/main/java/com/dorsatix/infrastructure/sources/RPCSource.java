package com.dorsatix.infrastructure.sources;

import com.dorsatix.application.delivery.Channel;
import com.dorsatix.application.utils.BiConsumer;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.infrastructure.IoT.CloudMessage;
import com.dorsatix.infrastructure.IoT.NotificationServer;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEvent;
import com.dorsatix.infrastructure.sources.urcontrol.client.RCEventDefaultImpl;

import java.io.Closeable;

import org.apache.xmlrpc.server.PropertyHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcServer;
import org.apache.xmlrpc.server.XmlRpcServerConfigImpl;
import org.apache.xmlrpc.webserver.WebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCSource implements Channel.Source<CloudMessage> {
    private final AssemblyFacilities facilities;
    public static final String XML_RPC_NOTIFY_KEY = "notify";
    private static final int XML_RPC_PORT = 40474;
    private static final Logger LOGGER = LoggerFactory.getLogger(RPCSource.class.getName());
    private WebServer server;
    private static Consumer<RCEvent> eventConsumer;

    public RPCSource(AssemblyFacilities facilities) {
        this.facilities = facilities;
    }

    @Override
    public Closeable connect(Channel.SourceCallback<CloudMessage> clb, Consumer<Exception> onError) {
        eventConsumer = MessageAssemblers.createProcessor(facilities, clb,
                new BiConsumer<Exception, MessageAssemblers.MessageAssembler>() {
                    @Override
                    public void accept(Exception error, MessageAssemblers.MessageAssembler assembler) {
                        LOGGER.warn("Assembler " + assembler, error);
                    }
                });
        NotificationServer.startListening(eventConsumer);
        try {
            server = new WebServer(XML_RPC_PORT);
            PropertyHandlerMapping phm = new PropertyHandlerMapping();
            phm.addHandler(XML_RPC_NOTIFY_KEY, NotificationServer.class);
            phm.setVoidMethodEnabled(true);

            XmlRpcServer xmlRpcServer = server.getXmlRpcServer();
            xmlRpcServer.setHandlerMapping(phm);

            XmlRpcServerConfigImpl serverConfig = (XmlRpcServerConfigImpl) xmlRpcServer.getConfig();
            serverConfig.setEnabledForExtensions(true);
            serverConfig.setContentLengthOptional(false);

            xmlRpcServer.setConfig(serverConfig);
            server.start();
            LOGGER.info("Webserver Started");
        } catch (Exception e) {
            LOGGER.warn("Failed to start XML RPC Server. This can be due to Server already running.");
        }

        return new Closeable() {
            @Override
            public void close() {

            }
        };
    }

    public static class MyRCEvent extends RCEventDefaultImpl {

        private String msg;
        private LogType _logType;
        private String popup;
        public enum LogType {
            LOG("log"),
            ATTENTION("attention"),
            ERROR("error");
            public final String label;

            private LogType(String label) {
                this.label = label;
            }
        }

        public void setMessage(String msg, LogType logType, String popup) {
            this.msg = msg;
            this._logType = logType;
            this.popup = popup;
        }

        @Override
        public String selectString(String key) {
            if (key.equals("msg")) {
                return msg;
            } else if (key.equals("level")) {
                return _logType.label;
            } else if (key.equals("popup")) {
                return popup;
            }
            return "No matching string";
        }

        String getMessage(){
            return msg;
        }
        LogType getLogType(){
            return _logType;
        }

        @Override
        public String meta() {
            return "INTERNAL_NOTIFICATIONS";
        }
    }
}
