package de.prinomex.ultimateDayDream.modules;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.google.android.apps.dashclock.api.ExtensionData;
import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.config.ModulesFragment;
import de.prinomex.ultimateDayDream.modules.dashclock.DashClockRegistry;
import de.prinomex.ultimateDayDream.modules.dashclock.IconLoader;

/**
 * Module to show a DashClock extension
 */
public class DashClockModule extends Module {

    public final ComponentName componentName;
    final boolean worldReadable;
    private ExtensionData info;
    /**
     * Handler bound to the Looper of the thread that constructs this module.
     */
    private final Handler handler = new Handler();

    /**
     * Creates a new DashClockModule
     *
     * @param name the name to display in the UI
     * @param description the description to display in the UI
     * @param settings the component of the configuration activity, may be null
     * @param id the module id
     * @param componentName the component name of the DashClockExtension
     * @param worldReadable whether the extension is world readable
     */
    public DashClockModule(String name, String description, ComponentName settings, String id,
                           ComponentName componentName, boolean worldReadable) {
        super(name, description, settings, id);
        this.componentName = componentName;
        this.worldReadable = worldReadable;
    }

    @Override
    void onEnabledChanged(final ModulesFragment fragment, final CompoundButton button) {
        super.onEnabledChanged(fragment, button);
        // An extension that is not world readable is only usable through DashClock's
        // force-world-readable option. Without DashClock the action has no handler, so a toast is
        // shown instead.
        if (button.isChecked() && !worldReadable) {
            try {
                fragment.startActivity(new Intent(
                        "com.google.android.apps.dashclock.action.ASK_ENABLE_FORCE_WORLD_READABLE")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException anf) {
                Toast.makeText(fragment.getContext(), R.string.dashclock_required, Toast.LENGTH_SHORT)
                        .show();
            }
        }
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // Each attach starts the registry and each detach stops it.
        DashClockRegistry.init(refreshCallback.asContext());
    }

    @Override
    public void detach() {
        super.detach();
        DashClockRegistry.release();
    }

    @Override
    public View createView() {
        // Shows the empty view until setInfo has supplied info, and while info.visible() is false.
        if (info == null || !info.visible()) return DayDream.emptyView;
        return super.createTextButton(info.status(),
                IconLoader.loadIcon(host.asContext(), componentName, info.icon(), info.iconUri(), 128),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Each click adds FLAG_ACTIVITY_NEW_TASK to the intent stored in info.
                            host.asContext().startActivity(info.clickIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        } catch (ActivityNotFoundException ignored) {
                        }
                    }
                });
    }

    /**
     * info is assigned first, then refresh is posted to the handler's thread, so the redraw sees
     * the new value and runs there whichever thread calls this.
     */
    public void setInfo(final ExtensionData info) {
        this.info = info;
        handler.post(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }
}
