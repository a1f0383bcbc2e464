/*
 * Registers the notify node with PolyScope as a Swing program node. It gives the node a fixed id
 * and a localized title, builds a view in the robot's locale, and pairs each new node's DataModel
 * with that view in a NotifyProgramNodeContribution.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.program.ContributionConfiguration;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Service class for registering the notify program node contribution in the myUR URCap:
 * a program node that sends a log, attention or error notification to myUR.
 */
public class NotifyProgramNodeService implements SwingProgramNodeService<NotifyProgramNodeContribution, NotifyProgramNodeView> {

    @Override
    public String getId() {
        return "NotifyProgramNode";
    }

    @Override
    public void configureContribution(ContributionConfiguration configuration) {

    }

    @Override
    public String getTitle(Locale locale) {
        ResourceBundle bundle = ResourceBundle.getBundle("ui/language", locale, new UTF8Control());
        // The title is "myUR " followed by the translated notify text for the locale PolyScope
        // passes in.
        return "myUR " + bundle.getString("telemetry.notify");
    }

    @Override
    public NotifyProgramNodeView createView(ViewAPIProvider apiProvider) {
        // The view takes its locale from the robot's system settings, so its labels match the
        // contribution's bundle rather than the locale given to getTitle.
        return new NotifyProgramNodeView(apiProvider.getSystemAPI().getSystemSettings().getLocalization().getLocale());
    }

    @Override
    public NotifyProgramNodeContribution createNode(ProgramAPIProvider apiProvider, NotifyProgramNodeView view, DataModel model, CreationContext context) {
        // The creation context is not used, so new nodes and nodes loaded from a program are built
        // the same way.
        return new NotifyProgramNodeContribution(apiProvider, view, model);
    }

}
