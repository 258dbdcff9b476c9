/*
 * Launches the Configuration screen and finishes at once, so this activity itself never stays
 * open.
 */
package de.prinomex.ultimateDayDream.compat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.prinomex.ultimateDayDream.config.Configuration;

/**
 * Opens the configuration activity and finishes itself.
 */
public class ConfigWrapper extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, Configuration.class));
        finish();
    }
}
