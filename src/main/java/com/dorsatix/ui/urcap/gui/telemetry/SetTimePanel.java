/*
 * Lets the user shift the shown system clock by hour, minute and second offsets, then write that
 * time to the operating system and exit the JVM once a restart dialog is confirmed. The plus and
 * minus buttons each carry a TimeOffsetListener. The listener adds to the shared TimeOffset and
 * redraws the fields, and a long press keeps adding on a timer. enter() clears the offset and
 * starts a 100 ms redraw of the live time plus the offset, and exit() stops that redraw. apply()
 * opens the restart dialog only when some offset is non-zero. The dialog's reboot option runs
 * shell commands on a background thread, and its cancel option clears the offset and closes the
 * dialog.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.AbstractButton;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SetTimePanel
        extends JPanel
        implements ApplyCancelPanel {
    /**
     * Each system command is run as "/bin/bash -c <command>", so the command string is parsed by
     * the shell, including the quotes added around the date.
     */
    private static final String BIN_BASH = "/bin/bash";
    private static final String COMMAND = "-c";
    private static final String SET_NTP_FALSE = "timedatectl set-ntp false";
    private static final String SET_DATE = "date --set=";
    private static final String SET_HWCLOCK = "hwclock -w";

    private final ResourceBundle bundle;
    private static final Logger LOGGER = LoggerFactory.getLogger(SetTimePanel.class.getName());

    private JTextField hourField;
    private AbstractButton hourMinus;
    private AbstractButton hourPlus;
    private JTextField minuteField;
    private AbstractButton minuteMinus;
    private AbstractButton minutePlus;
    private JTextField secondField;
    private AbstractButton secondMinus;
    private AbstractButton secondPlus;
    private JTextArea dateField;
    /**
     * The four formatters split one Date into the hour, minute, second and date texts.
     * setTimeZoneOnDateFormatters() moves all of them to the JVM default zone on each enter().
     */
    private final SimpleDateFormat minFormat;
    private final SimpleDateFormat secFormat;
    private SimpleDateFormat currentHourFormat;
    private SimpleDateFormat dateFormat;
    /**
     * Redraw timer that exists only between enter() and exit(). exit() cancels it and sets it to
     * null.
     */
    private java.util.Timer timer;
    /**
     * The offset the user has added to the live clock. It is replaced by a fresh all-zero instance
     * instead of being reset field by field.
     */
    private TimeOffset timeOffset;

    private TimeSettingsChangeListener notifyChangeListener;
    /**
     * Kept so that cancel() can dispose of the dialog opened by showUnsavedChangesDialog(). It is
     * null when no dialog is open.
     */
    private JDialog restartWarningDialog;

    /**
     * Components must exist before setLayout() places them, which is why initComponents() runs
     * first.
     */
    public SetTimePanel(ResourceBundle bundle) {
        this.bundle = bundle;

        minFormat = new SimpleDateFormat("mm");
        secFormat = new SimpleDateFormat("ss");
        currentHourFormat = new SimpleDateFormat("HH");
        dateFormat = new SimpleDateFormat("E, dd MMM yyyy z");
        timeOffset = new TimeOffset();
        initComponents();
        setLayout();
    }

    /**
     * Builds a 3-row by 5-column grid, with plus buttons on row 0, fields and colon labels on row
     * 1 and minus buttons on row 2. The grid is stacked below the title label and the date text
     * through a GroupLayout on this panel.
     */
    private void setLayout() {
        JPanel setTimePanel = new JPanel();
        GridBagLayout gridBagLayout = new GridBagLayout();
        GridBagConstraints gbc = new GridBagConstraints();

        setTimePanel.setLayout(gridBagLayout);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.2;
        setTimePanel.add(hourPlus, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.weightx = 0.2;
        setTimePanel.add(minutePlus, gbc);

        gbc.gridx = 4;
        gbc.gridy = 0;
        gbc.weightx = 0.2;
        setTimePanel.add(secondPlus, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.weightx = 0.2;
        setTimePanel.add(hourField, gbc);

        gbc.gridx = 1;
        gbc.gridy = 1;
        gbc.weightx = 0.1;
        setTimePanel.add(new JLabel(" : "), gbc);

        gbc.gridx = 2;
        gbc.gridy = 1;
        gbc.weightx = 0.2;
        setTimePanel.add(minuteField, gbc);

        gbc.gridx = 3;
        gbc.gridy = 1;
        gbc.weightx = 0.1;
        setTimePanel.add(new JLabel(" : "), gbc);

        gbc.gridx = 4;
        gbc.gridy = 1;
        gbc.weightx = 0.2;
        setTimePanel.add(secondField, gbc);

        gbc.gridx = 0;
        gbc.gridy = 2;
        gbc.weightx = 0.2;
        setTimePanel.add(hourMinus, gbc);

        gbc.gridx = 2;
        gbc.gridy = 2;
        gbc.weightx = 0.2;
        setTimePanel.add(minuteMinus, gbc);

        gbc.gridx = 4;
        gbc.gridy = 2;
        gbc.weightx = 0.2;
        setTimePanel.add(secondMinus, gbc);

        JLabel setTimeLabel = new JLabel(bundle.getString("telemetry.diagnostics.system.settings.label"));

        // The actual layout
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        // Both groups list the same three components. GroupLayout requires each component to
        // appear in both the horizontal and the vertical group.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(setTimeLabel)
                .addComponent(dateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                .addComponent(setTimePanel,  GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE));

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(setTimeLabel)
                .addComponent(dateField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
                        GroupLayout.PREFERRED_SIZE)
                .addComponent(setTimePanel,  GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
                        GroupLayout.PREFERRED_SIZE));
    }

    /**
     * The fields start at "12", "00" and "00" and the date shows the current day. enter() later
     * overwrites all of them with the live time.
     */
    private void initComponents() {
        // Create the time fields and the date display
        hourField = new JTextField();
        hourField.setPreferredSize(new java.awt.Dimension(70, 30));

        minuteField = new JTextField();
        minuteField.setPreferredSize(new java.awt.Dimension(70, 30));

        secondField = new JTextField();
        secondField.setPreferredSize(new java.awt.Dimension(70, 30));

        dateField = new JTextArea();
        dateField.setEditable(false);
        Font font = dateField.getFont();
        // OR-ing BOLD into the existing style keeps any italic the default font already has.
        dateField.setFont(font.deriveFont(font.getStyle() | Font.BOLD));
        dateField.setPreferredSize(new java.awt.Dimension(250, 20));

        // Each button adds one unit of its own Calendar field, positive for plus and negative for
        // minus.
        hourPlus = createIncreaseButton(new TimeOffsetListener(Calendar.HOUR_OF_DAY, 1));
        hourMinus = createDecreaseButton(new TimeOffsetListener(Calendar.HOUR_OF_DAY, -1));
        hourField.setHorizontalAlignment(JTextField.CENTER);
        hourField.setText("12");

        minutePlus = createIncreaseButton(new TimeOffsetListener(Calendar.MINUTE, 1));
        minuteMinus = createDecreaseButton(new TimeOffsetListener(Calendar.MINUTE, -1));
        minuteField.setHorizontalAlignment(JTextField.CENTER);
        minuteField.setText("00");

        secondField.setHorizontalAlignment(JTextField.CENTER);
        secondField.setText("00");

        secondPlus = createIncreaseButton(
                new TimeOffsetListener(Calendar.SECOND, 1));
        secondMinus = createDecreaseButton(
                new TimeOffsetListener(Calendar.SECOND, -1));

        dateField.setBackground(Color.WHITE);
        final Calendar c = Calendar.getInstance();
        dateField.setText("" + dateFormat.format(c.getTime()));
    }

    private AbstractButton createIncreaseButton(MouseListener listener) {
        return createButton("+", listener);
    }

    private AbstractButton createDecreaseButton(MouseListener listener) {
        return createButton("-", listener);
    }

    /**
     * The listener is attached as a MouseListener rather than an ActionListener, so presses and
     * releases can be seen separately to drive the long-press repeat.
     */
    private AbstractButton createButton(String text, MouseListener listener) {
        AbstractButton result = new JButton();
        result.setText(text);
        result.setPreferredSize(new Dimension(70, 25));
        result.addMouseListener(listener);
        return result;
    }

    /**
     * Each field is tested on its own, so an hour of +1 with a minute of -60 still counts as
     * adjusted even though the resulting time is the same.
     */
    private boolean isTimeAdjusted() {
        return timeOffset.get(Calendar.HOUR_OF_DAY) != 0 ||
                timeOffset.get(Calendar.MINUTE) != 0 ||
                timeOffset.get(Calendar.SECOND) != 0;
    }

    /**
     * Press-and-hold stepper for one Calendar field. A press steps once at once; after
     * LONG_PRESS_DELAY ms it steps again every REPEAT_RATE ms until release.
     */
    private class TimeOffsetListener
            extends MouseAdapter {
        final static int LONG_PRESS_DELAY = 400;
        final static int REPEAT_RATE = 100;

        private final int field;
        private final int amount;
        /**
         * Repeat timer for the current press. A new one is created on each press.
         */
        private Timer longPress;

        public TimeOffsetListener(int field, int amount) {
            this.field = field;
            this.amount = amount;
        }

        /**
         * The change listener is told only once per press, not on every repeated step.
         */
        @Override
        public void mousePressed(java.awt.event.MouseEvent e) {
            update();
            notifyChanges();

            // Timer tasks run off the Swing thread, so each step is posted with invokeLater before
            // it touches the offset and the text fields.
            longPress = new Timer();
            longPress.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    SwingUtilities.invokeLater(
                            new Runnable() {
                                @Override
                                public void run() {
                                    update();
                                }
                            });
                }
            }, LONG_PRESS_DELAY, REPEAT_RATE);
        }

        /**
         * Stopping the timer ends the repeats. Steps that were already posted with invokeLater
         * still run.
         */
        @Override
        public void mouseReleased(MouseEvent e) {
            longPress.cancel();
        }

        /**
         * A held button moves 10 units per second after the first 400 ms. The offset is not
         * bounded and wraps only when Calendar applies it.
         */
        private void update() {
            timeOffset.add(field, amount);
            updateClock();
        }

        private void notifyChanges() {
            if (notifyChangeListener != null) {
                notifyChangeListener.timezoneSettingsChanged();
            }
        }
    }

    /**
     * Plain counters, one for each supported Calendar field. Any other field constant is ignored
     * by add() and reads as 0 in get().
     */
    private class TimeOffset {
        private final int hourField = Calendar.HOUR_OF_DAY;
        private final int minuteField = Calendar.MINUTE;
        private final int secondField = Calendar.SECOND;

        private int hour;
        private int minute;
        private int second;

        /**
         * The switch can use these fields as case labels because they are final and set from
         * compile-time constants.
         */
        public void add(int field, int amount) {
            switch (field) {
                case hourField:
                    hour += amount;
                    break;
                case minuteField:
                    minute += amount;
                    break;
                case secondField:
                    second += amount;
                    break;
            }
        }

        public int get(int field) {
            switch (field) {
                case hourField:
                    return hour;
                case minuteField:
                    return minute;
                case secondField:
                    return second;
            }
            return 0;
        }
    }

    /**
     * Redraws all four displays from a single adjusted Date, so they always agree with each other.
     */
    public void updateClock() {
        Date time = getAdjustedTime();

        hourField.setText("" + currentHourFormat.format(time.getTime()));
        minuteField.setText("" + minFormat.format(time.getTime()));
        secondField.setText("" + secFormat.format(time.getTime()));
        dateField.setText("" + dateFormat.format(time.getTime()));
    }

    /**
     * Calendar.add carries overflow into larger fields. For example, 12:59:30 with a minute offset
     * of +2 gives 13:01:30, and an hour offset of -13 at 10:00 moves to 21:00 on the previous day.
     */
    private Date getAdjustedTime() {
        final Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, timeOffset.get(Calendar.HOUR_OF_DAY));
        c.add(Calendar.MINUTE, timeOffset.get(Calendar.MINUTE));
        c.add(Calendar.SECOND, timeOffset.get(Calendar.SECOND));
        return c.getTime();
    }

    /**
     * The commands block on waitFor, so they run on a new thread to keep the Swing thread free.
     */
    private void setTimeAndRestart() {

        // The target time is fixed when the reboot option is chosen, not when the date command
        // runs.
        final Date time = getAdjustedTime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Disable NTP before changing the time, else network time overrides it
                    Process disableNTP = Runtime.getRuntime().exec(new String[]{BIN_BASH, COMMAND, SET_NTP_FALSE});
                    disableNTP.waitFor();

                    // Set the date and wait until it has been applied
                    Process setDate = Runtime.getRuntime().exec(new String[]{BIN_BASH, COMMAND, SET_DATE + '\"'+ time + '\"' });
                    setDate.waitFor();

                    // Write the system time to the hardware clock, then exit with code 10
                    Runtime.getRuntime().exec(new String[]{BIN_BASH, COMMAND, SET_HWCLOCK}).waitFor();
                    // The JVM exits with status 10 only after all three commands have finished.
                    System.exit(10);
                } catch (Exception e) {
                    LOGGER.warn("Could not set system time : " + e);

                }
            }
        }).start();

    }

    /**
     * Choosing reboot applies the offset and exits. Choosing cancel runs cancel(), which also
     * disposes of this dialog.
     */
    public void showUnsavedChangesDialog() {
        OptionsMessageDialogBuilder optionsMessageDialogBuilder = new OptionsMessageDialogBuilder()
                .setTextMessage(bundle.getString("telemetry.dialogue.warning.content.reboot"))
                .setTitle(bundle.getString("telemetry.dialogue.warning.title"))
                .setOption1Text(bundle.getString("telemetry.dialogue.warning.button.reboot"))
                .setOption2Text(bundle.getString("telemetry.dialogue.warning.button.cancel"))
                .setOption1Listener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        setTimeAndRestart();
                    }
                })
                .setOption2Listener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        cancel();
                    }
                });

        restartWarningDialog = optionsMessageDialogBuilder.build();
        restartWarningDialog.setVisible(true);
    }

    public void setChangeListener(TimeSettingsChangeListener listener) {
        notifyChangeListener = listener;
    }

    /**
     * With an all-zero offset, apply does nothing: no dialog opens and no command runs.
     */
    @Override
    public void apply() {
        if (isTimeAdjusted()) {
            showUnsavedChangesDialog();
        }
    }

    /**
     * Clears the offset and redraws at once, so the fields show the live time again before the
     * dialog is closed.
     */
    @Override
    public void cancel() {
        setTimeOffsetToZero();
        updateClock();
        disposeDialog(restartWarningDialog);
        restartWarningDialog = null;
    }

    /**
     * Disposal is posted to the Swing thread. The null check covers cancel() being called when no
     * dialog was shown.
     */
    private void disposeDialog(final JDialog dialog) {
        SwingUtilities.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.dispose();
                        }
                    }
                });
    }

    /**
     * The zone is set again on each entry, so a default time zone changed by another panel shows
     * up here.
     */
    @Override
    public void enter() {
        setTimeOffsetToZero();
        setTimeZoneOnDateFormatters();
        updateClock();

        // Update clock every 100ms
        timer = new java.util.Timer(true);
        // Starts with no delay and redraws every 100 ms until exit() cancels it. The timer is a
        // daemon, so it does not keep the JVM alive.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                SwingUtilities.invokeLater(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateClock();
                            }
                        });
            }
        }, 0, 100);
    }

    private void setTimeZoneOnDateFormatters() {
        TimeZone defaultTz = TimeZone.getDefault();
        currentHourFormat.setTimeZone(defaultTz);
        minFormat.setTimeZone(defaultTz);
        secFormat.setTimeZone(defaultTz);
        dateFormat.setTimeZone(defaultTz);
    }

    @Override
    public void exit() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Replacing the object clears all three counters at once, and any following redraw reads
     * zeros.
     */
    private void setTimeOffsetToZero() {
        timeOffset = new TimeOffset();
    }
}
