package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 *
 * The time diagnostics panel contains the UI elements to enable the user to change the system time and/or timezone.
 * 
 * 
 */

public class TimeDiagnosticsPanel extends JPanel implements TimeSettingsChangeListener {

  // Bundle containing re-usable constants/messages
  private final ResourceBundle bundle = ResourceBundle.getBundle("ui/MessageBundle", Locale.getDefault(),
      DiagnosticsPanel.class.getClassLoader());

  // Device Time/Time Zone settings panels
  private SetTimePanel setTimePanel;

  private TimeZonePanel timeZonePanel;

  // Buttons to Apply, Reset and Save&Reboot the settings
  private JButton applyButton;

  private JButton resetButton;

  private JButton saveAndRebootButton;

  private JLabel restartWarningLabel;

  private JPanel currentCard;

  private JPanel settingsPanel;

  // Navigation button used to switch between panels to configure corresponding settings
  private JButton navigateButton;

  private boolean isPendingChanges;

  private final String BUTTON_TEXT_NEXT = bundle.getString("telemetry.diagnostics.system.button.next");

  private final String BUTTON_TEXT_BACK = bundle.getString("telemetry.diagnostics.system.button.back");

  private static final String TIMEZONE_PANEL = "TimezoneSettings";

  private static final String TIME_PANEL = "TimeSettings";

  public TimeDiagnosticsPanel() {
    restartWarningLabel = new JLabel(bundle.getString("telemetry.diagnostics.system.reboot.warning"));

    initPanels();
    initButtons();
    initLayout();
  }

  private void initPanels() {
    setTimePanel = new SetTimePanel();
    timeZonePanel = new TimeZonePanel();

    setTimePanel.setChangeListener(this);
    timeZonePanel.setChangeListener(this);
  }

  private void initButtons() {
    // Create all the buttons
    resetButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.reset"));
    applyButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.apply"));
    saveAndRebootButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.save"));
    navigateButton = new JButton(BUTTON_TEXT_NEXT);

    // Jpanel opens; it will first show timezone panels with disabled
    // Apply/Reset buttons
    setPendingChangesState(false);

    applyButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        TimeDiagnosticsPanel.this.setPendingChangesState(false);
        TimeDiagnosticsPanel.this.timeZonePanel.apply();
      }
    });

    saveAndRebootButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        TimeDiagnosticsPanel.this.setTimePanel.apply();
      }
    });

    resetButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        TimeDiagnosticsPanel.this.setPendingChangesState(false);
        if (TimeDiagnosticsPanel.this.currentCard.equals(TimeDiagnosticsPanel.this.timeZonePanel)) {
          TimeDiagnosticsPanel.this.timeZonePanel.cancel();
        } else if (TimeDiagnosticsPanel.this.currentCard.equals(TimeDiagnosticsPanel.this.setTimePanel)) {
          TimeDiagnosticsPanel.this.setTimePanel.cancel();
        }
      }
    });

    navigateButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        if (TimeDiagnosticsPanel.this.currentCard.equals(TimeDiagnosticsPanel.this.timeZonePanel)) {
          TimeDiagnosticsPanel.this.showCard(TIME_PANEL);
        } else if (TimeDiagnosticsPanel.this.currentCard.equals(TimeDiagnosticsPanel.this.setTimePanel)) {
          TimeDiagnosticsPanel.this.showCard(TIMEZONE_PANEL);
        }
      }
    });
  }

  private void initLayout() {
    settingsPanel = new JPanel(new CardLayout());

    settingsPanel.add(timeZonePanel, TIMEZONE_PANEL);
    settingsPanel.add(setTimePanel, TIME_PANEL);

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
        .addGroup(
            layout.createSequentialGroup()
                .addComponent(applyButton)
                .addComponent(saveAndRebootButton)
                .addComponent(resetButton)
                .addComponent(navigateButton)));

    layout.setVerticalGroup(layout.createSequentialGroup()
        .addComponent(headline)
        .addComponent(settingsPanel)
        .addComponent(restartWarningLabel)
        .addGroup(
            layout.createParallelGroup()
                .addComponent(applyButton)
                .addComponent(saveAndRebootButton)
                .addComponent(resetButton)
                .addComponent(navigateButton)));
  }

  // Change the panel being shown according to user interaction or action
  private void showCard(String cardName) {
    CardLayout cardLayout = (CardLayout) settingsPanel.getLayout();
    if (TIMEZONE_PANEL.equals(cardName)) {
      currentCard = timeZonePanel;
      timeZonePanel.enter();
      navigateButton.setText(BUTTON_TEXT_NEXT);
      applyButton.setVisible(true);
      saveAndRebootButton.setVisible(false);
      setTimePanel.exit();
    } else if (TIME_PANEL.equals(cardName)) {
      currentCard = setTimePanel;
      setTimePanel.enter();
      navigateButton.setText(BUTTON_TEXT_BACK);
      applyButton.setVisible(false);
      saveAndRebootButton.setVisible(true);
    }
    cardLayout.show(settingsPanel, cardName);
    // Set pending changes state to false when we move out of a panel
    setPendingChangesState(false);
  }

  @Override
  public void timezoneSettingsChanged() {
    setPendingChangesState(true);
  }

  private void setPendingChangesState(boolean isUnsavedChanges) {
    this.isPendingChanges = isUnsavedChanges;
    updateButtonState();
  }

  private void updateButtonState() {
    applyButton.setEnabled(isPendingChanges);
    resetButton.setVisible(isPendingChanges);
    navigateButton.setVisible(!isPendingChanges);

    // Update Save and Reboot button and show restart warning together based
    // on pending changes status
    saveAndRebootButton.setEnabled(isPendingChanges);
    boolean isRebootRequired = saveAndRebootButton.isEnabled()
        && saveAndRebootButton.isVisible();
    restartWarningLabel.setVisible(isRebootRequired);
  }
}
