/*
 * Adds a flashlight button to the module row as a lazily made singleton, offered only on devices
 * that report a camera flash. It has a description but no settings screen and no content below the
 * clock, and its key "Flashlight" makes "Flashlight_enabled" its enable preference. A tap starts
 * FlashlightService, which does the switching.
 */
package de.prinomex.ultimateDayDream.modules;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import de.prinomex.ultimateDayDream.R;

/**
 * Module button to switch the flash light on and off
 */
public class FlashlightModule extends Module {

    private static Module instance;

    private FlashlightModule() {
        super(R.string.module_flashlight, R.string.module_flashlight_description, null,
                "Flashlight");
    }

    /**
     * Every caller shares the one instance, so the module lists and the dream use the same object.
     */
    static Module getInstance() {
        if (instance == null) {
            instance = new FlashlightModule();
        }
        return instance;
    }

    @Override
    protected boolean isSupported(final Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    @Override
    public View createView() {
        // Uses the host set by attach, so the view can only be made while the module is attached.
        return super.createLabelButton(getTitle(host.asContext()), R.drawable.flashlight,
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // Each start toggles the torch: the first switches it on, the next one
                        // stops the service, which switches it off.
                        host.asContext().startService(
                                new Intent(host.asContext(), FlashlightService.class));
                    }
                });
    }
}
