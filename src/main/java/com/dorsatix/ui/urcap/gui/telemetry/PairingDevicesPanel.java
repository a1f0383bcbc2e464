/*
 * Shows a device-pairing flow as a titled panel whose body switches among one card per screen: pin
 * entry, connecting, disconnecting, connected, and four error screens. Callers drive it through
 * the show methods, which call setState to hide the old State and show the new one, flipping the
 * CardLayout card and rewriting the title label from the resource bundle. Callers attach behaviour
 * through the subscribe methods, which forward each Runnable or Consumer to the State that owns
 * the matching button or control. Each State builds and registers its panel while it is being
 * constructed, so every card exists before any show call. Several panels choose G3 or non-G3 sizes
 * from GenerationProvider at that moment.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.ui.UTF8Control;
import com.dorsatix.ui.urcap.components.pincode.PincodeControl;
import com.dorsatix.ui.urcap.gui.GenerationProvider;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * All eight State objects are created in the constructor and live as long as this panel.
 * Afterwards only the visible card, the title text and the pin-entry contents change.
 */
public class PairingDevicesPanel extends JPanel {

    /**
     * Card switcher for content. Each State registers its panel under its simple class name, and
     * State.show asks this layout to display that name.
     */
    private final CardLayout cardLayout;
    private final JPanel content;

    /**
     * Sink through which State.show writes each screen's title into the label at the top of this
     * panel, so States never hold the label itself.
     */
    private final Consumer<String> panelTitleConsumer;

    /**
     * One instance per screen, each registering its own card when constructed. The subscribe and
     * show methods below route to the matching instance.
     */
    private final PairState pairState;
    private final ConnectingState connectingState;
    private final DisconnectingState disconnectingState;
    private final ConnectedState connectedState;
    private final ErrorIncorrectPinCodeState errorIncorrectPinCodeState;
    private final ErrorIncorrectTimeState errorIncorrectTimeState;
    private final ErrorIncompatibleSoftwareState errorIncompatibleSoftwareState;
    private final ErrorConnectionState errorConnectionState;

    /**
     * State currently shown, or null until the first show call. setState reads the previous value
     * so it can call hide on it before switching.
     */
    private State state;
    /**
     * Localized strings for every label, button and title. It must be assigned before the states
     * are built, because each State constructor calls createPanel, and every createPanel reads
     * bundle.
     */
    private final ResourceBundle bundle;

