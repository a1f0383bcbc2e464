package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * Swing view of the VNC daemon installation node. Exactly one of the install, password and enable
 * boxes is meant to be shown at a time, and the contribution switches between them with the
 * set...Visible methods.
 */
public class VncDaemonInstallationNodeView implements SwingInstallationNodeView<VncDaemonInstallationNodeContribution> {
    private final Style style;
    private JButton enableButton;
    private JButton disableButton;
    private JButton installButton;
    private JButton uninstallButton;
    private JButton changePasswordButton;
    private JButton savePasswordButton;
    private JButton cancelChangePasswordButton;
    private JPasswordField passwordField;
    private JLabel passwordInstructions;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private Box installationBox;
    private Box passwordBox;
    private Box enableBox;
    private final ResourceBundle bundle;

    /**
     * The bundle is looked up under "ui/language" for the given locale, using UTF8Control as the
     * loading control.
     */
    public VncDaemonInstallationNodeView(Style style, Locale locale) {
        this.style = style;
        bundle = ResourceBundle.getBundle("ui/language",locale,new UTF8Control());
    }

    /**
     * Every component field is assigned inside the create... helpers called here, so the public
     * setters must not be called before buildUI has run.
     */
    @Override
    public void buildUI(JPanel panel, VncDaemonInstallationNodeContribution contribution) {
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(createVerticalSpacing(10));
        // The initial state shows only the password box. The contribution is expected to switch to
        // the right box once it knows the daemon state.
        installationBox = createInstallationBox(contribution);
        installationBox.setVisible(false);
        panel.add(installationBox);

        passwordBox = createPasswordBox(contribution);
        passwordBox.setVisible(true);
        panel.add(passwordBox);

        enableBox = createEnableBox(contribution);
        enableBox.setVisible(false);
        panel.add(enableBox);

        // The glue takes up the spare height, so the log copy panel and the progress area stay at
        // the bottom of the panel.
        panel.add(Box.createVerticalGlue());
        panel.add(createCopyLogFileBtn(contribution));
        panel.add(createVerticalSpacing(20));
        panel.add(createProgressBar(contribution));
        panel.add(createVerticalSpacing(10));
    }

    private Box createInstallationBox(VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createVerticalBox();
        box.add(createTitle(bundle.getString("remote_control.install.title")));
        box.add(createVerticalSpacing(5));
        box.add(createInfoText(bundle.getString("remote_control.install.instructions")));
        box.add(createVerticalSpacing(10));
        box.add(createInstallButton(contribution));
        box.add(createVerticalSpacing(10));
        return box;
    }

    private Box createPasswordBox(VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createVerticalBox();
        box.add(createTitle(bundle.getString("remote_control.password.title")));
        box.add(createVerticalSpacing(15));
        box.add(createSetPasswordControls(contribution));
        box.add(createVerticalSpacing(15));
        passwordInstructions = new JLabel(bundle.getString("remote_control.password.instructions"));
        box.add(passwordInstructions);
        return box;
    }

    private Box createEnableBox(VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createVerticalBox();
        box.add(createTitle(bundle.getString("remote_control.activation.title")));
        box.add(createVerticalSpacing(5));
        box.add(createInfoText(bundle.getString("remote_control.activation.warning")));
        box.add(createVerticalSpacing(10));
        box.add(createEnableButtons(contribution));
        box.add(createVerticalSpacing(30));
        box.add(createSeparator());
        box.add(createVerticalSpacing(30));
        box.add(createTitle(bundle.getString("remote_control.uninstall.title")));
        box.add(createVerticalSpacing(5));
        box.add(createInfoText(bundle.getString("remote_control.uninstall.instructions")));
        box.add(createUninstallButton(contribution));
        return box;
    }

    private Box createSeparator() {
        Box box = Box.createVerticalBox();
        JSeparator separator = new JSeparator(SwingConstants.HORIZONTAL);
        // The height is capped at 3 while the width is unbounded, so BoxLayout stretches the line
        // across the panel without giving it extra height.
        separator.setMaximumSize(new Dimension(Integer.MAX_VALUE,3));
        box.add(separator);
        return box;
    }

