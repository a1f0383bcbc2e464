// Stand-in for PolyScope's URCap API (com.ur.urcap.api), written from myUR's calls only; PolyScope provides the real one on the robot.
package com.ur.urcap.api.contribution.installation.swing;

import com.ur.urcap.api.contribution.InstallationNodeContribution;
import javax.swing.JPanel;

public interface SwingInstallationNodeView<C extends InstallationNodeContribution> {

    void buildUI(JPanel panel, C contribution);
}
