/*
 * Loads each resource bundle from a .properties file decoded as UTF-8 instead of the default
 * ISO-8859-1. It is passed to ResourceBundle.getBundle by the UI classes. newBundle always loads
 * the properties form, whatever format is asked for.
 */
package com.dorsatix.ui;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A {@link ResourceBundle.Control} that reads the {@code .properties} files of a bundle as UTF-8
 * (the default control reads them as ISO-8859-1), so the translated texts need no escapes.
 */
public class UTF8Control extends ResourceBundle.Control {

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IllegalAccessException, InstantiationException, IOException {
        String bundleName = toBundleName(baseName, locale);
        String resourceName = toResourceName(bundleName, "properties");
        InputStream stream = null;
        // On a reload, the file is read through a connection with caching off, so an edited file
        // is read fresh and not served from a cached copy.
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url != null) {
                URLConnection connection = url.openConnection();
                if (connection != null) {
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                }
            }
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }
        if (stream == null) {
            // Returning null tells ResourceBundle that this candidate does not exist, so it goes
            // on to the parent or fallback locales.
            return null;
        }
        try {
            // PropertyResourceBundle reads the whole reader in its constructor, so the stream can
            // be closed in finally right after.
            return new PropertyResourceBundle(new InputStreamReader(stream, "UTF-8"));
        } finally {
            stream.close();
        }
    }
}