    private JLabel createTitle(String title) {
        JLabel label = new JLabel(title);
        Font font = label.getFont();
        // The title is 1.3 times the default size, truncated to an int. For example, 14 becomes
        // 18.
        label.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 1.3)));
        return label;
    }

    private Box createInfoText(String text) {
        Box infoBox = Box.createVerticalBox();
        // An X alignment of 0 left-aligns the box inside the vertical parent box.
        infoBox.setAlignmentX(0);
        JTextArea textArea = new JTextArea(2, 100);
        textArea.setBorder(BorderFactory.createEmptyBorder());
        Font font = textArea.getFont();
        textArea.setFont(new Font(font.getName(), font.getStyle(), 14));
        textArea.setText(text);
        textArea.setEditable(false);
        // The maximum size is pinned to the preferred size after the font and text are set, so
        // BoxLayout cannot stretch the area beyond its text.
        textArea.setMaximumSize(textArea.getPreferredSize());
        infoBox.add(textArea);
        return infoBox;
    }

    private Box createProgressBar(VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createVerticalBox();
        box.setAlignmentX(0);
        // The fixed preferred and minimum sizes keep this area's height at 55 even when the bar is
        // hidden, so the components above do not shift.
        box.setPreferredSize(new Dimension(800, 55));
        box.setMinimumSize(new Dimension(800, 55));
        statusLabel = new JLabel("");
        box.add(statusLabel);
        box.add(createVerticalSpacing(5));
        progressBar = new JProgressBar(0, 100);
        box.add(progressBar);
        return box;
    }

    private Box createCopyLogFileBtn(VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(0);
        box.setMinimumSize(new Dimension(800, 40));
        // The log copy panel comes from the contribution. This view only places it.
        box.add(contribution.getCopyVNCLogFilesToUSBPanel());
        return box;
    }

    private JButton createInstallButton(final VncDaemonInstallationNodeContribution contribution) {
        installButton = new JButton(bundle.getString("install.label"));
        installButton.addActionListener(new ActionListener() { // Anonymous inner-class listener
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onInstallClick();
            }
        });
        return installButton;
    }

    private JButton createUninstallButton(final VncDaemonInstallationNodeContribution contribution) {
        uninstallButton = new JButton(bundle.getString("uninstall.label"));
        uninstallButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onUninstallClick();
            }
        });
        return uninstallButton;
    }

    private Box createEnableButtons(final VncDaemonInstallationNodeContribution contribution) {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(0);
        enableButton = new JButton(bundle.getString("remote_control.activation.enable"));
        enableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onEnableClick();
            }
        });
        box.add(enableButton);
        box.add(createHorizontalSpacing());
        disableButton = new JButton(bundle.getString("remote_control.activation.disable"));
        disableButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onDisableClick();
            }
        });
        box.add(disableButton);
        box.add(createHorizontalSpacing(50));
        changePasswordButton = new JButton(bundle.getString("remote_control.password.change_password"));
        changePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onRequestChangePasswordClick();
            }
        });
        box.add(changePasswordButton);
        // This call must come after both buttons are created. Both start disabled until the
        // contribution enables them.
        setEnableButtonEnabled(false);
        setDisableButtonEnabled(false);
        return box;
    }

    private Box createSetPasswordControls(final VncDaemonInstallationNodeContribution contribution) {
        savePasswordButton = new JButton(bundle.getString("remote_control.password.save"));
        cancelChangePasswordButton = new JButton(bundle.getString("remote_control.password.cancel"));
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(0);
        passwordField = new JPasswordField();
        passwordField.setPreferredSize(style.getInputfieldDimension());
        passwordField.setMaximumSize(passwordField.getPreferredSize());
        passwordField.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // Pressing the field opens the keyboard input from the contribution instead of
                // taking typed text. The result goes through the contribution's change-password
                // callback.
                KeyboardTextInput keyboardInput = contribution.getInputForPasswordField();
                keyboardInput.show(passwordField, contribution.getCallbackForChangePasswordField());
            }
        });
        box.add(passwordField);
        box.add(createHorizontalSpacing());
        box.add(savePasswordButton);
        box.add(createHorizontalSpacing());
        box.add(cancelChangePasswordButton);
        savePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Whatever the field holds at click time is handed over as a String, including an
                // empty one.
                contribution.onSavePasswordClick(new String(passwordField.getPassword()));
            }
        });
        cancelChangePasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                contribution.onCancelChangePasswordClick();
            }
        });
        return box;
    }

    private Box createStatusInfo() {
        Box box = Box.createHorizontalBox();
        box.setAlignmentX(0);
        statusLabel = new JLabel("");
        box.add(statusLabel);
        return box;
    }

    private Component createHorizontalSpacing() {
        return Box.createRigidArea(new Dimension(style.getHorizontalSpacing(), 0));
    }

    private Component createHorizontalSpacing(int space) {
        return Box.createRigidArea(new Dimension(space, 0));
    }

    private Component createVerticalSpacing(int space) {
        return Box.createRigidArea(new Dimension(0, space));
    }
    private Component createVerticalSpacing() {
        return createVerticalSpacing(style.getVerticalSpacingBelowHeader());
    }

    public void setEnableButtonEnabled(boolean enabled) {
        enableButton.setEnabled(enabled);
    }

    public void setDisableButtonEnabled(boolean enabled) {
        disableButton.setEnabled(enabled);
    }

    public void setInstallButtonEnabled(boolean enabled) {
        installButton.setEnabled(enabled);
    }

    public void setUninstallButtonEnabled(boolean enabled) {
        uninstallButton.setEnabled(enabled);
    }

    public void setStatusLabel(String text) {
        statusLabel.setText(text);
    }

    /**
     * The value is a fraction scaled to 0..100 and truncated. For example, 0.425 becomes 42. The
     * JProgressBar model clamps anything outside 0..100.
     */
    public void setProgressBar(double value) {
        progressBar.setEnabled(true);
        progressBar.setVisible(true);
        progressBar.setValue((int) (value * 100));
        progressBar.setStringPainted(true);
    }

    /**
     * Hides the bar and resets it to 0, so the next setProgressBar starts from a clean state.
     */
    public void disableProgressBar() {
        progressBar.setEnabled(true);
        progressBar.setVisible(false);
        progressBar.setValue(0);
        progressBar.setStringPainted(false);
    }

    public void setEnableBoxVisible() {
        enableBox.setVisible(true);
        passwordBox.setVisible(false);
        installationBox.setVisible(false);
    }

    public void setInstallBoxVisible() {
        installationBox.setVisible(true);
        passwordBox.setVisible(false);
        enableBox.setVisible(false);
    }

    /**
     * The field is cleared each time the box is shown. Cancel is enabled only when a password
     * already exists, so the first password cannot be skipped.
     */
    public void setPasswordBoxVisible(boolean passwordHasBeenSet) {
        passwordBox.setVisible(true);
        installationBox.setVisible(false);
        enableBox.setVisible(false);
        passwordField.setText("");
        cancelChangePasswordButton.setEnabled(passwordHasBeenSet);
    }

    public void setPasswordValue(String value) {
        passwordField.setText(value);
    }

    public void highlightPasswordInstructions(boolean enable) {
        // Red marks the instructions when the entered password was not accepted. False restores
        // black.
        passwordInstructions.setForeground(enable? Color.RED : Color.BLACK);
    }
}
