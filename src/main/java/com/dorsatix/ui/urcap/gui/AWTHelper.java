package com.dorsatix.ui.urcap.gui;

import java.awt.Component;
import java.awt.Container;

/**
 * Helpers for finding the components of PolyScope's own windows.
 */
public class AWTHelper {

    /**
     * Searches the component tree below the given container for a component with the given name.
     *
     * @param parent the container to search in
     * @param name   the name of the component, as set with {@link Component#setName(String)}
     * @return the first component found with that name, or null if there is none
     */
    public static Component getChildComponentByName(Container parent, String name) {
        // A null parent yields null. A null name throws, because name.equals is called on it.
        if (parent == null) {
            return null;
        }
        // Depth-first, so a match deep inside an earlier child wins over a later sibling with the
        // same name.
        for (Component child : parent.getComponents()) {
            if (name.equals(child.getName())) {
                return child;
            }
            if (child instanceof Container) {
                Component found = getChildComponentByName((Container) child, name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
