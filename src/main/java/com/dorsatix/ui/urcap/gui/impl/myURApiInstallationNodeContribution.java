package com.dorsatix.ui.urcap.gui.impl;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;

public class myURApiInstallationNodeContribution implements InstallationNodeContribution {
    private final myURApiInstallationNodeView view;

    private boolean pauseTimer = false;

    public myURApiInstallationNodeContribution(InstallationAPIProvider apiProvider, myURApiInstallationNodeView view, DataModel model) {
        this.view = view;
    }

    @Override
    public void openView() {
        // Nothing to do
    }

    @Override
    public void closeView() {
        // Nothing to do
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        writer.writeChildren();
    }
}
