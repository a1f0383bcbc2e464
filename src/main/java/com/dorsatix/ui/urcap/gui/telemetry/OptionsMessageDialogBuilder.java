/*
 * Builds a modal, always-on-top Swing dialog with a title bar, a message and one to three buttons,
 * using fluent setters that store settings until build() runs. build() takes a dialog from
 * JOptionPane, discards its stock content and installs a panel from createDialogContent. That
 * panel wraps the message-and-buttons panel from getDialogContentPanel below a coloured title
 * strip. Each build() call creates new components from the current settings, so one builder can
 * produce several dialogs that share the same listeners.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

public class OptionsMessageDialogBuilder {

    private String title = "";
    private String textMessage = "";
    private String option1Text = "OK";
    /**
     * The empty-string default hides the second button, because getDialogContentPanel adds it only
     * when this text is non-null and non-empty.
     */
    private String option2Text = "";
    /**
     * The null default hides the third button. Unlike option 2, an empty string here still
     * produces a blank button.
     */
    private String option3Text = null;
    private ActionListener option1Listener;
    private ActionListener option2Listener;
    private ActionListener option3Listener;
    /**
     * These flags only enable or disable a button. A disabled button is still added, so it stays
     * visible.
     */
    private boolean setOption1Enabled = true;
    private boolean setOption2Enabled = true;
    private boolean setOption3Enabled = true;

    public OptionsMessageDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public OptionsMessageDialogBuilder setTextMessage(String message) {
        this.textMessage = message;
        return this;
    }

    public OptionsMessageDialogBuilder setOption1Text(String option1Text) {
        this.option1Text = option1Text;
        return this;
    }

    public OptionsMessageDialogBuilder setOption1Enabled(boolean enabled) {
        this.setOption1Enabled = enabled;
        return this;
    }

    public OptionsMessageDialogBuilder setOption2Enabled(boolean enabled) {
        this.setOption2Enabled = enabled;
        return this;
    }

    public OptionsMessageDialogBuilder setOption3Enabled(boolean enabled) {
        this.setOption3Enabled = enabled;
        return this;
    }

    public OptionsMessageDialogBuilder setOption2Text(String option2Text) {
        this.option2Text = option2Text;
        return this;
    }

    public OptionsMessageDialogBuilder setOption3Text(String option3Text) {
        this.option3Text = option3Text;
        return this;
    }

    public OptionsMessageDialogBuilder setOption1Listener(ActionListener option1Listener) {
        this.option1Listener = option1Listener;
        return this;
    }

    public OptionsMessageDialogBuilder setOption2Listener(ActionListener option2Listener) {
        this.option2Listener = option2Listener;
        return this;
    }

    public OptionsMessageDialogBuilder setOption3Listener(ActionListener option3Listener) {
        this.option3Listener = option3Listener;
        return this;
    }

    /**
     * Needs the title and option settings in place first, since they are read only here. The
     * caller still has to show the dialog, and because it is modal, setVisible(true) blocks until
     * it is hidden.
     */
    public JDialog build() {
        JOptionPane optionPane = new JOptionPane();
        JDialog dialog = optionPane.createDialog(null, title);
        // Clears the message and buttons that JOptionPane puts in the dialog, so only the custom
        // panel added below remains.
        dialog.getContentPane().removeAll();
        // The window's close control does nothing, and no code here hides or disposes the dialog,
        // so one of the button listeners has to do it.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setModal(true);
        dialog.setTitle(title);
        dialog.getContentPane().add(createDialogContent(title, getDialogContentPanel()));
        dialog.setAlwaysOnTop(true);
        dialog.setResizable(false);
        dialog.validate();
        // Sizes the non-resizable dialog to the preferred size of its new content.
        dialog.pack();
        return dialog;
    }

    private JPanel getDialogContentPanel() {
        JPanel dialogContentPanel = new JPanel();
        JButton option1Button = new JButton(this.option1Text);
        option1Button.addActionListener(this.option1Listener);
        option1Button.setEnabled(this.setOption1Enabled);
        JLabel messageLabel = new JLabel(textMessage);
        dialogContentPanel.setLayout(new BorderLayout());

        messageLabel.setVerticalAlignment(SwingConstants.TOP);

        JPanel messagePanel = new JPanel();
        messagePanel.add(messageLabel);

        dialogContentPanel.add(messagePanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.add(option1Button);
        // The second button is added only for non-null, non-empty text, so it follows the first
        // button and a default builder shows just "OK".
        if (option2Text != null && option2Text.length() > 0) {
            JButton option2Button = new JButton(this.option2Text);
            option2Button.addActionListener(this.option2Listener);
            option2Button.setEnabled(this.setOption2Enabled);
            buttonPanel.add(option2Button);
        }
        // Only null suppresses this button, so setOption3Text("") still adds an empty button.
        if (option3Text != null) {
            JButton option3Button = new JButton(this.option3Text);
            option3Button.addActionListener(this.option3Listener);
            option3Button.setEnabled(this.setOption3Enabled);
            buttonPanel.add(option3Button);
        }
        dialogContentPanel.add(buttonPanel, BorderLayout.SOUTH);
        return dialogContentPanel;
    }

    /**
     * Wraps the given panel in a scroll pane under a centred title strip. Both borders are looked
     * up by key from UIManager, so the look-and-feel supplies them.
     */
    private JPanel createDialogContent(String title, JComponent panel) {
        JPanel result = new JPanel();
        JPanel titlePanel = new JPanel();
        JPanel messagePanel = new JPanel();
        JScrollPane innerScrollPane = new JScrollPane(messagePanel);

        result.setBorder(UIManager.getBorder("URDialog.border"));
        result.setLayout(new BorderLayout());
        result.add(titlePanel, BorderLayout.NORTH);

        innerScrollPane.setBorder(BorderFactory.createEmptyBorder());
        result.add(innerScrollPane, BorderLayout.CENTER);
        titlePanel.setLayout(new FlowLayout(FlowLayout.CENTER));
        titlePanel.setBackground(new Color(67, 136, 201));
        titlePanel.setBorder(UIManager.getBorder("URDialog.titleBorder"));

        // The title is skipped only when null. The default empty title still adds a label whose
        // text is a single space.
        if (title != null) {
            JLabel titleLabel = new JLabel(title + " ");
            titleLabel.setName("com.ur.view.label.Title");
            titleLabel.setFont(new Font("Dialog", Font.BOLD, 13));
            titleLabel.setForeground(new Color(255, 255, 255));
            titlePanel.add(titleLabel);
        }
        // Places the message-and-buttons panel inside the panel that the scroll pane views.
        messagePanel.add(panel);
        return result;
    }
}
