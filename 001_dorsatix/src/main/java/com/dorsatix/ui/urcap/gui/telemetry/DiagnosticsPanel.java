package com.dorsatix.ui.urcap.gui.telemetry;

import com.dorsatix.application.ApplicationSettings;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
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
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;

public class DiagnosticsPanel extends JPanel  {

    private final ResourceBundle bundle = ApplicationSettings.Instance().getBundle();
    private JSplitPane diagnosticsSplitPane;
    private JButton runNetworkDiagnosticsButton ;
    private JButton runSystemDiagnosticsButton;
    private final JPanel rightPanel = new JPanel() ;
    private final JPanel leftPanel = new JPanel() ;

    private final static int leftWidth = 135 ;
    private final static int rightWidth = 300 ;
    private final static int panelHeight = 250 ;
    private final static int buttonHeight = 35 ;
    public final static Color UNIVERSAL_ROBOTS_DARK_BLUE = new Color(86, 160, 211);

    private JPanel networkPanel;
    private JPanel systemPanel;

    /* UI Elements */
    JProgressBar progressBar = new JProgressBar();
    JList diagnosticsList ;

    private static DiagnosticsPanel instance ;
    public static DiagnosticsPanel getInstance() {
        if(instance == null) {
            instance = new DiagnosticsPanel();
        }

        return instance ;
    }
    private DiagnosticsPanel() {
        initComponents();
        setLayout(new BorderLayout() );
        add(diagnosticsSplitPane, BorderLayout.CENTER);
        this.setPreferredSize(new Dimension(600, panelHeight+10));
        instance = this ;
    }

    private void initSplitPane() {

        JScrollPane leftScrollPane = new JScrollPane(leftPanel);
        JScrollPane rightScrollPane = new JScrollPane(rightPanel);
        diagnosticsSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftScrollPane, rightScrollPane);