    public PairingDevicesPanel(Locale locale) {
        // Loads ui/language for the given locale through UTF8Control. Every bundle.getString call
        // in this class throws MissingResourceException if its key is absent, and most of them run
        // during this constructor.
        this.bundle = ResourceBundle.getBundle("ui/language", locale, new UTF8Control());
        setLayout(new BorderLayout());

        JLabel titleLabel = new JLabel();
        Font font = titleLabel.getFont();
        // The title is 30% larger than the label's default font, truncated to int. For example, a
        // 12-point default gives (int) 15.6 = 15.
        titleLabel.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * 1.3)));
        // Captures the local titleLabel so States can set the title through a plain Consumer; the
        // label is never exposed as a field.
        panelTitleConsumer = new Consumer<String>() {
            @Override
            public void accept(String s) {
                titleLabel.setText(s);
            }
        };
        add(titleLabel, BorderLayout.PAGE_START);

        content = new JPanel();
        cardLayout = new CardLayout();
        content.setLayout(cardLayout);

        add(content, BorderLayout.CENTER);

        // CardLayout shows the first card added until show is called. This blank card is therefore
        // what appears before any showX call, and the state cards are added after it.
        content.add(new JPanel(), "not_initialized");

        // Order matters here. content, cardLayout, panelTitleConsumer and bundle must already be
        // set, since every State constructor reads them and immediately builds and registers its
        // panel.
        pairState = new PairState();
        connectingState = new ConnectingState();
        disconnectingState = new DisconnectingState();
        connectedState = new ConnectedState();
        errorIncorrectPinCodeState = new ErrorIncorrectPinCodeState();
        errorIncompatibleSoftwareState = new ErrorIncompatibleSoftwareState();
        errorIncorrectTimeState = new ErrorIncorrectTimeState();
        errorConnectionState = new ErrorConnectionState();
    }

    /**
     * The runnable fires when the pin-code control reports a complete value, not on a button
     * press. It replaces any earlier listener instead of adding one; the default is a no-op.
     */
    public void subscribeConnectClick(Runnable listener) {
        pairState.subscribeConnectClick(listener);
    }

    /**
     * Receives the entered pin as a zero-padded six-digit string, just before the connect listener
     * runs. A later call replaces the earlier consumer.
     */
    public void subscribePinCodeChanged(Consumer<String> newPinCodeConsumer) {
        pairState.subscribePinCodeChanged(newPinCodeConsumer);
    }

    /**
     * Adds an action listener to the interrupt button. Unlike the two pair-screen hooks above,
     * button subscriptions stack, so subscribing twice runs the runnable twice per click; the same
     * holds for the disconnect, retry, reconnect and back hooks.
     */
    public void subscribeInterruptClick(Runnable listener) {
        connectingState.subscribeInterruptClick(listener);
    }

    public void subscribeDisconnectClick(Runnable listener) {
        connectedState.subscribeDisconnectClick(listener);
    }

    /**
     * Polling starts at once, whatever screen is shown. The runnable runs one second after this
     * call and then every five seconds on the connecting state's own executor thread, not the
     * Swing event thread. Any UI work inside it must therefore be handed to the event thread. Each
     * call schedules another repeating task.
     */
    public void subscribeInternetConnectionCheck(Runnable listener) {
        connectingState.scheduleInternetConnectionCheck(listener);
    }

    public void subscribeRetryClick(Runnable listener) {
        errorConnectionState.subscribeRetryClick(listener);
    }

    public void subscribeReconnectClick(Runnable listener) {
        errorIncorrectPinCodeState.subscribeReconnectClick(listener);
    }

    /**
     * One listener serves both the incorrect-time and incompatible-software screens, so it is
     * attached to each of their back buttons.
     */
    public void subscribeBackClick(Runnable listener) {
        errorIncompatibleSoftwareState.subscribeBackClick(listener);
        errorIncorrectTimeState.subscribeBackClick(listener);
    }

    public void showErrorIncorrectPinCode() {
        setState(errorIncorrectPinCodeState);
    }

    public void showErrorIncorrectTime() {
        setState(errorIncorrectTimeState);
    }

    public void showErrorIncompatibleSoftware() {
        setState(errorIncompatibleSoftwareState);
    }

    public void showErrorConnection() {
        setState(errorConnectionState);
    }

    /**
     * Resets the pin control before the card appears, so returning to pairing after a failed
     * attempt does not keep the earlier entry. serialNumberInfo fills argument {0} of the
     * instruction text.
     */
    public void showPair(String serialNumberInfo) {
        pairState.resetValue();
        pairState.setSerialNumberInfo(serialNumberInfo);
        setState(pairState);
    }

    public void showConnecting() {
        setState(connectingState);
    }

    public void showDisconnecting() {
        setState(disconnectingState);
    }

    public void showConnected() {
        setState(connectedState);
    }

    /**
     * Hides the previous state before showing the new one. Passing the state already shown still
     * runs hide and then show on it, which re-selects the same card and re-applies its title.
     */
    private void setState(final State newState) {
        final State oldState = this.state;
        this.state = newState;

        if (oldState != null) {
            oldState.hide();
        }

        state.show();
    }

    /**
     * Base for each screen. It ties one panel, built once, to a card name and a title. Subclasses
     * supply createPanel and getPanelTitle, and most add a getPanel override with a narrower
     * return type.
     */
    public abstract class State {
        private final JPanel parent;
        private final CardLayout parentCardLayout;
        private final Consumer<String> updatePanelTitle;

        private JPanel panel;

        protected abstract JPanel createPanel();

        /**
         * This runs before the subclass's field initializers and constructor body, yet it calls
         * getPanel and thus the subclass's createPanel. createPanel may therefore use outer-class
         * fields such as bundle, but not its own State's fields; PairState's listener fields, for
         * example, are still null here.
         */
        protected State() {
            this.parent = PairingDevicesPanel.this.content;
            this.parentCardLayout = PairingDevicesPanel.this.cardLayout;
            this.updatePanelTitle = PairingDevicesPanel.this.panelTitleConsumer;

            // Card names come from the concrete class name, for example "PairState". Each screen
            // needs its own State subclass so that its card name is distinct.
            final String name = getPanelName();
            final JPanel panel = getPanel();

            parent.add(panel, name);
        }

        private String getPanelName() {
            return this.getClass().getSimpleName();
        }

        /**
         * Builds the panel on the first call and returns the same one afterwards. Because the
         * constructor already calls it, later calls, including the typed overrides, never rebuild.
         */
        JPanel getPanel() {
            if (this.panel == null) {
                this.panel = createPanel();
            }
            return this.panel;
        }

        /**
         * Flips the card first, then sets the title from getPanelTitle, so the title always
         * matches the card just shown.
         */
        void show() {
            this.parentCardLayout.show(parent, getPanelName());
            this.updatePanelTitle.accept(getPanelTitle());
        }

        /**
         * Placeholder title for a State that does not override this. Every State in this class
         * overrides it.
         */
        protected String getPanelTitle() {
            return "???";
        }

        /**
         * Hook called by setState when this state stops being current. It does nothing here, and
         * no State in this class overrides it.
         */
        void hide() {
        }

        /**
         * Adds a new action listener on each call rather than replacing one. The runnable then
         * runs on the Swing event thread once per subscription each time the button is pressed.
         */
        protected void subscribe(final AbstractButton button, final Runnable listener) {
            button.addActionListener(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    listener.run();
                }
            });
        }
    }

    /**
     * Pin-entry screen. Each of its two listener fields holds a single callback, replaced by the
     * subscribe methods, and starts as a no-op so the value-ready handler can call both without
     * null checks.
     */
    private class PairState extends State {
        private Runnable pinCodeIsReadyListener;
        private Consumer<String> pinCodeValueConsumer;

        private PairState() {
            super();
            // Assigned after super() has already built the panel. This works because the
            // value-ready handler reads the field when the control fires, not when the handler is
            // created.
            pinCodeIsReadyListener = new Runnable() {
                @Override
                public void run() {
                    // Dummy method, just to prevent checking for 'null'
                }
            };

            pinCodeValueConsumer = new Consumer<String>() {
                @Override
                public void accept(String value) {
                    // Dummy method, just to prevent checking for 'null'
                }
            };
        }

        @Override
        protected JPanel createPanel() {
            // numOfDigits sets both the control's digit count and the format. The template becomes
            // "%06d", so a pin of 4207 is passed on as "004207" and leading zeros survive.
            int numOfDigits = 6;
            String toStringTemplate = "%0" + String.valueOf(numOfDigits) + "d";

            final PairPanel pairPanel = new PairPanel(numOfDigits);
            // When the control reports a complete value, the formatted pin goes to the consumer
            // first and the connect listener runs second. A consumer that stores the pin therefore
            // has it before connecting starts.
            pairPanel.pincodeControl.addValueReadyListener(new Consumer<Integer>() {
                @Override
                public void accept(Integer pinCode) {
                    pinCodeValueConsumer.accept(String.format(toStringTemplate, pinCode));
                    pinCodeIsReadyListener.run();
                }
            });

            return pairPanel;
        }

        /**
         * Narrows the return type so callers reach pincodeControl and helpTextLabel. The cast
         * holds because createPanel here always returns a PairPanel.
         */
        @Override
        PairPanel getPanel() {
            return (PairPanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.pair.title");
        }

        public void subscribeConnectClick(Runnable listener) {
            this.pinCodeIsReadyListener = listener;
        }

        public void subscribePinCodeChanged(Consumer<String> newPinCodeConsumer) {
            this.pinCodeValueConsumer = newPinCodeConsumer;
        }

        public void setSerialNumberInfo(String value) {
            // A new MessageFormat is built from the localized pattern on each call, and value
            // fills argument {0}. MessageFormat treats single quotes in the pattern as escapes.
            MessageFormat formatter = new MessageFormat(bundle.getString("telemetry.pair.instruction"));
            String text = formatter.format(new Object[]{value});
            getPanel().helpTextLabel.setText(text);
        }

        public void resetValue() {
            getPanel().pincodeControl.resetValue();
        }
    }

    /**
     * Pin-entry layout: help text above the pin control and, outside G3, a smaller adapter-driver
     * hint below it.
     */
    private class PairPanel extends JPanel {
        final PincodeControl pincodeControl;
        final JLabel helpTextLabel;
        final JLabel usbEthAdapterLabel;

        /**
         * Creates new form PairPanel
         */
        public PairPanel(int numOfDigits) {
            pincodeControl = new PincodeControl(numOfDigits);
            // Control size depends on generation: 600 by 260 pixels on G3 and 750 by 260 on the
            // others.
            if (GenerationProvider.Generation.G3.equals(GenerationProvider.get()))
                pincodeControl.setPreferredSize(new Dimension(600, 260));
            else pincodeControl.setPreferredSize(new Dimension(750, 260));
            helpTextLabel = new JLabel();

            usbEthAdapterLabel = new JLabel(bundle.getString("telemetry.usb.ethernet.driver.instruction.label"));

            // The hint font is three quarters of the default size, truncated. A 12-point default
            // becomes 9.
            Font font = usbEthAdapterLabel.getFont();
            usbEthAdapterLabel.setFont(new Font(font.getName(), font.getStyle(), (int) (font.getSize() * 0.75)));
            // A fixed 800 by 50 preferred size means the hint's text does not decide the label's
            // size in the layout.
            usbEthAdapterLabel.setPreferredSize(new Dimension(800, 50));

            initComponents();
        }

        private void initComponents() {
            // The generation is read once, when the panel is built, so each panel keeps its G3 or
            // non-G3 layout for its lifetime. The other panels that check generation do the same.
            if (GenerationProvider.Generation.G3.equals(GenerationProvider.get())) layoutG3();
            else layoutG5();
        }

        /**
         * The G3 layout puts the help label, 500 wide and 88 high, 41 pixels from the top and 18
         * pixels above the pin control. usbEthAdapterLabel is placed in no group, so on G3 it is
         * never added to this panel.
         */
        private void layoutG3() {
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(helpTextLabel, GroupLayout.PREFERRED_SIZE, 500, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(pincodeControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                    .addContainerGap(94, Short.MAX_VALUE))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGap(41, 41, 41)
                                    .addComponent(helpTextLabel, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(pincodeControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(90, Short.MAX_VALUE))
            );
        }

        /**
         * The non-G3 layout indents each row separately: help label at 235, pin control at 114 and
         * adapter hint at 100 pixels from the left. The hint sits 41 pixels below the control.
         */
        private void layoutG5() {
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(235, 235, 235)
                                                    .addComponent(helpTextLabel, GroupLayout.PREFERRED_SIZE, 600, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(114, 114, 114)
                                                    .addComponent(pincodeControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(100, 100, 100)
                                                    .addComponent(usbEthAdapterLabel)))
                                    .addContainerGap(94, Short.MAX_VALUE))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGap(41, 41, 41)
                                    .addComponent(helpTextLabel, GroupLayout.PREFERRED_SIZE, 88, GroupLayout.PREFERRED_SIZE)
                                    .addGap(18, 18, 18)
                                    .addComponent(pincodeControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                    .addGap(41, 41, 41)
                                    .addComponent(usbEthAdapterLabel)
                                    .addContainerGap(90, Short.MAX_VALUE))
            );
        }
    }

    /**
     * Connecting screen. It also owns a single-thread scheduler used by the internet-check
     * subscription, which runs independently of whether this card is visible.
     */
    private class ConnectingState extends State {
        /**
         * Field initializers run after State's constructor. createPanel here does not touch the
         * executor, and the executor is set before the outer constructor returns, so it exists
         * before any subscribe call can reach it.
         */
        private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();

        private ConnectingState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new ConnectingPanel();
        }

        @Override
        ConnectingPanel getPanel() {
            return (ConnectingPanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.connecting.title");
        }

        /**
         * Attaches the runnable to the interrupt button that was built during construction.
         */
        public void subscribeInterruptClick(Runnable listener) {
            subscribe(getPanel().interruptButton, listener);
        }

        public void scheduleInternetConnectionCheck(final Runnable listener) {
            // Fixed-rate timing: the first run comes after 1 s, then runs start every 5 s from the
            // first start. If a run takes longer than the period, the next run starts late rather
            // than overlapping. An exception thrown by the listener cancels all further runs of
            // this task.
            scheduledExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    listener.run();
                }
            }, 1, 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Indeterminate progress bar inside its own inner panel, with the interrupt button to its
     * right, sized per generation.
     */
    private class ConnectingPanel extends JPanel {
        final JButton interruptButton = new JButton();

        public ConnectingPanel() {
            initComponents();
        }

        private void initComponents() {
            if (GenerationProvider.Generation.G3.equals(GenerationProvider.get()))
                layoutG3();
            else layoutG5();
        }

        /**
         * On G3 the bar is 200 pixels wide, 100 pixels from the left edge of its inner panel and
         * 193 from its top. The button is 150 wide and sits 4 pixels lower than the inner panel's
         * top.
         */
        private void layoutG3() {
            interruptButton.setText(bundle.getString("telemetry.connecting.interrupt.button"));

            JPanel connectingPanel = new JPanel();
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            GroupLayout helpStoryPanelLayout = new GroupLayout(connectingPanel);
            connectingPanel.setLayout(helpStoryPanelLayout);
            helpStoryPanelLayout.setHorizontalGroup(
                    helpStoryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(helpStoryPanelLayout.createSequentialGroup()
                                    .addGap(100, 100, 100)
                                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE))
            );
            helpStoryPanelLayout.setVerticalGroup(
                    helpStoryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(helpStoryPanelLayout.createSequentialGroup()
                                    .addGap(193, 193, 193)
                                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE))
            );

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                    .addGap(14, 14, 14)
                                    .addComponent(connectingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(interruptButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(connectingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(4, 4, 4)
                                                    .addComponent(interruptButton)))
                                    .addContainerGap(53, Short.MAX_VALUE))
            );
        }

        /**
         * Same structure as layoutG3 with wider parts: a 309-pixel bar indented 225, and a
         * 200-pixel button followed by a 30-pixel right margin.
         */
        private void layoutG5() {
            interruptButton.setText(bundle.getString("telemetry.connecting.interrupt.button"));

            JPanel connectingPanel = new JPanel();
            JProgressBar progressBar = new JProgressBar();
            progressBar.setIndeterminate(true);
            GroupLayout connectingLayout = new GroupLayout(connectingPanel);
            connectingPanel.setLayout(connectingLayout);
            connectingLayout.setHorizontalGroup(
                    connectingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectingLayout.createSequentialGroup()
                                    .addGap(225, 225, 225)
                                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 309, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(239, Short.MAX_VALUE))
            );
            connectingLayout.setVerticalGroup(
                    connectingLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectingLayout.createSequentialGroup()
                                    .addGap(193, 193, 193)
                                    .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 31, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(217, Short.MAX_VALUE))
            );

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                    .addGap(14, 14, 14)
                                    .addComponent(connectingPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                    .addComponent(interruptButton, GroupLayout.PREFERRED_SIZE, 200, GroupLayout.PREFERRED_SIZE)
                                    .addGap(30, 30, 30))
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(connectingPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(4, 4, 4)
                                                    .addComponent(interruptButton)))
                                    .addContainerGap(53, Short.MAX_VALUE))
            );
        }
    }

    /**
     * Disconnecting screen. Its body is an empty panel, so only the title changes when it is
     * shown.
     */
    private class DisconnectingState extends State {
        private DisconnectingState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new JPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.disconnecting.title");
        }
    }

    /**
     * Connected screen. Its disconnect button is exposed through subscribeDisconnectClick.
     */
    private class ConnectedState extends State {
        private ConnectedState() {
            super();
        }

        public void subscribeDisconnectClick(Runnable listener) {
            subscribe(getPanel().disconnectButton, listener);
        }

        @Override
        protected JPanel createPanel() {
            return new ConnectedPanel();
        }

        @Override
        ConnectedPanel getPanel() {
            return (ConnectedPanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.connected.title");
        }

        @Override
        void show() {
            super.show();
        }
    }

    /**
     * Intro text on the left with a disconnect button on its right, in generation-specific widths.
     */
    private class ConnectedPanel extends JPanel {
        final JButton disconnectButton = new JButton();
        private final JLabel introLabel;

        public ConnectedPanel() {
            introLabel = new JLabel(bundle.getString("telemetry.connected.intro"));
            initComponents();
        }

        private void initComponents() {
            if (GenerationProvider.Generation.G3.equals(GenerationProvider.get()))
                layoutG3();
            else layoutG5();
        }

        /**
         * The non-G3 intro label is 829 wide inside its own panel and the disconnect button is 161
         * wide. A stretchable gap at the bottom keeps the row at the top of the card.
         */
        private void layoutG5() {
            disconnectButton.setText(bundle.getString("telemetry.connected.disconnect.button"));

            JPanel connectedPanel = new JPanel();
            // JLabel centres its text vertically by default. Top alignment keeps a short intro at
            // the top of its fixed 82-pixel-high area.
            introLabel.setVerticalAlignment(SwingConstants.TOP);
            GroupLayout connectedPanelLayout = new GroupLayout(connectedPanel);
            connectedPanel.setLayout(connectedPanelLayout);
            connectedPanelLayout.setHorizontalGroup(
                    connectedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectedPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(introLabel, GroupLayout.PREFERRED_SIZE, 829, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            );
            connectedPanelLayout.setVerticalGroup(
                    connectedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, connectedPanelLayout.createSequentialGroup()
                                    .addContainerGap(12, Short.MAX_VALUE)
                                    .addComponent(introLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE)
                                    .addGap(14, 14, 14))
            );

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(connectedPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                    .addComponent(disconnectButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE)))
                                    .addContainerGap())
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(14, 14, 14)
                                                    .addComponent(disconnectButton))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addContainerGap()
                                                    .addComponent(connectedPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addContainerGap())
            );
        }

        /**
         * The G3 layout uses a narrower 350-pixel intro label and a 150-pixel button, without the
         * bottom filler gap used in layoutG5.
         */
        private void layoutG3() {
            disconnectButton.setText(bundle.getString("telemetry.connected.disconnect.button"));

            JPanel connectedPanel = new JPanel();
            introLabel.setVerticalAlignment(SwingConstants.TOP);
            GroupLayout connectedPanelLayout = new GroupLayout(connectedPanel);
            connectedPanel.setLayout(connectedPanelLayout);
            connectedPanelLayout.setHorizontalGroup(
                    connectedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(connectedPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(introLabel, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE))
            );
            connectedPanelLayout.setVerticalGroup(
                    connectedPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(GroupLayout.Alignment.TRAILING, connectedPanelLayout.createSequentialGroup()
                                    .addComponent(introLabel, GroupLayout.PREFERRED_SIZE, 82, GroupLayout.PREFERRED_SIZE))
            );

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(connectedPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                    .addComponent(disconnectButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)))
                                    .addContainerGap())
            );
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(14, 14, 14)
                                                    .addComponent(disconnectButton))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addContainerGap()
                                                    .addComponent(connectedPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
            );
        }
    }

    /**
     * Shown after a wrong pin. Its reconnect button carries the listener from
     * subscribeReconnectClick.
     */
    private class ErrorIncorrectPinCodeState extends State {
        private ErrorIncorrectPinCodeState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new ErrorIncorrectPinCodePanel();
        }

        @Override
        ErrorIncorrectPinCodePanel getPanel() {
            return (ErrorIncorrectPinCodePanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.error.pincode.title");
        }

        public void subscribeReconnectClick(Runnable listener) {
            subscribe(getPanel().reconnectButton, listener);
        }
    }

    /**
     * Same layout on every generation: a 350-pixel intro text beside a 150-pixel reconnect button,
     * with the support-email text on its own row below.
     */
    private class ErrorIncorrectPinCodePanel extends JPanel {

        final JButton reconnectButton = new JButton();

        /**
         * Creates new form ErrorIncorrectPinCodePanel
         */
        public ErrorIncorrectPinCodePanel() {
            initComponents();
        }

        private void initComponents() {
            reconnectButton.setText(bundle.getString("telemetry.error.pincode.reconnect.button"));

            JPanel contentPanel = new JPanel();
            JLabel textLabel = new JLabel();
            JLabel emailLabel = new JLabel();
            textLabel.setText(bundle.getString("telemetry.error.pincode.intro"));
            emailLabel.setText(bundle.getString("telemetry.troubleshoot.support.email"));
            GroupLayout contentPanelLayout = new GroupLayout(contentPanel);
            contentPanel.setLayout(contentPanelLayout);
            contentPanelLayout.setHorizontalGroup(
                    contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(textLabel, GroupLayout.PREFERRED_SIZE, 350, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(30, Short.MAX_VALUE))
            );
            // The intro label prefers 133 pixels of height but may stretch without limit, since
            // its maximum is Short.MAX_VALUE.
            contentPanelLayout.setVerticalGroup(
                    contentPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(contentPanelLayout.createSequentialGroup()
                                    .addContainerGap()
                                    .addComponent(textLabel, GroupLayout.DEFAULT_SIZE, 133, Short.MAX_VALUE)
                                    .addContainerGap())
            );

            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addGap(14, 14, 14)
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(emailLabel, GroupLayout.PREFERRED_SIZE, 520, GroupLayout.PREFERRED_SIZE)
                                                    .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(contentPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                    .addComponent(reconnectButton, GroupLayout.PREFERRED_SIZE, 150, GroupLayout.PREFERRED_SIZE)
                                                    .addGap(30, 30, 30))))
            );
            // Vertically, the reconnect button sits 4 pixels below the top of the text panel. The
            // email label is 80 high, placed 18 pixels further down, with at least 251 pixels of
            // slack below it.
            layout.setVerticalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addComponent(contentPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addGap(4, 4, 4)
                                                    .addComponent(reconnectButton)))
                                    .addGap(18, 18, 18)
                                    .addComponent(emailLabel, GroupLayout.PREFERRED_SIZE, 80, GroupLayout.PREFERRED_SIZE)
                                    .addContainerGap(251, Short.MAX_VALUE))
            );
        }
    }

    private class ErrorIncorrectTimeState extends State {
        private ErrorIncorrectTimeState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new ErrorIncorrectTimePanel();
        }

        @Override
        ErrorIncorrectTimePanel getPanel() {
            return (ErrorIncorrectTimePanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.error.time.title");
        }

        public void subscribeBackClick(Runnable listener) {
            subscribe(getPanel().backButton, listener);
        }
    }

    /**
     * Built with BorderLayout and BoxLayout instead of GroupLayout, and identical on every
     * generation.
     */
    private class ErrorIncorrectTimePanel extends JPanel {

        final JButton backButton = new JButton();

        public ErrorIncorrectTimePanel() {
            initComponents();
        }

        private void initComponents() {
            // Uses the shared button.back key, as the incompatible-software screen does.
            backButton.setText(bundle.getString("button.back"));

            JPanel contentPanel = new JPanel();
            contentPanel.setLayout(new BorderLayout());

            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            buttonPanel.add(backButton);

            // Text column: intro, a 30-pixel gap, guidance, a 150-pixel gap, then the support
            // email, with 30-pixel top and right insets.
            JPanel textPanel = new JPanel();
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));
            textPanel.setBorder(new EmptyBorder(30, 0, 0, 30));
            textPanel.add(new JLabel(bundle.getString("telemetry.error.time.intro")));
            textPanel.add(Box.createVerticalStrut(30));
            textPanel.add(new JLabel(bundle.getString("telemetry.error.time.guidance")));
            textPanel.add(Box.createVerticalStrut(150));
            textPanel.add(new JLabel(bundle.getString("telemetry.troubleshoot.support.email")));

            // The button goes to the east edge and the text to the west inside contentPanel. This
            // panel keeps JPanel's default FlowLayout, which centres contentPanel at its preferred
            // size.
            contentPanel.add(buttonPanel, BorderLayout.EAST);
            contentPanel.add(textPanel, BorderLayout.WEST);

            add(contentPanel);
        }
    }

    private class ErrorIncompatibleSoftwareState extends State {
        private ErrorIncompatibleSoftwareState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new ErrorIncompatibleSoftwarePanel();
        }

        @Override
        ErrorIncompatibleSoftwarePanel getPanel() {
            return (ErrorIncompatibleSoftwarePanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.error.software.version.title");
        }

        public void subscribeBackClick(Runnable listener) {
            subscribe(getPanel().backButton, listener);
        }
    }

    /**
     * Incompatible-software screen. Its intro text includes the current software version.
     */
    private class ErrorIncompatibleSoftwarePanel extends JPanel {

        final JButton backButton = new JButton();

        /**
         * Creates new form ErrorIncompatibleSoftwarePanel
         */
        public ErrorIncompatibleSoftwarePanel() {
            initComponents();
        }

        private void initComponents() {
            backButton.setText(bundle.getString("button.back"));

            JPanel contentPanel = new JPanel();
            JLabel textLabel = new JLabel();
            JLabel emailLabel = new JLabel();
            // The version from ApplicationSettings is read once, when this panel is built during
            // the outer constructor, and fills argument {0} of the localized pattern. It is not
            // refreshed later.
            MessageFormat formatter = new MessageFormat(bundle.getString("telemetry.error.software.version.intro"));
            String text = formatter.format(new Object[]{ApplicationSettings.Instance().getSoftwareVersion()});
            textLabel.setText(text);
            emailLabel.setText(bundle.getString("telemetry.troubleshoot.support.email"));
            // Vertical stack: button row, text row, a 300-pixel strut, then the email row. Large
            // empty-border insets push each row's content sideways: 960 pixels of left inset for
            // the button, and 390 and 715 pixels of right inset for the text and email.
            BoxLayout boxlayout = new BoxLayout(contentPanel, BoxLayout.Y_AXIS);
            contentPanel.setLayout(boxlayout);

            JPanel buttonPanel = new JPanel();
            buttonPanel.setBorder(new EmptyBorder(0, 960, 0, 0));
            buttonPanel.add(backButton);
            contentPanel.add(buttonPanel, 1.0f);

            JPanel textPanel = new JPanel();
            textPanel.setBorder(new EmptyBorder(0, 0, 0, 390));
            textPanel.add(textLabel);
            contentPanel.add(textPanel, 0.0f);

            contentPanel.add(Box.createVerticalStrut(300));

            JPanel emailPanel = new JPanel();
            emailPanel.add(emailLabel);
            emailPanel.setBorder(new EmptyBorder(0, 0, 0, 715));
            contentPanel.add(emailPanel);

            add(contentPanel);
        }
    }

    /**
     * Shown when connecting fails. Its retry button carries the listener from subscribeRetryClick,
     * and its panel includes the diagnostics view.
     */
    private class ErrorConnectionState extends State {
        private ErrorConnectionState() {
            super();
        }

        @Override
        protected JPanel createPanel() {
            return new ErrorConnectionPanel();
        }

        @Override
        ErrorConnectionPanel getPanel() {
            return (ErrorConnectionPanel) super.getPanel();
        }

        @Override
        protected String getPanelTitle() {
            return bundle.getString("telemetry.troubleshoot.title");
        }

        public void subscribeRetryClick(Runnable listener) {
            subscribe(getPanel().retryButton, listener);
        }
    }

    private class ErrorConnectionPanel extends JPanel {
        final JButton retryButton = new JButton();
        /**
         * Obtained from DiagnosticsPanel.getInstance when this panel is built. A Swing component
         * has at most one parent, so adding it to this layout removes it from any container it was
         * in before.
         */
        DiagnosticsPanel diagnosticsPanel = DiagnosticsPanel.getInstance();

        public ErrorConnectionPanel() {
            initComponents();
        }

        private void initComponents() {
            retryButton.setText(bundle.getString("telemetry.error.connection.connect.button"));


            // Intro text and support line stacked vertically, with 20 pixels of empty space below.
            JPanel introPanel = new JPanel();
            introPanel.setLayout(new BoxLayout(introPanel, BoxLayout.PAGE_AXIS));
            JLabel textLabel = new JLabel();
            textLabel.setText(bundle.getString("telemetry.error.connection.intro.new"));
            JLabel supportInformation = new JLabel(bundle.getString("telemetry.troubleshoot.support.email"));
            introPanel.add(textLabel);
            introPanel.add(supportInformation);
            introPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0));


            // Layout rows: the intro beside a 161-pixel retry button that sits 14 pixels from the
            // top, then the diagnostics panel spanning the width, then the support line, which may
            // grow to take leftover height.
            GroupLayout layout = new GroupLayout(this);
            this.setLayout(layout);
            layout.setHorizontalGroup(
                    layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(layout.createSequentialGroup()
                                    .addContainerGap()
                                    .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                            .addGroup(layout.createSequentialGroup()
                                                    .addComponent(introPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                    .addComponent(retryButton, GroupLayout.PREFERRED_SIZE, 161, GroupLayout.PREFERRED_SIZE))
                                            .addComponent(diagnosticsPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                            .addComponent(supportInformation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    )
                                    .addContainerGap())
            );


            layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                    .addGroup(layout.createSequentialGroup()
                                            .addGap(14, 14, 14)
                                            .addComponent(retryButton))
                                    .addGroup(layout.createSequentialGroup()
                                            .addContainerGap()
                                            .addComponent(introPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))

                            .addComponent(diagnosticsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(supportInformation, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addContainerGap())
            );
        }
    }
}
