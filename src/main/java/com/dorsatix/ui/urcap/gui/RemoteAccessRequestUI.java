/*
 * Builds the Swing overlays for a remote-access session and switches them on the application
 * frame's glass pane. popupGlassPanel creates three views up front: a bottom session strip with
 * the timer and end and switch buttons, a collapsed options strip, and a modal control dialog.
 * Button listeners move between them. Switch enables the helper's view-only mode and shows the
 * options strip, Options opens the dialog, and the back-to-control button leaves view-only mode
 * and restores the session strip. The listeners read the shared panel and dialog fields when
 * clicked, so those fields must be built first, and disposeAllPanels clears them when the session
 * ends or fails.
 */
package com.dorsatix.ui.urcap.gui;

import com.dorsatix.application.ApplicationSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RemoteAccessRequestUI {
    /**
     * Static, so it is shared by every instance. It is set in the constructor and fetched again in
     * popupGlassPanel, and every glass-pane swap in the listeners targets this frame.
     */
    private static JFrame applicationMainFrame;

    protected final int DIALOG_WINDOW_MARGIN = 40;
    private final ResourceBundle bundle;
    private final JLabel remoteUserInControl = new JLabel();
    private final Color DARK_DARK_GREY = new Color(0x33, 0x33, 0x33);
    private final Color LIGHT_YELLOW = new Color(235, 202, 132);
    private final RemoteAccessRequestHelper remoteAccessRequestHelper;
    private JButton switchSessionButton;
    private JButton backControl;
    /**
     * This initial label is replaced by createTimerWidget, so updateTimerLabel writes to whichever
     * label the most recent createTimerWidget call placed in a panel.
     */
    private JLabel timeValueLabel = new JLabel();
    private Font timeValueLabelFont;
    private JLabel robotPowerOffWarning = new JLabel();
    private JLabel sessionInProgressLabel = new JLabel();
    private JLabel viewMessage = new JLabel();
    /**
     * Assigned by popupGlassPanel and set to null by disposeAllPanels. Listeners dereference it at
     * click time, so a click after disposal reaches a null field.
     */
    private JPanel glassPanePanel;
    private JPanel optionsPanePanel;
    /**
     * The modal control dialog built by createPopupDialog. disposeAllPanels disposes it but leaves
     * the reference in place.
     */
    private JDialog dialog;


    /**
     * The bundle and frame are read once here, and every label text later comes from this bundle.
     */
    public RemoteAccessRequestUI(RemoteAccessRequestHelper remoteAccessRequestHelper) {
        this.bundle = ApplicationSettings.Instance().getBundle();
        applicationMainFrame = JFrameUtils.getApplicationFrame().get();
        this.remoteAccessRequestHelper = remoteAccessRequestHelper;
    }

    /**
     * Sets raw text with no formatting, unlike updateTimer, which fills the session-in-progress
     * pattern.
     */
    public void updateTimerLabel(String text) {
        this.timeValueLabel.setText(text);
    }

    /**
     * The default session strip: a transparent 1280x65 bar with a light-yellow outline, its button
     * row centred between two glues.
     */
    private JPanel createDefaultModeRemoteSessionInProgress() {
        JPanel infoDialog = new JPanel();
        infoDialog.setPreferredSize(new Dimension(1280, 65));
        infoDialog.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoDialog.setOpaque(false);
        infoDialog.setBorder(new LineBorder(LIGHT_YELLOW, 2));
        infoDialog.setLayout(new BoxLayout(infoDialog, BoxLayout.X_AXIS));
        infoDialog.add(Box.createHorizontalGlue());
        infoDialog.add(createButtonPanel());
        infoDialog.add(Box.createHorizontalGlue());
        // Registering any mouse listener makes this strip the target of mouse events inside its
        // bounds, so clicks on the bar stop here instead of reaching the application beneath the
        // glass pane.
        infoDialog.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent mouseEvent) {
                mouseEvent.consume();
            }

            @Override
            public void mousePressed(MouseEvent mouseEvent) {
                mouseEvent.consume();
            }
        });

        return infoDialog;
    }

    private JPanel createButtonPanel() {
        JPanel buttonPanel = new JPanel();
        remoteUserInControl.setText(bundle.getString("remote_control.user.control"));
        Font font = remoteUserInControl.getFont();
        // Each label here is shrunk to 80% and truncated to an int: a 12-point font becomes (int)
        // 9.6 = 9 points.
        remoteUserInControl.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * 0.8)));
        remoteUserInControl.setForeground(Color.white);
        remoteUserInControl.setVisible(false); // hide remote user in control label by default
        switchSessionButton = new JButton(bundle.getString("remote_control.user.switch"));
        switchSessionButton.setOpaque(false);
        switchSessionButton.setForeground(Color.WHITE);
        switchSessionButton.setVisible(false); // hide switch session button by default
        // Enables view-only mode first. Only if the helper reports success is the session strip
        // hidden and the options strip installed. On failure, showErrorMessage ends the whole
        // session.
        switchSessionButton.addActionListener(actionEvent -> {
            // set server view only
            if (!remoteAccessRequestHelper.enableViewOnlyModeVNC(true))
                showErrorMessage(bundle.getString("remote.access.enable.viewOnly.vnc.error"));
            else {
                // switch glass pane
                glassPanePanel.setVisible(false);
                // A frame has one glass pane, so installing the options panel replaces the session
                // strip, which is hidden first.
                applicationMainFrame.setGlassPane(optionsPanePanel);
                optionsPanePanel.setVisible(true);
            }
        });

        JButton endSessionButton = new JButton(bundle.getString("remote_control.end.session"));
        endSessionButton.setForeground(Color.WHITE);
        endSessionButton.setOpaque(false);
        // The overlays are torn down before the helper closes the session, so the UI is gone even
        // if closing takes time.
        endSessionButton.addActionListener(actionEvent -> {
            disposeAllPanels();
            remoteAccessRequestHelper.closeRemoteSession();
        });
        // The insets are read from the switch button's default border. The end button then gets a
        // red 1-pixel line outside padding that matches, so both buttons line up. This requires
        // switchSessionButton to be created above.
        Insets buttonInsets = switchSessionButton.getBorder().getBorderInsets(switchSessionButton);
        endSessionButton.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.RED, 1),
                BorderFactory.createEmptyBorder(buttonInsets.top, buttonInsets.left, buttonInsets.bottom, buttonInsets.right)));
        // Left to right: timer, user-in-control label, switch button, end button, then the safety
        // note. The struts fix minimum gaps (20, 10 and 60 px), while the glues share the spare
        // width.
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(createTimerWidget());
        buttonPanel.add(remoteUserInControl);
        buttonPanel.add(Box.createHorizontalStrut(20));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(switchSessionButton);
        buttonPanel.add(Box.createHorizontalStrut(10));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(endSessionButton);
        buttonPanel.add(Box.createHorizontalStrut(60));
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(getSafetyMessageLabel());
        buttonPanel.setBackground(Color.BLACK);

        return buttonPanel;
    }

    /**
     * Italic and 80% of the default size. If the icon resource is missing, the label shows only
     * the text, because createImageIcon returns null.
     */
    private JLabel getSafetyMessageLabel(){
        ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + "info.png");
        String text = bundle.getString("remote_control.safety.info");
        JLabel safetyMessage = new JLabel(text, icon, SwingConstants.LEADING);

        Font font = safetyMessage.getFont();
        safetyMessage.setFont(new Font(font.getName(), Font.ITALIC, (int)(font.getSize() * 0.8)));
        safetyMessage.setForeground(Color.white);

        return safetyMessage;
    }

    /**
     * Resolves the path against the classpath through this class. A missing resource is only
     * reported on stderr, and callers then receive null.
     */
    private ImageIcon createImageIcon(String path) {
        URL imgURL = getClass().getResource(path);
        if (imgURL != null) {
            return new ImageIcon(imgURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Reveals the two controls that createButtonPanel hid. It must be called after
     * getOngoingRemoteSession, or switchSessionButton is still null.
     */
    public void enableRemoteSession() {
        this.switchSessionButton.setVisible(true);
        this.remoteUserInControl.setVisible(true);
    }

    /**
     * Shows the waiting-for-connection text until updateTimerLabel replaces it. The 20 px left
     * border keeps the text off the strip's edge.
     */
    private JPanel createTimerWidget() {
        JPanel timerPanel = new JPanel();
        timeValueLabel = new JLabel(bundle.getString("remote.access.waiting.connection"));

        timerPanel.setLayout(new BoxLayout(timerPanel, BoxLayout.Y_AXIS));
        timerPanel.add(timeValueLabel);
        Font font = timeValueLabel.getFont();
        timeValueLabelFont = new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8));
        timeValueLabel.setFont(timeValueLabelFont);
        timeValueLabel.setForeground(Color.WHITE);
        timerPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
        timerPanel.setBackground(Color.BLACK);

        return timerPanel;
    }

    /**
     * Builds a fresh session strip on each call and stores it in glassPanePanel.
     * BorderLayout.PAGE_END pins the 65 px bar to the bottom of the 200 px-high transparent pane.
     */
    public JPanel getOngoingRemoteSession() {
        glassPanePanel = new JPanel();
        glassPanePanel.setPreferredSize(new Dimension(1280, 200));
        glassPanePanel.setVisible(true);
        glassPanePanel.setOpaque(false);
        glassPanePanel.setLayout(new BorderLayout());
        glassPanePanel.add(createDefaultModeRemoteSessionInProgress(), BorderLayout.PAGE_END);

        return glassPanePanel;
    }

    /**
     * The 800 px height with PAGE_END places the options strip at the bottom of the frame area,
     * leaving the rest transparent.
     */
    public JPanel getOptionsButtonPanel() {
        JPanel messagePanel = new JPanel();
        messagePanel.setPreferredSize(new Dimension(1280, 800));
        messagePanel.setVisible(true);
        messagePanel.setOpaque(false);
        messagePanel.setLayout(new BorderLayout());
        messagePanel.add(createOptionsMode(), BorderLayout.PAGE_END);

        return messagePanel;
    }

    private JPanel createOptionsMode() {
        JPanel optionsPanel = new JPanel();
        optionsPanel.setPreferredSize(new Dimension(1280, 65));
        optionsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        optionsPanel.setOpaque(false);
        optionsPanel.setBorder(new LineBorder(LIGHT_YELLOW, 2)); // Add border with desired color
        optionsPanel.setLayout(new BoxLayout(optionsPanel, BoxLayout.X_AXIS));
        // A fixed 300x65 spacer pushes the options block 300 px in from the left edge, and the
        // trailing glue absorbs the rest.
        optionsPanel.add(Box.createRigidArea(new Dimension(300, 65)));
        optionsPanel.add(createOptionsButtonPanel());
        optionsPanel.add(Box.createHorizontalGlue());

        return optionsPanel;
    }

    private JPanel createOptionsButtonPanel() {
        // Create outter panel
        JPanel buttonPanel = new JPanel();
        buttonPanel.setPreferredSize(new Dimension(230, 65));
        buttonPanel.setMaximumSize(new Dimension(230, 65));

        // Create button
        ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + "contained-chevron.png");
        JButton optionsButton = new JButton(bundle.getString("remote.control.options"));
        optionsButton.setIcon(icon);
        optionsButton.setPreferredSize(new Dimension(200, 30));
        optionsButton.setMaximumSize(new Dimension(200, 30));
        Font font = optionsButton.getFont();
        optionsButton.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));
        optionsButton.setBackground(LIGHT_YELLOW);
        // The warning and back button are refreshed from the helper each time before the dialog
        // opens. Because the dialog is modal, setVisible(true) blocks this listener until the
        // dialog is hidden.
        optionsButton.addActionListener(actionEvent -> {
            updateWarningOnDialog(remoteAccessRequestHelper.isRobotPowerOff());
            glassPanePanel.setVisible(false);
            optionsPanePanel.setVisible(false);
            dialog.setVisible(true);});

        // Add button to internal panel
        JPanel optionsButtonPanel = new JPanel();
        optionsButtonPanel.add(optionsButton);
        optionsButtonPanel.setBackground(DARK_DARK_GREY);

        // stack the content to have a label on top of the button
        JPanel stackPanel = new JPanel();
        stackPanel.setLayout(new BoxLayout(stackPanel, BoxLayout.Y_AXIS));
        // A 200x25 label sits above the 200x30 button, both top-aligned inside a 230x65 dark-grey
        // block.
        JPanel viewLabel = getRemoteUserViewLabel();
        viewLabel.setAlignmentY(Component.TOP_ALIGNMENT);
        stackPanel.add(viewLabel);
        stackPanel.setBackground(DARK_DARK_GREY);
        optionsButtonPanel.setAlignmentY(Component.TOP_ALIGNMENT);
        stackPanel.add(optionsButtonPanel);

        buttonPanel.add(stackPanel);
        buttonPanel.setBackground(DARK_DARK_GREY);

        return buttonPanel;
    }

    /**
     * The content is built and packed before centring, so the dialog is centred at its final size.
     */
    private JDialog createPopupDialog() {
        JDialog dialog = new JDialog();
        // While shown, the modal dialog blocks input to other windows. DO_NOTHING_ON_CLOSE means
        // the title-bar close does nothing, so it can only be left through the close,
        // back-to-control or end-session buttons.
        dialog.setModal(true);
        dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        JPanel contentPanel = JFrameUtils.createDialogContent(createRemoteAccessDialog());
        addPanelToDialog(contentPanel, dialog);
        JFrameUtils.adjustHeightToFitInApplication(dialog, DIALOG_WINDOW_MARGIN);
        dialog.setAlwaysOnTop(true);
        dialog.pack();
        JFrameUtils.moveToCenter(dialog, 0, false);
        dialog.setResizable(false);

        return dialog;
    }

    /**
     * Validating before pack lays out the added panel so that pack sizes the dialog to it.
     */
    private void addPanelToDialog(JPanel panel, JDialog dialog) {
        dialog.getContentPane().add(panel);
        dialog.validate();
        dialog.pack();
    }

    private JPanel getRemoteUserViewLabel() {
        JPanel viewLabelPanel = new JPanel();

        // Display the text with the default time
        MessageFormat formatter = new MessageFormat(bundle.getString("remote_control.session.in.progress"));
        // The bundle pattern is a MessageFormat whose {0} receives "00:00" until updateTimer
        // supplies the live value. Single quotes in the pattern are treated as quoting characters,
        // not literal text.
        String sessionInProgressText = formatter.format(new Object[] { "00:00" });
        viewMessage.setText(sessionInProgressText);

        // Set the font size
        Font font = viewMessage.getFont();
        viewMessage.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));
        viewMessage.setForeground(Color.WHITE);


        viewLabelPanel.add(viewMessage);
        viewLabelPanel.setPreferredSize(new Dimension(200, 25));
        viewLabelPanel.setMaximumSize(new Dimension(200, 25));
        viewLabelPanel.setBackground(DARK_DARK_GREY);

        return viewLabelPanel;
    }

    /**
     * Four stacked rows in a 750x220 panel: title with timer, control buttons, power-off warning,
     * and close.
     */
    private JPanel createRemoteAccessDialog(){
        JPanel remoteAccessDialog = new JPanel();
        remoteAccessDialog.setPreferredSize(new Dimension(750, 220));
        remoteAccessDialog.setLayout(new BoxLayout(remoteAccessDialog, BoxLayout.Y_AXIS));
        remoteAccessDialog.add(getFirstLine());
        remoteAccessDialog.add(getSecondLine());
        remoteAccessDialog.add(getThirdLine());
        remoteAccessDialog.add(getFourthLine());

        return remoteAccessDialog;
    }

    private JPanel getFirstLine(){

        JPanel firstLine = new JPanel();
        firstLine.setLayout(new BoxLayout(firstLine, BoxLayout.X_AXIS));
        JLabel remoteAccessLabel = new JLabel(bundle.getString("remote.access"));
        Font font = remoteAccessLabel.getFont();
        remoteAccessLabel.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 1.2)));

        MessageFormat formatter = new MessageFormat(bundle.getString("remote_control.session.in.progress"));
        String sessionInProgressText = formatter.format(new Object[] { "00:00" });
        // The label is replaced each time the dialog content is built, so updateTimer writes to
        // the label in the latest dialog.
        this.sessionInProgressLabel = new JLabel(sessionInProgressText, SwingConstants.RIGHT);
        font = sessionInProgressLabel.getFont();
        sessionInProgressLabel.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));

        firstLine.add(remoteAccessLabel);
        firstLine.add(sessionInProgressLabel);
        firstLine.setBorder(new EmptyBorder(20, 20, 20, 20));

        return firstLine;
    }

    private JPanel getSecondLine(){

        JPanel secondLine = new JPanel();
        secondLine.setLayout(new BoxLayout(secondLine, BoxLayout.X_AXIS));
        this.backControl = new JButton(bundle.getString("remote_control.back.control"));
        backControl.setMaximumSize(new Dimension(180, 40));
        backControl.setOpaque(false);
        // disable view only mode of the VNC server
        backControl.addActionListener(actionEvent -> {
            // Leaves view-only mode first. Only on success are the options strip and dialog hidden
            // and the session strip reinstalled. A failure ends the session through
            // showErrorMessage.
            if (!remoteAccessRequestHelper.enableViewOnlyModeVNC(false))
                showErrorMessage(bundle.getString("remote.access.disable.viewOnly.vnc.error"));
            else {
                // hide popup and set the session panel in the glass pane of the application
                optionsPanePanel.setVisible(false);
                dialog.setVisible(false);
                // Called before the glass pane is swapped back, while the dialog is already
                // hidden.
                remoteAccessRequestHelper.exitInitScreenIfBeingShown();
                applicationMainFrame.setGlassPane(glassPanePanel);
                glassPanePanel.setVisible(true);
            } });

        JButton endSession = new JButton(bundle.getString("remote_control.end.session"));
        endSession.setOpaque(false);
        Insets buttonInsets = backControl.getBorder().getBorderInsets(backControl);
        endSession.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(Color.RED, 1),
                BorderFactory.createEmptyBorder(buttonInsets.top, buttonInsets.left, buttonInsets.bottom, buttonInsets.right)));
        endSession.setMaximumSize(new Dimension(50, 40));
        endSession.addActionListener(actionEvent -> {
            disposeAllPanels();
            remoteAccessRequestHelper.closeRemoteSession();
        });

        JLabel controlLabel = new JLabel(bundle.getString("remote_control.cobot.operator"));
        Font font = controlLabel.getFont();
        controlLabel.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));

        secondLine.add(controlLabel, Float.valueOf(0.0f));
        secondLine.add(backControl);
        secondLine.add(Box.createHorizontalStrut(40));
        secondLine.add(endSession);
        secondLine.setBorder(new EmptyBorder(0, 20, 0, 20));

        return secondLine;
    }

    /**
     * Shows the error, closes the remote session and removes every overlay, so any view-only
     * failure ends the session instead of leaving a half-switched UI.
     */
    private void showErrorMessage(String errorMessage) {
        remoteAccessRequestHelper.showErrorMessage(errorMessage);
        remoteAccessRequestHelper.closeRemoteSession();
        disposeAllPanels();
    }

    private JPanel getThirdLine(){
        JPanel thirdLine = new JPanel(new BorderLayout());

        robotPowerOffWarning.setText(bundle.getString("remote_control.power.off.warning"));
        ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + "error.png");
        robotPowerOffWarning = new JLabel(bundle.getString("remote_control.power.off.warning"), icon, SwingConstants.LEADING);

        Font font = robotPowerOffWarning.getFont();
        robotPowerOffWarning.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));
        robotPowerOffWarning.setMaximumSize(new Dimension(200, 30));
        robotPowerOffWarning.setBorder(new EmptyBorder(0, 0, 0, 0));
        thirdLine.add(robotPowerOffWarning, BorderLayout.LINE_START);
        thirdLine.setBorder(new EmptyBorder(0, 20, 0, 20));
        // Starts hidden. Only updateWarningOnDialog changes its visibility afterwards.
        robotPowerOffWarning.setVisible(false);

        return thirdLine;
    }

    /**
     * The close button collapses the dialog to the options strip without touching view-only mode,
     * so the remote user keeps their current access.
     */
    private JPanel getFourthLine(){

        JPanel fourthLine = new JPanel(new BorderLayout());
        JButton closeWindow = new JButton(bundle.getString("remote_control.close.window"));
        ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + "chevron-down.png");
        closeWindow.setIcon(icon);

        Font font = closeWindow.getFont();
        closeWindow.setFont(new Font(font.getName(), font.getStyle(), (int)(font.getSize() * 0.8)));
        // hide popup and set the options panel in the glass pane of the application
        closeWindow.addActionListener(actionEvent -> {
            glassPanePanel.setVisible(false);
            applicationMainFrame.setGlassPane(optionsPanePanel);
            optionsPanePanel.setVisible(true);
            dialog.setVisible(false);
        });

        fourthLine.add(closeWindow, BorderLayout.LINE_START);
        fourthLine.setMaximumSize(new Dimension(750, 30));
        fourthLine.setBorder(new EmptyBorder(0, 20, 20, 20));

        return fourthLine;
    }

    /**
     * Requires createPopupDialog to have run, since backControl is null until getSecondLine builds
     * it. The options listener calls this with the helper's power-off state just before showing
     * the dialog.
     */
    public void updateWarningOnDialog(boolean isRobotPowerOff) {
        this.backControl.setEnabled(isRobotPowerOff);
        this.robotPowerOffWarning.setVisible(!isRobotPowerOff);
    }

    /**
     * Fills the same pattern for both labels, so the dialog title and the options-strip caption
     * always show the same remaining time.
     */
    public void updateTimer(String timeRemaining) {
        MessageFormat formatter = new MessageFormat(bundle.getString("remote_control.session.in.progress"));
        String sessionInProgressText = formatter.format(new Object[] { timeRemaining });
        this.sessionInProgressLabel.setText(sessionInProgressText);

        formatter = new MessageFormat(bundle.getString("remote_control.session.in.progress"));
        this.viewMessage.setText(formatter.format(new Object[] { timeRemaining }));
    }

    /**
     * Each step is null-guarded, so this is harmless before popupGlassPanel or when called twice.
     * The panels are hidden, but they remain the frame's glass pane until another is set.
     */
    public void disposeAllPanels(){
        if (glassPanePanel != null) {
            glassPanePanel.setVisible(false);
            glassPanePanel = null;
        }
        if (optionsPanePanel != null) {
            optionsPanePanel.setVisible(false);
            optionsPanePanel = null;
        }
        if (dialog != null)
            dialog.dispose();
    }

    /**
     * Order matters: the session strip, dialog and options strip must all exist before any button
     * can be clicked, because their listeners read these fields. Only the session strip is shown.
     * The dialog stays hidden until Options is pressed.
     */
    public void popupGlassPanel(){
        this.glassPanePanel = getOngoingRemoteSession();
        this.dialog = createPopupDialog();
        dialog.setAlwaysOnTop(true);
        this.optionsPanePanel = getOptionsButtonPanel();
        // Fetches the frame again at show time and keeps it on top, so the overlay stays over
        // other windows.
        applicationMainFrame = JFrameUtils.getApplicationFrame().get();
        applicationMainFrame.setGlassPane(glassPanePanel);
        applicationMainFrame.setAlwaysOnTop(true);
        glassPanePanel.setVisible(true);
        dialog.setVisible(false);
    }
}
