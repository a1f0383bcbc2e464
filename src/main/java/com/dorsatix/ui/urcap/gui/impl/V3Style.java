/*
 * Overrides Style with the PolyScope 3 sizes: a 200 by 28 input field, and horizontal and
 * below-header spacing of 10.
 */
package com.dorsatix.ui.urcap.gui.impl;

import java.awt.Dimension;

/**
 * The sizes of PolyScope 3 (CB3 robots, smaller screen).
 */
public class V3Style extends Style {

    @Override
    public Dimension getInputfieldDimension() {
        return new Dimension(200, 28);
    }

    @Override
    public int getHorizontalSpacing() {
        return 10;
    }

    @Override
    public int getVerticalSpacingBelowHeader() {
        return 10;
    }
}
