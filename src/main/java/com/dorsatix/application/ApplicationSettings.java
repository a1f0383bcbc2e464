/*
 * Holds settings shared across the process: one instance reads app.properties from the classpath
 * once, and its getters combine those properties with values set at runtime (software version,
 * URCap version, serial number, locale) into fleet API URLs and a product info string. The URL
 * builders read the host from the properties and the rest from the setters, so the setters should
 * run before URLs are built. Ignore-update preferences are passed to the telemetry installer
 * instead of being kept here.
 */
package com.dorsatix.application;

import com.dorsatix.ui.UTF8Control;
import com.dorsatix.ui.urcap.gui.installers.InstallationFactory;
import com.ur.urcap.api.domain.SoftwareVersion;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

public class ApplicationSettings {
	private final String PROPERTY_FILE_NAME = "app.properties";

	private final String API_PROPERTY = "myur.fleet.url";
	private final String DEFAULT_API_URL = "api-host.example";
	private final String REMOTE_CONTROL_PROPERTY = "remote.control";

	private final String OVERRIDE_SOFTWARE_CHECK_PROPERTY = "override.ps.software.check";

	private SoftwareVersion softwareVersion;
	private String urcapVersion = "";
	private Properties properties;

	private static ApplicationSettings applicationSettings = null;
	private static final Logger LOGGER = LoggerFactory.getLogger(ApplicationSettings.class.getName());
	private final Marker LOG_IGNORE_MARKER = MarkerFactory.getMarker("LOG_IGNORE");

	private String robotSerialNumber;

	private Locale locale;
	private ResourceBundle bundle;

	/**
	 * Creates the instance on the first call and returns that same object afterwards, so the
	 * properties file is read only once.
	 */
	public static ApplicationSettings Instance() {
		if (applicationSettings != null) {
			return applicationSettings;
		}

		applicationSettings = new ApplicationSettings();
		return applicationSettings;
	}

	protected ApplicationSettings() {

		try {
			// A missing resource gives a null stream. Properties is created before loading, so it
			// is never null and each getter falls back to its default value.
			InputStream is = this.getClass().getClassLoader().getResourceAsStream(PROPERTY_FILE_NAME);
			properties = new Properties();
			if (is != null) {
				properties.load(is);
				is.close();
			}
		} catch (IOException e) {
			LOGGER.warn("No properties file found, using default settings");
		}

	}

	public String getMyurCapVersion() {
		return this.urcapVersion;
	}

	public String getMyurFleetApiUrl() {
		return properties.getProperty(API_PROPERTY, DEFAULT_API_URL);
	}

	/*
	 Extract Time zone data from java.util.TimeZone.getDefault()
	 Time zone id - e.g. Asia/Tokyo
	 Time zone offset from UTC time - e.g.:
	                                   +05:30
	                                   -09:10

	*/
	private String getTimeZoneID() {
		TimeZone tz = TimeZone.getDefault();
		String timeZoneID = tz.getID();

		return timeZoneID;
	}

	private String getTimeZoneOffset() {
		TimeZone tz = TimeZone.getDefault();
		// Get offset value in +hh:mm format
		String timeZoneOffset = calculateOffset(tz.getOffset(System.currentTimeMillis()));

		return timeZoneOffset;
	}

	public boolean isRemoteControlEnabled() {
		// Anything other than true (case ignored), including an absent key, gives false.
		String enabled = properties.getProperty(REMOTE_CONTROL_PROPERTY, "false");

		return Boolean.parseBoolean(enabled);
	}

	/**
	 * Formats an offset in milliseconds as a signed hours:minutes string.
	 */
	private String calculateOffset(int rawOffset) {
		if (rawOffset == 0) {
			return "+00:00";
		}

		// toHours and toMinutes truncate toward zero, so the hour part keeps the sign and the
		// leftover minutes are made positive. Example: 19800000 ms gives hours 5 and minutes 330 -
		// 300 = 30, so +05:30; -33000000 ms gives hours -9 and minutes |-550 + 540| = 10, so
		// -09:10.
		long hours = TimeUnit.MILLISECONDS.toHours(rawOffset);
		long minutes = TimeUnit.MILLISECONDS.toMinutes(rawOffset);
		minutes = Math.abs(minutes - TimeUnit.HOURS.toMinutes(hours));

		return String.format("%+03d:%02d", hours, Math.abs(minutes));
	}

