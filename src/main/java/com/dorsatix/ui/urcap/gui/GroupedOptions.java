/*
 * Builds grouped catalogues of selectable options, each element carrying a numeric id, together
 * with a map from those ids to data filter keys. createOptions or createOfflineOptions builds a
 * new instance holding the groups and the map, and stores it in the groupedOptions field of the
 * object it was called on. getAtomicReferenceOptions reads that stored instance, so one of the
 * create methods must run first on the same object. effectiveOptionKeys walks every group's
 * elements in order and collects the keys of the selected ones, and because Group and Element
 * expose setters, the selection can change after creation.
 */
package com.dorsatix.ui.urcap.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * ### helper structure for subscription and displaying options via GUI
 */
public class GroupedOptions {

    /**
     * Both fields start empty, so effectiveOptionKeys on a no-arg instance returns an empty list.
     */
    private List<Group> groups = new ArrayList<>();
    // maps element ids to data filter keys
    private Map<Integer, String> optionKeys = new HashMap<>();

    /**
     * Holds the instance built by the most recent create call; it stays null until one runs, and
     * getAtomicReferenceOptions throws NullPointerException before that.
     */
    private GroupedOptions groupedOptions;

    public GroupedOptions() {
    }

    /**
     * Keeps the given list and map references as they are, without copying, so later changes made
     * through the caller's references show through here.
     */
    public GroupedOptions(List<Group> groups, Map<Integer, String> optionKeys) {
        this.groups = groups;
        this.optionKeys = optionKeys;
    }

    /**
     * Copies the stored instance's selected keys into a new HashSet, so duplicate keys collapse to
     * one and later selection changes do not alter the set inside the returned reference.
     */
    public AtomicReference<Set<String>> getAtomicReferenceOptions() {
        return new AtomicReference<>(new HashSet<>(groupedOptions.effectiveOptionKeys()));
    }

    public GroupedOptions createOptions() {
        // Every element starts selected, so effectiveOptionKeys on the fresh result returns all 14
        // keys (1 + 3 + 4 + 4 + 2).
        boolean defaultSelectionValue = true;

        ArrayList<Group> groups = new ArrayList<>(Arrays.asList(
            new Group("Status", new ArrayList<>(Arrays.asList(
                new Element(1001, "Runtime", "Power, Program, Emergency/Protective stopped", defaultSelectionValue)
            ))),
            new Group("Metrics", new ArrayList<>(Arrays.asList(
                new Element(4001, "Joint Load", "Temperature", defaultSelectionValue),
                new Element(4002, "Board Load", "Temperature, Voltage, Current", defaultSelectionValue),
                new Element(4003, "OS Load", "CPU, memory", defaultSelectionValue)
            ))),
            new Group("Diagnostics", new ArrayList<>(Arrays.asList(
                new Element(5001, "Errors", "", defaultSelectionValue),
                new Element(5002, "Warnings", "", defaultSelectionValue),
                new Element(5003, "SafetyMode", "Used for notifications about Runtime Exceptions", defaultSelectionValue),
                new Element(5004, "Runtime Exception", "Used for notifications about Runtime Exceptions", defaultSelectionValue)
            ))),
            new Group("I/O", new ArrayList<>(Arrays.asList(
                new Element(7001, "Digital I/O", "", defaultSelectionValue),
                new Element(7002, "Configurable I/O", "", defaultSelectionValue),
                new Element(7003, "Analog I/O", "", defaultSelectionValue),
                new Element(7004, "Tool Digital I/O", "", defaultSelectionValue)
            ))),
            new Group("Program", new ArrayList<>(Arrays.asList(
                new Element(8001, "Variables", "all variables which name begins with 'myur_'", defaultSelectionValue),
                new Element(8002, "Notifications", "Notifications send by users from the program", defaultSelectionValue)
            )))
        ));


        // Each element id above needs an entry here; a selected element whose id is missing would
        // make effectiveOptionKeys add null for it.
        Map<Integer, String> options = new HashMap<>();
        options.put(1001, DataFilterKeys.STATUS__RUNTIME);
        // Metrics
        options.put(4001, DataFilterKeys.METRICS__JOINT_LOAD);
        options.put(4002, DataFilterKeys.METRICS__BOARD_LOAD);
        options.put(4003, DataFilterKeys.METRICS__OS);
        // Diagnostics
        options.put(5001, DataFilterKeys.DIAGNOSTICS__ERRORS);
        options.put(5002, DataFilterKeys.DIAGNOSTICS__WARNINGS);
        options.put(5003, DataFilterKeys.DIAGNOSTICS__SAFETYMODE);
        options.put(5004, DataFilterKeys.DIAGNOSTICS__RUNTIME_EXCEPTION);
        // I/O
        options.put(7001, DataFilterKeys.IO__DIGITAL_IO);
        options.put(7002, DataFilterKeys.IO__CONFIGURABLE_IO);
        options.put(7003, DataFilterKeys.IO__ANALOG_IO);
        options.put(7004, DataFilterKeys.IO__TOOL_DIGITAL_IO);
        options.put(8001, DataFilterKeys.PROGRAM__VARIABLES);
        options.put(8002, DataFilterKeys.PROGRAM__NOTIFICATIONS);

        // The result is a separate instance; this object's own groups and optionKeys fields are
        // left unchanged.
        this.groupedOptions = new GroupedOptions(groups, options);

        return this.groupedOptions;
    }

