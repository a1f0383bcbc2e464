package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This Panel contains the different panels for time setting stuff
 *
 * The time diagnostics panel contains the UI elements to enable the user to change the system time and/or timezone.
 */
public class TimeDiagnosticsPanel extends JPanel implements TimeSettingsChangeListener {

    // Bundle containing re-usable constants/messages
    private final ResourceBundle bundle;
    /**
     * This flag drives which buttons are enabled or visible, and whether the restart warning is
     * shown.
     */
    private boolean isPendingChanges;
    private final String BUTTON_TEXT_NEXT;
    private final String BUTTON_TEXT_BACK;

    private static final String TIMEZONE_PANEL = "TimezoneSettings";
    private static final String TIME_PANEL = "TimeSettings";

    // Device Time/Time Zone settings panels
    private SetTimePanel setTimePanel;
    private TimeZonePanel timeZonePanel;

    // Buttons to Apply, Reset and Save&Reboot the settings
    private JButton applyButton;
    private JButton resetButton;

    private JButton saveAndRebootButton;

    private JButton synchronizeAndRebootButton;

    private JLabel restartWarningLabel;

    private JPanel currentCard;

    private JPanel settingsPanel;

    // Navigation button used to switch between panels to configure corresponding settings
    private JButton navigateButton;

    public TimeDiagnosticsPanel(ResourceBundle bundle) {
        this.bundle = bundle;

        BUTTON_TEXT_NEXT = bundle.getString("telemetry.diagnostics.system.button.next");
        BUTTON_TEXT_BACK = bundle.getString("telemetry.diagnostics.system.button.back");

        restartWarningLabel = new JLabel(bundle.getString("telemetry.diagnostics.system.reboot.warning"));

        // Order matters: the buttons' listeners use the panels, setPendingChangesState needs every
        // button to exist, and initLayout calls showCard, which touches the buttons.
        initPanels();
        initButtons();
        initLayout();
    }

    private void initPanels() {
        setTimePanel = new SetTimePanel(bundle);
        timeZonePanel = new TimeZonePanel(bundle);

        // Both child panels report edits back through timezoneSettingsChanged.
        setTimePanel.setChangeListener(this);
        timeZonePanel.setChangeListener(this);
    }

