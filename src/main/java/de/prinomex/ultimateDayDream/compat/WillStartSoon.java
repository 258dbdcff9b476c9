/*
 * Countdown screen for versions before Jelly Bean MR1. A Timer thread advances a progress bar one
 * step every 10 ms. When the bar is full, DayDream starts unless the abort button or leaving the
 * screen has cleared proceed. On newer versions the activity finishes as soon as it is created.
 */
package de.prinomex.ultimateDayDream.compat;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Dialog-like activity which starts the Daydream once its progress bar is full, unless the
 * user aborts it with the button.
 */
public class WillStartSoon extends Activity {

    /**
     * Static and reset to true at each countdown start; the timer task reads it when the bar is
     * full, and the button and onDestroy clear it.
     */
    private static boolean proceed = true;
    private final Timer timer = new Timer();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            finish();
        } else {

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.areyousure);
            proceed = true;
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar1);
            progressBar.setProgress(0);
            // Delay 0 and a period of 10 ms mean a bar whose max is 100 fills after about 100
            // ticks, roughly one second. The max comes from the layout.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (progressBar.getProgress() >= progressBar.getMax()) {
                        // Cancelling before starting the dream stops further ticks, so the dream
                        // is started at most once.
                        timer.cancel();
                        if (proceed) startActivity(new Intent(WillStartSoon.this, DayDream.class)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET));
                        finish();
                    } else {
                        progressBar.setProgress(progressBar.getProgress() + 1);
                    }
                }
            }, 0, 10);
            findViewById(R.id.button1).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // proceed is cleared before the timer is cancelled, so a tick already running
                    // does not start the dream.
                    proceed = false;
                    timer.cancel();
                    WillStartSoon.this.finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the screen any other way, such as with the back key, ends the countdown as the
        // button does.
        proceed = false;
        timer.cancel();
    }
}
