package com.dorsatix.ui.urcap.gui.telemetry;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The TimeZonePanel shows the UI to configure/display the Time Zone of the controller.
 */
public class TimeZonePanel extends JPanel implements ApplyCancelPanel {

    // A map representing the time zone tree; first child within map
    // shows geographical location, second level shows the time zones for that location
    private final TreeMap<String, SortedSet<String>> tzMap = createTimeZoneMap();
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZonePanel.class.getName());
    // Bundle containing re-usable constants/messages
    private final ResourceBundle bundle;
    // Time zone selection dropdowns
    private JComboBox selectGeography;
    private JComboBox selectRegion;
    // Listener to notify when the user changes a time related value
    private TimeSettingsChangeListener notifyChangeListener;

    /**
     * Create the TimeZone panel.
     */
    public TimeZonePanel(ResourceBundle bundle) {
         this.bundle = bundle;
         // The combo boxes must exist before the layout adds them, and before the system zone is
         // selected in them.
         initTimeZoneSelections();
         initTimeZonePanel();
         setSystemTimeZoneOnGUI();
    }

    // Initialize selection components for time zone
    private void initTimeZoneSelections() {
        initGeographyComboBox();
        initRegionComboBox();
    }

    // Sets the geography combo box properties; listener has been added to
    // automatically update dependent region on user change
    private void initGeographyComboBox() {
        selectGeography = new JComboBox();
        selectGeography.setModel(new DefaultComboBoxModel(getGeographicAreasModel()));
        selectGeography.setMaximumSize(new Dimension(150, 30));
        selectGeography.setPreferredSize(new Dimension(150, 30));
        // Item listeners get both a deselect and a select event for one change, so this body runs
        // twice per user change.
        selectGeography.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                // The selected geography must be a key of tzMap, otherwise getRegionsForTimeZone
                // fails.
                String selectedGeography = (String) selectGeography.getSelectedItem();
                String[] regionsData = getRegionsForTimeZone(selectedGeography);
                if (regionsData.length == 0) {
                    selectRegion.setVisible(false);
                } else {
                    selectRegion.setModel(new DefaultComboBoxModel(regionsData));
                    selectRegion.setVisible(true);
                }
                notifyChanges();
            }
        });
    }

    // Sets the region combo box properties
    private void initRegionComboBox() {
        selectRegion = new JComboBox();
        selectRegion.setMaximumSize(new Dimension(150, 40));
        selectRegion.setPreferredSize(new Dimension(150, 40));
        selectRegion.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
                notifyChanges();
            }
        });
    }

    // Initializes the Timezone selection panel ; the two combo boxes are in a
    // grid with each occupying
    // half the available space
    private void initTimeZonePanel() {
        JPanel timezoneComboBoxPanel = new JPanel();
        timezoneComboBoxPanel.setLayout(new GridLayout(1, 2, 30, 0));
        timezoneComboBoxPanel.add(selectGeography);
        timezoneComboBoxPanel.add(selectRegion);
        JLabel setTimezoneLabel = new JLabel(bundle.getString("telemetry.diagnostics.system.settings.label"));

        GroupLayout layout = new GroupLayout(this);
        // Sets the horizontal and vertical design of the panel based
        // on order in which components are added
        setLayout(layout);
        layout.setAutoCreateGaps(true);
        layout.setHorizontalGroup(layout.createParallelGroup()
                .addComponent(setTimezoneLabel)
                .addComponent(timezoneComboBoxPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
        );

        layout.setVerticalGroup(layout.createSequentialGroup()
                .addComponent(setTimezoneLabel)
                .addComponent(timezoneComboBoxPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        );
    }

    // Reads the system time zone and shows it in the selectors
    private void setSystemTimeZoneOnGUI(){
        // Temporarily disable listeners so as not to trigger a false indication of
        // value having changed
        TimeSettingsChangeListener listener = notifyChangeListener;
        // No listener is registered while the constructor runs. For enter/cancel, this blanking
        // stops programmatic selection from counting as a user change.
        notifyChangeListener = null;
        String[] timezoneData = getCurrentTimeZone();
        selectGeography.setSelectedItem(timezoneData[0]);
        // An ID with no "/" yields an empty region, so the region box is hidden.
        if ("".equals(timezoneData[1])) {
            selectRegion.setVisible(false);
        } else {
            selectRegion.setModel(new DefaultComboBoxModel(getRegionsForTimeZone(timezoneData[0])));
            selectRegion.setSelectedItem(timezoneData[1]);
        }
        notifyChangeListener = listener;
    }

    // Executes the given command and returns the first line of its output
    private String executeCmd(String cmd){
        // Returns null when the command prints nothing, and "" when it cannot be started. Only the
        // first line of output is read.
        String line = "";
        try{
            Process p1 = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            line = in.readLine();
            in.close();
        }
        catch (IOException e){
            LOGGER.warn("Error executing command " + cmd + " : " + e);
        }
        return line;
    }

    // Gets current system time zone
    private String[] getCurrentTimeZone(){
        String getTimezoneCmd = "cat /etc/timezone";
        String line = executeCmd(getTimezoneCmd);
        String region = "";
        String country = "";
        if (line != null){
            // "Europe/Berlin" gives region "Europe" and country "Berlin".
            // "America/Argentina/Buenos_Aires" gives "America" and "Buenos_Aires (Argentina)". An
            // empty line gives two empty strings.
            String[] tokens = line.split("/");
            region = tokens[0];
            country = getCountryDisplayName(tokens);
        }
        return new String[]{ region, country};
    }

    // Returns a list of time zones (time zones = regions) for the given
    // geographic area
    private String[] getRegionsForTimeZone(String timeZone){
        // TreeMap.get returns null for an unknown key, and toArray then throws
        // NullPointerException.
        return tzMap.get(timeZone).toArray(new String[0]);
    }

    // Returns the list of geographic areas in the time zone map
    private String[] getGeographicAreasModel(){
        return tzMap.keySet().toArray(new String[0]);
    }

    // Creates a map to generate a time zone tree representing the timezones list.
    // SystemV is ignored
    private TreeMap<String, SortedSet<String>> createTimeZoneMap(){
        TreeMap<String, SortedSet<String>> timeZoneMap = new TreeMap<>();
        String[] ids = TimeZone.getAvailableIDs();
        for (String id: ids){
            // IDs without "/", such as "UTC", never appear in the selectors.
            if (id.contains("/") && !id.contains("SystemV")){
                String[] tokens = id.split("/");
                String region = tokens[0];
                String countryDisplayName = getCountryDisplayName(tokens);
                updateTimeZoneMap(region, countryDisplayName, timeZoneMap);
            }
        }
        return timeZoneMap;
    }

    // A helper method to obtain the country value from an array of string each
    // containing a token value
    private String getCountryDisplayName(String[] timeZoneTokens){
        // Time zone ID format - Area/Location or Area/Country/City;
        // the latter is shown as "City (Country)"
        String country = "";
        // IDs with more than three parts use only the second part.
        if (timeZoneTokens.length > 1){
            country = timeZoneTokens[1];
        }
        if (timeZoneTokens.length == 3){
            country = timeZoneTokens[2] + " (" + country + ")";
        }
        return country;
    }

    // Updates the map tree with the given information
    private void updateTimeZoneMap(String region, String city, TreeMap<String, SortedSet<String>> timeZoneMap){
        // The TreeSet keeps display names sorted and collapses duplicates.
        if (!timeZoneMap.containsKey(region)){
            timeZoneMap.put(region, new TreeSet<String>());
        }
        // There is a region exist with no cities
        if (!city.isEmpty()){
            SortedSet<String> list = timeZoneMap.get(region);
            list.add(city);
        }
    }

    // Sets the timezone information; at a low-level, this means writing into the
    // /etc/timezone file
    // as well as setting the default timezone value in the JVM; the TimezoneData
    // string
    // is in the form <Continent/Area - Timezone>
    private void setTimeZone(String geography, String region){
        LOGGER.info("Setting time zone to " + geography + "/" + region);
        try{
            String timezoneValue = geography + "/" + region;
            String fileName = "/etc/timezone";
            // The system property redirects the write to another file. Otherwise /etc/timezone is
            // used.
            fileName = System.getProperty("myur.timezone.file", fileName); // the start and the tests: the simulated robot's file
            File timezoneFile = new File(fileName);
            // Deleting first means the file is always rewritten, never appended to. If the delete
            // fails, the file still exists and the IOException below aborts the change.
            timezoneFile.delete();

            if (timezoneFile.exists() == false) {
                // Simple way to create a file if it doesn't already exist
                BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
                writer.write(timezoneValue);
                writer.close();

            } else {
                throw new IOException("Unable to replace " + fileName);
            }
            // get dpkg to reconfigure /etc/localtime by reading the updated time zone
            // config file
            String cmd = "dpkg-reconfigure -f noninteractive tzdata";
            Process p = Runtime.getRuntime().exec(cmd);
            // Blocks the caller until the command exits. Apply calls this from the Swing event
            // thread.
            int exitValue = p.waitFor();
            // Set java default time zone only if the above command succeeded
            if (exitValue == 0){
                LOGGER.info("Setting timezone in java");
                // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
                TimeZone.setDefault(TimeZone.getTimeZone(timezoneValue));
                // NTP is switched on only after the system zone was reconfigured successfully.
                enableNtp();
            }
        } catch (Exception e) {
            LOGGER.warn("Error setting timezone : " + e);
        }
    }

    // Turns a display value such as "City (Country)" back into "Country/City"
    private String getRegionString(String regionDisplayValue){
        if (regionDisplayValue == null || regionDisplayValue.isEmpty())
            return "";
        // Zone names use underscores rather than spaces, so this only strips the space before "(".
        // For example, "Buenos_Aires (Argentina)" becomes "Buenos_Aires(Argentina)", then
        // "Argentina/Buenos_Aires". "Berlin" is returned unchanged.
        String actualValue = regionDisplayValue.trim().replace(" ", "");
        int bracketIndex = actualValue.indexOf("(");
        if (bracketIndex >= 0) {
            // "City (Country)" display form maps back to "Country/City"
            String city = actualValue.substring(0, bracketIndex);
            actualValue = actualValue.substring(bracketIndex + 1).replace(")", "") + "/" + city;
        }
        return actualValue;
    }

    // Sets the timezone with the selected geography and region
    @Override
    public void apply() {
        String geography = (String) selectGeography.getSelectedItem();
        String region = (String) selectRegion.getSelectedItem();
        region = getRegionString(region);
        setTimeZone(geography, region);
    }

    private void enableNtp(){
        final String BIN_BASH = "/bin/bash";
        final String COMMAND = "-c";
        final String SET_NTP_TRUE = "timedatectl set-ntp true";
        try {
            // The command string is passed through bash -c, so the shell splits it into arguments.
            Process enableNTP = Runtime.getRuntime().exec(new String[]{BIN_BASH, COMMAND, SET_NTP_TRUE});
            int exitValue = enableNTP.waitFor();
            if(exitValue == 0){
                LOGGER.info("NTP enabled");
            }
        }catch (Exception e) {
            LOGGER.warn("Error enabling NTP : " + e);

        }

    }
    @Override
    public void cancel() {
       // Discards the unapplied selection by rereading the system zone.
       setSystemTimeZoneOnGUI();
    }

    @Override
    public void enter() {
        // The selectors always open showing the current system zone, not the last unapplied
        // choice.
        setSystemTimeZoneOnGUI();
    }

    @Override
    public void exit() { }

    public void setChangeListener(final TimeSettingsChangeListener listener) {
        notifyChangeListener = listener;
    }

    private void notifyChanges(){
        if (notifyChangeListener != null ) {
            notifyChangeListener.timezoneSettingsChanged();
        }
    }
}
