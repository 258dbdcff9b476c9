/*
 * Counts new missed calls in the call log and shows the count as a label button that opens the
 * call log, or the empty view when the count is zero. attach registers for phone state changes and
 * schedules a refresh one second later; each change to the idle state schedules another refresh
 * after one second. isSupported and isVisible both return false for every context, and createView
 * decides what is shown from the count. Enabling on Marshmallow or later asks for the call log and
 * phone state permissions when either is missing.
 */
package de.prinomex.ultimateDayDream.modules;

import android.support.v4.content.ContextCompat;
import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CompoundButton;

import de.prinomex.ultimateDayDream.DayDream;
import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.RefreshCallback;
import de.prinomex.ultimateDayDream.config.ModulesFragment;

/**
 * Module to display the number of new missed calls
 */
public class MissedCallsModule extends Module {

    /**
     * Only the idle state triggers a refresh. The one-second delay lets the count run after the
     * state change rather than at the moment it arrives, when the call's log row may not yet
     * exist.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString(TelephonyManager.EXTRA_STATE).equals(
                    TelephonyManager.EXTRA_STATE_IDLE)) {
                // A new Handler bound to the receiver's thread posts the delayed refresh.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        MissedCallsModule.this.refresh();
                    }
                }, 1000L);
            }
        }
    };
    private static Module instance;

    private MissedCallsModule() {
        super(R.string.missed_calls, R.string.shows_number_of_new_missed_calls, null,
                "Missed Calls");
    }

    static Module getInstance() {
        if (instance == null) {
            instance = new MissedCallsModule();
        }
        return instance;
    }

    /**
     * Selects rows with NEW = 1 and TYPE = MISSED_TYPE and returns their number. Any exception,
     * including a denied permission or a null cursor, leaves the result at 0.
     */
    private int getMissedCallCount() {
        int c = 0;
        try {
            Cursor cursor = host.asContext().getContentResolver()
                    .query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NEW,
                            CallLog.Calls.TYPE}, CallLog.Calls.NEW + " = ? AND " + CallLog.Calls.TYPE + " = ?",
                            new String[]{"1", String.valueOf(CallLog.Calls.MISSED_TYPE)}, null);
            c = cursor.getCount();
            cursor.close();
        } catch (final Exception e) {
        }

        return c;
    }

    @Override
    void onEnabledChanged(final ModulesFragment fragment, final CompoundButton button) {
        super.onEnabledChanged(fragment, button);
        // Adds one checkbox covering both permissions when either READ_CALL_LOG or
        // READ_PHONE_STATE is not granted.
        if (button.isChecked() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(fragment.getContext(), Manifest.permission.READ_CALL_LOG) !=
                        PackageManager.PERMISSION_GRANTED || ContextCompat
                        .checkSelfPermission(fragment.getContext(), Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)) {
            fragment.addPermissionCheckbox(new String[]{Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE}, button);
        }
    }

    @Override
    protected boolean isSupported(final Context context) {
        // Returns false regardless of the device.
        return false;
    }

    @Override
    public boolean hasPermission(final Context c) {
        // Requires the base check and, from Marshmallow on, both READ_PHONE_STATE and
        // READ_CALL_LOG.
        return super.hasPermission(c) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                (ContextCompat.checkSelfPermission(c, Manifest.permission.READ_PHONE_STATE) ==
                        PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(c, Manifest.permission.READ_CALL_LOG) ==
                                PackageManager.PERMISSION_GRANTED));
    }

    @Override
    public boolean isVisible(final Context context) {
        return false; // only show if there are missed calls -> done in createView()
    }

    @Override
    public void attach(final RefreshCallback refreshCallback) {
        super.attach(refreshCallback);
        // The receiver is registered on the host context; detach unregisters this same object.
        host.asContext().registerReceiver(receiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The first count runs one second after attach.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                MissedCallsModule.this.refresh();
            }
        }, 1000L);
    }

    @Override
    public void detach() {
        super.detach();
        // A receiver that was never registered makes this throw; the exception is ignored.
        try {
            host.asContext().unregisterReceiver(receiver);
        } catch (final Exception e) {
            // receiver was not registered
        }
    }

    @Override
    public View createView() {

        // The call log is queried again on every view build, so the count is current after each
        // refresh.
        int c = getMissedCallCount();
        if (c > 0) {
            return super.createLabelButton(String.valueOf(c), R.drawable.call,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Opens the call log through ACTION_VIEW with the call log content
                            // type; unlike the other modules, this start has no catch.
                            host.asContext()
                                    .startActivity(new Intent(Intent.ACTION_VIEW)
                                            .setType(CallLog.Calls.CONTENT_TYPE)
                                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    });
        }

        // A count of zero, including one caused by a failed query, shows the empty view.
        return DayDream.emptyView;
    }
}
