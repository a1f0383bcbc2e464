package com.dorsatix.ui.urcap.gui.impl;

import java.awt.Dimension;

/**
 * The sizes of PolyScope 5 (e-Series robots, larger touch screen).
 */
public class V5Style extends Style {

    @Override
    public Dimension getInputfieldDimension() {
        // Larger than V3Style's 200 by 28 field, for the PolyScope 5 touch screen.
        return new Dimension(250, 40);
    }

    @Override
    public int getHorizontalSpacing() {
        return 20;
    }

    @Override
    public int getVerticalSpacingBelowHeader() {
        return 20;
    }
}
