package de.prinomex.ultimateDayDream;

import android.os.Handler;
import android.view.View;

/**
 * Before Android 4.4: dims the system UI again after it became visible
 */
class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    /**
     * Read by HideUiRunnable.
     */
    final View decorView;
    final SlideshowOreo.ControlsFader controlsFader;

    SystemUiListener(SlideshowOreo host, View decorView, SlideshowOreo.ControlsFader controlsFader) {
        this.decorView = decorView;
        this.controlsFader = controlsFader;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // Every hiding flag was cleared, so the system bars are showing. The controls are shown
        // along with them.
        if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
            // the system UI was displayed, dim it again after 2 sec
            new Handler().postDelayed(new HideUiRunnable(this), 2000);
            controlsFader.showControls();
        }
    }
}