    private void initButtons() {
        // Create all the buttons
        resetButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.reset"));
        applyButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.apply"));
        saveAndRebootButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.save"));
        synchronizeAndRebootButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.synchronize"));
        navigateButton = new JButton(BUTTON_TEXT_NEXT);

        // Jpanel opens; it will first show timezone panels with disabled
        // Apply/Reset buttons
        setPendingChangesState(false);

        applyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Pending state is cleared before applying. The time zone panel logs failures and
                // does not report them, so the buttons revert either way.
                setPendingChangesState(false);
                timeZonePanel.apply();
            }
        });

        saveAndRebootButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Saving leaves the pending state unchanged.
                setTimePanel.apply();
            }
        });

        synchronizeAndRebootButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // This button only asks the time panel to show its unsaved-changes dialog.
                setTimePanel.showUnsavedChangesDialog();
            }
        });

        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                setPendingChangesState(false);

                // currentCard is always set, because initLayout shows the time zone card before
                // any button can be pressed.
                if (currentCard.equals(timeZonePanel)) {
                    timeZonePanel.cancel();
                } else if (currentCard.equals(setTimePanel)) {
                    setTimePanel.cancel();
                }
            }
        });

        // Toggles between the two cards. The button is hidden while there are pending changes, so
        // a card cannot be left with unapplied edits.
        navigateButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                if (currentCard.equals(timeZonePanel)) {
                    showCard(TIME_PANEL);
                } else if (currentCard.equals(setTimePanel)) {
                    showCard(TIMEZONE_PANEL);
                }
            }
        });
    }

    private void initLayout() {
        // Create panel which contains the cards.
        settingsPanel = new JPanel(new CardLayout());
        settingsPanel.add(timeZonePanel, TIMEZONE_PANEL);
        settingsPanel.add(setTimePanel, TIME_PANEL);
        // This also sets currentCard and makes the time zone panel reload the system zone.
        showCard(TIMEZONE_PANEL);

        JLabel headline = new JLabel(bundle.getString("telemetry.diagnostics.system.intro"));
        headline.setPreferredSize(new Dimension(200, 100));

        // Set restart warning label initially false so that we see it only
        // when there are changes to save
        restartWarningLabel.setVisible(false);

        GroupLayout layout = new GroupLayout(this);
        // Sets the horizontal and vertical designs of the panel
        // based on order in which components are added/arranged
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(headline)
                .addComponent(settingsPanel)
                .addComponent(restartWarningLabel)
                .addGroup(layout.createSequentialGroup()
                        .addComponent(applyButton)
                        .addComponent(saveAndRebootButton)
                        .addComponent(synchronizeAndRebootButton)
                        .addComponent(resetButton)
                        .addComponent(navigateButton)
                )
        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(headline)
                .addComponent(settingsPanel)
                .addComponent(restartWarningLabel)
                .addGroup(layout.createParallelGroup()
                        .addComponent(applyButton)
                        .addComponent(saveAndRebootButton)
                                .addComponent(synchronizeAndRebootButton)
                        .addComponent(resetButton)
                        .addComponent(navigateButton)
                )
        );
    }

    // Change the panel being shown according to user interaction or action
    private void showCard(String cardName) {
        // enter() may fire change notifications. The final setPendingChangesState(false) overrides
        // them, so a card always opens without pending changes.
        CardLayout cardLayout = (CardLayout) settingsPanel.getLayout();
        if (TIMEZONE_PANEL.equals(cardName)) {
            currentCard = timeZonePanel;
            timeZonePanel.enter();
            navigateButton.setText(BUTTON_TEXT_NEXT);
            applyButton.setVisible(true);
            saveAndRebootButton.setVisible(false);
            synchronizeAndRebootButton.setVisible(false);
            // Also runs for the initial card, before the time panel has ever been entered.
            setTimePanel.exit();
        } else if (TIME_PANEL.equals(cardName)) {
            currentCard = setTimePanel;
            setTimePanel.enter();
            navigateButton.setText(BUTTON_TEXT_BACK);
            applyButton.setVisible(false);
            saveAndRebootButton.setVisible(true);
            synchronizeAndRebootButton.setVisible(true);
        }
        // cardName must be one of the names used in settingsPanel.add. Otherwise only the pending
        // state is reset.
        cardLayout.show(settingsPanel, cardName);
        // Set pending changes state to false when we move out of a panel
        setPendingChangesState(false);
    }

    @Override
    public void timezoneSettingsChanged() {
        setPendingChangesState(true);
    }

    /**
     * Changes the appearance of the buttons depending on the parameter "isUnsavedChanges".
     *
     * @param isUnsavedChanges Boolean if there are unsaved or unapplied changes in the settings
     */
    private void setPendingChangesState(boolean isUnsavedChanges) {
        isPendingChanges = isUnsavedChanges;
        updateButtonState();
    }

    private void updateButtonState() {
        applyButton.setEnabled(isPendingChanges);
        // While changes are pending, Reset is shown and navigation is hidden.
        resetButton.setVisible(isPendingChanges);
        navigateButton.setVisible(!isPendingChanges);
        // Update Save and Reboot button and show restart warning together based
        // on pending changes status
        saveAndRebootButton.setEnabled(isPendingChanges);

        // The warning appears only on the time card with pending changes. On the time zone card
        // the save button is hidden, so no warning is shown.
        boolean isRebootRequired = saveAndRebootButton.isEnabled() && saveAndRebootButton.isVisible();
        restartWarningLabel.setVisible(isRebootRequired);
    }
}
