/*
 * Keeps one service binding for each enabled DashClock extension for as long as the object lives.
 * The constructor binds every component that DashClockRegistry lists as enabled. Once a service
 * connects, its ExtensionConnection initialises the extension with its own IExtensionHost stub and
 * asks for a first update. The stub passes every published update to DashClockRegistry.updateInfo
 * under the extension's component name, so the registry holds the data, not this class. Extensions
 * enabled after construction are bound only by a new ExtensionManager, and destroy on the same
 * object unbinds them.
 */
package de.prinomex.ultimateDayDream.modules.dashclock;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the enabled DashClock extensions and hands the data they publish to the registry.
 */
public class ExtensionManager {

    private static final String TAG = "ExtensionManager";

    private final Context context;
    /**
     * Every connection passed to bindService, kept so that destroy can unbind each one with the
     * same context.
     */
    private final List<ServiceConnection> connections = new ArrayList<ServiceConnection>();

    /**
     * Binds every enabled extension at once.
     *
     * @param context the context to bind with, also used to unbind in destroy()
     */
    public ExtensionManager(final Context context) {
        this.context = context;
        for (ComponentName cn : DashClockRegistry.getEnabledComponents(context)) {
            ServiceConnection connection = new ExtensionConnection(cn);
            // BIND_AUTO_CREATE starts the extension service when needed. The return value of
            // bindService is not checked, so the connection is kept either way.
            context.bindService(new Intent(DashClockExtension.ACTION_EXTENSION).setComponent(cn),
                    connection, Context.BIND_AUTO_CREATE);
            connections.add(connection);
        }
    }

    /**
     * Unbinds all extensions.
     */
    public void destroy() {
        for (ServiceConnection connection : connections) {
            context.unbindService(connection);
        }
        // Cleared so that a second destroy does not unbind the same connections again.
        connections.clear();
    }

    /**
     * Connection to one extension: initialises it with a host that forwards its updates and asks
     * it for its first update.
     */
    private static class ExtensionConnection implements ServiceConnection {

        private final ComponentName cn;
        /**
         * True once the extension has been connected; a later connection is a reconnect.
         */
        private boolean connectedBefore;

        /**
         * publishUpdate is called from the extension's process through Binder, so it runs on a
         * binder thread and calls updateInfo off the main thread.
         */
        private final IExtensionHost.Stub host = new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) throws RemoteException {
                DashClockRegistry.updateInfo(cn, data);
            }

            // The watch and screen-on requests are accepted without effect, so no content observer
            // is set up for the extension.
            @Override
            public void addWatchContentUris(String[] contentUris) throws RemoteException {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) throws RemoteException {
            }

            @Override
            public void removeAllWatchContentUris() throws RemoteException {
            }
        };

        ExtensionConnection(final ComponentName cn) {
            this.cn = cn;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IExtension extension = IExtension.Stub.asInterface(binder);
            try {
                // The second argument tells the extension whether this is a reconnect. It is false
                // on the first connection and true afterwards, because the flag is set only after
                // onInitialize returns without an exception.
                extension.onInitialize(host, connectedBefore);
                connectedBefore = true;
                // Requested only after initialisation, so the extension already has the host to
                // publish to.
                extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not initialise extension " + cn, e);
            } catch (SecurityException e) {
                // thrown by an extension that is not world readable (only DashClock may read it)
                Log.e(TAG, "Extension " + cn + " is not world readable", e);
            }
        }

        /**
         * Nothing happens on disconnect. The binding made with BIND_AUTO_CREATE remains, and
         * onServiceConnected runs again on reconnect with connectedBefore set.
         */
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    }
}
