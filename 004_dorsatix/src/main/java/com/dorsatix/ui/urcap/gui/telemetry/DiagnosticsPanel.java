package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;
import java.util.Locale;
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
import javax.swing.ListCellRenderer;
import javax.swing.border.LineBorder;

public class DiagnosticsPanel extends JPanel {

    private final ResourceBundle bundle;

    private JSplitPane diagnosticsSplitPane;
    private JButton runNetworkDiagnosticsButton;
    private JButton runSystemDiagnosticsButton;

    private final JPanel rightPanel = new JPanel();
    private final JPanel leftPanel = new JPanel();

    private static final int leftWidth = 135;
    private static final int rightWidth = 300;

    private static final int panelHeight = 250;
    private static final int buttonHeight = 35;

    public static final Color UNIVERSAL_ROBOTS_DARK_BLUE = new Color(86,160,211);

    private JPanel networkPanel;
    private JPanel systemPanel;

    JProgressBar progressBar = new JProgressBar();
    JList diagnosticsList;


    public DiagnosticsPanel() {
        bundle = ResourceBundle.getBundle("ui/MessageBundle", Locale.getDefault(),
                DiagnosticsPanel.class.getClassLoader());

        initComponents();
        setLayout(new BorderLayout());
        add(diagnosticsSplitPane, BorderLayout.CENTER);
        setPreferredSize(new Dimension(600,260));
    }

    private void initSplitPane() {
        JScrollPane leftScrollPane = new JScrollPane(leftPanel);
        JScrollPane rightScrollPane = new JScrollPane(rightPanel);

        diagnosticsSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane,
                rightScrollPane);
        diagnosticsSplitPane.setPreferredSize(new Dimension(550, panelHeight));
        diagnosticsSplitPane.setDividerLocation(leftWidth);
        //Provide even border on all sides
        diagnosticsSplitPane.setBorder(new LineBorder(Color.LIGHT_GRAY));
    }

    private void initLeftComponent() {
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
        leftPanel.setMinimumSize(new Dimension(leftWidth, panelHeight));
        leftPanel.add(runNetworkDiagnosticsButton);
        leftPanel.add(Box.createVerticalStrut(1));
        leftPanel.add(runSystemDiagnosticsButton);
    }

    private void initRightComponent() {
        rightPanel.setLayout(new BorderLayout());
        // Show network diagnostics first
        networkPanel = getNetworkPanel();
        rightPanel.add(networkPanel);
        rightPanel.setPreferredSize(new Dimension(rightWidth, panelHeight));
        rightPanel.setMinimumSize(new Dimension(rightWidth, panelHeight));
        systemPanel = getConfigureTimeZonePanel();
    }

    private void initDiagnosticButtons() {
        initNetworkDiagnosticButton();
        initSystemDiagnosticButton();
    }

    private void initNetworkDiagnosticButton() {
        runNetworkDiagnosticsButton = new JButton();
        runNetworkDiagnosticsButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        runNetworkDiagnosticsButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        runNetworkDiagnosticsButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        runNetworkDiagnosticsButton.setForeground(Color.WHITE);
        runNetworkDiagnosticsButton.setText(bundle.getString("telemetry.diagnostics.network.button"));
        runNetworkDiagnosticsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                rightPanel.removeAll();
                rightPanel.add(networkPanel, BorderLayout.CENTER);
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
        progressBar.setVisible(false);

        final int PROGRESS_BAR_WIDTH = 400;


        // List the test names until results are available
        diagnosticsList = new JList(ConnectionDiagnostics.getListOfTestNames());
        diagnosticsList.setCellRenderer(getListCellRenderer());
        diagnosticsList.setVisibleRowCount(5);

        //adding scrollbar
        JScrollPane diagnosticChecksScrollPane = new JScrollPane(diagnosticsList);
        diagnosticChecksScrollPane.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, 200));
        diagnosticChecksScrollPane.setBorder(new LineBorder(Color.LIGHT_GRAY));

        //panel containing progress bar and run button
        JPanel runDiagnosticsPanel = new JPanel();
        runDiagnosticsPanel.setLayout(new BoxLayout(runDiagnosticsPanel, BoxLayout.X_AXIS));
        runDiagnosticsPanel.setPreferredSize(new Dimension(PROGRESS_BAR_WIDTH, 50));

        JButton runButton = new JButton(bundle.getString("telemetry.troubleshoot.button"));

        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                DefaultListModel resultDlm = new DefaultListModel();
                runNetworkDiagnostics(resultDlm);
                // Update List view with test results including success and failure
                diagnosticsList.setModel(resultDlm);
                updateUI();
            }
        });
        runDiagnosticsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        runDiagnosticsPanel.add(runButton);
        runDiagnosticsPanel.add(progressBar);
        runDiagnosticsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);


        JLabel headline = new JLabel(bundle.getString("telemetry.diagnostics.network.intro"));

        JPanel networkOuterPanel = new JPanel();

        GroupLayout layout = new GroupLayout(networkOuterPanel);
        networkOuterPanel.setLayout(layout);

        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(headline)
                        .addComponent(diagnosticChecksScrollPane)
                        .addComponent(runDiagnosticsPanel, GroupLayout.Alignment.LEADING)

        );
        layout.setVerticalGroup(
                layout.createSequentialGroup()
                        .addComponent(headline)
                        .addComponent(diagnosticChecksScrollPane)
                        .addComponent(runDiagnosticsPanel)
        );
        return networkOuterPanel;
    }


    private ListCellRenderer getListCellRenderer() {
        return new ListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                String elmText = (String) value;
                JLabel label;

                if (elmText.toLowerCase().endsWith(("succeeded"))) {
                    elmText = elmText.replace("-succeeded", "");
                    label = getElement(elmText, "ok");
                } else if ((elmText.toLowerCase().endsWith("failed"))) {
                    elmText = elmText.replace("-failed", "");
                    label = getElement(elmText, "failed");
                } else {
                    label = getElement(elmText, "");
                }
                return label;
            }

            private JLabel getElement(String text, String status) {
                final String iconName;
                if ("OK".equalsIgnoreCase(status)) {
                    iconName = "ok.png";
                } else if ("FAILED".equalsIgnoreCase(status)) {
                    iconName = "error.png";
                } else {
                    iconName = "refresh.png";
                }
                ImageIcon icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + iconName);
                return new JLabel(text, icon, JLabel.LEADING);
            }

            /** Returns an ImageIcon, or null if the path was invalid. */
            private ImageIcon createImageIcon(String path) {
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
    private void runNetworkDiagnostics(final DefaultListModel dlm) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisible(true);
                ConnectionDiagnostics.run(dlm);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                progressBar.setVisible(false);
            }
        }).start();
    }

    private void initSystemDiagnosticButton() {
        runSystemDiagnosticsButton = new JButton();
        runSystemDiagnosticsButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        runSystemDiagnosticsButton.setForeground(Color.WHITE);
        runSystemDiagnosticsButton.setText(bundle.getString("telemetry.diagnostics.system.button"));
        runSystemDiagnosticsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                rightPanel.removeAll();
                rightPanel.add(systemPanel, BorderLayout.CENTER);
                updateUI();
            }
        });
    }

    private JPanel getConfigureTimeZonePanel() {
        return new TimeDiagnosticsPanel();
    }


    private void initComponents() {
        initDiagnosticButtons();
        initLeftComponent();
        initRightComponent();

        //must be last call in initComponents
        initSplitPane();
    }

}
