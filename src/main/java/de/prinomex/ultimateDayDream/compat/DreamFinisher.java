/*
 * Ends the given dream by calling its finish method.
 */
package de.prinomex.ultimateDayDream.compat;

import de.prinomex.ultimateDayDream.DreamWrapper;

/**
 * Finishes a {@link DreamWrapper}.
 */
public abstract class DreamFinisher {

    public static void finishDream(final DreamWrapper dream) {
        dream.finish();
    }
}
