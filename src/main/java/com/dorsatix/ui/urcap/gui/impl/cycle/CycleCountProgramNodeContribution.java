package com.dorsatix.ui.urcap.gui.impl.cycle;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.CreationContext;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;

import java.util.ResourceBundle;

/**
 * Program node contribution for the cycle count URCap.
 * Handles logic for start/end/reset cycle templates and script generation.
 */
public class CycleCountProgramNodeContribution implements ProgramNodeContribution {

    // Key for storing the template type in the data model
    private final static String TEMPLATE_KEY = "templateType";

    private final ProgramAPIProvider apiProvider;
    private final CycleCountProgramNodeView view;
    private final DataModel model;
    private final ResourceBundle bundle;

    /**
     * Constructs the program node contribution.
     *
     * @param apiProvider the program API provider
     * @param view the program node view
     * @param model the data model
     * @param context the creation context (new or copy/load)
     */
    public CycleCountProgramNodeContribution(ProgramAPIProvider apiProvider, CycleCountProgramNodeView view, DataModel model, CreationContext context) {
        this.apiProvider = apiProvider;
        bundle = ResourceBundle.getBundle("ui/language",apiProvider.getSystemAPI().getSystemSettings().getLocalization().getLocale(), new UTF8Control());
        this.view = view;
        this.model = model;

        // Only new nodes are written as EMPTY; loaded or copied nodes keep their stored type.
        if (context.getNodeCreationType() == CreationContext.NodeCreationType.NEW) {
            setTemplateType(TemplateType.EMPTY.getName());
        }
    }

    /**
     * Called when the view is opened; updates the view.
     */
    @Override
    public void openView() {
        view.update(this);
    }

    /**
     * Called when the view is closed.
     */
    @Override
    public void closeView() {
        // No action needed on close
    }

    /**
     * Returns the title for this program node.
     *
     * @return the node title
     */
    @Override
    public String getTitle() {
        // The template name in lower case is used as a bundle key, so the bundle needs one such
        // key for every template type.
        return bundle.getString("telemetry.cycle") + " : " + bundle.getString(getTemplateType().getName().toLowerCase());
    }

    /**
     * Returns true if the node is defined (not empty).
     *
     * @return true if defined, false otherwise
     */
    @Override
    public boolean isDefined() {
        // An EMPTY node is undefined, so PolyScope treats the program as incomplete until start or
        // end is chosen.
        return getTemplateType() != TemplateType.EMPTY;
    }

    /**
     * Generates the script for this program node.
     *
     * @param writer the script writer
     */
    @Override
    public void generateScript(ScriptWriter writer) {
        String event = "";
        if (getTemplateType() != TemplateType.EMPTY) {
            // END writes stop and any other non-empty type writes start, e.g. END gives
            // myurRPC.cycle.stop("cycle1"). The cycle name is always "cycle1".
            if (getTemplateType() == TemplateType.END)
                event = "stop";
            else
                event = "start";

            writer.appendLine("myurRPC.cycle." + event + "(\"cycle1\")");
        }
        // Children are written in every case, including EMPTY.
        writer.writeChildren();
    }

    /**
     * Sets the template type in the data model.
     *
     * @param variable the template type name
     */
    private void setTemplateType(String variable) {
        model.set(TEMPLATE_KEY, variable);
    }

    /**
     * Resets the template type to empty, with undo/redo support.
     */
    public void reset() {
        // Recorded as one undoable change, and the view is updated inside it so it matches the
        // model after undo or redo.
        apiProvider.getProgramAPI().getUndoRedoManager().recordChanges(new UndoableChanges() {

            @Override
            public void executeChanges() {
                setTemplateType(TemplateType.EMPTY.getName());
                view.update(CycleCountProgramNodeContribution.this);
            }
        });
    }

    /**
     * Gets the current template type from the data model.
     *
     * @return the template type
     */
    public TemplateType getTemplateType() {
        // A missing key reads as EMPTY.
        String templateTypeName = model.get(TEMPLATE_KEY, TemplateType.EMPTY.getName());
        return TemplateType.valueOfByName(templateTypeName);
    }

    /**
     * Sets the template type to START, with undo/redo support.
     */
    public void createStart() {
        apiProvider.getProgramAPI().getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                setTemplateType(TemplateType.START.getName());
                view.update(CycleCountProgramNodeContribution.this);
            }
        });
    }

    /**
     * Sets the template type to END, with undo/redo support.
     */
    public void createEnd() {
        apiProvider.getProgramAPI().getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                setTemplateType(TemplateType.END.getName());
                view.update(CycleCountProgramNodeContribution.this);
            }
        });
    }

}
