package de.prinomex.ultimateDayDream.util;

import static org.junit.Assert.assertTrue;

import android.app.backup.BackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The backup agent, created as Android creates it, backs up the app's preference files.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {

    @Test
    public void backsUpTheNamedPreferenceFiles() {
        final BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        final Map<String, BackupHelper> helpers = ReflectionHelpers.getField(
                ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        final List<String> files = new ArrayList<String>();
        for (final BackupHelper helper : helpers.values()) {
            if (helper instanceof SharedPreferencesBackupHelper) {
                files.addAll(Arrays.asList(
                        (String[]) ReflectionHelpers.getField(helper, "mPrefGroups")));
            }
        }
        assertTrue(files.toString(),
                files.containsAll(Arrays.asList("config", "dim", "rss", "slideshow", "weather")));
    }
}
