/*
 * Starts and stops this OSGi bundle. Start resets logback from a bundled file, records the bundle
 * version and daemon paths in ApplicationSettings, registers the daemon and installation node
 * services, and adds program nodes plus API and RPC servers only when the latest telemetry is
 * installed. A remote-control installation node is added only when that setting is on. Stop shuts
 * down the executor and telemetry, then stops the servers.
 */
package com.dorsatix.ui.urcap.gui.impl;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilities;
import com.dorsatix.infrastructure.IoT.encoder.AssemblyFacilitiesCreator;
import com.dorsatix.ui.api.ApiServer;
import com.dorsatix.ui.urcap.gui.impl.cycle.CycleCountProgramNodeService;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.TelemetryInstaller;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.slf4j.LoggerFactory;

public class Activator implements BundleActivator {

    private ScheduledExecutorService scheduledExecutorService;
    private TelemetryManager telemetryManager;
    private TelemetryInstaller telemetryInstaller;
    private ApiServer apiServer;
    /**
     * Created with the activator but started only in the latest-telemetry branch of start.
     */
    private RPCServer rpcServer = new RPCServer();

    @Override
    public void start(BundleContext context) throws Exception {
        // Must come before configureLogging, which reads the log folder and log name from this
        // installer.
        telemetryInstaller = InstallationFactory.getTelemetryInstaller();

        configureLogging();

        ApplicationSettings settings = ApplicationSettings.Instance();
        // Keeps only major.minor.micro: a bundle version 1.4.2.qualifier is stored as "1.4.2".
        settings.setUrCapVersion(String.format("%s.%s.%s",
                context.getBundle().getVersion().getMajor(), context.getBundle().getVersion().getMinor(), context.getBundle().getVersion().getMicro()));
        // The second path is the canonical path of the bundle's "daemon" data file, with a
        // trailing separator appended.
        settings.setDaemonPath(telemetryInstaller.getDaemonPathFile(), context.getBundle().getDataFile("daemon")
                .getCanonicalPath() + File.separator);

        TelemetryDaemonService daemonService = new TelemetryDaemonService();
        context.registerService(DaemonService.class, daemonService, null);

        // Four threads shared with the telemetry manager; stop shuts the pool down.
        scheduledExecutorService = Executors.newScheduledThreadPool(4);
        AssemblyFacilities facilities = AssemblyFacilitiesCreator.createDefault();
        telemetryManager = new TelemetryManager(scheduledExecutorService, facilities);
        context.registerService(SwingInstallationNodeService.class, new myURInstallationNodeService(telemetryManager, daemonService), null);
        context.registerService(SwingInstallationNodeService.class, new myURApiInstallationNodeService(), null);

        // When this is false, the program nodes and both servers are skipped and apiServer stays
        // null.
        if (telemetryInstaller.isLatestTelemetryInstalled()) {
            context.registerService(SwingProgramNodeService.class, new NotifyProgramNodeService(), null);
            context.registerService(SwingProgramNodeService.class, new CycleCountProgramNodeService(), null);

            apiServer = new ApiServer(telemetryManager);
            apiServer.startServer();

            rpcServer.start();
        }
        if (settings.isRemoteControlEnabled()) {
            VncInstaller vncInstaller = InstallationFactory.getVncInstaller();
            VncDaemonInstallationNodeService installationNodeService = new VncDaemonInstallationNodeService(vncInstaller);
            context.registerService(SwingInstallationNodeService.class, installationNodeService, null);
        }
    }

    @Override
    public void stop(BundleContext context) {
        // Relies on start having reached the point where the executor and telemetry manager were
        // created.
        scheduledExecutorService.shutdown();
        telemetryManager.stopTelemetry();
        if (apiServer != null) {
            apiServer.stopServer();
        }
        if (rpcServer != null) {
            rpcServer.stop();
        }
    }

    private void configureLogging() {
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator jc = new JoranConfigurator();
        jc.setContext(context);
        //hard reset to force the logback config
        context.reset();
        context.putProperty("myur.data.dir", telemetryInstaller.getTelemetryInstallFolder());
        context.putProperty("myur.log.name", telemetryInstaller.getTelemetryLogName());
        try {
            URL url = Activator.class.getResource("/ui/logback.xml");
            jc.doConfigure(url);
        } catch (JoranException e) {
            // A configuration error is only printed, and start carries on.
            e.printStackTrace();
        }
    }

}
