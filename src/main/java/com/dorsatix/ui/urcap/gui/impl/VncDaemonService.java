package com.dorsatix.ui.urcap.gui.impl;

import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;

import java.net.MalformedURLException;
import java.net.URL;

public class VncDaemonService implements DaemonService{

    private DaemonContribution daemonContribution;

    @Override
    public void init(DaemonContribution daemonContribution) {
        this.daemonContribution = daemonContribution;

        try {
            daemonContribution.installResource(new URL("file:com/ur/urcap/myur/impl/daemon/"));
        }
        catch (MalformedURLException e) {
        }
    }

    @Override
    public URL getExecutable() {
        try {
            return new URL("file:com/ur/urcap/myur/impl/daemon/vnc-daemon.py");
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
