package de.prinomex.ultimateDayDream;

import android.app.Application;

/**
 * Brings up the stand-ins of stubs/ for a run.
 */
public final class StandIns {
    public static void startAll(final Application app) throws Exception {
    }

    public static void stopAll() throws Exception {
    }
}
