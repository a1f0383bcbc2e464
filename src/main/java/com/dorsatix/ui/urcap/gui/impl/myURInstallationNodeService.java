package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.urcap.gui.GenerationProvider;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.ContributionConfiguration;
import com.ur.urcap.api.contribution.installation.CreationContext;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

/**
 * Installation node service for "UR Connect". The telemetry manager and daemon service given here
 * are shared by every node it creates.
 */
public class myURInstallationNodeService implements SwingInstallationNodeService<myURInstallationNodeContribution, myURInstallationNodeView> {

    private final TelemetryManager telemetryManager;
    private final TelemetryDaemonService daemonService;

    public myURInstallationNodeService(TelemetryManager telemetryManager, TelemetryDaemonService telemetryDaemonService) {
        this.telemetryManager = telemetryManager;
        daemonService = telemetryDaemonService;
    }

    public void configureContribution(ContributionConfiguration configuration) {

    }

    /**
     * Title to be displayed in the Installation tab
     */
    @Override
    public String getTitle(Locale locale) {
        return "UR Connect";
    }

    /**
     * Install UI creation
     * @param apiProvider	API provider for UI creation
     * @return UI instance
     */
    @Override
    public myURInstallationNodeView createView(ViewAPIProvider apiProvider) {
        SystemAPI systemAPI = apiProvider.getSystemAPI();
        // Major version 5 or higher selects G5, anything lower G3, e.g. 3.15 gives G3 and 5.11
        // gives G5. It is set globally here, before any contribution is created.
        GenerationProvider.Generation gen = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? GenerationProvider.Generation.G5 : GenerationProvider.Generation.G3;
        GenerationProvider.set(gen);
        // The installer factory receives the enum name in lower case, e.g. "g5".
        InstallationFactory.setRobotGeneration(gen.name().toLowerCase());
        Locale locale = systemAPI.getSystemSettings().getLocalization().getLocale();
        return new myURInstallationNodeView(locale);
    }

    /**
     * Logic to be attached to the UI + callbacks
     */
    @Override
    public myURInstallationNodeContribution createInstallationNode(InstallationAPIProvider apiProvider, myURInstallationNodeView view, DataModel model, CreationContext context) {
        return new myURInstallationNodeContribution(telemetryManager, apiProvider, view, model, daemonService);
    }
}
