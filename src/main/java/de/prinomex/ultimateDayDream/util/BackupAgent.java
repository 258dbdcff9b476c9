/*
 * Registers a backup helper that saves and restores six named SharedPreferences files under the
 * key "SharedPrefsBackup".
 */
package de.prinomex.ultimateDayDream.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {

    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper prefs =
                new SharedPreferencesBackupHelper(this, "config", "dim", "rss", "slideshow",
                        "configMail", "weather");
        addHelper("SharedPrefsBackup", prefs);
    }
}
