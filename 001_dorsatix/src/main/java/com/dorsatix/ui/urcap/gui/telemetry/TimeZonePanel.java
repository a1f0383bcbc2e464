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

public class TimeZonePanel extends JPanel implements ApplyCancelPanel {

    private final TreeMap<String, SortedSet<String>> tzMap = createTimeZoneMap();
    private static final Logger LOGGER = LoggerFactory.getLogger(TimeZonePanel.class.getName());
    private final ResourceBundle bundle;
    private JComboBox selectGeography;
    private JComboBox selectRegion;
    private TimeSettingsChangeListener notifyChangeListener;

    public TimeZonePanel(ResourceBundle bundle) {
         this.bundle = bundle;
         initTimeZoneSelections();
         initTimeZonePanel();
         setSystemTimeZoneOnGUI();
    }

    private void initTimeZoneSelections() {
        initGeographyComboBox();
        initRegionComboBox();
    }

    private void initGeographyComboBox() {
        selectGeography = new JComboBox();
        selectGeography.setModel(new DefaultComboBoxModel(getGeographicAreasModel()));
        selectGeography.setMaximumSize(new Dimension(150, 30));
        selectGeography.setPreferredSize(new Dimension(150, 30));
        selectGeography.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent itemEvent) {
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

    private void initTimeZonePanel() {
        JPanel timezoneComboBoxPanel = new JPanel();
        timezoneComboBoxPanel.setLayout(new GridLayout(1, 2, 30, 0));
        timezoneComboBoxPanel.add(selectGeography);
        timezoneComboBoxPanel.add(selectRegion);
        JLabel setTimezoneLabel = new JLabel(bundle.getString("telemetry.diagnostics.system.settings.label"));

        GroupLayout layout = new GroupLayout(this);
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

    private void setSystemTimeZoneOnGUI(){
        TimeSettingsChangeListener listener = notifyChangeListener;
        notifyChangeListener = null;
        String[] timezoneData = getCurrentTimeZone();
        selectGeography.setSelectedItem(timezoneData[0]);
        if ("".equals(timezoneData[1])) {
            selectRegion.setVisible(false);
        } else {
            selectRegion.setModel(new DefaultComboBoxModel(getRegionsForTimeZone(timezoneData[0])));
            selectRegion.setSelectedItem(timezoneData[1]);
        }
        notifyChangeListener = listener;
    }

    private String executeCmd(String cmd){
        String line = "";
        try{
            Process p1 = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
            line = in.readLine();
        }
        catch (IOException e){
            LOGGER.warn("Error executing command " + cmd + " : " + e);
        }
        return line;
    }

    private String[] getCurrentTimeZone(){
        String getTimezoneCmd = "cat /etc/timezone";
        String line = executeCmd(getTimezoneCmd);
        String region = "";
        String country = "";
        if (line != null){
            String[] tokens = line.split("/");
            region = tokens[0];
            country = getCountryDisplayName(tokens);
        }
        return new String[]{ region, country};
    }

    private String[] getRegionsForTimeZone(String timeZone){
        return tzMap.get(timeZone).toArray(new String[0]);
    }

    private String[] getGeographicAreasModel(){
        return tzMap.keySet().toArray(new String[0]);
    }

    private TreeMap<String, SortedSet<String>> createTimeZoneMap(){
        TreeMap<String, SortedSet<String>> timeZoneMap = new TreeMap<>();
        String[] ids = TimeZone.getAvailableIDs();
        for (String id: ids){
            if (id.contains("/") && !id.contains("SystemV")){
                String[] tokens = id.split("/");
                String region = tokens[0];
                String countryDisplayName = getCountryDisplayName(tokens);
                updateTimeZoneMap(region, countryDisplayName, timeZoneMap);
            }
        }
        return timeZoneMap;
    }

    private String getCountryDisplayName(String[] timeZoneTokens){
        String country = "";
        if (timeZoneTokens.length > 1){
            country = timeZoneTokens[1];
        }
        if (timeZoneTokens.length == 3){
            country = timeZoneTokens[2] + " (" + country + ")";
        }
        return country;
    }

    private void updateTimeZoneMap(String region, String city, TreeMap<String, SortedSet<String>> timeZoneMap){
        if (!timeZoneMap.containsKey(region)){
            timeZoneMap.put(region, new TreeSet<String>());
        }
        if (!city.isEmpty()){
            SortedSet<String> list = timeZoneMap.get(region);
            list.add(city);
        }
    }

    private void setTimeZone(String geography, String region){
        LOGGER.info("Setting time zone to " + geography + "/" + region);
        try{
            String timezoneValue = geography + "/" + region;
            String fileName = "/etc/timezone";
            File timezoneFile = new File(fileName);
            timezoneFile.delete();

            if (timezoneFile.exists() == false) {
                String str = timezoneValue;

                BufferedWriter writer = new BufferedWriter(new FileWriter(fileName));
                writer.write(str);
                writer.close();

            }
            String cmd = "dpkg-reconfigure -f noninteractive tzdata";
            Process p = Runtime.getRuntime().exec(cmd);
            int exitValue = p.waitFor();
            if (exitValue == 0){
                LOGGER.info("Setting timezone in java");
                TimeZone.setDefault(TimeZone.getTimeZone(timezoneValue));
                enableNtp();
            }
        } catch (Exception e) {
            LOGGER.warn("Error setting timezone : " + e);
        }
    }

    private String getRegionString(String regionDisplayValue){
        if (regionDisplayValue == null || regionDisplayValue.isEmpty())
            return "";
        String actualValue = regionDisplayValue.trim().replace(" ", "");
        int bracketIndex = actualValue.indexOf("(");
        if (bracketIndex >= 0) {
            // "City (Country)" display form maps back to "Country/City"
            String city = actualValue.substring(0, bracketIndex);
            actualValue = actualValue.substring(bracketIndex + 1).replace(")", "") + "/" + city;
        }
        return actualValue;
    }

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
       setSystemTimeZoneOnGUI();
    }

    @Override
    public void enter() {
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
