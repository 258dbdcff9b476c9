package de.prinomex.ultimateDayDream.compat;

/**
 * Provides the intent action of the system's dream settings screen.
 */
public abstract class DreamSettings {

    /**
     * Returns the fixed action string of the system dream settings screen.
     */
    public static String getDreamSettingsAction() {
        return "android.settings.DREAM_SETTINGS";
    }
}
