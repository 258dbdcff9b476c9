/*
 * Wraps two calls from newer Android versions: the overlay-permission check and switching a camera
 * torch. The class-wide lint suppression hides API-level warnings, so callers must check the SDK
 * level before calling either method.
 */
package de.prinomex.ultimateDayDream.compat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.provider.Settings;

@SuppressLint("NewApi")
public abstract class DeviceCompat {

    public static boolean hasOverlayPermission(final Context context) {
        return Settings.canDrawOverlays(context);
    }

    // switches the torch of the first camera which has a flash
    public static void setTorchEnabled(final Context context, final boolean enabled)
            throws CameraAccessException {
        CameraManager cameraManager =
                (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // Only the first camera that reports a flash is switched; if no camera has one, the loop
        // ends and nothing happens.
        for (String cameraId : cameraManager.getCameraIdList()) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);
            if (characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE)) {
                cameraManager.setTorchMode(cameraId, enabled);
                break;
            }
        }
    }
}
