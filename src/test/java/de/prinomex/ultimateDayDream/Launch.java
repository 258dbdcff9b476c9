package de.prinomex.ultimateDayDream;

import android.app.Activity;
import android.service.dreams.DreamService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.time.Duration;

/**
 * Starts one component of the app under Robolectric as Android would, prints the texts on its
 * screen and saves a PNG of its window: {@code mvn test -Dtest=Launch -Dcomponent=config.Configuration}
 * (a class name below de.prinomex.ultimateDayDream). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    /**
     * Lets the worker threads and the main looper run side by side for about that long.
     */
    private static void run(final long millis) throws InterruptedException {
        // The loop runs in whole 100 ms steps, so 3000 gives 30 steps and a value such as 250
        // rounds up to 3 steps.
        for (long t = 0; t < millis; t += 100) {
            Thread.sleep(100);
            // The sleep gives background threads real time, and idle then advances the main
            // looper's clock by the same 100 ms.
            AppHost.idle(Duration.ofMillis(100));
        }
    }

    @Test
    public void launch() throws Exception {
        final String name = System.getProperty("component", "config.Configuration");
        final Class<?> cls = Class.forName("de.prinomex.ultimateDayDream." + name);
        StandIns.startAll(AppHost.app());
        try {
            Activity shown = null;
            // A DreamService subclass is started as a dream, and its window context counts as the
            // shown activity only when it is an Activity.
            if (DreamService.class.isAssignableFrom(cls)) {
                final DreamService dream = AppHost.startDream(cls.asSubclass(DreamService.class));
                shown = dream.getWindow().getContext() instanceof Activity
                        ? (Activity) dream.getWindow().getContext() : null;
            } else {
                shown = AppHost.start(cls.asSubclass(Activity.class)).get();
            }
            // the activities the component opened, as Android would start them
            for (int i = 0; i < 3; i++) {
                run(3000);
                final ActivityController<Activity> next = AppHost.followStartedActivity();
                if (next == null) break;
                shown = next.get();
            }
            run(3000);
            System.out.println("== " + shown.getClass().getName());
            for (final String text : AppHost.texts(shown.getWindow().getDecorView())) {
                System.out.println(text);
            }
            // For Configuration this writes target/screen-Configuration.png.
            final File png = AppHost.screenshot(shown, new File("target",
                    "screen-" + cls.getSimpleName() + ".png"));
            System.out.println("== saved " + png.getAbsolutePath());
        } finally {
            // Runs even when the launch throws, so the feed and weather servers are shut down.
            StandIns.stopAll();
        }
    }
}
