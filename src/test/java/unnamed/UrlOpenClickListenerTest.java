package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A click on a view with the listener starts a VIEW intent for its link.
 */
@RunWith(RobolectricTestRunner.class)
public class UrlOpenClickListenerTest {

    @Test
    public void clickStartsViewIntentForItsLink() {
        final Application app = RuntimeEnvironment.getApplication();
        final View view = new View(app);
        view.setOnClickListener(new UrlOpenClickListener());
        view.performClick();
        final Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertNotNull(started.getData());
    }
}
