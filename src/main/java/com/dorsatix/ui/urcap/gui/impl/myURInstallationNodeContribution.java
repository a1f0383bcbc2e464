/*
 * Connects a robot installation node to a telemetry pairing screen and keeps both in step with the
 * installer and the background daemon. The constructor stores locale, software version and serial
 * number in shared settings and, only when the latest telemetry is installed, starts the daemon
 * and auto-connect. openView shows either the install panel, polled once a second until setup is
 * done, or the pairing screen. Each pairing screen gets a presenter fed through a blocking event
 * queue, drained by a pool thread that delivers events on the Swing thread. closeView closes that
 * subscription and the timer. The copy-to-USB and service-export panel getters should run before
 * openView, since its refresh task uses the utilities they create.
 */
package com.dorsatix.ui.urcap.gui.impl;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.application.utils.AtomicReferenceExtension;
import com.dorsatix.application.utils.Consumer;
import com.dorsatix.application.utils.UnaryOperator;
import com.dorsatix.infrastructure.IoT.ErrorMessage;
import com.dorsatix.ui.urcap.gui.GroupedOptions;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.TelemetryInstaller;
import com.dorsatix.ui.urcap.gui.installers.VncInstaller;
import com.dorsatix.ui.urcap.gui.telemetry.PairingDevicesPanel;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter.Event;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter.PairingDevicesProxyClient;
import com.dorsatix.ui.urcap.gui.telemetry.PairingPresenter.PairingDevicesView;
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManagerState;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class myURInstallationNodeContribution implements InstallationNodeContribution {

    private static final Logger LOGGER = LoggerFactory.getLogger(myURInstallationNodeContribution.class.getName());
    private final myURInstallationNodeView view;
    private final TelemetryManager telemetryManager;
    private final String robotSerialNumber;
    /**
     * Runs one queue-draining loop per pairing screen; each createViewPresenter submits a new
     * loop, and closing its subscription cancels it.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final InfoStore infoStore;
    private final TelemetryDaemonService daemonService;
    private final TelemetryInstaller telemetryInstaller;
    private final Locale locale;
    /**
     * Non-null only while a pairing screen is open; the diagnostics button uses this to choose
     * between showing the connection error and reopening the view.
     */
    private ViewPresenter viewPresenter;
    /**
     * Replaced on every openView; created as a daemon timer so its thread does not keep the JVM
     * alive.
     */
    private Timer uiTimer;
    /**
     * Set by the daemon-start thread and read by install-screen updates on the Swing thread, hence
     * volatile; while true, those updates are skipped.
     */
    private volatile boolean pauseTimer = false;
    private CopyFilesToUSBUtility copyFilesToUSBUtility;
    private ServiceFileExportUtility serviceFileExportUtility;
    /**
     * Set by the install thread in onInstallClick; when true, the install-screen poll shows the
     * error status and stops.
     */
    private boolean installationFailed = false;
    /**
     * Its telemetryInstallationSuccessful flag is read by the install-screen poll in openView.
     */
    private AutoConnectTelemetryRequest autoConnectTelemetryRequest;
    private final VncInstaller vncInstaller = InstallationFactory.getVncInstaller();

    public myURInstallationNodeContribution(TelemetryManager telemetryManager, InstallationAPIProvider apiProvider,
                                            myURInstallationNodeView view, DataModel model,
                                            TelemetryDaemonService daemonService) {
        this.view = view;
        this.telemetryManager = telemetryManager;
        this.daemonService = daemonService;

        telemetryInstaller = InstallationFactory.getTelemetryInstaller();
        SystemAPI systemAPI = apiProvider.getSystemAPI();

        // Get the locale and save it in the ApplicationSettings.
        this.locale = systemAPI.getSystemSettings().getLocalization().getLocale();
        ApplicationSettings.Instance().setLocale(this.locale);

        SoftwareVersion softwareVersion = systemAPI.getSoftwareVersion();

        // Set software version in the installers
        telemetryInstaller.setSoftwareVersion(parseSoftwareVersionString(softwareVersion));

        // Stored after the installer gets its own "major.minor.bugfix" string from the same
        // version object.
        ApplicationSettings.Instance().setSoftwareVersion(softwareVersion);
        this.infoStore = InfoStore.getInstance();
        // May be a simulated serial rather than the robot's; it is saved both to InfoStore and
        // ApplicationSettings.
        this.robotSerialNumber = getSerialNumber(apiProvider);
        this.infoStore.saveSerialNumber(robotSerialNumber);

        ApplicationSettings.Instance().setSerialNumber(robotSerialNumber);

        // Start autoconnect to Telemetry process
        autoConnectTelemetryRequest=new AutoConnectTelemetryRequest(telemetryManager);
        // Without the latest telemetry, neither the daemon nor auto-connect is started here; the
        // install flow in openView and onInstallClick takes over.
        if(telemetryInstaller.isLatestTelemetryInstalled()) {
            startDaemon();
            autoConnectTelemetryRequest.startAutoConnect();
        }
    }

    /**
     * Joins only three parts, so major 5, minor 11, bugfix 3 gives "5.11.3"; any build number is
     * left out.
     */
    private String parseSoftwareVersionString(SoftwareVersion softwareVersion) {
        return String.format("%s.%s.%s",
                softwareVersion.getMajorVersion(),
                softwareVersion.getMinorVersion(),
                softwareVersion.getBugfixVersion());
    }

    /**
     * Does nothing if the daemon already reports RUNNING. Otherwise waits on a new thread so the
     * caller is not blocked for up to ten seconds, pausing install-screen updates meanwhile; the
     * finally block clears the pause even when the wait fails.
     */
    private void startDaemon() {
        final DaemonContribution daemon = daemonService.getDaemon();
        if (daemon.getState() != DaemonContribution.State.RUNNING) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pauseTimer = true;
                        awaitDaemonRunning();
                    } catch (Exception e) {
                        LOGGER.error("Could not get status from the daemon process. ", e);
                        return;
                    } finally {
                        pauseTimer = false;
                    }
                }
            }).start();
        }
    }

    /**
     * Starts the daemon, then polls its state every 100 ms. It returns normally whether or not
     * RUNNING was reached within the limit, so callers cannot tell a timeout from success.
     */
    private void awaitDaemonRunning() throws InterruptedException {
        daemonService.getDaemon().start();

        // 10,000,000,000 ns is 10 s, which allows about 100 polls at 100 ms each.
        final long maxToWaitNanos = 10000000000L; // 10 sec
        final long endTime = System.nanoTime() + maxToWaitNanos;

        while (System.nanoTime() < endTime && daemonService.getDaemon().getState() != DaemonContribution.State.RUNNING) {
            Thread.sleep(100);
        }
    }

    public void openView() {
        if (uiTimer != null) {
            uiTimer.cancel(); // the diagnostics button opens the view again without closing it
        }
        uiTimer = new Timer(true); // Daemon thread
        // Install path: a task starts at once and repeats every 1000 ms, posting its work to the
        // Swing event queue because it touches the view.
        if (telemetryInstaller.isInitialSetupRequired() || telemetryInstaller.isRestartRequired()) {
            view.openInstallPanel(this);
            uiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            if (!pauseTimer) {
                                view.doUpdateInstallScreen(telemetryInstaller);
                                // Stops polling once auto-connect reports a failed installation or
                                // the install button's run failed. cancelTimer cancels the whole
                                // Timer, so the copy-availability task below stops too.
                                if(!autoConnectTelemetryRequest.telemetryInstallationSuccessful || installationFailed) {
                                    view.setTelemetryPrerequisitesInstallationErrorStatusOnView();
                                    cancelTimer();
                                }
                                // Once neither initial setup nor restart is required, switch to
                                // pairing. onInstallClick sets restart-required before installing,
                                // so the switch cannot happen mid-install.
                                if (!telemetryInstaller.isInitialSetupRequired() && !telemetryInstaller.isRestartRequired()) {
                                    showPairingScreen();
                                    cancelTimer();
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        } else {
            // Already installed: make sure the daemon runs, then go straight to the pairing
            // screen.
            startDaemon();
            showPairingScreen();
        }
        // Scheduled on the same timer for both paths, starting after 1 ms and repeating every 1000
        // ms. Each run clears the status labels, so a copy result stays visible for at most about
        // a second.
        uiTimer.scheduleAtFixedRate(new TimerTask() { // to refresh the copy log file availability info
            @Override
            public void run() {
                clearCopyToUSBStatus();
                copyFilesToUSBUtility.updateCopyToLogFileAvailable();
                serviceFileExportUtility.updateCopyToLogFileAvailable();
            }
        }, 1, 1000);
    }

    private void clearCopyToUSBStatus() {
        copyFilesToUSBUtility.setCopyLogFileStatusLabel("");
        serviceFileExportUtility.setCopyLogFileStatusLabel("");
    }

    /**
     * Builds a fresh presenter each time. On failure only the message is logged, and the view
     * keeps whatever panel it had.
     */
    private void showPairingScreen() {
        try {
            this.viewPresenter = createViewPresenter();
            view.openPanel(viewPresenter.getView());
        } catch (Exception exception) {
            LOGGER.error("Unable to show pairing screen. " + exception.getMessage());
        }
    }

    /**
     * Runs on the install thread. awaitDaemonRunning calls start, so stop followed by it amounts
     * to a restart that waits up to ten seconds before showing pairing.
     */
    private void goToPairingAfterInstallation() {
        daemonService.getDaemon().stop();
        try {
            awaitDaemonRunning();
            showPairingScreen();
            if (this.uiTimer != null) {
                this.uiTimer.cancel();
            }
        } catch (InterruptedException e) {
            LOGGER.error("Unable to start daemon after installing software ", e);
            view.setUnableToStartDaemonStatusOnView();
        }
    }

    /**
     * A cancelled Timer cannot be reused, which is why openView always creates a new one.
     */
    private void cancelTimer() {
        if (uiTimer != null) {
            uiTimer.cancel();
        }
    }

    /**
     * Builds a troubleshooting button with its label from the current locale's bundle, scaled down
     * to 70%.
     */
    public JButton getGoToDiagnosticsButton()
    {
        final ResourceBundle bundle = ApplicationSettings.Instance().getBundle();
        JButton goToDiagnosticsButton = new JButton(bundle.getString("telemetry.troubleshoot.troubleshooting.button"));

        goToDiagnosticsButton.setSize(new Dimension(200, 40));

        // Resize the button's font
        java.awt.Font font = goToDiagnosticsButton.getFont();
        // For example 200x40 becomes 140x28, and a 12-point font becomes 8, since 8.4 is truncated
        // by the int cast.
        double scale = 0.7;
        goToDiagnosticsButton.setFont(new java.awt.Font(font.getName(), font.getStyle(), (int)(font.getSize() * scale)));
        goToDiagnosticsButton.setSize(new Dimension((int)(goToDiagnosticsButton.getSize().width * scale),
                (int)(goToDiagnosticsButton.getSize().height * scale)));

        goToDiagnosticsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent actionEvent) {
                // With a pairing screen open, jump to its connection-error view; otherwise rerun
                // openView, which chooses install or pairing again.
                if (viewPresenter != null && viewPresenter.getView() != null) {
                    viewPresenter.getView().showErrorConnection();
                } else {
                    openView();
                }
            }
        });
        return goToDiagnosticsButton;
    }

    /**
     * Each call replaces the utility that the refresh task in openView updates, so that task
     * refreshes the most recently returned panel.
     */
    public JPanel getCopyTelemetryFilesToUSBPanel()
    {
        copyFilesToUSBUtility = new CopyFilesToUSBUtility(getSource());
        return copyFilesToUSBUtility.getViewPanel();
    }

    /**
     * Like the copy panel, each call replaces the utility the openView refresh task updates.
     */
    public JPanel getServiceFileExportPanel()
    {
        serviceFileExportUtility = new ServiceFileExportUtility();
        return serviceFileExportUtility.getViewPanel();
    }

    /**
     * Gathers the regular files in the telemetry install folder plus the VNC installation log if
     * it exists. The HashSet drops duplicate paths, and the result's order is unspecified.
     */
    private CopyableSource<String> getSource() {
        return new CopyableSource<String>() {

            public ArrayList<String> gatherSource() {
                HashSet<String> sourceFiles = getTelemetryLogFiles();

                String vncInstallationLogPath = InstallationFactory.getVncInstaller().getVncLogFilePath();
                if(new File(vncInstallationLogPath).exists())
                {
                    sourceFiles.add(vncInstallationLogPath);
                }
                return new ArrayList<String>(sourceFiles);
            }
        };
    }

    /**
     * Lists only the top level of the folder; subfolders are skipped, not searched.
     */
    private HashSet<String> getTelemetryLogFiles() {
        File logFolder = new File(this.telemetryInstaller.getTelemetryInstallFolder());
        File[] files = logFolder.listFiles(new java.io.FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
        HashSet<String> logFilesPathList = new HashSet<>();
        // listFiles returns null when the folder does not exist
        if (files != null) {
            for (final File f : files) {
                logFilesPathList.add(f.getAbsolutePath());
            }
        }
        return logFilesPathList;
    }

    public void onInstallClick() {

        // Disabling the button first keeps a second click from starting another install thread.
        view.setInstallButtonEnabled(false);
        telemetryInstaller.lock(); // in progress from now on, not only once the script runs
        // Marking restart as required before the install keeps the install-screen poll from
        // switching to pairing while installation runs.
        telemetryInstaller.setRestartRequired(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on its own thread. On success the indicator is updated, and then either the
                // restart message is shown or, if the installer cleared the restart flag, the
                // daemon is restarted and pairing shown.
                boolean isInstalled = telemetryInstaller.installTelemetry();
                if (isInstalled) {
                    telemetryInstaller.updateInstallationDetailsInIndicator();
                    if (telemetryInstaller.isRestartRequired()) {
                        view.displayRestartMessage();
                    } else {
                        goToPairingAfterInstallation();
                    }
                    installationFailed= false;
                }
                else
                {
                    installationFailed= true;
                    LOGGER.error("Error installing prerequisites. Check error logs for more information.");
                    view.setTelemetryPrerequisitesInstallationErrorStatusOnView();
                }
                // Runs after both the success and failure branches, so remote-access prerequisites
                // are attempted whatever the telemetry result.
                vncInstaller.installPrerequisitesForRemoteAccess();
            }
        }).start();

    }

    /**
     * Closing the presenter cancels its event loop and removes its error and alive listeners;
     * clearing the field lets the diagnostics button reopen the view later.
     */
    public void closeView() {
        view.closePanel();
        if (viewPresenter != null) {
            viewPresenter.close();
            viewPresenter = null;
        }

        if (this.uiTimer != null) {
            this.uiTimer.cancel();
        }
    }

    private DaemonContribution.State getDaemonState() {
        return daemonService.getDaemon().getState();
    }

    @Override
    public void generateScript(ScriptWriter writer) {
        //set the global variable here
        writer.appendLine("myurRPC = rpc_factory(\"xmlrpc\",\"http://127.0.0.1:40474\")");
        writer.writeChildren();
    }

    /***********************************************************************************************************************
     * Private helpers to handle View Presenter communication
     */

    private ViewPresenter createViewPresenter() {
        // Builds one pairing screen. Service calls and telemetry listeners push events onto this
        // queue, and a single pool thread hands them to the presenter in order.
        BlockingQueue<Event> events = new LinkedBlockingQueue<>(); // holds what comes while an event is delivered
        PairingDevicesProxyClient service = createProxyClient(telemetryManager, events);
        PairingDevicesPanel view = new PairingDevicesPanel(this.locale);
        PairingDevicesView viewWrapper = createProxyView(view);
        final PairingPresenter pairingPresenter = new PairingPresenter(viewWrapper, service);

        // subscribe to the view events
        view.subscribeConnectClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.connect();
            }
        });
        view.subscribeRetryClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.connect();
            }
        });
        view.subscribePinCodeChanged(new Consumer<String>() {
            @Override
            public void accept(String value) {
                pairingPresenter.updatePinCode(value);
            }
        });
        view.subscribeInterruptClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.disconnect();
            }
        });
        view.subscribeDisconnectClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.disconnect();
            }
        });
        view.subscribeInternetConnectionCheck(new Runnable() {
            @Override
            public void run() {
                // Only a PAUSED manager is restarted; in any other state the check does nothing.
                if (TelemetryManager.getState().equals(TelemetryManagerState.PAUSED)) {
                    reconnect();
                }
            }
        });
        view.subscribeReconnectClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.startOver();
            }
        });
        view.subscribeBackClick(new Runnable() {
            @Override
            public void run() {
                pairingPresenter.startOver();
            }
        });
        // These two events go to the presenter directly on the calling thread, before the queue
        // loop exists, so Initialize always precedes the current-state event.
        pairingPresenter.onEvent(restoreInitialized());
        pairingPresenter.onEvent(getTelemetryManagerStateEvent());

        Consumer<Event> eventHandler = presenterHandler(pairingPresenter);
        // Closing this one handle cancels the queue loop and removes the error and alive
        // listeners.
        Closeable subscription = toCloseable(toCloseable(subscribeEventHandlers(events, eventHandler, threadPool)),
                onErrorSubscription(events),
                onConnectionAliveSubscription(events));
        return new ViewPresenter(view, subscription);
    }

    private Event.Initialize restoreInitialized() {
        return new Event.Initialize(this.robotSerialNumber, this.infoStore.getOptions(), this.infoStore.findPeriodMillisOrUserDefault());
    }

    /**
     * Any state other than the three listed throws, which showPairingScreen catches and logs,
     * leaving no pairing screen.
     */
    private Event getTelemetryManagerStateEvent() {
        switch (TelemetryManager.getState()) {
            case STARTED:
                return getConnectedEvent();
            case STOPPED:
                return getDisconnectedEvent();
            case PAUSED:
                return getInternetConnectionLostError();
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * Restarts asynchronously with the stored pin code and the stored or default send period.
     */
    private void reconnect() {
        telemetryManager.startTelemetryAsync(
                new StartTelemetryRequest(infoStore.findPinCode(), robotSerialNumber, infoStore.findPeriodMillisOrUserDefault()));
    }

    private Event.Connected getConnectedEvent() {
        return new Event.Connected(infoStore.findPinCode(), infoStore.findSerialNumber(), infoStore.getOptions(), infoStore.findPeriodMillisOrUserDefault());
    }

    private Event getInternetConnectionLostError() {
        return new Event.InternetConnectionLostError();
    }

    private Event.Disconnected getDisconnectedEvent() {
        // The pin code is empty because a disconnected screen has no active pairing.
        return new Event.Disconnected("", robotSerialNumber, infoStore.getOptions(), infoStore.findPeriodMillisOrUserDefault());
    }

    /**
     * invokeAndWait blocks the queue thread until the presenter has handled the event on the Swing
     * thread, so events are applied one at a time in queue order. An interrupt restores the flag
     * so the loop exits on its next check.
     */
    private Consumer<Event> presenterHandler(final PairingPresenter pairingPresenter) {
        return new Consumer<Event>() {
            public void accept(final Event event) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
                        @Override
                        public void run() {
                            pairingPresenter.onEvent(event);
                        }
                    });
                } catch (InterruptedException interruptedException) {
                    Thread.currentThread().interrupt();
                    LOGGER.warn("Calling the presenter with event has been interrupted", interruptedException);
                } catch (InvocationTargetException invocationTargetException) {
                    LOGGER.warn("Unable to deliver event to presenter ", invocationTargetException);
                }
            }
        };
    }

    private void saveConnected(String pinCode, String serialNumber) {
        infoStore.savePinCode(pinCode);
        infoStore.saveSerialNumber(serialNumber);
    }

    private void saveDisconnected() {
        infoStore.removePinCode();
    }

    /**
     * start and stop run on SwingWorker background threads and report results only as queued
     * events, never by calling the view.
     */
    private PairingDevicesProxyClient createProxyClient(final TelemetryManager telemetryManager, final BlockingQueue<Event> eventQueue) {
        return new PairingDevicesProxyClient() {
            public void start(final String pinCode, final String serialNumber, final GroupedOptions groupedOptions, final long messageSendPeriodMillis) {
                LOGGER.info("Requested to start the pairing process, pin-code {}, serial-number {}", pinCode, serialNumber);
                new SwingWorker<Integer, Boolean>() {
                    protected Integer doInBackground() {
                        String storedPinCode = infoStore.findPinCode();
                        // Refuses to start only when both the given and the stored pin codes are
                        // null or empty; for example "" with nothing stored yields a Disconnected
                        // event.
                        if ((pinCode == null || pinCode.isEmpty()) && (storedPinCode == null || storedPinCode.isEmpty())) {
                            LOGGER.warn("Pin code is empty, skipping the start request");
                            eventQueue.offer(getDisconnectedEvent());
                            return 0;
                        }

                        String pinCodeUsedToConnect;

                        // A non-empty given pin code wins; "" given with "1234" stored reconnects
                        // with "1234".
                        if (pinCode != null && !pinCode.isEmpty()) {
                            pinCodeUsedToConnect = pinCode;
                        } else {
                            pinCodeUsedToConnect = storedPinCode;
                        }

                        // The pin is saved and Connected is queued before startTelemetry is
                        // called, so the screen can show connected while the start is still
                        // running.
                        saveConnected(pinCodeUsedToConnect, serialNumber);
                        eventQueue.offer(getConnectedEvent());

                        telemetryManager.startTelemetry(new StartTelemetryRequest(pinCodeUsedToConnect, serialNumber, messageSendPeriodMillis));

                        return 0;
                    }
                }.execute();
            }

            // Stops telemetry, forgets the stored pin code so a later start with an empty pin is
            // refused, then queues Disconnected.
            public void stop() {
                new SwingWorker<Integer, Boolean>() {
                    protected Integer doInBackground() {
                        telemetryManager.stopTelemetry();
                        saveDisconnected();
                        eventQueue.offer(getDisconnectedEvent());
                        return 0;
                    }
                }.execute();

            }
        };
    }

    /**
     * Turns alive notifications into Connected events, once per session key. The queue is an
     * unbounded LinkedBlockingQueue, so the timed offer does not wait for space.
     */
    private Closeable onConnectionAliveSubscription(BlockingQueue<Event> events) {
        final Consumer<Object> onAliveListener = new Consumer<Object>() {
            public void accept(final Object sessionKey) {
                // getAndUpdate swaps in the new key and returns the old one atomically; for keys
                // A, A, B only the first A and B produce events.
                Object previous = currentSessionKey.getAndUpdate(new UnaryOperator<Object>() {
                    public Object apply(Object v) {
                        return sessionKey;
                    }
                });
                if (sessionKey.equals(previous)) {
                    return; // notification was already sent
                }
                try {
                    Event.Connected event = getConnectedEvent();
                    events.offer(event, 1, TimeUnit.SECONDS);
                } catch (InterruptedException interruptedException) {
                    LOGGER.warn("Unable to deliver alive on time {0}", sessionKey);
                }
            }
        };
        telemetryManager.addConnectionAliveListener(onAliveListener);
        return new Closeable() {
            public void close() {
                telemetryManager.removeConnectionAliveListener(onAliveListener);
            }
        };
    }

    /**
     * Shared by every alive listener this instance registers and never reset, so a key already
     * seen by an earlier pairing screen does not yield another Connected event.
     */
    private final AtomicReferenceExtension<Object> currentSessionKey = new AtomicReferenceExtension<Object>();

    /**
     * Maps errors by substring of the exception message, checked in this order with the first
     * match winning; anything unmatched becomes a generic ConnectionError carrying the message.
     */
    private Closeable onErrorSubscription(BlockingQueue<Event> events) {
        final Consumer<Exception> onErrorListener = new Consumer<Exception>() {
            public void accept(Exception exception) {
                try {
                    if (exception.getMessage().contains(ErrorMessage.INCORRECT_PIN_CODE.getMessage())) {
                        events.offer(new Event.IncorrectPinCodeError(), 1, TimeUnit.SECONDS);
                    } else if (exception.getMessage().contains(ErrorMessage.INCORRECT_TIMEZONE.getMessage())) {
                        events.offer(new Event.IncorrectTimeError(), 1, TimeUnit.SECONDS);
                    } else if (exception.getMessage().contains(ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage())) {
                        events.offer(new Event.IncompatibleSoftwareError(), 1, TimeUnit.SECONDS);
                    } else if (exception.getMessage().contains(ErrorMessage.NETWORK_TIMEOUT.getMessage())) {
                        events.offer(new Event.InternetConnectionLostError(), 1, TimeUnit.SECONDS);
                    }
                    else {
                        events.offer(new Event.ConnectionError(exception.getMessage()), 1, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException interruptedException) {
                    LOGGER.warn("Unable to deliver error on time {0}", exception);
                }
            }
        };
        telemetryManager.addConnectionErrorListener(onErrorListener);
        return new Closeable() {
            public void close() {
                telemetryManager.removeConnectionErrorListener(onErrorListener);
            }
        };
    }

    /**
     * A simulated serial takes priority whenever its file exists; otherwise the robot model's
     * serial is used.
     */
    private String getSerialNumber(InstallationAPIProvider apiProvider) {
        SerialNumberSimulator serialNumberSimulator=new SerialNumberSimulator();
        if(serialNumberSimulator.fakeSerialNumberFileExists()) {
            return serialNumberSimulator.getFakeSerialNumber();
        }
        return apiProvider.getSystemAPI().getRobotModel().getSerialNumber();
    }

    /**
     * Pairs a pairing panel with the subscription that feeds it, so closing the screen releases
     * both together.
     */
    private static class ViewPresenter {

        private final PairingDevicesPanel view;

        private final Closeable subscription;

        public ViewPresenter(PairingDevicesPanel view, Closeable subscription) {
            this.view = view;
            this.subscription = subscription;
        }

        public PairingDevicesPanel getView() {
            return view;
        }

        /**
         * A failure while closing is only printed, so closeView still goes on to cancel the timer.
         */
        public void close() {
            try {
                subscription.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * take blocks until an event arrives. future.cancel(true) interrupts the thread, take throws,
     * the flag is restored and the loop returns; the finally block logs in every exit case.
     */
    private static Future<?> subscribeEventHandlers(
            final BlockingQueue<Event> events,
            final Consumer<Event> handler,
            final ExecutorService threadPool) {

        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            Event newEvent = events.take();
                            handler.accept(newEvent);
                        } catch (InterruptedException interruptedException) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                    }
                } finally {
                    LOGGER.info("Stopping presenter-eventQueue subscription");
                }
            }
        });
    }

    /**
     * Transforms the java concurrency future to the closeable
     *
     * @param future the future
     * @return closeable which cancels the future on close
     */
    private static Closeable toCloseable(final Future<?> future) {
        return new Closeable() {
            public void close() {
                future.cancel(true);
            }
        };
    }

    /**
     * Closes every handle in order even when one fails, rethrowing only the last IOException; a
     * runtime exception escapes at once and skips the remaining handles.
     */
    private static Closeable toCloseable(final Closeable... closeables) {
        return new Closeable() {
            public void close() throws IOException {
                IOException lastError = null;
                for (Closeable closeable : closeables) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        lastError = e;
                    }
                }
                if (lastError != null) {
                    throw lastError;
                }
            }
        };
    }

    /**
     * Forwards each presenter call straight to the panel on the caller's thread; the presenter
     * runs on the Swing thread through presenterHandler.
     */
    private static PairingPresenter.PairingDevicesView createProxyView(final PairingDevicesPanel view) {
        return new PairingPresenter.PairingDevicesView() {
            public void showConnected() {
                view.showConnected();
            }

            public void showConnecting() {
                view.showConnecting();
            }

            public void showDisconnecting() {
                view.showDisconnecting();
            }

            public void showPair(String serialNumberInfo) {
                view.showPair(serialNumberInfo);
            }

            public void showErrorIncorrectPinCode() {
                view.showErrorIncorrectPinCode();
            }

            public void showErrorIncompatibleSoftware() {
                view.showErrorIncompatibleSoftware();
            }

            public void showErrorConnection() {
                view.showErrorConnection();
            }

            public void showErrorIncorrectTime() {
                view.showErrorIncorrectTime();
            }
        };
    }

}
