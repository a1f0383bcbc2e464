/*
 * Backs the notify program node. The message, level and popup flag are kept in the node's
 * DataModel and written together through setNotification. The view reads them back in openView,
 * and generateScript emits one script line that calls the notify method named after the level. The
 * title and the localized texts come from the ui/language bundle in the robot's locale.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;

import java.util.ResourceBundle;

/**
 * Program node contribution for the notify URCap node.
 * Its script calls the myUR XML-RPC server: myurRPC.notify.log|attention|error(message, popup).
 */
public class NotifyProgramNodeContribution implements ProgramNodeContribution {

    /**
     * The view builds its level combo box from this same array, and the first entry is the default
     * level when none is stored.
     */
    static final String[] LEVELS = {"log", "attention", "error"};

    private final static String MESSAGE_KEY = "message";
    private final static String LEVEL_KEY = "level";
    private final static String POPUP_KEY = "popup";

    private final ProgramAPIProvider apiProvider;
    private final NotifyProgramNodeView view;
    private final DataModel model;
    private final ResourceBundle bundle;

    public NotifyProgramNodeContribution(ProgramAPIProvider apiProvider, NotifyProgramNodeView view, DataModel model) {
        this.apiProvider = apiProvider;
        bundle = ResourceBundle.getBundle("ui/language", apiProvider.getSystemAPI().getSystemSettings().getLocalization().getLocale(), new UTF8Control());
        this.view = view;
        this.model = model;
    }

    @Override
    public void openView() {
        view.update(this);
    }

    @Override
    public void closeView() {
    }

    @Override
    public String getTitle() {
        // The stored level is used as a bundle key, so every entry of LEVELS needs a translation
        // in ui/language.
        return bundle.getString("telemetry.notify") + " : " + bundle.getString(getLevel());
    }

    @Override
    public boolean isDefined() {
        // A node counts as undefined until a non-empty message is stored, so an empty message
        // leaves it undefined.
        return !getMessage().isEmpty();
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        // Double quotes become single quotes so the message cannot end the script string early.
        // For example, say "hi" at level log without popup gives myurRPC.notify.log("say 'hi'",
        // "false").
        writer.appendLine("myurRPC.notify." + getLevel() + "(\"" + getMessage().replace('"', '\'') + "\", \"" + isPopup() + "\")");
        writer.writeChildren();
    }

    public String getMessage() {
        return model.get(MESSAGE_KEY, "");
    }

    public String getLevel() {
        return model.get(LEVEL_KEY, LEVELS[0]);
    }

    public boolean isPopup() {
        return model.get(POPUP_KEY, false);
    }

    /**
     * Stores the message, level and popup choice, with undo/redo support.
     */
    public void setNotification(final String message, final String level, final boolean popup) {
        // All three values are set inside one recorded change, so a single undo reverts the whole
        // notification.
        apiProvider.getProgramAPI().getUndoRedoManager().recordChanges(new UndoableChanges() {
            @Override
            public void executeChanges() {
                model.set(MESSAGE_KEY, message);
                model.set(LEVEL_KEY, level);
                model.set(POPUP_KEY, popup);
            }
        });
    }

}
