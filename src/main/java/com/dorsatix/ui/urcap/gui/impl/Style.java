package com.dorsatix.ui.urcap.gui.impl;

import java.awt.Dimension;

/**
 * Sizes of the Swing views that depend on the PolyScope version ({@link V3Style} for PolyScope 3, {@link V5Style} for PolyScope 5).
 */
public abstract class Style {

    /**
     * @return : The size of an input field
     */
    public abstract Dimension getInputfieldDimension();

    /**
     * @return : The space between two components in a row
     */
    public abstract int getHorizontalSpacing();

    /**
     * @return : The space below a header
     */
    public abstract int getVerticalSpacingBelowHeader();
}
