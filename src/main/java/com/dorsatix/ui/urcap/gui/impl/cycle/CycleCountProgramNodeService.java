package com.dorsatix.ui.urcap.gui.impl.cycle;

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
 * Service class for registering the cycle count program node contribution in the myUR URCap.
 * Implements the SwingProgramNodeService interface for use with the Swing-based PolyScope UI.
 */
public class CycleCountProgramNodeService implements SwingProgramNodeService<CycleCountProgramNodeContribution, CycleCountProgramNodeView> {

    @Override
    /**
     * Returns the unique ID for this program node contribution type.
     *
     * @return the node ID string
     */
    public String getId() {
        // PolyScope uses this ID to identify the node type, so it must stay unique and unchanged.
        // Saved programs that hold this node refer to it.
        return "CycleCountProgramNode";
    }

    @Override
    /**
     * Configures the contribution (no-op).
     */
    public void configureContribution(ContributionConfiguration configuration) {

    }

    @Override
    /**
     * Returns the localized title for this program node contribution.
     *
     * @param locale the locale for localization
     * @return the node title string
     */
    public String getTitle(Locale locale) {
        // The bundle is loaded on each call through UTF8Control. A missing "telemetry.cycle" key
        // throws MissingResourceException instead of giving a fallback title.
        ResourceBundle bundle = ResourceBundle.getBundle("ui/language", locale, new UTF8Control());
        // Only the suffix is localized. The "myUR " prefix appears in every locale.
        return "myUR " + bundle.getString("telemetry.cycle");
    }

    @Override
    /**
     * Creates the view for the program node contribution.
     *
     * @param apiProvider the view API provider
     * @return the view instance
     */
    public CycleCountProgramNodeView createView(ViewAPIProvider apiProvider) {
        // The locale is read once, when the view is created, and the view keeps it for its
        // lifetime.
        return new CycleCountProgramNodeView(apiProvider.getSystemAPI().getSystemSettings().getLocalization().getLocale());
    }

    @Override
    /**
     * Creates the contribution instance for the program node.
     *
     * @param apiProvider the program API provider
     * @param view the program node view
     * @param model the data model
     * @param context the creation context
     * @return the contribution instance
     */
    public CycleCountProgramNodeContribution createNode(ProgramAPIProvider apiProvider, CycleCountProgramNodeView view, DataModel model, CreationContext context) {
        // The contribution receives the view so that it can call update() on it when the template
        // type changes.
        return new CycleCountProgramNodeContribution(apiProvider, view, model, context);
    }

}
