package de.prinomex.ultimateDayDream;

import android.content.Context;
import android.view.Window;

/**
 * Exposes a window and a Context from the implementing component.
 */
public interface WindowHost {

    public Window getWindow();

    public Context asContext();
}
