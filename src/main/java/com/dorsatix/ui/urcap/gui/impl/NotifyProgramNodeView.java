/*
 * Builds the Swing panel of the notify node: a message field, a level combo box, a popup checkbox
 * and an Apply button. Apply is the only path from the panel to the node, through setNotification.
 * update, called by the contribution's openView, copies the stored values back into the widgets.
 * buildUI must run before update, because update uses the widgets it creates.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Swing program node view for the notify node: the message, its level and whether it pops up.
 */
public class NotifyProgramNodeView implements SwingProgramNodeView<NotifyProgramNodeContribution> {

    private final ResourceBundle bundle;

    /**
     * These widgets are created in buildUI, so they are null until it has run.
     */
    private JTextField messageField;
    private JComboBox<String> levelBox;
    private JCheckBox popupBox;

    public NotifyProgramNodeView(Locale locale) {
        bundle = ResourceBundle.getBundle("ui/language", locale, new UTF8Control());
    }

    @Override
    public void buildUI(JPanel panel, final ContributionProvider<NotifyProgramNodeContribution> provider) {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(new JLabel(bundle.getString("telemetry.notify.message")));
        messageField = new JTextField(30);
        // In a vertical BoxLayout, components with different X alignments are offset from each
        // other, so the field and the box are aligned to the left.
        messageField.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Capping the maximum size at the preferred size keeps BoxLayout from stretching the field
        // across the panel.
        messageField.setMaximumSize(messageField.getPreferredSize());
        panel.add(messageField);
        panel.add(new JLabel(bundle.getString("telemetry.notify.level")));
        // The items are the same strings the contribution stores, so setSelectedItem in update
        // matches the saved level.
        levelBox = new JComboBox<String>(NotifyProgramNodeContribution.LEVELS);
        levelBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        levelBox.setMaximumSize(levelBox.getPreferredSize());
        panel.add(levelBox);
        popupBox = new JCheckBox(bundle.getString("telemetry.notify.popup"));
        panel.add(popupBox);
        JButton applyButton = new JButton(bundle.getString("apply"));
        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Edits reach the node only when Apply is pressed. The contribution is looked up
                // at click time, and unapplied edits are replaced by the stored values the next
                // time the view opens.
                provider.get().setNotification(messageField.getText(), (String) levelBox.getSelectedItem(), popupBox.isSelected());
            }
        });
        panel.add(applyButton);
    }

    void update(NotifyProgramNodeContribution contribution) {
        messageField.setText(contribution.getMessage());
        levelBox.setSelectedItem(contribution.getLevel());
        popupBox.setSelected(contribution.isPopup());
    }

}
