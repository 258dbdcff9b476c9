/*
 * Forms the base of all dream modules and the catalogue of them: getAllModules lists the fixed
 * modules and the registry's extensions, getSupportedModules filters by device, and
 * getEnabledModules further filters by the "config" preference and by permission. The dream
 * attaches the enabled modules, calls createView and createContent to build the row and the
 * content, and a module asks for a rebuild through refresh. The modules page stores the enable box
 * through setEnabled, and subclasses build their row buttons with createLabelButton or
 * createTextButton, which take colour and size from the Appearance settings.
 */
package de.prinomex.ultimateDayDream.modules;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.config.ModulesFragment;
import de.prinomex.ultimateDayDream.modules.dashclock.DashClockRegistry;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every module of the dream: a button in the module row (createView) and optional content
 * below the clock (createContent). A module is enabled when "config" holds key + "_enabled".
 */
public abstract class Module {

    /**
     * A module is built either with string resource ids or with literal texts; a literal text,
     * when set, takes precedence over the resource.
     */
    private final int titleRes, descriptionRes;
    private final String title, description;
    /**
     * The settings screen of the module, or null when it has none.
     */
    public final ComponentName settings;
    /**
     * Prefix of the module's preference key: "Flashlight" becomes "Flashlight_enabled".
     */
    public final String key;
    /**
     * Set by attach. detach keeps it, so subclasses can still unregister through it.
     */
    protected RefreshCallback host;

    protected Module(final int titleRes, final int descriptionRes, final ComponentName settings,
                     final String key) {
        this(titleRes, descriptionRes, null, null, settings, key);
    }

    protected Module(final String title, final String description, final ComponentName settings,
                     final String key) {
        // Zero ids mark that the literal texts are used instead of resources.
        this(0, 0, title, description, settings, key);
    }

    private Module(final int titleRes, final int descriptionRes, final String title,
                   final String description, final ComponentName settings, final String key) {
        this.titleRes = titleRes;
        this.descriptionRes = descriptionRes;
        this.title = title;
        this.description = description;
        this.settings = settings;
        this.key = key;
    }

    /**
     * Every module this app has, DashClock extensions last, in the order of the modules page.
     */
    public static List<Module> getAllModules(final Context context) {
        // A new list on every call, holding the shared singletons and whatever extensions the
        // registry reports at that moment.
        final List<Module> all = new ArrayList<Module>();
        all.add(AlarmModule.getInstance());
        all.add(BatteryModule.getInstance());
        all.add(CalendarModule.getInstance());
        all.add(WeatherModule.getInstance());
        all.add(NotificationModule.getInstance());
        all.add(MissedCallsModule.getInstance());
        all.add(NightModeModule.getInstance());
        all.add(FlashlightModule.getInstance());
        all.addAll(DashClockRegistry.getAllExtensions(context));
        return all;
    }

    /**
     * The modules offered on this device.
     */
    public static List<Module> getSupportedModules(final Context context) {
        final List<Module> supported = new ArrayList<Module>();
        for (final Module m : getAllModules(context)) {
            if (m.isSupported(context)) supported.add(m);
        }
        return supported;
    }

    /**
     * The modules the dream shows: supported, enabled and permitted.
     */
    public static List<Module> getEnabledModules(final Context context) {
        final List<Module> enabled = new ArrayList<Module>();
        for (final Module m : getSupportedModules(context)) {
            // Order is kept; an enabled module that lacks its permission is left out, without
            // changing its stored state.
            if (m.isEnabled(context) && m.hasPermission(context)) enabled.add(m);
        }
        return enabled;
    }

    public String getTitle(final Context context) {
        // With a literal title that text is returned; otherwise the resource, so a module built
        // with ids resolves its title through the given context.
        return title != null ? title : context.getString(titleRes);
    }

    public String getDescription(final Context context) {
        // A literal description wins; with neither text nor id the result is null, which the
        // modules page takes as no description and hides.
        if (description != null || descriptionRes == 0) return description;
        return context.getString(descriptionRes);
    }

    public boolean isEnabled(final Context context) {
        // A key that was never stored reads as false, so each module starts disabled.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getBoolean(key + "_enabled", false);
    }

    protected boolean isSupported(final Context context) {
        return true;
    }

    public boolean hasPermission(final Context context) {
        return true;
    }

    /**
     * Whether the module always has something to show; a module that answers false shows only
     * when its view has content.
     */
    public boolean isVisible(final Context context) {
        return true;
    }

    /**
     * Stores the state of the enable box; subclasses add a permission box after it.
     */
    void onEnabledChanged(final ModulesFragment fragment, final CompoundButton button) {
        // Stores the box's current state, not a toggle, so the same call serves both checking and
        // unchecking.
        fragment.getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean(key + "_enabled", button.isChecked()).apply();
    }

    /**
     * Lets the modules page, in another package, report a changed enable box.
     */
    public final void setEnabled(final ModulesFragment fragment, final CompoundButton button) {
        // Public and final so the modules page, in another package, can reach the package-private
        // hook, while subclasses extend only onEnabledChanged.
        onEnabledChanged(fragment, button);
    }

    public void attach(final RefreshCallback refreshCallback) {
        host = refreshCallback;
    }

    public void detach() {
    }

    /**
     * Asks the host to redraw the modules.
     */
    public void refresh() {
        // Before the first attach there is no host and the call does nothing.
        if (host != null) host.onRefresh();
    }

    /**
     * The button in the module row.
     */
    public View createView() {
        // The default emptyView tells DayDream.onRefresh to add nothing for this module.
        return DayDream.emptyView;
    }

    /**
     * The content shown below the clock.
     */
    public View createContent() {
        return DayDream.emptyView;
    }

    protected View createLabelButton(final String text, final int iconRes,
                                     final View.OnClickListener listener) {
        // Resolves the icon through the host's resources, so the module must be attached.
        return createTextButton(text, host.asContext().getResources().getDrawable(iconRes),
                listener);
    }

    /**
     * A text with its icon on the left, both in the "modulesColor" and "modulesSize" of the
     * Appearance page.
     */
    protected View createTextButton(final String text, final Drawable icon,
                                    final View.OnClickListener listener) {
        // host must be set by attach before any button is built.
        final Context context = host.asContext();
        final SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        final int color = prefs.getInt("modulesColor", Color.WHITE);
        final TextView button = new TextView(context);
        button.setText(text);
        button.setTextColor(color);
        button.setTextSize(prefs.getFloat("modulesSize", 25));
        button.setGravity(Gravity.CENTER_VERTICAL);
        button.setPadding(10, 0, 10, 0);
        if (icon != null) {
            // mutate keeps the colour filter on this drawable from reaching other users of the
            // same resource.
            final Drawable d = icon.mutate();
            d.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
            // setCompoundDrawables uses these bounds as given, so the icon is a square one text
            // line high and grows with "modulesSize".
            d.setBounds(0, 0, button.getLineHeight(), button.getLineHeight());
            button.setCompoundDrawables(d, null, null, null);
            button.setCompoundDrawablePadding(5);
        }
        // Without a listener the result is a plain label that does not react to taps.
        if (listener != null) button.setOnClickListener(listener);
        return button;
    }
}