    public GroupedOptions createOfflineOptions() {
        boolean defaultSelectionValue = true;

        // The offline catalogue holds only the Variables element and reuses id 8001, so it maps to
        // the same key as in the full catalogue.
        ArrayList<Group> groups = new ArrayList<>(Arrays.asList(
                new Group("OfflineProgram", new ArrayList<>(Arrays.asList(
                        new Element(8001, "Variables", "all variables which name begins with 'myur_'", defaultSelectionValue)
                )))
        ));


        Map<Integer, String> options = new HashMap<>();
        options.put(8001, DataFilterKeys.PROGRAM__VARIABLES);

        this.groupedOptions = new GroupedOptions(groups, options);

        return this.groupedOptions;
    }

    /**
     * Keys come out in group order, then element order; with the createOptions defaults the first
     * entry is STATUS__RUNTIME's key and the last is PROGRAM__NOTIFICATIONS's. Unselected elements
     * are skipped, and two selected elements with the same id add the same key twice.
     */
    public Collection<String> effectiveOptionKeys() {
        List<String> list = new ArrayList<>();
        Map<Integer, String> optionKeysMap = optionKeys;

        for (Group g : groups) {
            for (Element e : g.elements) {
                if (e.isSelected()) {
                    Integer id = e.getId();
                    String s = optionKeysMap.get(id);

                    list.add(s);
                }
            }
        }

        return list;
    }

    public List<Group> getGroups() {
        return groups;
    }

    /**
     * Replaces only the group list and leaves optionKeys as it was, so new elements need ids
     * already present in that map.
     */
    public void setGroups(List<Group> groups) {
        this.groups = groups;
    }

    public Map<Integer, String> getOptionKeys() {
        return optionKeys;
    }

    @Override
    public String toString() {
        return "GroupedOptions{" +
          "groups=" + groups +
          '}';
    }

    /**
     * A named heading with an ordered element list; getElements returns the stored list itself, so
     * edits to it change the group.
     */
    public static class Group {
        private String name;
        private List<Element> elements = new ArrayList<>();

        public Group() {
        }

        public Group(String name, List<Element> elements) {
            this.name = name;
            this.elements = elements;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Element> getElements() {
            return elements;
        }

        public void setElements(List<Element> elements) {
            this.elements = elements;
        }

        @Override
        public String toString() {
            return "Group{" +
              "name='" + name + '\'' +
              ", elements=" + elements +
              '}';
        }
    }

    /**
     * One selectable option; its id is looked up in optionKeys, and its selected flag decides
     * whether that key is included.
     */
    public static class Element {
        private int id;
        private String name;
        private String hint;
        private boolean selected;

        public Element() {
        }

        public Element(int id, String name, String hint, boolean selected) {
            this.id = id;
            this.name = name;
            this.hint = hint;
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getHint() {
            return hint;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        public boolean isSelected() {
            return selected;
        }

        /**
         * Takes effect on the next effectiveOptionKeys call, but sets already returned by
         * getAtomicReferenceOptions keep their old contents.
         */
        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        @Override
        public String toString() {
            return "Element{" +
              "id=" + id +
              ", name='" + name + '\'' +
              ", hint='" + hint + '\'' +
              ", selected=" + selected +
              '}';
        }
    }
}
