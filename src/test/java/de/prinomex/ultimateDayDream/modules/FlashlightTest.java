/*
 * Checks the flashlight module end to end under Robolectric. The test fakes a device whose camera
 * "0" has a flash and enables only the flashlight module in the "config" preferences. It then
 * clicks the first button of the dream's module row and passes each intent that click starts to a
 * FlashlightService that it builds by hand. The torch mode of camera "0" in the shadow
 * CameraManager must be on after the first start command, and off once the service has stopped
 * itself on the second command and been destroyed.
 */
package de.prinomex.ultimateDayDream.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.ViewGroup;

import de.prinomex.ultimateDayDream.AppHost;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;

/**
 * The flashlight button in the dream starts FlashlightService, which switches the torch
 * on; the next click switches it off.
 */
@RunWith(RobolectricTestRunner.class)
public class FlashlightTest {

    @Test
    public void twoClicksSwitchTorchOnAndOff() {
        // Resetting first keeps dream state left by another test out of the module row.
        AppHost.resetDream();
        // The flash feature flag, the FLASH_INFO_AVAILABLE characteristic, the registered camera
        // and the enabled key are all set before AppHost.start builds the row.
        shadowOf(AppHost.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        final CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        final ShadowCameraManager cameras =
                shadowOf(AppHost.app().getSystemService(CameraManager.class));
        cameras.addCamera("0", flash);
        AppHost.app().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("Flashlight_enabled", true).commit();

        // Flashlight is the only module enabled here, so child 0 of the row is its button.
        final ViewGroup row = AppHost.start(DayDream.class).get().findViewById(R.id.daydream_modules);
        row.getChildAt(0).performClick();
        // Robolectric only records started services, so the test takes the recorded intent and
        // drives the service itself, with flags 0 and start id 1.
        final Intent start = shadowOf(AppHost.app()).getNextStartedService();
        assertEquals(FlashlightService.class.getName(), start.getComponent().getClassName());
        final ServiceController<FlashlightService> service =
                Robolectric.buildService(FlashlightService.class, start).create().startCommand(0, 1);
        assertTrue(cameras.getTorchMode("0"));

        row.getChildAt(0).performClick();
        // The second click's intent is delivered to the same service instance with start id 2.
        service.withIntent(shadowOf(AppHost.app()).getNextStartedService()).startCommand(0, 2);
        // the service stopped itself; Android then destroys it
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The torch is checked only after destroy, so the test expects it to be off by then and
        // not already when stopSelf was called.
        service.destroy();
        assertFalse(cameras.getTorchMode("0"));
    }
}
