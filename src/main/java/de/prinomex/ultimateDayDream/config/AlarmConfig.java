/*
 * Lets the user choose the app used for alarms. The current choice's label is read from the
 * "alarm" preferences. Each click on the label opens an AppPickerTask dialog. Picking an entry
 * shows its label, closes the dialog and stores the activity's package name under "package" and
 * the label under "name".
 */
package de.prinomex.ultimateDayDream.config;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import de.prinomex.ultimateDayDream.R;
import de.prinomex.ultimateDayDream.util.AppPickerTask;

public class AlarmConfig extends Activity {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_alarm);
        final TextView app = ((TextView) findViewById(R.id.app));
        final PackageManager packageManager = getPackageManager();
        final SharedPreferences prefs = this.getSharedPreferences("alarm", Context.MODE_PRIVATE);

        // A missing name means no app has been picked yet.
        String name = prefs.getString("name", null);
        app.setText(name == null ? "default alarm app" : name);
        app.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A task runs only once, so each click creates its own.
                final AppPickerTask task = new AppPickerTask(AlarmConfig.this);

                task.setClickListener(new AppPickerTask.AppClickListener() {

                    @Override
                    public void onItemSelected(ResolveInfo info) {
                        // The label is loaded through the package manager. The dialog is dismissed
                        // before saving, and commit writes the choice synchronously.
                        String name = info.loadLabel(packageManager).toString();
                        app.setText(name);
                        task.dismissDialog();
                        prefs.edit().putString("package", info.activityInfo.packageName)
                                .putString("name", name).commit();
                    }
                });
                // Any exception from starting the task is caught and ignored, so the label and
                // stored choice stay unchanged.
                try {
                    task.execute();
                } catch (Exception e) {

                }
            }
        });
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Nothing is saved here, because each choice is already stored when it is picked.
                finish();
            }
        });
    }
}
