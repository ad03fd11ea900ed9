// Stand-in for the CMS platform, which can't be had here: its settings, of which only the operating mode is read,
// from the system property selveno.operatingMode ("development" when unset; "distantPublicationServer" is the other branch).
package org.selveno.settings;

public class SettingsBean {

    private static final SettingsBean INSTANCE = new SettingsBean();

    public static SettingsBean getInstance() {
        return INSTANCE;
    }

    public String getOperatingMode() {
        return System.getProperty("selveno.operatingMode", "development");
    }
}
