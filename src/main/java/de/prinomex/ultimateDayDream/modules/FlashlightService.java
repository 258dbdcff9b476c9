/*
 * Keeps the device flash lit as a started service and toggles it. The first start switches the
 * flash on and sets flashOn. A later start while the flash is on stops the service, and its
 * onDestroy switches the flash off. onStart tries three routes in turn: the platform torch through
 * DeviceCompat on API 23 and above, then a hidden hardware service reached by reflection for three
 * listed device and board names, and otherwise the legacy Camera in torch or on mode. On API 14
 * and above the camera route adds a 1x1 overlay SurfaceView, and the holder callbacks here attach
 * and stop the preview. onDestroy undoes each route that may have been used, then removes the
 * overlay.
 */
package de.prinomex.ultimateDayDream.modules;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.compat.DeviceCompat;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Service keeping the flash light turned on. Stopping this service turns the
 * flash light off.
 */
public class FlashlightService extends Service implements SurfaceHolder.Callback {

    /**
     * Opened only by the legacy camera route; when non-null the preview is running and must be
     * stopped and released in onDestroy.
     */
    private Camera camera;
    private SurfaceView surfaceView;
    /**
     * Static, so every instance of the service shares it; it is set when the overlay is created
     * and by surfaceCreated, and cleared by surfaceDestroyed.
     */
    private static SurfaceHolder holder;

    /**
     * Kept per instance, so the on/off toggle in onStart works only while the same service
     * instance stays alive between starts.
     */
    private boolean flashOn = false;
    /**
     * The hidden hardware service that switched the flash on, kept to switch it off again.
     */
    private Object hardwareServiceInterface;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, never bound.
        return null;
    }

    @Override
    public void onDestroy() {
        // The torch is switched off first; if that throws, the error is shown as a toast and the
        // rest of the cleanup still runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                DeviceCompat.setTorchEnabled(this, false);
                flashOn = false;
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                     .show();
            }
        }
        // Non-null only when the hidden hardware service path in onStart switched the flash on.
        if (hardwareServiceInterface != null) {
            try {
                hardwareServiceInterface.getClass().getMethod("setFlashlightEnabled", boolean.class)
                        .invoke(hardwareServiceInterface, false);
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        // The preview is stopped before release, and the field is cleared so surfaceDestroyed
        // skips its own stopPreview call when the overlay is removed below.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        // Uses the same API 14 condition under which onStart added the overlay; removing the view
        // from the WindowManager takes the surface away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && surfaceView != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(surfaceView);
            surfaceView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        // A second start while the flash is lit acts as the off switch: stopSelf leads to
        // onDestroy, which turns the flash off.
        if (flashOn) {
            stopSelf();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                // On success the method returns and the older routes are skipped; on failure the
                // error is shown and execution falls through to them.
                DeviceCompat.setTorchEnabled(this, true);
                flashOn = true;
                return;
            } catch (Exception e) {
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                     .show();
            }
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO &&
                ("sholes".equals(Build.DEVICE) || "shadow".equals(Build.BOARD)
                        || "droid2".equals(Build.BOARD))) {
                // these devices switch the flash through the hidden hardware service
                try {
                    Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
                    Method getService = serviceManagerClass.getMethod("getService", String.class);
                    // getService and asInterface are static, so invoke ignores the class object
                    // passed as the receiver.
                    IBinder hardwareService = (IBinder) getService.invoke(serviceManagerClass, "hardware");
                    Class<?> hardwareServiceStubClass =
                            Class.forName("android.os.IHardwareService$Stub");
                    Method asInterface =
                            hardwareServiceStubClass.getMethod("asInterface", IBinder.class);
                    hardwareServiceInterface =
                            asInterface.invoke(hardwareServiceStubClass, hardwareService);
                } catch (Exception e) {
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                         .show();
                    // Returning here leaves flashOn false, so the next start tries again instead
                    // of stopping the service.
                    return;
                }
                if (hardwareServiceInterface != null) {
                    try {
                        Class<?> hardwareServiceInterfaceClass =
                                hardwareServiceInterface.getClass();
                        Method setFlashEnabled =
                                hardwareServiceInterfaceClass.getMethod("setFlashlightEnabled",
                                                                        boolean.class);
                        // flashOn is still false here, because a true value returned early above,
                        // so this call passes true.
                        setFlashEnabled.invoke(hardwareServiceInterface, !flashOn);
                    } catch (Exception e) {
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG)
                             .show();
                    }
                }
                flashOn = true;
            } else {
                // Camera.open returns null when there is no back-facing camera. That case, and
                // flash modes the code cannot use, open FlashlightModule and stop the service.
                camera = Camera.open();
                if (camera != null) {
                    Parameters p = camera.getParameters();
                    List<String> modes = p.getSupportedFlashModes();
                    if (modes == null) {
                        startActivity(new Intent(this, FlashlightModule.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
                        stopSelf();
                        return;
                    } else if (modes.contains(Parameters.FLASH_MODE_TORCH)) {
                        p.setFlashMode(Parameters.FLASH_MODE_TORCH);
                    } else if (modes.contains(Parameters.FLASH_MODE_ON)) {
                        p.setFlashMode(Parameters.FLASH_MODE_ON);
                    } else {
                        startActivity(new Intent(this, FlashlightModule.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK));
                        stopSelf();
                        return;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        // a 1x1 overlay SurfaceView serves as the camera preview display
                        surfaceView = new SurfaceView(this);
                        holder = surfaceView.getHolder();
                        holder.addCallback(this);

                        // TYPE_SYSTEM_ALERT places the view above other apps, and
                        // FLAG_NOT_FOCUSABLE with FLAG_NOT_TOUCH_MODAL lets input pass through to
                        // the windows below.
                        WindowManager.LayoutParams lp =
                                new WindowManager.LayoutParams(1, 1, WindowManager.LayoutParams
                                        .TYPE_SYSTEM_ALERT, WindowManager.LayoutParams
                                        .FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams
                                        .FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams
                                        .FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
                        lp.gravity = Gravity.TOP | Gravity.LEFT;
                        lp.x = 0;
                        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                        wm.addView(surfaceView, lp);
                    }

                    // The chosen flash mode takes effect when the parameters are applied and the
                    // preview is then started; flashOn records success for the toggle check.
                    camera.setParameters(p);
                    camera.startPreview();
                    flashOn = true;
                } else {
                    startActivity(new Intent(this, FlashlightModule.class).setFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK));
                    stopSelf();
                }
            }
        } catch (Exception e) {
            // Any exception on these routes, such as Camera.open throwing because the camera is
            // already in use, is shown and ends the service.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            stopSelf();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Runs once the overlay's surface exists; the camera preview is bound here because the
        // surface did not yet exist when the view was added.
        holder = surfaceHolder;
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // The preview is stopped before its surface goes away, and holder is cleared so the old
        // holder is not reused.
        if(camera != null) camera.stopPreview();
        holder = null;
    }
}
