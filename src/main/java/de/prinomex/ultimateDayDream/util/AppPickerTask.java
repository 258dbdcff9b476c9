/*
 * Loads every launcher activity on a background thread, sorts the entries by label and builds one
 * clickable TextView per app, then shows them in a dialog on the UI thread. setClickListener must
 * be called before execute, because doInBackground skips the query and the views when no listener
 * is set. That leaves appViews null, and onPostExecute then shows an error toast instead of the
 * dialog. Progress goes through publishProgress into onProgressUpdate, which drives the
 * ProgressDialog created in onPreExecute; value 4 reports an OutOfMemoryError. Each view carries
 * its ResolveInfo as tag, and AppClickListener passes it to onItemSelected.
 */
package de.prinomex.ultimateDayDream.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.prinomex.ultimateDayDream.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class to find all launchable apps on a device. Creates a dialog with all found apps that
 * can be clicked by the user to choose one. You have to set a {@link AppClickListener} to use this
 * class.
 */
public class AppPickerTask extends AsyncTask<Void, Integer, Void> {

    private ProgressDialog progressDialog;
    /**
     * Created only in onPostExecute, so calling dismissDialog before then does nothing.
     */
    private Dialog dialog;
    /**
     * Filled by doInBackground and read by onPostExecute; it stays null when no click listener was
     * set.
     */
    private List<TextView> appViews;
    private AppClickListener clickListener;
    private final Activity activity;

    public AppPickerTask(final Activity activity) {
        this.activity = activity;
    }

    /**
     * Dismisses the dialog showing the app list
     */
    public void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    @Override
    protected Void doInBackground(final Void... params) {
        // With no activity there is no package manager; onPostExecute also returns early in this
        // case.
        if (activity == null)
            return null;
        final PackageManager packageManager = activity.getPackageManager();
        List<ResolveInfo> availableActivities = null;
        if (clickListener != null) {
            final Intent mainIntent =
                    new Intent(Intent.ACTION_MAIN, null).addCategory(Intent.CATEGORY_LAUNCHER);
            availableActivities = packageManager.queryIntentActivities(mainIntent, 0);
            appViews = new ArrayList<TextView>(availableActivities.size());
        }
        // Progress 1 makes the progress dialog show "Sorting".
        publishProgress(1);

        try {
            final Comparator<ResolveInfo> labelComparator = new Comparator<ResolveInfo>() {
                @Override
                public int compare(final ResolveInfo lhs, final ResolveInfo rhs) {
                    final CharSequence label1 = lhs.loadLabel(packageManager);
                    final CharSequence label2 = rhs.loadLabel(packageManager);
                    if (label1 == null || label1.length() == 0 || label2 == null ||
                            label2.length() == 0)
                        return 0;
                    try {
                        // stops at the last character of the shorter label
                        int c = 0;
                        // Compares character by character up to the last character of the shorter
                        // label. For example, "Camera" against "Calendar" stops at index 2 and
                        // returns 'm' - 'l' = 1, so Camera sorts after Calendar. A label that is a
                        // prefix of the other compares as equal.
                        while (label1.length() > c + 1 && label2.length() > c + 1 &&
                                label1.charAt(c) == label2.charAt(c)) {
                            c++;
                        }
                        return label1.charAt(c) - label2.charAt(c);
                    } catch (NullPointerException e) {
                        return 0;
                    }
                }
            };
            if (clickListener != null) {
                try {
                    // If sorting fails, the list keeps the order returned by
                    // queryIntentActivities.
                    Collections.sort(availableActivities, labelComparator);
                } catch (Exception e) {
                    // the unsorted list is used if sorting fails
                }
            }
            publishProgress(2);

            if (clickListener != null) {
                for (final ResolveInfo ri : availableActivities) {
                    TextView v = new TextView(activity);
                    try {
                        v.setText(ri.loadLabel(packageManager));
                    } catch (Exception e) {
                        v.setText("Unknown app");
                    }
                    v.setTextSize(20);
                    v.setTextColor(Color.GRAY);
                    Drawable icon = ri.loadIcon(packageManager);
                    // The icon is a square 1.5 times the text line height, e.g. a 40 px line gives
                    // a 60 px icon.
                    icon.setBounds(0, 0, (int) (v.getLineHeight() * 1.5f),
                            (int) (v.getLineHeight() * 1.5f));
                    v.setCompoundDrawablePadding(15);
                    v.setCompoundDrawables(icon, null, null, null);
                    v.setPadding(0, 10, 10, 10);
                    v.setGravity(Gravity.CENTER_VERTICAL);
                    v.setTag(ri);
                    v.setOnClickListener(clickListener);
                    appViews.add(v);
                }
            }
        } catch (OutOfMemoryError e) {
            // appViews keeps the views built so far, so onPostExecute can still show a partial
            // list.
            publishProgress(4);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void result) {
        try {
            // Dismiss errors, such as a window that is already gone, are ignored so the dialog
            // logic below still runs.
            progressDialog.dismiss();
        } catch (Exception e) {
            // ignored
        }
        // Showing a dialog on a finishing activity is skipped.
        if (activity == null || activity.isFinishing())
            return;
        if (appViews == null) {
            Toast.makeText(activity, "Error loading apps", Toast.LENGTH_SHORT).show();
            return;
        }
        dialog = new Dialog(activity, android.R.style.Theme_Holo_Dialog_MinWidth);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.apppicker);
        LinearLayout apps = (LinearLayout) dialog.findViewById(R.id.apps);
        if (clickListener != null) {
            for (final TextView v : appViews) {
                if (v == null)
                    continue;
                try {
                    apps.addView(v);
                } catch (final IllegalStateException e) {
                    // view is already added to another layout
                    // remove the children of that layout
                    ((LinearLayout) v.getParent()).removeAllViews();
                }
            }
        }
        dialog.show();
    }

    @Override
    protected void onProgressUpdate(final Integer... progress) {
        // 4 is the out-of-memory signal sent from the catch in doInBackground.
        if (progress[0] == 4) {
            // out of memory
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    // ignored
                }
            }
            Toast.makeText(activity, "Not enough available memory to load all apps",
                    Toast.LENGTH_SHORT).show();
        } else {
            // Only 1 and 2 reach here, against a maximum of 3 set in onPreExecute.
            progressDialog.setProgress(progress[0]);
            switch (progress[0]) {
                case 1:
                    progressDialog.setMessage("Sorting");
                    break;
                case 2:
                    progressDialog.setMessage("Loading icons");
                    break;
            }
        }
    }

    /**
     * Sets the listener for this AsyncTask.
     *
     * @param l
     *            the listner defining what should happen when the user clicks on a app
     */
    public AppPickerTask setClickListener(final AppClickListener l) {
        clickListener = l;
        return this;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground, so progressDialog exists before any
        // progress update.
        progressDialog = ProgressDialog.show(activity, "", "Loading apps", true);
        progressDialog.setMax(3);
        progressDialog.setCancelable(false);
    }

    /**
     * Abstract OnClickListener class defining an abstract "onItemSelected" method.
     */
    public abstract static class AppClickListener implements View.OnClickListener {

        public abstract void onItemSelected(ResolveInfo info);

        @Override
        public void onClick(final View v) {
            // The tag was set in doInBackground, so this listener works only on views whose tag is
            // a ResolveInfo.
            onItemSelected((ResolveInfo) v.getTag());
        }
    }
}
