/*
 * Registers the "Remote Control" installation node and shares one VncInstaller between it and
 * every contribution it creates. createView chooses styling and robot generation from the major
 * software version, records the generation both globally and on the installer, and builds the view
 * in the system locale. createInstallationNode combines that view, the node's data model and the
 * same installer into a contribution.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.urcap.gui.GenerationProvider;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.ContributionConfiguration;
import com.ur.urcap.api.contribution.installation.CreationContext;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;

import java.util.Locale;

public class VncDaemonInstallationNodeService implements SwingInstallationNodeService<VncDaemonInstallationNodeContribution, VncDaemonInstallationNodeView> {
	
	private final VncInstaller installManager;
 
	
	
	
   
	public VncDaemonInstallationNodeService(VncInstaller installManager) {			 
		this.installManager = installManager;
	}

	@Override
	public String getTitle(Locale locale) {
		return "Remote Control";
	}

	/**
	 * Leaves the platform's default contribution configuration unchanged.
	 */
	@Override
	public void configureContribution(ContributionConfiguration configuration) {
		 
	}

	@Override
	public VncDaemonInstallationNodeView createView(ViewAPIProvider apiProvider) {
		SystemAPI systemAPI = apiProvider.getSystemAPI();
		// Major version 5 or higher selects V5Style and G5; any lower version selects V3Style and
		// G3.
		Style style = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? new V5Style() : new V3Style();
		GenerationProvider.Generation generation = systemAPI.getSoftwareVersion().getMajorVersion() >= 5 ? GenerationProvider.Generation.G5 : GenerationProvider.Generation.G3;
		GenerationProvider.set(generation);		  
		// The installer receives the lowercased enum name, "g5" or "g3".
		installManager.setRobotGeneration(generation.name().toLowerCase());//g3 or g5
		
		return new VncDaemonInstallationNodeView(style, systemAPI.getSystemSettings().getLocalization().getLocale());
	}

	 
	 
	@Override
	public VncDaemonInstallationNodeContribution createInstallationNode(InstallationAPIProvider apiProvider, VncDaemonInstallationNodeView view,
		 DataModel model, CreationContext context) {
		return new VncDaemonInstallationNodeContribution(apiProvider,  view, model, installManager, context);
	}
	 
	
	
}