	public void setSoftwareVersion(SoftwareVersion softwareVersion) {
		this.softwareVersion = softwareVersion;
	}

	public String getSoftwareVersion() {
		// Joins major, minor and bugfix with dots, e.g. 5.11.0, and returns null until
		// setSoftwareVersion has been called.
		return softwareVersion != null ? softwareVersion.getMajorVersion() + "." + softwareVersion.getMinorVersion()
				+ "." + softwareVersion.getBugfixVersion() : null;
	}

	public void setUrCapVersion(String urcapVersion) {
		this.urcapVersion = urcapVersion;
	}

	public String getFleetAPIConnectURL(String deviceId) {
		boolean overrideSoftwareCheck = Boolean
				.parseBoolean(properties.getProperty(OVERRIDE_SOFTWARE_CHECK_PROPERTY, "false"));
		if (overrideSoftwareCheck) {
			String template = "https://%s/api/robots/%s/%s/deviceConnectionString";
			return String.format(template, getMyurFleetApiUrl(), getMyurCapVersion(), deviceId);
		} else {
			String template = "https://%s/api/robots/%s/%s/%s/deviceConnectionString";
			return String.format(template, getMyurFleetApiUrl(), getSoftwareVersion(), getMyurCapVersion(), deviceId);
		}
	}

	public String getURCapUpdateAPIURL() {
		String template = "https://%s/api/urcaps/can-update?polyScopeVersion=%s&urCapVersion=%s&serialNumber=%s";

		return String.format(template, getMyurFleetApiUrl(), getSoftwareVersion(), getMyurCapVersion(),
				getRobotSerialNumber() );
	}

	public String downloadURCapAPIURL(String urcapVersionToDownload) {
		String template = "https://%s/api/urcaps/download-specific/%s?ext=jar";

		return String.format(template, getMyurFleetApiUrl(), urcapVersionToDownload);
	}

	public String getUploadLinkForFile(String filename) {
		String template = "https://%s/api/urcaps/upload-urcap-logs?serialNumber=%s&fileName=%s";

		return String.format(template, getMyurFleetApiUrl(), getRobotSerialNumber(), filename);
	}

	public String getProductInfo() {
		// Produces semicolon-separated key=value pairs, e.g.
		// softwareVersion=5.11.0;URCapVersion=1.2.3;timeZoneID=Asia/Tokyo;timeZoneOffset=+09:00.
		// The offset is computed at call time, so it follows daylight saving changes.
		return "softwareVersion=" + getSoftwareVersion() + ";" + "URCapVersion=" + getMyurCapVersion() + ";"
				+ "timeZoneID=" + getTimeZoneID() + ";" + "timeZoneOffset=" + getTimeZoneOffset();
	}

	public Marker getLogIgnoreMarker() {
		return LOG_IGNORE_MARKER;
	}

	public void setDaemonPath(String daemonPathFile, String daemonAbsolutePath) {
		try {
			// FileWriter replaces any existing content, so the file holds only the latest path and
			// a newline; an IOException is logged and not rethrown.
			FileWriter writer = new FileWriter(daemonPathFile);
			writer.write(daemonAbsolutePath + "\n");
			writer.close();
			LOGGER.info("Updated path to daemon");
			LOGGER.debug("Path to daemon : {} in file : {}", daemonAbsolutePath, daemonPathFile);
		} catch (IOException e) {
			LOGGER.error("Unable to update path {} to daemon in file {}", daemonAbsolutePath, daemonPathFile, e);
		}
	}

	public void setToIgnoreURCapUpdateForVersion(boolean value) {
		InstallationFactory.getTelemetryInstaller().setIgnoreURCapUpdatePreference(value);
	}

	public boolean getIgnoreURCapUpdatePreference() {
		return InstallationFactory.getTelemetryInstaller().shouldURCapUpdatesBeIgnored();
	}

	public void setSerialNumber(String robotSerialNumber) {
		this.robotSerialNumber = robotSerialNumber;
	}

	public String getRobotSerialNumber() {
		return robotSerialNumber;
	}

	private Locale getLocale() {
		return locale != null ? locale : Locale.getDefault();
	}

	public ResourceBundle getBundle() {
		// The bundle is loaded once, with the locale in effect at that moment; a later setLocale
		// call does not change the cached bundle.
		if (bundle == null) {
			bundle = ResourceBundle.getBundle("ui/language", getLocale(), new UTF8Control());
		}
		return bundle;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

}
