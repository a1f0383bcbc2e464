package com.dorsatix.ui.urcap.gui.impl.cycle;

/**
 * Enum representing the possible template types for the cycle program node.
 * Provides mapping between internal names and enum values.
 *
 * <p>Usage example:
 * <pre>
 *   TemplateType type = TemplateType.valueOfByName("Start");
 * </pre>
 */
public enum TemplateType {

    /** Empty template (no action) */
    EMPTY("StartStop"),
    /** Start template */
    START("Start"),
    /** End template */
    END("End");

    /**
     * This field is separate from Enum.name(). For EMPTY, getName() returns "StartStop" while
     * name() returns "EMPTY".
     */
    private final String name;

    /**
     * Constructs a TemplateType with the given name.
     *
     * @param name the display name of the template
     */
    private TemplateType(String name) {
        this.name = name;
    }
    /** Returns the display name of this template type */
    public final String getName() {
        return name;
    }

    /**
     * Returns the TemplateType enum value matching the given name.
     * Defaults to EMPTY if no match is found.
     *
     * @param name the name to match
     * @return the matching TemplateType
     */
    public static TemplateType valueOfByName(String name) {
        // The constant is placed on the left so that a null argument returns EMPTY without an
        // exception. Matching is case-sensitive, and any unrecognized string, including
        // "StartStop", also gives EMPTY.
        if (START.name.equals(name)) {
            return START;
        } else if (END.name.equals(name)) {
            return END;
        } else {
            return EMPTY;
        }
    }

}
