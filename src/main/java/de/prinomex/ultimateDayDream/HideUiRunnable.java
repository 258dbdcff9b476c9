/*
 * Sets the low-profile flag on the listener's decor view, dimming the system bars again.
 */
package de.prinomex.ultimateDayDream;

import android.view.View;

class HideUiRunnable implements Runnable {
    final SystemUiListener listener;

    HideUiRunnable(SystemUiListener systemUiListener) {
        listener = systemUiListener;
    }

    @Override
    public void run() {
        listener.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
