/*
 * Builds a Swing panel split into a fixed-width left column of three blue navigation buttons and a
 * right content area. The right area shows one of three prebuilt views: network checks, time
 * diagnostics, or the USB Ethernet driver install and uninstall controls. Every view is created
 * once during construction. Each navigation button clears the right panel, adds its own view and
 * refreshes the UI. The network view first lists check names, and its run button replaces them
 * with result rows from ConnectionDiagnostics on a background thread, each drawn with a status
 * icon; one shared instance comes from getInstance.
 */
package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.dorsatix.ui.urcap.gui.installers.USBEthDriverHelper;
import com.dorsatix.ui.urcap.gui.installers.USBEthernetDriverInstaller;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class DiagnosticsPanel extends JPanel {

    /**
     * Every button, label and header text comes from this bundle. It is read when the field
     * initializer runs, before the constructor body calls initComponents, so it is set before any
     * getString call in this class.
     */
    private final ResourceBundle bundle = ApplicationSettings.Instance().getBundle();

    private JSplitPane diagnosticsSplitPane;
    private JButton runNetworkDiagnosticsButton;
    private JButton runSystemDiagnosticsButton;
    private JButton ethernetAdapterButton;
    private JLabel installLabel;
    private JLabel uninstallLabel;
    private final JPanel rightPanel = new JPanel();
    private final JPanel leftPanel = new JPanel();

    /**
     * Width in pixels of the left column. It sets the navigation buttons' min and max width, the
     * left panel's minimum width and the split pane's initial divider position.
     */
    private static final int leftWidth = 150;
    private static final int rightWidth = 285;
    private static final int panelHeight = 250;

    private static final int buttonHeight = 35;
    /**
     * Background colour for the three navigation buttons, which use white text.
     */
    public static final Color UNIVERSAL_ROBOTS_DARK_BLUE = new Color(86, 160, 211);

    private JPanel networkPanel;
    private JPanel systemPanel ;
    private JPanel driverPanel;

    /* UI Elements */
    JProgressBar progressBar = new JProgressBar();
    /**
     * Raw JList whose model starts as the test names. Each press of the run button gives it a
     * fresh DefaultListModel, and the cell renderer casts every item to String.
     */
    JList diagnosticsList;

    /**
     * Created on the first getInstance call and reused afterwards; the constructor also stores
     * itself here.
     */
    private static DiagnosticsPanel instance;
    public static DiagnosticsPanel getInstance(){
        if (instance == null) {
            instance = new DiagnosticsPanel();
        }
        return instance;
    }

    /**
     * Private, so the panel is obtained through getInstance. The split pane that fills the CENTER
     * region is created inside initComponents, so that call must come before add.
     */
    private DiagnosticsPanel(){
        initComponents();
        setLayout(new BorderLayout());
        add(diagnosticsSplitPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(600, 260));
        instance = this;
    }

    /**
     * Wraps each side panel in its own scroll pane so oversized content can scroll. The divider
     * starts at 150 px so the 150-px buttons exactly fill the left column.
     */
    private void initSplitPane(){
        JScrollPane leftScrollPane = new JScrollPane(leftPanel);
        JScrollPane rightScrollPane = new JScrollPane(rightPanel);
        diagnosticsSplitPane = new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, rightScrollPane);
        diagnosticsSplitPane.setPreferredSize(new Dimension(550, panelHeight));
        diagnosticsSplitPane.setDividerLocation(leftWidth);
        //Provide even border on all sides
        diagnosticsSplitPane.setBorder(new LineBorder(Color.LIGHT_GRAY));
    }

    /**
     * Stacks the three navigation buttons top to bottom with a 1-px strut between each pair. The
     * buttons must already exist, which initComponents ensures by calling initDiagnosticButtons
     * first.
     */
    private void initLeftComponent(){
        leftPanel.setLayout(new javax.swing.BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
        leftPanel.setMinimumSize(new Dimension(leftWidth, panelHeight));
        leftPanel.add(runNetworkDiagnosticsButton);
        leftPanel.add(Box.createVerticalStrut(1));
        leftPanel.add(runSystemDiagnosticsButton);
        leftPanel.add(Box.createVerticalStrut(1));
        leftPanel.add(ethernetAdapterButton);
    }

    /**
     * Builds all three right-hand views up front, but only the network view is added now;
     * BorderLayout with no constraint places it in CENTER. The other two views wait in fields
     * until their buttons swap them in. Minimum and preferred size are both 285x250.
     */
    private void initRightComponent(){
        rightPanel.setLayout(new BorderLayout());
        // Show network diagnostics first
        networkPanel = getNetworkPanel();
        rightPanel.add( networkPanel);
        rightPanel.setPreferredSize(new Dimension(rightWidth, panelHeight));
        rightPanel.setMinimumSize(new Dimension(rightWidth, panelHeight));
        systemPanel = getConfigureTimeZonePanel();
        driverPanel = getDriverPanel();


    }

    private void initDiagnosticButtons(){
        initNetworkDiagnosticButton();
        initSystemDiagnosticButton();
        initUSBEthernetAdapterButton();
    }

    /* =================
    ** Network Panel with status list
     =================== */
    private void initNetworkDiagnosticButton(){
        // Minimum and maximum are both 150x35, so BoxLayout keeps every navigation button the same
        // fixed size.
        runNetworkDiagnosticsButton = new JButton();
        runNetworkDiagnosticsButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        runNetworkDiagnosticsButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        runNetworkDiagnosticsButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        runNetworkDiagnosticsButton.setForeground(Color.WHITE);
        runNetworkDiagnosticsButton.setText(bundle.getString("telemetry.diagnostics.network.button"));
        runNetworkDiagnosticsButton.addActionListener (new ActionListener() {
            @Override
            public void actionPerformed (ActionEvent evt){
                // removeAll before add leaves exactly one view in the right panel, and updateUI on
                // this whole panel then refreshes the display. The other two navigation buttons
                // repeat this pattern with their own view.
                rightPanel.removeAll();
                rightPanel.add( networkPanel, BorderLayout.CENTER);
                updateUI();
            }
        });
    }

    /**
     * Compose Network diagnostics panel
     */
    private JPanel getNetworkPanel() {

        //progress bar
        progressBar.setIndeterminate(true);
        // Set up as an indeterminate bar and hidden; runNetworkDiagnostics toggles its visibility
        // while the checks run.
        progressBar.setVisible(false);
        // 400 px is the preferred width of both the list scroll pane and the run row below it.
        int PROGRESS_BAR_WIDTH = 400;

        // List the test names until results are available
        diagnosticsList = new JList(ConnectionDiagnostics.getListOfTestNames());
        // The renderer turns each string row into a label with an ok, error or refresh icon,
        // chosen by the row's suffix.
        diagnosticsList.setCellRenderer(getListCellRenderer());
        diagnosticsList.setVisibleRowCount(5);
        //adding scrollbar
        JScrollPane diagnosticChecksScrollPane = new JScrollPane(diagnosticsList);
        diagnosticChecksScrollPane.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, 200));
        diagnosticChecksScrollPane.setBorder(new LineBorder(Color.LIGHT_GRAY));

        JPanel runDiagnosticsPanel = new JPanel();
        runDiagnosticsPanel.setLayout(new BoxLayout(runDiagnosticsPanel, BoxLayout.X_AXIS));

        runDiagnosticsPanel.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, 50));
        // Kept final so the run listener can append each run's time to it, giving the localized
        // text, " : " and the timestamp.
        final String lastUpdateText = bundle.getString("telemetry.troubleshoot.lastupdate.text") + " : ";
        final JLabel runDiagnosticsLabel = new JLabel(lastUpdateText);
        JButton runButton = new JButton(bundle.getString("telemetry.troubleshoot.button"));
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {

                // A new empty model per run keeps rows from an earlier run out of the new results.
                // runNetworkDiagnostics only starts a thread and returns, so the list receives
                // this model before the checks finish.
                DefaultListModel resultDlm = new DefaultListModel();
                runNetworkDiagnostics(resultDlm);
                // Update List view with test results including success and failure
                diagnosticsList.setModel(resultDlm);
                // The pattern prints day, month and four-digit year joined by hyphens, then a
                // literal colon, then hours, minutes and seconds joined by hyphens on a 24-hour
                // clock.
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy':'HH-mm-ss");
                String lastRanTimestamp = formatter.format(System.currentTimeMillis());
                runDiagnosticsLabel.setText(lastUpdateText + lastRanTimestamp );
                updateUI();
            }
        });
        runDiagnosticsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        runDiagnosticsPanel.add(runButton);
        runDiagnosticsPanel.add(Box.createHorizontalStrut(10));
        runDiagnosticsPanel.add(runDiagnosticsLabel);
        runDiagnosticsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);


        JLabel headline = new JLabel(bundle.getString("telemetry.diagnostics.network.intro"));
        // Group layout and group label update timestamp
        JPanel networkOuterPanel = new JPanel();

        // Automatic gaps put default spacing between the headline, the list and the run row, and
        // around the panel edge.
        GroupLayout layout = new GroupLayout(networkOuterPanel);
        networkOuterPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        //Align left horizontally and stack vertically.
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(headline)
                .addComponent(diagnosticChecksScrollPane)
                .addComponent(runDiagnosticsPanel, GroupLayout.Alignment.LEADING)

        );
        // The sequential group stacks the rows in the order headline, list, run row, while the
        // parallel horizontal group above aligns them left.
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(headline)
                .addComponent(diagnosticChecksScrollPane)
                .addComponent(runDiagnosticsPanel)
        );
        return networkOuterPanel;
    }



    /**
     * The driver view's state is decided once, here. If the installer reports drivers already
     * installed, only the uninstall button shows and the header says installed; otherwise only the
     * install button shows.
     */
    private JPanel getDriverPanel(){

        JLabel panelHeaderLabel = new JLabel();

        installLabel = new JLabel(bundle.getString("installing.label"));
        uninstallLabel = new JLabel(bundle.getString("uninstalling.label"));
        installLabel.setVisible(false);
        uninstallLabel.setVisible(false);
        //make labels smaller
        Font font = installLabel.getFont();
        // Both labels get 80 percent of the install label's font size, truncated by the int cast;
        // for example, a 12-pt font becomes 9.6 and then 9 pt.
        installLabel.setFont( new Font(font.getName(), font.getStyle(), (int)(font.getSize()*0.8)));
        uninstallLabel.setFont( new Font(font.getName(), font.getStyle(), (int)(font.getSize()*0.8)));

        // The helper is how the installer reports back to this panel: its callbacks replace the
        // progress label texts with success messages.
        final USBEthDriverHelper usbethDriverHelper = getUsbEthDriverHelper();
        final USBEthernetDriverInstaller usbEthernetDriverInstaller = InstallationFactory.getUsbEthernetDriverInstaller();
        boolean driversInstalled = usbEthernetDriverInstaller.hasDriversPreviouslyInstalled();
        final JButton installButton = new JButton(bundle.getString("install.label"));
        final JButton uninstallButton = new JButton(bundle.getString("uninstall.label"));


        if(driversInstalled){
            installButton.setVisible(false);
            uninstallButton.setVisible(true);
            panelHeaderLabel.setText(bundle.getString("telemetry.usb.ethernet.package.installed.label"));
        }else {
            installButton.setVisible(true);
            uninstallButton.setVisible(false);

            panelHeaderLabel.setText(bundle.getString("telemetry.usb.ethernet.package.label"));
        }

        final JPanel installDriverPanel = new JPanel();
        installDriverPanel.setBorder(new EmptyBorder(10,10,0,10));
        GroupLayout layout = new GroupLayout(installDriverPanel);
        installDriverPanel.setLayout(layout);


        installButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                // Disabled on click so one press starts one install, and the hidden progress label
                // appears. Nothing in this class re-enables the button.
                installButton.setEnabled(false);
                installLabel.setVisible(true) ;
                usbEthernetDriverInstaller.installDrivers(usbethDriverHelper);
            }
        });
        uninstallButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                uninstallButton.setEnabled(false);
                uninstallLabel.setVisible(true);
                // Fetches the installer from the factory again instead of reusing the instance
                // captured above; both paths receive the same helper.
                InstallationFactory.getUsbEthernetDriverInstaller().unInstallDrivers(usbethDriverHelper);
            }
        });

        layout.setHorizontalGroup( layout.createParallelGroup()
                .addComponent(panelHeaderLabel)
                .addComponent(installLabel)
                .addComponent(uninstallLabel)
                .addComponent(installButton)
                .addComponent(uninstallButton, GroupLayout.Alignment.LEADING)

        );
        // Each addPreferredGap uses the related-component spacing as its preferred size and caps
        // the gap at 60 px.
        layout.setVerticalGroup( layout.createSequentialGroup()
                .addComponent(panelHeaderLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, 60)
                .addComponent(installLabel)
                .addComponent(uninstallLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, 60)
                .addComponent(installButton)
                .addComponent(uninstallButton)
        );
        return installDriverPanel;
    }

    /**
     * The anonymous helper closes over this panel's labels. It only changes label text and does
     * not switch which button is visible.
     */
    private USBEthDriverHelper getUsbEthDriverHelper() {
        return new USBEthDriverHelper(){
            @Override
            public void showInstallationCompleteMessage() {
                installLabel.setText(bundle.getString("telemetry.usb.ethernet.package.installed.success.label"));

            }

            @Override
            public void showRemovalCompleteMessage() {
                uninstallLabel.setText(bundle.getString("telemetry.usb.ethernet.package.uninstalled.success.label"));
            }
        };
    }

    /**
     * A new JLabel is built for every cell request; the selection and focus flags are ignored.
     */
    private ListCellRenderer getListCellRenderer(){
        return new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String elmText = (String)value;
                JLabel label;
                // Result entries end in "-succeeded" or "-failed"; the suffix is replaced by a status icon
                if(elmText.toLowerCase().endsWith("succeeded")) {
                    // For example, "Ping-succeeded" is shown as "Ping" with the ok icon, and
                    // "Ping-failed" as "Ping" with the error icon.
                    elmText = elmText.replace("-succeeded", "");
                    label = getElement(elmText, "ok");
                }else if(elmText.toLowerCase().endsWith("failed")) {
                    elmText = elmText.replace("-failed", "");
                    label = getElement(elmText, "failed");
                }else{
                    // Rows with neither suffix, such as the test names shown before a run, get the
                    // refresh icon.
                    label = getElement(elmText, "");
                }
                return label;
            }



            // The status is matched ignoring case: "ok" maps to ok.png, "failed" to error.png, and
            // anything else to refresh.png.
            private JLabel getElement(String text, String status) {
                String iconName;

                if("OK".equalsIgnoreCase(status)){
                    iconName = "ok.png";
                }else if("FAILED".equalsIgnoreCase(status)){
                    iconName = "error.png";
                }else{
                    iconName = "refresh.png";
                }

                // The path is joined with File.separator and then used as a classpath resource
                // name. Where the separator is "/", it becomes /ui/images/<icon>, resolved from
                // the classpath root.
                ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + iconName);
                return new JLabel(text, icon, SwingConstants.LEADING);
            }

            /** Returns an ImageIcon, or null if the path was invalid. */
            private ImageIcon createImageIcon(String path) {
                // Resolved relative to the anonymous renderer class. A missing image returns null,
                // and the JLabel then shows only the text.
                URL imgURL = getClass().getResource(path);
                if (imgURL != null) {
                    return new ImageIcon(imgURL);
                } else {
                    System.err.println("Couldn't find file: " + path);
                    return null;
                }
            }
        };
    }

    /** Runs on a separate thread to avoid blocking the caller */
    private void runNetworkDiagnostics(final DefaultListModel dlm){
        // The thread hands ConnectionDiagnostics.run the same model the run listener sets on the
        // list, and shows the progress bar around that call.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisible(true);
                ConnectionDiagnostics.run(dlm);
                // Sleep a bit here, the test should be quick...
                try {
                    // The bar stays visible for at least 500 ms after run returns. An interrupt
                    // only ends the pause early and is otherwise ignored.
                    Thread.sleep(500);
                } catch (InterruptedException ex) {
                }
                progressBar.setVisible(false);

            }
        });
        thread.start();
    }

    /* ======================
    ** Time Configuration
     ========================== */

    private void initSystemDiagnosticButton(){
        runSystemDiagnosticsButton = new JButton();
        runSystemDiagnosticsButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        runSystemDiagnosticsButton.setForeground(Color.WHITE);
        runSystemDiagnosticsButton.setText(bundle.getString("telemetry.diagnostics.time.button"));
        // Swaps in the time diagnostics view built by getConfigureTimeZonePanel.
        runSystemDiagnosticsButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent evt){
                rightPanel.removeAll();
                rightPanel.add (systemPanel, BorderLayout.CENTER);
                updateUI();
            }
        });
    }

    private void initUSBEthernetAdapterButton(){
        ethernetAdapterButton = new JButton();
        ethernetAdapterButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        ethernetAdapterButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        ethernetAdapterButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        ethernetAdapterButton.setForeground(Color.WHITE);
        ethernetAdapterButton.setText(bundle.getString("telemetry.eth.adapter.label"));
        ethernetAdapterButton.addActionListener (new ActionListener() {
            public void actionPerformed (ActionEvent evt){
                rightPanel.removeAll();
                rightPanel.add (driverPanel, BorderLayout.CENTER);
                updateUI();
            }
        });
    }

    /**
     * Returns a new TimeDiagnosticsPanel given the same bundle; it is called once, from
     * initRightComponent.
     */
    private JPanel getConfigureTimeZonePanel() {
        return new TimeDiagnosticsPanel(bundle);
    }

    /**
     * The buttons come first because initLeftComponent adds them to the left panel.
     */
    private void initComponents(){
        initDiagnosticButtons();
        initLeftComponent();
        initRightComponent();

        //must be last call in initComponents
        initSplitPane();
    }
}