        diagnosticsSplitPane.setPreferredSize(new Dimension(550, panelHeight));
        diagnosticsSplitPane.setDividerLocation(leftWidth);
        diagnosticsSplitPane.setBorder( new LineBorder(Color.LIGHT_GRAY) );
    }

    private void initLeftComponent() {
        leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.PAGE_AXIS));
        leftPanel.setMinimumSize(new Dimension(leftWidth, panelHeight));
        leftPanel.add(runNetworkDiagnosticsButton);
        leftPanel.add(Box.createVerticalStrut(1));
        leftPanel.add(runSystemDiagnosticsButton);
    }

    private void initRightComponent() {

        rightPanel.setLayout( new BorderLayout()) ;
        networkPanel = getNetworkPanel();
        rightPanel.add(networkPanel);
        rightPanel.setPreferredSize(new Dimension(rightWidth, panelHeight));
        rightPanel.setMinimumSize(new Dimension(rightWidth, panelHeight));

        systemPanel = getConfigureTimeZonePanel() ;
    }

    private void initDiagnosticButtons() {
        initNetworkDiagnosticButton();
        initSystemDiagnosticButton() ;
    }

    /* =================
    ** Network Panel with status list
     =================== */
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
                rightPanel.add(networkPanel , BorderLayout.CENTER );
                updateUI();
            }
        });
    }

    private JPanel getNetworkPanel() {

        progressBar.setIndeterminate(true);
        progressBar.setVisible(false) ;

        int PROGRESS_BAR_WIDTH = 400 ;
        diagnosticsList = new JList<String>(ConnectionDiagnostics.getListOfTestNames());
        diagnosticsList.setCellRenderer( getListCellRenderer() );
        diagnosticsList.setVisibleRowCount(5);
        JScrollPane diagnosticChecksScrollPane = new JScrollPane(diagnosticsList);
        diagnosticChecksScrollPane.setPreferredSize(new Dimension(400, 200));
        diagnosticChecksScrollPane.setBorder( new LineBorder(Color.LIGHT_GRAY) );

        JPanel runDiagnosticsPanel = new JPanel() ;
        runDiagnosticsPanel.setLayout( new BoxLayout(runDiagnosticsPanel, BoxLayout.X_AXIS) );
        runDiagnosticsPanel.setPreferredSize( new Dimension(400, 50)) ;

        String lastUpdateText =  bundle.getString("telemetry.troubleshoot.lastupdate.text")+ " : "  ;
        JLabel runDiagnosticsLabel = new JLabel(lastUpdateText);
        JButton runButton = new JButton(bundle.getString("telemetry.troubleshoot.button")) ;
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                DefaultListModel resultDlm = new DefaultListModel() ;
                runNetworkDiagnostics(resultDlm);
                diagnosticsList.setModel(resultDlm);

                SimpleDateFormat formatter= new SimpleDateFormat("dd-MM-yyyy':'HH-mm-ss");
                String lastRanTimestamp = formatter.format(System.currentTimeMillis());

                runDiagnosticsLabel.setText(lastUpdateText + lastRanTimestamp);
                updateUI();
            }
        });
        runDiagnosticsPanel.setAlignmentX(LEFT_ALIGNMENT);
        runDiagnosticsPanel.add(runButton);
        runDiagnosticsPanel.add(Box.createHorizontalStrut(10));
        runDiagnosticsPanel.add(runDiagnosticsLabel);
        runDiagnosticsPanel.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        JLabel headline = new JLabel(bundle.getString("telemetry.diagnostics.network.intro")) ;
        // Group layout and group label update timestamp
        JPanel networkOuterPanel = new JPanel() ;
        GroupLayout layout = new GroupLayout(networkOuterPanel);

        networkOuterPanel.setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setAutoCreateContainerGaps(true);

        //Align left horizontally and stack vertically.
        layout.setHorizontalGroup(
                layout.createParallelGroup()
                        .addComponent(headline)
                        .addComponent(diagnosticChecksScrollPane)
                        .addComponent(runDiagnosticsPanel, GroupLayout.Alignment.LEADING)

        );
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(headline)
                .addComponent(diagnosticChecksScrollPane)
                .addComponent(runDiagnosticsPanel)
        );

        return networkOuterPanel ;
    }

    private ListCellRenderer getListCellRenderer() {
        return new ListCellRenderer() {

            @Override
            public Component  getListCellRendererComponent(JList list, Object value,
                                                           int index, boolean isSelected, boolean cellHasFocus) {

                JLabel label ;
                String elmText = (String) value ;
                // Result entries end in "-succeeded" or "-failed"; the suffix is replaced by a status icon
                if (elmText.toLowerCase().endsWith("succeeded")) {
                    elmText = elmText.replace("-succeeded", "");
                    label = getElement(elmText, "ok");

                } else if (elmText.toLowerCase().endsWith("failed")) {
                    elmText = elmText.replace("-failed", "");
                    label = getElement(elmText, "failed");

                } else {
                    label = getElement(elmText, "");
                }

                return label;
            }

            private JLabel getElement(String text, String status) {

                ImageIcon icon ;
                String iconName ;

                if ("OK".equalsIgnoreCase(status)) {
                    iconName = "ok.png" ;
                } else if ("FAILED".equalsIgnoreCase(status)) {
                    iconName = "error.png" ;
                } else {
                    iconName = "refresh.png" ;
                }

                icon = createImageIcon(File.separator + "ui" + File.separator + "images" + File.separator + iconName );
                return new JLabel(text, icon, SwingConstants.LEADING);
            }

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

    private void runNetworkDiagnostics(DefaultListModel dlm) {
        Thread diagnosticTestThread = new Thread(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisible(true) ;
                ConnectionDiagnostics.run(dlm);
                // Sleep a bit here, the test should be quick...
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e){

                }

                progressBar.setVisible(false) ;
            }
        }) ;

        diagnosticTestThread.start();
    }

    /* ======================
    ** Time Configuration
     ========================== */

    private void initSystemDiagnosticButton() {
        runSystemDiagnosticsButton = new JButton() ;
        runSystemDiagnosticsButton.setMinimumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setMaximumSize(new Dimension(leftWidth, buttonHeight));
        runSystemDiagnosticsButton.setBackground(UNIVERSAL_ROBOTS_DARK_BLUE);
        runSystemDiagnosticsButton.setForeground(Color.WHITE);
        runSystemDiagnosticsButton.setText(bundle.getString("telemetry.diagnostics.time.button"));
        runSystemDiagnosticsButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent actionEvent) {
                rightPanel.removeAll();
                rightPanel.add(systemPanel, BorderLayout.CENTER);
                updateUI();
            }
        });

    }

    private JPanel getConfigureTimeZonePanel() {
        return new TimeDiagnosticsPanel(bundle) ;
    }


    private void initComponents() {
        initDiagnosticButtons();
        initLeftComponent();
        initRightComponent() ;
        initSplitPane();
    }




 }
