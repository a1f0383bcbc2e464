// Stand-in for PolyScope's URCap API (com.ur.urcap.api), written from myUR's calls only; PolyScope provides the real one on the robot.
package com.ur.urcap.api.contribution.program.swing;

import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.ProgramNodeContribution;
import javax.swing.JPanel;

public interface SwingProgramNodeView<C extends ProgramNodeContribution> {

    void buildUI(JPanel panel, ContributionProvider<C> provider);
}
