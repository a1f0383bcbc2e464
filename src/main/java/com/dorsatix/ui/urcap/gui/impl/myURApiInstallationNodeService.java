package com.dorsatix.ui.urcap.gui.impl;

import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.ContributionConfiguration;
import com.ur.urcap.api.contribution.installation.CreationContext;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

/**
 * Installation node service for the "URConnect API" node. It declares no extra contribution
 * configuration, and each installation node is built from the API provider, its view and the data
 * model.
 */
public class myURApiInstallationNodeService implements SwingInstallationNodeService<myURApiInstallationNodeContribution, myURApiInstallationNodeView> {

    public void configureContribution(ContributionConfiguration configuration) {

    }

    @Override
    public String getTitle(Locale locale) {
        return "URConnect API";
    }

    @Override
    public myURApiInstallationNodeView createView(ViewAPIProvider apiProvider) {
        return new myURApiInstallationNodeView();
    }

    @Override
    public myURApiInstallationNodeContribution createInstallationNode(InstallationAPIProvider apiProvider, myURApiInstallationNodeView view, DataModel model, CreationContext context) {
        // The creation context is not passed on, so every node is built the same way whatever the
        // context.
        return new myURApiInstallationNodeContribution(apiProvider, view, model);
    }
}
