// Stand-in for PolyScope, the host that loads the myUR bundle on the robot (the URCap API beside it stands
// for its API). It does PolyScope's part only: gives the bundle's Activator a BundleContext, runs the
// daemons the bundle registers, shows each installation node as a tab of the PolyScope frame (named
// urgui.URGUI, as PolyScope's), lets a user insert the program nodes and read the URScript they write, and
// stops the bundle when the frame closes. Started by stubs/polyscope (README), which puts the robot's OS
// commands (stubs/bin) first on PATH and sets a USER that keeps myUR in simulator mode.
package com.ur.urcap.host;

import com.dorsatix.ui.urcap.gui.impl.Activator;
import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.DaemonContribution;
import com.ur.urcap.api.contribution.DaemonService;
import com.ur.urcap.api.contribution.InstallationNodeContribution;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import com.ur.urcap.api.contribution.ViewAPIProvider;
import com.ur.urcap.api.contribution.installation.InstallationAPIProvider;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeService;
import com.ur.urcap.api.contribution.installation.swing.SwingInstallationNodeView;
import com.ur.urcap.api.contribution.program.ProgramAPIProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeService;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;
import com.ur.urcap.api.domain.ProgramAPI;
import com.ur.urcap.api.domain.SoftwareVersion;
import com.ur.urcap.api.domain.SystemAPI;
import com.ur.urcap.api.domain.UserInterfaceAPI;
import com.ur.urcap.api.domain.data.DataModel;
import com.ur.urcap.api.domain.robot.RobotModel;
import com.ur.urcap.api.domain.script.ScriptWriter;
import com.ur.urcap.api.domain.system.SystemSettings;
import com.ur.urcap.api.domain.system.localization.Localization;
import com.ur.urcap.api.domain.undoredo.UndoRedoManager;
import com.ur.urcap.api.domain.undoredo.UndoableChanges;
import com.ur.urcap.api.domain.userinteraction.UserInteraction;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputCallback;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardInputFactory;
import com.ur.urcap.api.domain.userinteraction.keyboard.KeyboardTextInput;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class PolyScope {

    /** The simulated robot: its serial number, PolyScope version and language, and the bundle's version. */
    public static final String SERIAL_NUMBER = "20235500001";
    /**
     * These are fixed values that Api hands to every node, whereas PolyScope reports the serial
     * number, software version and language of the robot it runs on.
     */
    public static final int[] SOFTWARE_VERSION = {5, 11, 0};
    public static final Locale LOCALE = Locale.ENGLISH;
    public static final Version BUNDLE_VERSION = new Version(1, 0, 0);

    private final File root;
    private final Activator activator = new Activator();
    private final BundleContext context;
    private final List<Object> services = new ArrayList<Object>();
    private final Api api = new Api();

    public PolyScope(File root) {
        this.root = root;
        context = bundleContext();
    }

    /** Starts the bundle and gives each daemon it registers its DaemonContribution (started by the bundle). */
    public void start() throws Exception {
        activator.start(context);
        for (DaemonService daemonService : services(DaemonService.class)) {
            daemonService.init(new Daemon(daemonService));
        }
    }

    /** Stops the bundle, then its daemons. */
    public void stop() {
        activator.stop(context);
        for (DaemonService daemonService : services(DaemonService.class)) {
            daemonService.getDaemon().stop();
        }
    }

    /** The services the bundle registered, of the given kind, in the order of registration. */
    public <T> List<T> services(Class<T> type) {
        List<T> result = new ArrayList<T>();
        for (Object service : services) {
            if (type.isInstance(service)) {
                result.add(type.cast(service));
            }
        }
        return result;
    }

    /** Creates an installation node as PolyScope does (view, node with its data model, UI into the panel). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public InstallationNodeContribution installationNode(SwingInstallationNodeService service, JPanel panel) {
        SwingInstallationNodeView view = service.createView(api);
        // Each node gets a new, empty Model, so no earlier settings are loaded, unlike PolyScope,
        // which hands a node the data model saved with the installation.
        InstallationNodeContribution node = service.createInstallationNode(api, view, new Model(), api);
        view.buildUI(panel, node);
        return node;
    }

    /** Inserts a program node as PolyScope does (view, new node with its data model, UI into the panel, opened). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public ProgramNodeContribution programNode(SwingProgramNodeService service, JPanel panel) {
        SwingProgramNodeView view = service.createView(api);
        final ProgramNodeContribution node = service.createNode(api, view, new Model(), api);
        view.buildUI(panel, new ContributionProvider() {
            public Object get() {
                return node;
            }
        });
        node.openView();
        return node;
    }

    /** The program's URScript: the installation's part first, then each program node's. */
    public static String script(List<InstallationNodeContribution> installation, List<ProgramNodeContribution> program) {
        ScriptWriter writer = new ScriptWriter();
        for (InstallationNodeContribution node : installation) {
            node.generateScript(writer);
        }
        for (ProgramNodeContribution node : program) {
            writer.appendLine("# " + node.getTitle() + (node.isDefined() ? "" : " (undefined)"));
            node.generateScript(writer);
        }
        return writer.getScript();
    }

    /** The PolyScope frame: a tab per installation node (opened when shown, closed when left) and a Program tab. */
    @SuppressWarnings("rawtypes")
    public JFrame show() {
        final JFrame frame = new JFrame("PolyScope stand-in: myUR " + BUNDLE_VERSION);
        frame.setName("urgui.URGUI");
        final JTabbedPane tabs = new JTabbedPane();
        final List<InstallationNodeContribution> installation = new ArrayList<InstallationNodeContribution>();
        for (SwingInstallationNodeService service : services(SwingInstallationNodeService.class)) {
            JPanel panel = new JPanel();
            installation.add(installationNode(service, panel));
            tabs.addTab(service.getTitle(LOCALE), panel);
        }
        tabs.addTab("Program", programTab(installation));
        tabs.addChangeListener(new ChangeListener() {
            private int open = 0;

            public void stateChanged(ChangeEvent e) {
                if (open < installation.size()) {
                    installation.get(open).closeView();
                }
                open = tabs.getSelectedIndex();
                if (open < installation.size()) {
                    installation.get(open).openView();
                }
                tabs.getSelectedComponent().revalidate();
            }
        });
        if (!installation.isEmpty()) {
            installation.get(0).openView();
        }
        frame.add(tabs);
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(1280, 800);
        frame.setVisible(true);
        return frame;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private JPanel programTab(final List<InstallationNodeContribution> installation) {
        final List<ProgramNodeContribution> program = new ArrayList<ProgramNodeContribution>();
        final JPanel nodes = new JPanel();
        nodes.setLayout(new BoxLayout(nodes, BoxLayout.Y_AXIS));
        final JTextArea script = new JTextArea(12, 80);
        script.setEditable(false);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
        for (final SwingProgramNodeService service : services(SwingProgramNodeService.class)) {
            JButton insert = new JButton("Insert " + service.getTitle(LOCALE));
            insert.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JPanel panel = new JPanel();
                    panel.setBorder(BorderFactory.createTitledBorder(service.getTitle(LOCALE)));
                    program.add(programNode(service, panel));
                    nodes.add(panel);
                    nodes.revalidate();
                }
            });
            buttons.add(insert);
        }
        JButton generate = new JButton("Show the program's URScript");
        generate.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                script.setText(script(installation, program));
            }
        });
        buttons.add(generate);
        JPanel tab = new JPanel(new BorderLayout());
        tab.add(buttons, BorderLayout.NORTH);
        tab.add(new JScrollPane(nodes), BorderLayout.CENTER);
        tab.add(new JScrollPane(script), BorderLayout.SOUTH);
        return tab;
    }

    private BundleContext bundleContext() {
        // This Bundle answers only getVersion and getDataFile, and any other Bundle method throws
        // UnsupportedOperationException, while an OSGi framework's Bundle implements all of them;
        // getDataFile resolves the name under root/stubs rather than in the bundle's own storage
        // area.
        final Bundle bundle = (Bundle) proxy(Bundle.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getVersion")) {
                    return BUNDLE_VERSION;
                }
                // the bundle's data folder: the daemon's scripts are run from stubs/daemon
                return new File(new File(root, "stubs"), (String) args[0]);
            }
        }, "getVersion", "getDataFile");
        return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) {
                if (method.getName().equals("getBundle")) {
                    return bundle;
                }
                // Only the service object is kept; the class name and properties are ignored and
                // null is returned, unlike OSGi registerService, which returns a
                // ServiceRegistration.
                services.add(args[1]);
                return null;
            }
        }, "getBundle", "registerService");
    }

    /** An OSGi interface answering the given methods only (and Object's). */
    private static Object proxy(Class<?> type, final InvocationHandler handler, final String... methods) {
        return Proxy.newProxyInstance(PolyScope.class.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    return method.getName().equals("equals") ? proxy == args[0]
                            : method.getName().equals("hashCode") ? System.identityHashCode(proxy) : "PolyScope " + method.getDeclaringClass().getSimpleName();
                }
                if (!Arrays.asList(methods).contains(method.getName())) {
                    throw new UnsupportedOperationException(method.toString());
                }
                return handler.invoke(proxy, method, args);
            }
        });
    }

    /** A daemon as PolyScope runs it: the executable file:com/ur/urcap/myur/impl/daemon/X is stubs/daemon/X. */
    private class Daemon implements DaemonContribution {
        private final DaemonService service;
        private Process process;

        Daemon(DaemonService service) {
            this.service = service;
        }

        public void installResource(java.net.URL url) {
            // nothing to unpack: the daemon's files are run from stubs/daemon as they are
        }

        /**
         * Whatever executable the service names, only its file name is used, and it is run with
         * python3 from stubs/daemon; PolyScope runs the file installed from the bundle.
         */
        public synchronized void start() {
            if (getState() == State.RUNNING) {
                return;
            }
            String name = new File(service.getExecutable().getPath()).getName();
            try {
                process = new ProcessBuilder("python3", new File(root, "stubs/daemon/" + name).getPath())
                        .directory(root).inheritIO().start();
            } catch (IOException e) {
                System.err.println("PolyScope: cannot start daemon " + name + ": " + e);
            }
        }

        public synchronized void stop() {
            if (process != null) {
                process.destroy();
                try {
                    process.waitFor(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }

        public synchronized State getState() {
            // Only RUNNING or STOPPED is reported here, so a daemon that fails to start or dies
            // stays STOPPED instead of being shown as ERROR, as PolyScope's
            // DaemonContribution.State allows.
            return process != null && process.isAlive() ? State.RUNNING : State.STOPPED;
        }
    }

    /** A node's data model, kept in memory for the session. */
    public static class Model implements DataModel {
        private final Map<String, Object> values = new HashMap<String, Object>();

        public void set(String key, String value) {
            values.put(key, value);
        }

        public void set(String key, boolean value) {
            values.put(key, value);
        }

        public String get(String key, String defaultValue) {
            Object value = values.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        public boolean get(String key, boolean defaultValue) {
            Object value = values.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }
    }

    /** PolyScope's API as the nodes see it: the simulated robot, undo/redo that just applies, a password keyboard. */
    private static class Api implements ViewAPIProvider, InstallationAPIProvider, ProgramAPIProvider, SystemAPI,
            SoftwareVersion, SystemSettings, Localization, RobotModel, ProgramAPI, UndoRedoManager, UserInterfaceAPI,
            UserInteraction, KeyboardInputFactory, KeyboardTextInput,
            com.ur.urcap.api.contribution.installation.CreationContext, com.ur.urcap.api.contribution.program.CreationContext {

        public SystemAPI getSystemAPI() { return this; }
        public ProgramAPI getProgramAPI() { return this; }
        public UserInterfaceAPI getUserInterfaceAPI() { return this; }
        public SoftwareVersion getSoftwareVersion() { return this; }
        public SystemSettings getSystemSettings() { return this; }
        public RobotModel getRobotModel() { return this; }
        public Localization getLocalization() { return this; }
        public UndoRedoManager getUndoRedoManager() { return this; }
        public UserInteraction getUserInteraction() { return this; }
        public KeyboardInputFactory getKeyboardInputFactory() { return this; }
        public KeyboardTextInput createPasswordKeyboardInput() { return this; }
        public int getMajorVersion() { return SOFTWARE_VERSION[0]; }
        public int getMinorVersion() { return SOFTWARE_VERSION[1]; }
        public int getBugfixVersion() { return SOFTWARE_VERSION[2]; }
        public Locale getLocale() { return LOCALE; }
        public String getSerialNumber() { return SERIAL_NUMBER; }
        /**
         * Every node is created as NEW here, even on a later run, whereas PolyScope also creates
         * nodes as LOAD or COPY when they come from a saved or copied program.
         */
        public NodeCreationType getNodeCreationType() { return NodeCreationType.NEW; }

        public void recordChanges(UndoableChanges changes) {
            // Nothing is kept, so the changes can never be undone, unlike PolyScope, which records
            // them as one undoable step.
            changes.executeChanges();
        }

        /**
         * A Swing dialog with a password field stands in for PolyScope's on-screen keyboard, and
         * Cancel simply returns without calling the callback.
         */
        public void show(JTextComponent textComponent, KeyboardInputCallback<String> callback) {
            JPasswordField field = new JPasswordField(20);
            if (JOptionPane.showConfirmDialog(textComponent, field, "Password", JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                callback.onOk(new String(field.getPassword()));
            }
        }
    }

    /**
     * Starts the bundle on the simulated robot (run folder MYUR_RUN_DIR, home folder -Duser.home) with the robot
     * controller stand-in, and shows the PolyScope frame; closing it stops the bundle.
     */
    public static void main(String[] args) throws Exception {
        final File root = new File(System.getProperty("myur.root", ".")).getCanonicalFile();
        String path = System.getenv("PATH") == null ? "" : System.getenv("PATH");
        String user = String.valueOf(System.getenv("USER"));
        if (!path.startsWith(new File(root, "stubs/bin").getPath() + File.pathSeparator) || user.equals("root") || user.equals("kiosk")
                || System.getProperty("myur.timezone.file") == null) {
            System.err.println("Start PolyScope with stubs/polyscope: the robot's OS commands (stubs/bin) first on PATH, a USER other than"
                    + " root or kiosk, myur.timezone.file set to the simulated /etc/timezone.");
            System.exit(2);
        }
        File home = new File(System.getProperty("user.home"));
        new File(home, ".urcaps").mkdirs(); // PolyScope's URCaps folder
        new File(home, "programs/usbdisk").mkdirs(); // a USB stick is plugged in
        File serial = new File(home, "ur-serial");
        if (!serial.exists()) {
            FileWriter writer = new FileWriter(serial);
            writer.write(SERIAL_NUMBER + "\n");
            writer.close();
        }
        final Process controller = new ProcessBuilder("python3", "stubs/controller/robot_controller.py").directory(root).inheritIO().start();
        final PolyScope polyScope = new PolyScope(root);
        polyScope.start();
        // also when the bundle ends PolyScope itself (System.exit(10) after setting the clock)
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                polyScope.stop();
                controller.destroy();
            }
        });
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                polyScope.show().addWindowListener(new WindowAdapter() {
                    public void windowClosed(WindowEvent e) {
                        System.exit(0);
                    }
                });
            }
        });
    }
}
