package com.dorsatix.ui.urcap.gui.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * The myUR daemon that PolyScope runs for this bundle: it talks to the cloud and serves the
 * XML-RPC interface used by {@link com.dorsatix.infrastructure.IoT.TelemetryXmlRpcDaemonInterface}.
 */
public class TelemetryDaemonService implements DaemonService {

    private DaemonContribution daemonContribution;

    @Override
    public void init(DaemonContribution daemonContribution) {
        this.daemonContribution = daemonContribution;

        try {
            // Installs the whole daemon folder from the bundle so the script and its files exist
            // before PolyScope runs it. The URL is a constant, so the malformed case is not
            // expected.
            daemonContribution.installResource(new URL("file:com/ur/urcap/myur/impl/daemon/"));
        }
        catch (MalformedURLException e) {
        }
    }

    @Override
    public URL getExecutable() {
        try {
            // Must point inside the folder installed in init.
            return new URL("file:com/ur/urcap/myur/impl/daemon/myur_daemon.py");
        }
        catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    public DaemonContribution getDaemon() {
        return daemonContribution;
    }

}
