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
import com.dorsatix.ui.urcap.gui.telemetry.StartTelemetryRequest;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManager;
import com.dorsatix.ui.urcap.gui.telemetry.TelemetryManagerState;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.script.ScriptWriter;

import java.awt.EventQueue;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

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

    private final ExecutorService threadPool = Executors.newCachedThreadPool();
    private final InfoStore infoStore;

    private ViewPresenter viewPresenter;

    private final TelemetryDaemonService daemonService;
    private final TelemetryInstaller telemetryInstaller;
    private Timer uiTimer;
    private boolean pauseTimer = false;

    private CopyFilesToUSBUtility copyFilesToUSBUtility;
    private boolean installationFailed = false;

    private static AutoConnectTelemetryRequest autoConnectTelemetryRequest;
    private final VncInstaller vncInstaller = InstallationFactory.getVncInstaller();

    public myURInstallationNodeContribution(TelemetryManager telemetryManager,
                                          InstallationAPIProvider apiProvider,
                                          myURInstallationNodeView view,
                                          DataModel model,
                                          TelemetryDaemonService daemonService) {
        this.view = view;
        this.telemetryManager = telemetryManager;

        this.daemonService = daemonService;
        telemetryInstaller = InstallationFactory.getTelemetryInstaller();

        SoftwareVersion softwareVersion = apiProvider.getSystemAPI().getSoftwareVersion();
        telemetryInstaller.setSoftwareVersion(parseSoftwareVersionString(softwareVersion));
        ApplicationSettings.Instance().setSoftwareVersion(softwareVersion);

        infoStore = new InfoStore(getStorageLocation());


        robotSerialNumber = getSerialNumber(apiProvider);
        infoStore.saveSerialNumber(robotSerialNumber);
        ApplicationSettings.Instance().setSerialNumber(robotSerialNumber);

        if(telemetryInstaller.isLatestTelemetryInstalled()) {
            startDaemon();
        }

        autoConnectTelemetryRequest = new AutoConnectTelemetryRequest(telemetryManager, infoStore);
        autoConnectTelemetryRequest.startAutoConnect();
    }

    private String getStorageLocation() {
        SerialNumberSimulator serialNumberSimulator = new SerialNumberSimulator();
        if (serialNumberSimulator.fakeSerialNumberFileExists()) {
            return serialNumberSimulator.getConfigPath();
        }
        return telemetryInstaller.getInstallLocation();
    }

    private String parseSoftwareVersionString(SoftwareVersion softwareVersion) {
        return String.format("%s.%s.%s", softwareVersion.getMajorVersion(), softwareVersion.getMinorVersion(), softwareVersion.getBugfixVersion());
    }

    private void startDaemon() {
        DaemonContribution daemon = daemonService.getDaemon();

        if (daemon.getState() != DaemonContribution.State.RUNNING) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        pauseTimer = true;
                        awaitDaemonRunning();
                    } catch (Exception e) {
                        LOGGER.error("Could not get status from the daemon process. ", e);
                    } finally {
                        pauseTimer = false;
                    }
                }
            }).start();
        }
    }

    private void awaitDaemonRunning() throws InterruptedException {
        daemonService.getDaemon().start();
        long endTime = System.nanoTime() + 10000000000L;
        while (System.nanoTime() < endTime) {
            if (daemonService.getDaemon().getState() == DaemonContribution.State.RUNNING) {
                break;
            }
            Thread.sleep(100);
        }
    }

    public void openView() {
        uiTimer = new Timer(true);

        if(!telemetryInstaller.isInitialSetupRequired()) {
            startDaemon();
            showPairingScreen();
        } else {
            view.openInstallPanel(this);

            uiTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    EventQueue.invokeLater(new Runnable() {
                        public void run() {
                            if (!pauseTimer) {
                                view.doUpdateInstallScreen(getDaemonState(), telemetryInstaller);

                                if(!autoConnectTelemetryRequest.telemetryInstallationSuccessful || installationFailed) {
                                    view.setTelemetryPrerequisitesInstallationErrorStatusOnView();
                                    cancelTimer();
                                }

                                if (!telemetryInstaller.isInitialSetupRequired()) {
                                    showPairingScreen();
                                    cancelTimer();
                                }
                            }
                        }
                    });
                }
            }, 0, 1000);
        }

        uiTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                clearCopyToUSBStatus();
                copyFilesToUSBUtility.updateCopyToLogFileAvailable();
            }
        }, 1, 1000);
    }

    private void clearCopyToUSBStatus() {
        copyFilesToUSBUtility.setCopyLogFileStatusLabel("");
    }

    private void showPairingScreen() {
        try {
            viewPresenter = createViewPresenter();
            view.openPanel(viewPresenter.getView());
        } catch (Exception exception) {
            LOGGER.error("Unable to show pairing screen. " + exception.getMessage());
        }
    }

    private void goToPairingAfterInstallation() {
        daemonService.getDaemon().stop();
        try {
            awaitDaemonRunning();
            showPairingScreen();
            if (uiTimer != null) {
                uiTimer.cancel();
            }

        } catch (InterruptedException e) {
            LOGGER.error("Unable to start daemon after installing software ", e);
            view.setUnableToStartDaemonStatusOnView();
        }
    }

    private void cancelTimer() {
        if (uiTimer != null) {
            uiTimer.cancel();
        }
    }

    public JPanel getCopyTelemetryFilesToUSBPanel() {
        copyFilesToUSBUtility = new CopyFilesToUSBUtility(getSource());
        return copyFilesToUSBUtility.getViewPanel();
    }

    private CopyableSource<String> getSource() {
        return new CopyableSource<String>() {
            @Override
            public ArrayList<String> gatherSource() {
                HashSet<String> sourceFiles = getTelemetryLogFiles();
                String vncInstallationLogPath = InstallationFactory.getVncInstaller().getVncLogFilePath();
                if (new File(vncInstallationLogPath).exists()) {
                    sourceFiles.add(vncInstallationLogPath);
                }
                return new ArrayList<String>(sourceFiles);
            }
        };
    }

    private HashSet<String> getTelemetryLogFiles() {
        File logFolder = new File(telemetryInstaller.getTelemetryInstallFolder());
        File[] files = logFolder.listFiles(new FileFilter() {
            public boolean accept(File f) {
                return !f.isDirectory();
            }
        });

        HashSet<String> logFilesPathList = new HashSet<>();
        // listFiles returns null when the folder does not exist
        if (files != null) {
            for (File f : files) {
                logFilesPathList.add(f.getAbsolutePath());
            }
        }

        return logFilesPathList;
    }

    public void onInstallClick() {
        view.setInstallButtonEnabled(false);

        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isInstalled = telemetryInstaller.installTelemetry();
                if(isInstalled) {
                    telemetryInstaller.updateInstallationDetailsInIndicator();
                    if (telemetryInstaller.isRebootRequired()) {
                        view.displayRebootRobotMessage();
                    } else {
                        goToPairingAfterInstallation();
                    }
                    installationFailed = false;
                } else {
                    installationFailed = true;
                    LOGGER.error("Error installing prerequisites. Check error logs for more information.");
                    view.setTelemetryPrerequisitesInstallationErrorStatusOnView();
                }
                vncInstaller.installPrerequisitesForRemoteAccess();
            }
        }).start();
    }

    public void closeView() {
        view.closePanel();
        if (viewPresenter != null) {
            viewPresenter.close();
            viewPresenter = null;
        }
        if (uiTimer != null) {
            uiTimer.cancel();
        }
    }

    private DaemonContribution.State getDaemonState() {
        return daemonService.getDaemon().getState();
    }

    public void generateScript(ScriptWriter writer) {
        writer.appendLine("myurRPC = rpc_factory(\"xmlrpc\",\"http://127.0.0.1:40474\")");
        writer.writeChildren();
    }

    private ViewPresenter createViewPresenter() {
        final BlockingQueue<PairingPresenter.Event> events = new SynchronousQueue<>();
        final PairingPresenter.PairingDevicesProxyClient service = createProxyClient(telemetryManager, events);
        final PairingDevicesPanel view = new PairingDevicesPanel();
        final PairingPresenter.PairingDevicesView viewWrapper = createProxyView(view);
        final PairingPresenter pairingPresenter = new PairingPresenter(viewWrapper, service);

        view.subscribeConnectClick(new Runnable() {
            public void run() {
                pairingPresenter.connect();
            }
        });

        view.subscribeRetryClick(new Runnable() {
            public void run() {
                pairingPresenter.connect();
            }
        });

        view.subscribePinCodeChanged(new Consumer<String>() {
            public void accept(String value) {
                pairingPresenter.updatePinCode(value);
            }
        });

        view.subscribeInterruptClick(new Runnable() {
            public void run() {
                pairingPresenter.disconnect();
            }
        });

        view.subscribeDisconnectClick(new Runnable() {
            public void run() {
                pairingPresenter.disconnect();
            }
        });

        view.subscribeInternetConnectionCheck(new Runnable() {
            @Override
            public void run() {
                if(telemetryManager.getState().equals(TelemetryManagerState.PAUSED)){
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

        pairingPresenter.onEvent(restoreInitialized());
        pairingPresenter.onEvent(getTelemetryManagerStateEvent());

        final Consumer<PairingPresenter.Event> eventHandler = presenterHandler(pairingPresenter);

        final Closeable subscription = toCloseable(
                toCloseable(subscribeEventHandlers(events, eventHandler, threadPool)),
                onErrorSubscription(events),
                onConnectionAliveSubscription(events));

        return new ViewPresenter(view, subscription);
    }

    private PairingPresenter.Event.Initialize restoreInitialized() {
        return new PairingPresenter.Event.Initialize(robotSerialNumber, infoStore.getOptions(), infoStore.findPeriodMillisOrUserDefault());
    }

    private PairingPresenter.Event getTelemetryManagerStateEvent() {
        switch (telemetryManager.getState()) {
            case STARTED:
                return getConnectedEvent();
            case PAUSED:
                return getInternetConnectionLostError();
            case STOPPED:
                return getDisconnectedEvent();
            default:
                throw new IllegalStateException();
        }
    }

    private void reconnect() {
        telemetryManager.startTelemetryAsync(new StartTelemetryRequest(infoStore.findPinCode(), robotSerialNumber, infoStore.findPeriodMillisOrUserDefault()));
    }

    private PairingPresenter.Event.Connected getConnectedEvent() {
        return new PairingPresenter.Event.Connected(
                infoStore.findPinCode(),
                infoStore.findSerialNumber(),
                infoStore.getOptions(),
                infoStore.findPeriodMillisOrUserDefault());
    }

    private PairingPresenter.Event getInternetConnectionLostError() {
        return new PairingPresenter.Event.InternetConnectionLostError();
    }

    private PairingPresenter.Event.Disconnected getDisconnectedEvent() {
        return new PairingPresenter.Event.Disconnected("", robotSerialNumber, infoStore.getOptions(), infoStore.findPeriodMillisOrUserDefault());
    }

    private Consumer<PairingPresenter.Event> presenterHandler(final PairingPresenter pairingPresenter) {
        return new Consumer<PairingPresenter.Event>() {
            public void accept(final PairingPresenter.Event event) {
                try {
                    SwingUtilities.invokeAndWait(new Runnable() {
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

        public void close() {
            try {
                subscription.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static Future<?> subscribeEventHandlers(
            final BlockingQueue<PairingPresenter.Event> events,
            final Consumer<PairingPresenter.Event> handler,
            ExecutorService threadPool) {
        return threadPool.submit(new Runnable() {
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            PairingPresenter.Event newEvent = events.take();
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

    private static Closeable toCloseable(final Future<?> future) {
        return new Closeable() {
            @Override
            public void close() {
                future.cancel(true);
            }
        };
    }

    private static Closeable toCloseable(final Closeable... closeables) {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                IOException lastError = null;
                for (Closeable closeable : closeables) {
                    try {
                        closeable.close();
                    } catch (IOException e) {
                        lastError = e;
                    }
                }
                if(lastError != null) throw lastError;
            }
        };
    }

    private Closeable onErrorSubscription(final BlockingQueue<PairingPresenter.Event> events) {
        final Consumer<Exception> onErrorListener = new Consumer<Exception>() {
            @Override
            public void accept(Exception exception) {
                try {
                    if (exception.getMessage().contains(ErrorMessage.INCORRECT_PIN_CODE.getMessage())) {
                        events.offer(new PairingPresenter.Event.IncorrectPinCodeError(), 1L, TimeUnit.SECONDS);
                    } else if (exception.getMessage().contains(ErrorMessage.INCOMPATIBLE_SOFTWARE_VERSION_PS517.getMessage())) {
                        events.offer(new PairingPresenter.Event.IncompatibleSoftwareError(), 1L, TimeUnit.SECONDS);
                    } else if (exception.getMessage().contains(ErrorMessage.NETWORK_TIMEOUT.getMessage())) {
                        events.offer(new PairingPresenter.Event.InternetConnectionLostError(), 1L, TimeUnit.SECONDS);
                    } else {
                        events.offer(new PairingPresenter.Event.ConnectionError(exception.getMessage()), 1L, TimeUnit.SECONDS);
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

    private final AtomicReferenceExtension<Object> currentSessionKey = new AtomicReferenceExtension<Object>();

    private Closeable onConnectionAliveSubscription(final BlockingQueue<PairingPresenter.Event> events) {
        final Consumer<Object> onAliveListener = new Consumer<Object>() {
            @Override
            public void accept(final Object sessionKey) {
                Object previous = currentSessionKey.getAndUpdate(new UnaryOperator<Object>() {
                    @Override
                    public Object apply(Object v) {
                        return sessionKey;
                    }
                });

                if (sessionKey.equals(previous))
                    return; // notification was already sent

                try {
                    PairingPresenter.Event.Connected event = getConnectedEvent();
                    events.offer(event, 1L, TimeUnit.SECONDS);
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

    private PairingPresenter.PairingDevicesProxyClient createProxyClient(
            final TelemetryManager telemetryManager,
            final BlockingQueue<PairingPresenter.Event> eventQueue) {

        return new PairingPresenter.PairingDevicesProxyClient() {
            @Override
            public void start(final String pinCode, final String serialNumber, final GroupedOptions groupedOptions, final long messageSendPeriodMillis) {
                LOGGER.info("Requested to start the pairing process, serial-number {}", serialNumber);
                SwingWorker<Integer, Boolean> task = new SwingWorker<Integer, Boolean>() {
                    @Override
                    protected Integer doInBackground() {
                        telemetryManager.startTelemetry(new StartTelemetryRequest(pinCode, serialNumber, messageSendPeriodMillis));
                        saveConnected(pinCode, serialNumber);
                        eventQueue.offer(getConnectedEvent());
                        return 0;
                    }
                };
                task.execute();
            }

            @Override
            public void stop() {
                SwingWorker<Integer, Boolean> task = new SwingWorker<Integer, Boolean>() {
                    @Override
                    protected Integer doInBackground() {
                        telemetryManager.stopTelemetry();
                        saveDisconnected();
                        eventQueue.offer(getDisconnectedEvent());
                        return 0;
                    }
                };
                task.execute();
            }
        };
    }

    private static PairingPresenter.PairingDevicesView createProxyView(final PairingDevicesPanel view) {
        return new PairingPresenter.PairingDevicesView() {

            @Override
            public void showConnected() {
                view.showConnected();
            }

            @Override
            public void showConnecting() {
                view.showConnecting();
            }

            @Override
            public void showDisconnecting() {
                view.showDisconnecting();
            }

            @Override
            public void showPair(String serialNumberInfo) {
                view.showPair(serialNumberInfo);
            }

            @Override
            public void showErrorIncorrectPinCode() {
                view.showErrorIncorrectPinCode();
            }

            @Override
            public void showErrorIncompatibleSoftware() {
                view.showErrorIncompatibleSoftware();
            }

            @Override
            public void showErrorConnection() {
                view.showErrorConnection();
            }
        };
    }

    private String getSerialNumber(InstallationAPIProvider apiProvider) {
        SerialNumberSimulator serialNumerSimulator = new SerialNumberSimulator();

        if (serialNumerSimulator.fakeSerialNumberFileExists()) {
            return serialNumerSimulator.getFakeSerialNumber();
        }

        return apiProvider.getSystemAPI().getRobotModel().getSerialNumber();
    }
}
