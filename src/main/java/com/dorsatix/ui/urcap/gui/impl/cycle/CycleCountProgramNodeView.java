package com.dorsatix.ui.urcap.gui.impl.cycle;

import com.dorsatix.ui.UTF8Control;
import com.ur.urcap.api.contribution.ContributionProvider;
import com.ur.urcap.api.contribution.program.swing.SwingProgramNodeView;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Swing program node view for the cycle count URCap.
 * Provides the UI for starting, ending, and resetting a cycle in the PolyScope UI.
 *
 * <p>This class is responsible for building the Swing UI components and updating them
 * based on the current template type in the contribution.</p>
 */
public class CycleCountProgramNodeView implements SwingProgramNodeView<CycleCountProgramNodeContribution> {

    /**
     * This is fixed by the constructor's locale. Every label and button text comes from this one
     * bundle.
     */
    private final ResourceBundle bundle;

    // UI components for start, end, and reset actions
    private JButton startButton;
    /**
     * The buttons stay null until buildUI runs. update() dereferences all three, so it must not be
     * called before the UI is built.
     */
    private JButton endButton;
    private JButton resetButton;

    /**
     * Constructs the view with the specified locale for internationalization.
     *
     * @param locale the locale to use for UI text
     */
    public CycleCountProgramNodeView(Locale locale) {
        bundle = ResourceBundle.getBundle("ui/language", locale, new UTF8Control());
    }

    /**
     * Builds the main UI for the program node, including both cycle and reset sections.
     *
     * @param panel the parent panel to add components to
     * @param provider the contribution provider for callbacks
     */
    @Override
    public void buildUI(JPanel panel, final ContributionProvider<CycleCountProgramNodeContribution> provider) {
        // Y_AXIS stacks the sections in the order they are added, with the cycle section above the
        // reset section.
        panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
        panel.add(createCycleSection(provider));
        panel.add(createResetSection(provider));
    }

    /**
     * Creates the UI section for starting/ending a cycle, including info and buttons.
     *
     * @param provider the contribution provider for button callbacks
     * @return a Box containing the cycle section UI
     */
    private Component createCycleSection(final ContributionProvider<CycleCountProgramNodeContribution> provider) {

        Box section = createSection(BoxLayout.PAGE_AXIS);
        Box infoSection = createSection(BoxLayout.PAGE_AXIS);

        infoSection.add(createInfo(bundle.getString("telemetry.cycle.info")));
        infoSection.add(createVerticalSpacing());

        infoSection.add(createInfo(bundle.getString("telemetry.cycle.choose")));
        infoSection.add(createVerticalSpacing());

        section.add(infoSection);

        Box buttonSection = createSection(BoxLayout.LINE_AXIS);
        buttonSection.add(createHorizontalIndent());

        // Start button
        startButton = new JButton(bundle.getString("start"));
        startButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // provider.get() is resolved on each click rather than captured in buildUI, so the
                // action goes to whichever contribution is current at that moment.
                provider.get().createStart();
            }
        });
        // Index 0 puts Start ahead of the indent that was added first. The final row is Start, a
        // 20px area, a 10px area, then End.
        buttonSection.add(startButton, 0);
        buttonSection.add(Box.createRigidArea(new Dimension(10, 0)));

        // End button
        endButton = new JButton(bundle.getString("end"));
        endButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                provider.get().createEnd();
            }
        });
        buttonSection.add(endButton);

        section.add(buttonSection);

        return section;
    }

    /**
     * Creates the UI section for resetting the cycle, including info and button.
     *
     * @param provider the contribution provider for button callback
     * @return a Box containing the reset section UI
     */
    private Component createResetSection(final ContributionProvider<CycleCountProgramNodeContribution> provider) {

        Box section = createSection(BoxLayout.PAGE_AXIS);

        // Together with the spacing at the start of infoSection, this gives a 30px gap (15 + 15)
        // above the reset text.
        section.add(createVerticalSpacing());

        Box infoSection = createSection(BoxLayout.PAGE_AXIS);

        infoSection.add(createVerticalSpacing());

        infoSection.add(createInfo(bundle.getString("telemetry.cycle.reset")));

        infoSection.add(createVerticalSpacing());

        section.add(infoSection);

        Box buttonSection = createSection(BoxLayout.LINE_AXIS);
        buttonSection.add(createHorizontalIndent());

        // Reset button
        resetButton = new JButton(bundle.getString("telemetry.diagnostics.system.button.reset"));
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {

                provider.get().reset();

            }
        });
        // Index 0 puts Reset ahead of the indent, so the row is Reset followed by a 20px area.
        buttonSection.add(resetButton, 0);
        section.add(buttonSection);

        return section;
    }

    /**
     * Creates a Box with the specified layout axis and alignment.
     *
     * @param axis BoxLayout axis constant
     * @return a configured Box
     */
    public Box createSection(int axis) {
        Box panel = new Box(axis);
        // BoxLayout positions children by their alignment values. Giving every section the same
        // left/top alignment keeps the nested boxes from being offset against each other.
        panel.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.setAlignmentY(Component.TOP_ALIGNMENT);
        return panel;
    }

    /**
     * Creates a rigid vertical spacing component.
     *
     * @return a vertical spacing Component
     */
    public Component createVerticalSpacing() {
        return Box.createRigidArea(new Dimension(0, 15));
    }

    /**
     * Creates an informational label in a horizontal Box.
     *
     * @param text the info text
     * @return a Box containing the label
     */
    public Box createInfo(String text) {
        Box infoBox = Box.createHorizontalBox();
        infoBox.setAlignmentX(Component.LEFT_ALIGNMENT);
        infoBox.add(new JLabel(text));
        return infoBox;
    }

    /**
     * Creates a rigid horizontal indentation component.
     *
     * @return a horizontal spacing Component
     */
    public Component createHorizontalIndent() {
        return Box.createRigidArea(new Dimension(20, 0));
    }

    /**
     * Updates the enabled state of the buttons based on the current template type.
     *
     * @param contribution the contribution instance to query
     */
    void update(final CycleCountProgramNodeContribution contribution) {

        // Only EMPTY allows choosing Start or End. Once either is chosen, Reset is the only
        // enabled button. Any type other than EMPTY counts as chosen.
        final TemplateType templateType = contribution.getTemplateType();
        if (templateType == TemplateType.EMPTY) {
            startButton.setEnabled(true);
            endButton.setEnabled(true);
            resetButton.setEnabled(false);
        } else {
            startButton.setEnabled(false);
            endButton.setEnabled(false);
            resetButton.setEnabled(true);
        }

    }

}
