/*
 * Finds the installed services that answer the DashClock extension intent and wraps each one as a
 * DashClockModule. They are keyed in a static map by the component name string. getAllExtensions
 * scans the package manager only while that map is null, and later calls copy the map's values.
 * getEnabledExtensions and getEnabledComponents filter that list with the "<key>_enabled" flags in
 * the "config" preferences. init creates one ExtensionManager, release destroys it, and while it
 * exists updateInfo passes extension data to the cached module with the matching name.
 */
package de.prinomex.ultimateDayDream.modules.dashclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.apps.dashclock.api.ExtensionData;

import de.prinomex.ultimateDayDream.modules.DashClockModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashClockRegistry {

    /**
     * Null until the first getAllExtensions call; after that it holds every scanned extension,
     * keyed by ComponentName.toString().
     */
    private static Map<String, DashClockModule> extensionCache;

    private static ExtensionManager manager;

    /**
     * Keeps the order of getEnabledExtensions and maps each enabled module to its service
     * component.
     */
    public static List<ComponentName> getEnabledComponents(Context c) {
        List<ComponentName> result = new ArrayList<ComponentName>();
        for (DashClockModule module : getEnabledExtensions(c)) {
            result.add(module.componentName);
        }
        return result;
    }

    public static List<DashClockModule> getEnabledExtensions(Context context) {
        List<DashClockModule> enabledExtensions = new ArrayList<DashClockModule>();
        SharedPreferences prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        for (DashClockModule m : getAllExtensions(context)) {
            // A module counts as disabled unless its flag has been stored as true.
            if (prefs.getBoolean(m.key + "_enabled", false)) {
                enabledExtensions.add(m);
            }
        }
        return enabledExtensions;
    }

    public static List<DashClockModule> getAllExtensions(Context context) {

        if (extensionCache == null) {
            PackageManager pm = context.getPackageManager();

            List<ResolveInfo> system_extensions =
                    pm.queryIntentServices(new Intent("com.google.android.apps.dashclock.Extension"),
                            PackageManager.GET_META_DATA);

            List<DashClockModule> result = new ArrayList<DashClockModule>(system_extensions.size());

            extensionCache = new HashMap<String, DashClockModule>(system_extensions.size());

            for (ResolveInfo ri : system_extensions) {

                // Entries from the DashClock app's own package are left out of the list.
                if (ri.serviceInfo.packageName.equals("net.nurik.roman.dashclock")) {
                    continue;
                }

                ExtensionInfo info = new ExtensionInfo();

                info.componentName = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
                // A component that appears twice is added to the result again from the map, so
                // this first-scan list can contain it twice while the map holds it once.
                if (extensionCache.containsKey(info.componentName.toString())) {
                    // already in
                    result.add(extensionCache.get(info.componentName.toString()));
                    continue;
                }

                info.title = ri.loadLabel(pm).toString();

                Bundle metaData = ri.serviceInfo.metaData;
                if (metaData != null) {
                    info.worldReadable = metaData.getBoolean("worldReadable", false);
                    info.description = metaData.getString("description");

                    String settingsActivity = metaData.getString("settingsActivity");
                    if (!TextUtils.isEmpty(settingsActivity)) {
                        // The package name and the activity name are joined into the
                        // "package/class" form; unflattenFromString expands a leading "." relative
                        // to the package.
                        info.settingsComponent = ComponentName
                                .unflattenFromString(ri.serviceInfo.packageName + "/" + settingsActivity);
                    }
                }

                ri.loadIcon(pm);

                DashClockModule m =
                        new DashClockModule(info.title, info.description, info.settingsComponent,
                                info.componentName.toString(), info.componentName,
                                info.worldReadable);
                extensionCache.put(info.componentName.toString(), m);
                result.add(m);
            }
            return result;
        } else {
            // Once the map exists, no rescan happens, and the order follows the HashMap rather
            // than the scan order.
            List<DashClockModule> result = new ArrayList<DashClockModule>(extensionCache.size());
            for (DashClockModule cached : extensionCache.values()) {
                result.add(cached);
            }
            return result;
        }
    }

    public static void init(Context context) {
        // Calling it more than once keeps the first manager.
        if (manager == null) manager = new ExtensionManager(context);
    }

    public static void release() {
        if (manager != null) {
            manager.destroy();
            manager = null;
        }
    }

    /**
     * Does nothing while no manager exists. Otherwise cn is expected to be among the scanned
     * extensions, because the map lookup result is used directly.
     */
    static void updateInfo(ComponentName cn, ExtensionData data) {
        if (manager != null) {
            DashClockModule m = extensionCache.get(cn.toString());
            m.setInfo(data);
        }
    }

    /**
     * Information a DashClock extension offers about itself.
     */
    public static class ExtensionInfo {
        public ComponentName componentName;
        public String title;
        public String description;
        public boolean worldReadable;
        public ComponentName settingsComponent;

    }
}
